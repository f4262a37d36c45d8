/*
 * Stand-in for the outside ad network's banner (cn.waps), which is not rebuilt here: DisplayAd
 * puts a plain placeholder banner into the given layout and fetches nothing.
 */
package cn.waps;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView {
	private final Context context;
	private final LinearLayout layout;

	public AdView(Context context, LinearLayout layout) {
		this.context = context;
		this.layout = layout;
	}

	public void DisplayAd(int refreshSeconds) {
		TextView banner = new TextView(context);
		banner.setText("AD");
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.LTGRAY);
		layout.removeAllViews();
		layout.addView(banner);
	}
}
