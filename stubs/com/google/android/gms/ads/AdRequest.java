/*
 * Stand-in for the ad service's request (the ad SDK is not rebuilt here): it only holds the test
 * device ids that MainActivity adds. No network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	private final Set<String> testDevices;

	private AdRequest(Set<String> testDevices) {
		this.testDevices = testDevices;
	}

	/** An emulator counts as a test device when DEVICE_ID_EMULATOR was added. */
	public boolean isTestDevice(Context context) {
		boolean emulator = Build.FINGERPRINT.contains("generic") || Build.FINGERPRINT.contains("robolectric");
		return emulator && testDevices.contains(DEVICE_ID_EMULATOR);
	}

	public static class Builder {

		private final Set<String> testDevices = new HashSet<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new HashSet<String>(testDevices));
		}
	}
}
