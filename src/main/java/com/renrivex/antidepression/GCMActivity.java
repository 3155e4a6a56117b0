/*
 * Base activity that registers the device for GCM push messages on create when no registration
 * exists, and unregisters it on every destroy. registerGCM validates the device and manifest, then
 * requests a registration when the stored id is empty, or else marks the existing id as registered
 * on the server on its first call per instance.
 */
package com.renrivex.antidepression;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;

import ru.telepuzinator.tabs.TabActivity;

public class GCMActivity extends TabActivity {
	private boolean mFirstTime = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (!GCMRegistrar.isRegistered(this)) {
			registerGCM(this);
        }
    }
    
    @Override
    protected void onDestroy() {
    	// Any exception from unregistering or cleanup is swallowed so super.onDestroy always runs.
    	try {
    		unregisterGCM();
    		GCMRegistrar.onDestroy(this);
    	} catch (Exception e) {}
    	super.onDestroy();
    }
    
    public void registerGCM(Context context) {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
			GCMRegistrar.register(context, getString(R.string.gcm_id));
		} else {
			if (mFirstTime) {
				mFirstTime = false;
				GCMRegistrar.setRegisteredOnServer(context, true);
			}
		}
    }
	
	public void unregisterGCM() {
		GCMRegistrar.unregister(this);
	}

}
