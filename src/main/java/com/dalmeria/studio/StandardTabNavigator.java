/*
 * Turns the TextView children of a container view into tabs for a LockingHorizontalScrollView and
 * restyles each tab in onActive and onInactive. The constructor collects the tabs and hands them
 * to the scroll view along with this object as the manager whose onActive and onInactive methods
 * apply the styling.
 */
package com.dalmeria.studio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.util.ArrayList;

public class StandardTabNavigator implements LockingHorizontalScrollView.LinearControlsManager {
	
	private final LockingHorizontalScrollView mLockingHorizontalScrollView;
	private final ArrayList<View> mTabs;
	
	private final AppActivity mContext;
	
	public StandardTabNavigator(AppActivity context, View sourceView, int lockingHorizontalScrollView, int tabsContainer) {
		mContext = context;
		
		mLockingHorizontalScrollView = (LockingHorizontalScrollView) mContext.findViewById(lockingHorizontalScrollView);
		mTabs = new ArrayList<View>();
		
		// The container is looked up under sourceView when one is given, else in the activity's
		// layout, while the scroll view is always looked up in the activity.
		ViewGroup rv = (ViewGroup) (sourceView != null ? sourceView.findViewById(tabsContainer) : mContext.findViewById(tabsContainer));
		for (int i = 0; i < rv.getChildCount(); i++) {
			// Only TextView children become tabs, because onActive and onInactive cast every tab
			// to TextView to set its text colour.
			if (rv.getChildAt(i) instanceof TextView) {
				mTabs.add(rv.getChildAt(i));
			}
		}
		mLockingHorizontalScrollView.setLinearControls(mTabs.toArray(new View[mTabs.size()]), true, this);
	}
	
	public void setOnTabChangeListener(LockingHorizontalScrollView.OnChangeListener listener) {
		mLockingHorizontalScrollView.setOnChangeListener(listener);
	}

	@Override
	public void onActive(View view) {
		// An active tab gets the tab_active background and dark text; onInactive swaps these back
		// to the empty background and primary text colour.
		mContext.setBackgroundResourceWithPadding(view, R.drawable.tab_active);
		((TextView) view).setTextColor(mContext.getResources().getColor(R.color.txt_dark));
		
	}
	
	@Override
	public void onInactive(View view) {
		mContext.setBackgroundResourceWithPadding(view, R.drawable.empty);
		((TextView) view).setTextColor(mContext.getResources().getColor(R.color.txt_primary));
		
	}
	
}
