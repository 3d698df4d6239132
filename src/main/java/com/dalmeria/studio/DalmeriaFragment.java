/*
 * Fragment base that caches its activity as AppActivity in onStart, calls onFirstResume once per
 * instance on the first onResume, and records destruction for isDestroyed.
 */
package com.dalmeria.studio;

import android.support.v4.app.Fragment;
import android.view.View;

import com.dalmeria.halooglasi.AppActivity;

public class DalmeriaFragment extends Fragment {
	
	/**
	 * Null until onStart runs, so triggerAction and the listeners from triggerActionOnClick need a
	 * started fragment.
	 */
	public AppActivity context;
	
	private boolean mFirst = true;
	
	private boolean mDestroyed = false;
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		this.context = (AppActivity) super.getActivity();
		
	}

	@Override
	public void onResume() {
	    super.onResume();
	    
	    if (mFirst) {
	    	
	    	mFirst = false;
	    	
	    	onFirstResume();
	    	
	    }
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		mDestroyed = true;
		
	}
	
	protected void onFirstResume() {
		
	}
	
    public AppActivity getAppActivity() {

        return (AppActivity) getActivity();

    }
    
	public void triggerAction(Class<?> service, String action, Object...extras) {

		context.startActivity(context.actionIntent(service, action, extras));

	}
	
	/**
	 * The listener reads context when clicked, not when built, so it can be created before
	 * onStart.
	 */
	public View.OnClickListener triggerActionOnClick(final Class<?> service, final String action, final Object...extras) {
		
		return new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		
	    		context.triggerAction(service, action, extras);
	    		
	    	}
	    	
	    };
		
	}
	
	public boolean isDestroyed() {
		
		return mDestroyed;
		
	}
	

}
