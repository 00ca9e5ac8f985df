/*
 * Reports whether a network is active and connected, using the application context; with no active
 * network, getActiveNetworkInfo returns null and the answer is false.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state.
 */
public final class ConnectivityChecker
{
	public static boolean isConnected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)
			Audioplayer_Application.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
