/*
 * Shows one advert's details at a time and lets the user page through a related list with previous
 * and next buttons. __Details stores the list and finds the starting index. swipe then replaces
 * the detail fragment with the chosen advert, animates the slide, and fades the arrows in or out
 * at the list ends. A short lockout stops taps from starting a new swipe while one is still
 * animating.
 */
package com.dalmeria.halooglasi.advert;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class AdvertActivity extends AppActivity {

	private RecordSet mRelated;
	private int mAdvertCount, mAdvertPointer;
	
	/**
	 * If advertId is not in related, mAdvertPointer keeps its previous value (0 on a fresh
	 * activity), so the first advert is shown.
	 */
	public void __Details(Integer advertId, RecordSet related) {
		setContentView(R.layout.advert__details);
		
		mRelated = related;
		mAdvertCount = related.size();
		
		for (int i = 0 ; i < mAdvertCount ; i ++) {
			if (mRelated.get(i).getInt("id").equals(advertId)) {
				mAdvertPointer = i;
				break;
			}
		}
		
		swipe(SWIPE_NONE);
		
		onClick(R.id.btn_prev, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				swipe(SWIPE_PREV);
			}
		});

		onClick(R.id.btn_next, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				swipe(SWIPE_NEXT);
			}
		});
	}
	
	public static final int SWIPE_NONE = 0, SWIPE_NEXT = 1, SWIPE_PREV = -1;
	
	/**
	 * Set for 290 ms after each swipe call that passes the check. Calls in that window are
	 * ignored.
	 */
	private volatile boolean animating = false;
	
	public void swipe(int direction) {
		if (!animating) {
			animating = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					animating = false;
				}
			}, 250 + 40);
			
			// Moves before the first or past the last advert do nothing, but the lockout above has
			// already started.
			int next = mAdvertPointer + direction;
			if (next >= 0 && next < mAdvertCount) {
				mAdvertPointer = next;
				
				Fragment panel = new AdvertDetailsFragment();

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				// SWIPE_NONE, used for the first display, replaces the fragment without a slide.
				if (direction != SWIPE_NONE) {
					ft.setCustomAnimations(
						direction > 0 ? R.anim.fragment_next_in : R.anim.fragment_prev_in, 
						direction > 0 ? R.anim.fragment_next_out : R.anim.fragment_prev_out
					);
				}
				ft.replace(R.id.panelsWrapper, panel).commit();
				
				((AdvertDetailsFragment)panel).set(mRelated.get(mAdvertPointer).getInt("id"));

				// On the first display an arrow with nowhere to go is hidden at once; after a
				// swipe it fades out instead.
				if (mAdvertPointer > 0) {
					animateIn(R.id.btn_prev, R.anim.fade_in);
				}
				else if (direction != SWIPE_NONE) {
					animateOut(R.id.btn_prev, R.anim.fade_out);
				}
				else {
					findViewById(R.id.btn_prev).setVisibility(View.GONE);
				}
				
				if (mAdvertPointer < mAdvertCount - 1) {
					animateIn(R.id.btn_next, R.anim.fade_in);
				}
				else if (direction != SWIPE_NONE) {
					animateOut(R.id.btn_next, R.anim.fade_out);
				}
				else {
					findViewById(R.id.btn_next).setVisibility(View.GONE);
				}
			}
		}
	}
	
	public void __Contact(Record advert) {
	}
}
