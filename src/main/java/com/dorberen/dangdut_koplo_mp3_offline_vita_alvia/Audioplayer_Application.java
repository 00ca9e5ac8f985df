/*
 * Publishes the application context in a static field during onCreate, which runs before any
 * activity or service of the app is created.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the parts that are called without one (ConnectivityChecker,
 * AudioCacheMap).
 */
public class Audioplayer_Application extends Application
{
	static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
	}
}
