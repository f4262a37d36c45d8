/*
 * Stand-in for the outside ad network's SDK (cn.waps), which is not rebuilt here: one
 * connection object per process, opened by getInstance and ended by finalize, with no network.
 */
package cn.waps;

import android.content.Context;

public class AppConnect {
	private static AppConnect instance;

	public static AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	@Override
	public void finalize() {
		instance = null;
	}
}
