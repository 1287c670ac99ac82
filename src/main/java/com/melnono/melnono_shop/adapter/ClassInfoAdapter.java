package com.melnono.melnono_shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnono.melnono_shop.R;
import com.melnono.melnono_shop.domain.School;

import java.util.List;

/**
 * 分校名称列表适配器，每个字母的第一个分校上方显示该字母
 */
public class ClassInfoAdapter extends ArrayAdapter<School> {

	private int resource;
	private AlphabetIndexer indexer;

	public ClassInfoAdapter(Context context, int resource, List<School> objects) {
		super(context, resource, objects);
		this.resource = resource;
	}

	public void setIndexer(AlphabetIndexer indexer) {
		this.indexer = indexer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		School school = getItem(position);
		View view;
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		} else {
			view = convertView;
		}
		LinearLayout ll_sort_key = (LinearLayout) view
				.findViewById(R.id.ll_item_sort_key_layout);
		TextView tv_sort_key = (TextView) view
				.findViewById(R.id.tv_item_sort_key);
		bind(view, school);

		// The list and the indexer's cursor have the same order, so a row opens its section
		// exactly when it is the section's first position.
		int section = indexer.getSectionForPosition(position);
		if (position == indexer.getPositionForSection(section)) {
			tv_sort_key.setText(school.getInitial());
			ll_sort_key.setVisibility(View.VISIBLE);
		} else {
			ll_sort_key.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Fills the row's own views; the index letter is set by getView.
	 */
	protected void bind(View view, School school) {
		((TextView) view.findViewById(R.id.class_name)).setText(school.getName());
	}

}
