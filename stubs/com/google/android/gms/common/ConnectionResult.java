/*
 * Stand-in for the Play Services status codes (Play Services is not rebuilt here).
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
