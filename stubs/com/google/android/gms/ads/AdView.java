/*
 * Stand-in for the ad service's banner view (the ad SDK is not rebuilt here): an empty view that
 * counts the loads asked of it and fetches nothing. It takes a banner's 50dp of height.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private int loadCount;

	public AdView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = Math.round(50 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		loadCount++;
	}

	/** How many loads were asked of this banner. */
	public int getLoadCount() {
		return loadCount;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
