/*
 * STAND-IN: not an ad network. A plain placeholder in place of an ad network's banner, so that the
 * app's ad area shows something; it loads and shows no ads.
 */
package com.lannenix.free.ringtonenokia3310;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class StandInBannerView extends TextView {

    public StandInBannerView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(0xFFFFE082);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
