package com.renrivex.antidepression.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver { 
	// intent service name to be launched
	private static final String INTENT_SERVICE_CLASS_NAME = ".gcm.GCMIntentService";
	
	@SuppressWarnings("unused")
	private static final String TAG = GCMReceiver.class.getSimpleName();
	
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// For package com.renrivex.antidepression this gives
		// com.renrivex.antidepression.gcm.GCMIntentService, so the service must keep that name
		// and subpackage.
		String className = context.getPackageName() + INTENT_SERVICE_CLASS_NAME;
		return className;
	}

}
