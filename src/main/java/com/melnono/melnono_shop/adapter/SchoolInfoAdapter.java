/*
 * Keeps ClassInfoAdapter's row recycling and letter headers and overrides only bind, filling name,
 * address and phone with 地址： and 电话： prefixes. The row layout must therefore hold school_name,
 * school_address and school_phone as well as the sort-key views. As with the parent, setIndexer
 * must be called before any row is drawn, since getView uses the indexer without a null check.
 */
package com.melnono.melnono_shop.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.melnono.melnono_shop.R;
import com.melnono.melnono_shop.domain.School;

import java.util.List;

/**
 * 校区列表适配器：名称、地址、电话，每个字母的第一个校区上方显示该字母
 */
public class SchoolInfoAdapter extends ClassInfoAdapter {

	public SchoolInfoAdapter(Context context, int resource, List<School> objects) {
		super(context, resource, objects);
	}

	@Override
	protected void bind(View view, School school) {
		((TextView) view.findViewById(R.id.school_name)).setText(school.getName());
		((TextView) view.findViewById(R.id.school_address)).setText("地址：" + school.getAddress());
		((TextView) view.findViewById(R.id.school_phone)).setText("电话：" + school.getPhone());
	}
}
