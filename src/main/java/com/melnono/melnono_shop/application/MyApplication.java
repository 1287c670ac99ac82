package com.melnono.melnono_shop.application;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

	private List<Activity> activities = new ArrayList<Activity>();

	public void add(Activity activity) {
		activities.add(activity);
	}

	public void remove(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Returns a copy, so callers may finish the activities while iterating.
	 */
	public List<Activity> getActivities() {
		return new ArrayList<Activity>(activities);
	}
}
