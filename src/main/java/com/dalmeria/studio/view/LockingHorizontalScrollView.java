package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal pager. Its one child, a horizontal LinearLayout (written in the layout, or made
 * here), holds the pages; each page is as wide as the pager, and scrolling always comes to rest on
 * a whole page (it is "locked" to the pages). Linear controls, such as tabs, stand for the pages in
 * order: a tap on one opens its page, and the manager restyles them as pages change.
 * 
 * Lazy mode, for many heavy pages: the caller sets sizeOfscrolls (the number of pages),
 * afterPrescrolls (how many pages to build on each side of the current one) and middlePrescrolls
 * (the page it will open at), gives page 0 with setViewAt, then an EndListener. The pager then
 * builds the pages around middlePrescrolls with setNewView, fills the others with the listener's
 * preloader views, tells the AfterScrollsListener, and builds more pages as they come near.
 */
public class LockingHorizontalScrollView extends HorizontalScrollView {

	public int sizeOfscrolls = 0;
	public int afterPrescrolls = 0;
	public int middlePrescrolls = 0;

	private int mPosition = 0;
	private boolean mAlignOnLayout = true;
	private View[] mControls = new View[0];
	private LinearControlsManager mControlsManager;
	private OnChangeListener mOnChangeListener;
	private AfterScrollsListener mAfterScrollsListener;
	private EndListener mEndListener;
	private boolean[] mBuilt = new boolean[0];

	public LockingHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	public interface OnChangeListener {
		void onChange(Integer position, Integer itemWidthOrMove);
	}

	public interface LinearControlsManager {
		void onActive(View view);

		void onInactive(View view);
	}

	public interface AfterScrollsListener {
		void onAfterScrollsLoaded(LockingHorizontalScrollView view);
	}

	public interface EndListener {
		View setPrevPreloader();

		View setNextPreloader();

		View setNewView(Integer nextPage, Integer move);
	}

	private ViewGroup getPages() {
		if (getChildCount() == 0) {
			LinearLayout pages = new LinearLayout(getContext());
			pages.setOrientation(LinearLayout.HORIZONTAL);
			addView(pages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		return (ViewGroup) getChildAt(0);
	}

	/**
	 * clickable: whether a tap on a control opens its page.
	 */
	public void setLinearControls(View[] controls, boolean clickable, LinearControlsManager manager) {
		mControls = controls;
		mControlsManager = manager;
		for (int i = 0; i < controls.length; i++) {
			final int page = i;
			if (clickable) {
				controls[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setPosition(page);
					}
				});
			}
		}
		updateControls();
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mOnChangeListener = listener;
	}

	public void setAfterScrollsListener(AfterScrollsListener listener) {
		mAfterScrollsListener = listener;
	}

	public void setEndListener(EndListener listener) {
		mEndListener = listener;
		ViewGroup pages = getPages();
		mBuilt = new boolean[Math.max(sizeOfscrolls, pages.getChildCount())];
		for (int i = 0; i < mBuilt.length; i++) {
			mBuilt[i] = i < pages.getChildCount();
		}
		for (int i = pages.getChildCount(); i < sizeOfscrolls; i++) {
			View preloader = i < middlePrescrolls - afterPrescrolls ? listener.setPrevPreloader() : listener.setNextPreloader();
			setViewAt(i, preloader != null ? preloader : new FrameLayout(getContext()));
		}
		buildAround(middlePrescrolls, 1);
		if (mAfterScrollsListener != null) mAfterScrollsListener.onAfterScrollsLoaded(this);
	}

	/**
	 * Puts the view as page index, in place of the page there; empty pages fill any gap before it.
	 */
	public void setViewAt(int index, View view) {
		ViewGroup pages = getPages();
		while (pages.getChildCount() < index) {
			pages.addView(new FrameLayout(getContext()));
		}
		if (index < pages.getChildCount()) pages.removeViewAt(index);
		pages.addView(view, index, new LinearLayout.LayoutParams(getWidth(), LayoutParams.MATCH_PARENT));
	}

	private void buildAround(int page, int move) {
		if (mEndListener == null) return;
		for (int i = Math.max(0, page - afterPrescrolls); i <= page + afterPrescrolls && i < mBuilt.length; i++) {
			if (!mBuilt[i]) {
				mBuilt[i] = true;
				setViewAt(i, mEndListener.setNewView(i, move));
			}
		}
	}

	/**
	 * Opens the page; the controls and the change listener are told.
	 */
	public void setPosition(int page) {
		int move = page - mPosition;
		mPosition = page;
		buildAround(page, move >= 0 ? 1 : -1);
		// Pages just added are not laid out yet, and a scroll now would stop at the old width.
		if (getWidth() > 0 && !isLayoutRequested()) smoothScrollTo(page * getWidth(), 0);
		else mAlignOnLayout = true;
		updateControls();
		if (mOnChangeListener != null) mOnChangeListener.onChange(page, move);
	}

	/**
	 * Scrolls right onto the current page at once, without animation; before the first layout, as
	 * soon as it is laid out.
	 */
	public void scrollRight() {
		if (getWidth() > 0) scrollTo(mPosition * getWidth(), 0);
		else mAlignOnLayout = true;
	}

	private void updateControls() {
		if (mControlsManager == null) return;
		for (int i = 0; i < mControls.length; i++) {
			if (i == mPosition) mControlsManager.onActive(mControls[i]);
			else mControlsManager.onInactive(mControls[i]);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every page takes the pager's own width.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		ViewGroup pages = getPages();
		for (int i = 0; i < pages.getChildCount(); i++) {
			ViewGroup.LayoutParams params = pages.getChildAt(i).getLayoutParams();
			if (params != null) params.width = width;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mAlignOnLayout && getWidth() > 0) {
			mAlignOnLayout = false;
			scrollTo(mPosition * getWidth(), 0);
		}
	}

	@Override
	public void fling(int velocityX) {
		// No free fling: the touch's end settles on a page instead.
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
			int page = Math.max(0, Math.min(Math.round((float) getScrollX() / getWidth()), getPages().getChildCount() - 1));
			if (page != mPosition) setPosition(page);
			else smoothScrollTo(page * getWidth(), 0);
		}
		return handled;
	}
}
