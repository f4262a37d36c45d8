/*
 * A RelativeLayout that implements Checkable by passing its checked state to a CheckedTextView
 * child found once inflation finishes; without such a child it reports unchecked and ignores set
 * and toggle calls.
 */
package com.zalsavik.nfc.transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

public class CheckableLayout
		extends
		RelativeLayout
		implements
		Checkable {

	@Override
	public boolean isChecked() {
		if (null != checkedTextView) {
			return checkedTextView.isChecked();
		} else {
			return false;
		}
	}

	/**
	 * onFinishInflate runs only for XML inflation, so a layout built with this constructor finds
	 * no child and stays unchecked.
	 */
	public CheckableLayout(Context context) {
		super(context);

	}

	/**
	 * Child view that holds the checked state, found after inflation
	 */
	private CheckedTextView checkedTextView;

	public CheckableLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int numberChildren = this.getChildCount();
		// Only direct children are scanned, and with several CheckedTextViews the last one wins.
		for (int i = 0; i < numberChildren; ++i) {
			View view = this.getChildAt(i);
			if (view instanceof CheckedTextView) {
				checkedTextView = (CheckedTextView) view;
			}
		}
	}

	@Override
	public void setChecked(boolean checked) {
		if (null != checkedTextView) {
			this.checkedTextView.setChecked(checked);
		}
	}

	@Override
	public void toggle() {
		if (null != checkedTextView) {
			this.checkedTextView.toggle();
		}
	}
}
