/*
 * Stand-in for the ad service's AdView (the ad SDK is an outside service that is not rebuilt here):
 * a plain banner of the ad size that counts the requests it is given and fetches nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private int mRequestCount;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setWidth((int) (size.mWidth * density));
        setHeight((int) (size.mHeight * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xff, 0xe0, 0x80));
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    /**
     * Only counts the call, unlike the SDK's AdView, which fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
        mRequestCount++;
    }

    public int getRequestCount() {
        return mRequestCount;
    }
}
