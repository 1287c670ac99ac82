/*
 * Shows one string in a single TextView; newInstance is the way to create it, storing the text in
 * the fragment's arguments, which onCreateView reads back.
 */
package com.melnono.melnono_shop.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnono.melnono_shop.R;

/**
 * 课程详情中每个标签页显示的文字
 */
public class TestFragment extends Fragment {

	private static final String KEY_CONTENT = "content";

	public static TestFragment newInstance(String content) {
		TestFragment fragment = new TestFragment();
		// Kept in the arguments so the text survives the fragment being recreated.
		Bundle args = new Bundle();
		args.putString(KEY_CONTENT, content);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout's root must be a TextView, since it is cast and returned as the whole view.
		TextView tv = (TextView) inflater.inflate(R.layout.item_fragment_textview,
				container, false);
		// Requires creation through newInstance; a fragment never given arguments gets null from
		// getArguments().
		tv.setText(getArguments().getString(KEY_CONTENT));
		return tv;
	}
}
