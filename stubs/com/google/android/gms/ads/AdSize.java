/*
 * Stand-in for the ad service's banner size (the ad SDK is not rebuilt here).
 */
package com.google.android.gms.ads;

public class AdSize {

	/** Full screen width, height chosen by the screen. */
	public static final AdSize SMART_BANNER = new AdSize();
}
