/*
 * Checks three AdUtil helpers under Robolectric: scaling a value by a factor, the hex text of a
 * byte array, and a density that is read from the first Activity passed in and then kept for later
 * calls.
 */
package com.waps.ads.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class AdUtilTest {
	@Test
	public void scaleLeavesTheValueForAFactorOfZeroOrLessAndScaleToIntTruncates() {
		assertEquals(3.0, AdUtil.scale(2, 1.5), 0);
		// A factor of zero or below leaves the value as it was instead of scaling it.
		assertEquals(2.0, AdUtil.scale(2, 0), 0);
		assertEquals(2.0, AdUtil.scale(2, -1), 0);
		// 3 times 1.5 is 4.5, which the int form cuts down to 4.
		assertEquals(4, AdUtil.scaleToInt(3, 1.5));
	}

	@Test
	public void toHexStringGivesTwoLowerCaseDigitsForEachByte() {
		assertEquals("2ab00f0e", AdUtil.toHexString(new byte[] { 0x2a, (byte) 0xb0, 0x0f, 0x0e }));
		assertEquals("", AdUtil.toHexString(new byte[0]));
	}

	@Test
	public void getDensityKeepsTheFirstActivitysDensity() {
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		DisplayMetrics metrics = new DisplayMetrics();
		first.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		assertEquals(metrics.density, AdUtil.getDensity(first), 0);

		// Doubling the display density shows whether getDensity reads the value again or keeps the
		// first one.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setDensity(metrics.density * 2);
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		DisplayMetrics changed = new DisplayMetrics();
		second.getWindowManager().getDefaultDisplay().getMetrics(changed);
		assertEquals(metrics.density * 2, changed.density, 0);
		assertEquals(metrics.density, AdUtil.getDensity(second), 0);
	}
}
