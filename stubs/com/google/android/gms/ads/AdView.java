// Stand-in for Google Mobile Ads SDK's AdView (banner), written for this project: an empty view
// that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // No network: the banner stays empty.
    }

    public void destroy() {
        // Nothing was loaded, so nothing is released.
    }
}
