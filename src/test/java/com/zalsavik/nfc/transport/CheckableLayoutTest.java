/*
 * Checks that CheckableLayout passes its checked state on to a CheckedTextView child, and stays
 * unchecked when it has no such child.
 */
package com.zalsavik.nfc.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckableLayoutTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void checkedStatePassesToTheCheckedTextViewChild() {
		CheckableLayout layout = new CheckableLayout(context);
		CheckedTextView child = new CheckedTextView(context);
		// The plain TextView placed first shows that children of other types are passed over.
		layout.addView(new TextView(context));
		layout.addView(child);
		// Children are added first and onFinishInflate is then called by hand, as inflation would
		// do, since the layout is built in code.
		layout.onFinishInflate();

		layout.setChecked(true);
		assertTrue(child.isChecked());
		assertTrue(layout.isChecked());
		layout.toggle();
		assertFalse(child.isChecked());
		assertFalse(layout.isChecked());
	}

	@Test
	public void withoutSuchChildItStaysUnchecked() {
		CheckableLayout layout = new CheckableLayout(context);
		layout.addView(new TextView(context));
		layout.onFinishInflate();

		layout.setChecked(true);
		// With no CheckedTextView child, neither setChecked nor toggle makes the layout report
		// checked.
		assertFalse(layout.isChecked());
		layout.toggle();
		assertFalse(layout.isChecked());
	}
}
