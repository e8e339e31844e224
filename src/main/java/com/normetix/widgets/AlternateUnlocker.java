/*
 * Hosts a horizontal row inflated from a layout holding two call buttons and reports which one was
 * tapped to a single registered choice listener. The constructors chain down to the three-argument
 * one, which inflates the children into this view and makes itself their click listener; onClick
 * then maps each button to a side number.
 */
package com.normetix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.normetix.R;

/**
 * 
 * Alternate unlocker widget.
 */
public class AlternateUnlocker extends LinearLayout implements IOnLeftRightChoice.IOnLeftRightProvider, View.OnClickListener{

	private IOnLeftRightChoice onTriggerListener;

	/**
	 * @param context The context to apply. In most cases you would pass your activity.
	 */
	public AlternateUnlocker(Context context) {
		this(context, null);
	}
	
	
	public AlternateUnlocker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlternateUnlocker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.alternate_unlocker, this, true);

		findViewById(R.id.takeCallButton).setOnClickListener(this);
		findViewById(R.id.dontTakeCallButton).setOnClickListener(this);

	}

	@Override
	public void setOnLeftRightListener(IOnLeftRightChoice l) {
		// Replaces any earlier listener; passing null makes later clicks do nothing.
		onTriggerListener = l;
	}


    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(onTriggerListener != null) {
            // Take-call reports 0 and don't-take-call reports 1; clicks from any other view are
            // ignored.
            if(viewId == R.id.takeCallButton) {
                onTriggerListener.onLeftRightChoice(0);
            }else if(viewId == R.id.dontTakeCallButton) {
                onTriggerListener.onLeftRightChoice(1);
            }
        }
    }
}
