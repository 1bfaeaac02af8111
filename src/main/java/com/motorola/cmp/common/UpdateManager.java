/*
 * Lazily creates one shared instance whose init fetches a version-check URL built from the
 * platform, device and software constants. It reads the whole response, and isCurrent becomes
 * false only when the response starts with "newversion:". Any exception during the check leaves
 * isCurrent true.
 */
package com.motorola.cmp.common;

import android.content.Context;

import com.pelvazo.common.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class UpdateManager {
	
	private static final String URL_MOBILE_UPDATE_CHECK = "http://updates.vendor.example/services/mobileVersionCheck?";
	
    public static final String CHANGELOG        = "";
    /* Which software is this? */
    public static final String SOFTWARE_VERSION = "1.0";
    /* Which platform is this? */
    public static final String PLATFORM_NAME    = "SholesTablet";
    /* Target phone */
    public static final String DEVICE_ID        = "9100"; 
    /* More verbose version */
    public static final String VERBOSE_VERSION  = "CMP_LATAM_InternalFM_1.2.102";
    
    public static final String PREFS_VERSION = "version";
    
    public boolean isCurrent = true;
    
    private static UpdateManager instance = null;
    
    protected void init() {
    	// Appends platform, device and ver query parameters taken from the constants above.
    	String strURL = URL_MOBILE_UPDATE_CHECK + "platform=" + PLATFORM_NAME +
    								"&device=" + DEVICE_ID +
    								"&ver="    + SOFTWARE_VERSION;
        try {
        	Log.d("PelvaZo", "checking software version.. url: " + strURL);
        	
            URL url = new URL(strURL);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
             
            String inputLine;
            String sourceHTML = "";
            try {
             
            // Lines are joined without separators, so only the start of the first line decides the
            // prefix check.
            while ((inputLine = in.readLine()) != null) 
                sourceHTML += inputLine;
            } finally {
            in.close();
            }
            
            if(sourceHTML.startsWith("newversion:")) {
            	isCurrent = false;
            
            }
            else {
            	isCurrent = true;
            }
        	
        }	
        catch(Exception e) {
        	Log.e("PelvaZo", "Caught Exception", e);
        	isCurrent = true;
        }
    }
    
    protected UpdateManager() {
    	
    }
    
    /**
     * The first call runs the blocking network check on the calling thread, and later calls return
     * the same instance. There is no synchronization, so two first calls at the same moment can
     * each build an instance.
     */
    public static UpdateManager getInstance(Context ctx) {
    	if(instance == null) {
    		instance = new UpdateManager();
    		instance.init();
    	}
    	
    	return instance;
    }
    
    public static void handleUpdate(Context ctx, String old_version) {
    }
}
