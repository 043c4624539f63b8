package com.navdrawer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the SimpleSideDrawer library, which no package registry serves.
 * Each drawer layout is laid over the Activity's content, hidden until toggled;
 * a new drawer replaces the one laid before it.
 */
public class SimpleSideDrawer {
	private static final String LEFT = "SimpleSideDrawer.left";
	private static final String RIGHT = "SimpleSideDrawer.right";

	private final Activity mActivity;
	private final ViewGroup mContent;

	public SimpleSideDrawer(Activity activity) {
		mActivity = activity;
		mContent = (ViewGroup) activity.findViewById(android.R.id.content);
	}

	public void setLeftBehindContentView(int layout) {
		setBehindContentView(layout, LEFT);
	}

	public void setRightBehindContentView(int layout) {
		setBehindContentView(layout, RIGHT);
	}

	public void toggleLeftDrawer() {
		toggle(LEFT);
	}

	public void toggleRightDrawer() {
		toggle(RIGHT);
	}

	public View findViewById(int id) {
		return mContent.findViewById(id);
	}

	private void setBehindContentView(int layout, String side) {
		View old = mContent.findViewWithTag(side);
		if (old != null) {
			mContent.removeView(old);
		}
		View drawer = mActivity.getLayoutInflater().inflate(layout, mContent, false);
		drawer.setTag(side);
		drawer.setVisibility(View.GONE);
		mContent.addView(drawer);
	}

	private void toggle(String side) {
		View drawer = mContent.findViewWithTag(side);
		drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
