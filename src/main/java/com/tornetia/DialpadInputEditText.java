/*
 * A text field for dialpad input that hides the on-screen keyboard when it loses focus or after
 * any context-menu text action. The activity passed to setActivity is handed to
 * Utils.hideVirtualKeyboard alongside the field.
 */
package com.tornetia;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.tornetia.util.Utils;

public class DialpadInputEditText extends EditText
{
	private Activity mActivity;

	public DialpadInputEditText(Context context)
	{
		super(context);
	}

	public DialpadInputEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DialpadInputEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// The focus listener is installed only in this three-argument constructor, not by the one-
		// or two-argument ones.
		this.setOnFocusChangeListener(
							new OnFocusChangeListener() {
								@Override
								public void onFocusChange(View view, boolean hasFocus) {
									if (!hasFocus)
										Utils.hideVirtualKeyboard(DialpadInputEditText.this, mActivity);
								}
							}
						);
	}

	public void setActivity(Activity a) {
		mActivity = a;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// The keyboard is hidden after every context-menu action, whether or not the superclass
		// handled it.
		boolean handled = super.onTextContextMenuItem(id);
		Utils.hideVirtualKeyboard(this, mActivity);
		return handled;
	}
}//class
