/*
 * Picks a media button registration strategy by API level: levels up to 7 get a variant that does
 * nothing, later levels forward to AudioManager. Each variant is a lazily created singleton held
 * in its own Holder class.
 */
package com.pelvazo.common.audio;

import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Build;

public abstract class MediaButtonManager 
{
	public static MediaButtonManager getInstance()
	{
		// Build.VERSION.SDK is the level as a string, so it is parsed before comparing.
		int sdk_int = Integer.parseInt( Build.VERSION.SDK );
		if( sdk_int <= 7 ) {
			return PreFroyo.Holder.sInstance;
		}
		else {
			return FroyoAndBeyond.Holder.sInstance;
		}
	}
	
	public abstract void register( AudioManager audioManager, ComponentName component );
	public abstract void unregister( AudioManager audioManager, ComponentName component );
	
	private static class FroyoAndBeyond extends MediaButtonManager
	{
		public void register( AudioManager audioManager, ComponentName component ) {
			audioManager.registerMediaButtonEventReceiver( component );
		}
		
		public void unregister( AudioManager audioManager, ComponentName component ) {
			audioManager.unregisterMediaButtonEventReceiver( component );
		}
		
		/**
		 * The instance is created when this Holder is first touched, so only the variant
		 * getInstance picks is ever built.
		 */
		private static class Holder
		{
			private static final FroyoAndBeyond sInstance = new FroyoAndBeyond();
		}
	}
	
	private static class PreFroyo extends MediaButtonManager
	{
		public void register( AudioManager audioManager, ComponentName component ) {
			// doesn't exist on pre-froyo
		}
		
		public void unregister( AudioManager audioManager, ComponentName component ) {
			// doesn't exist on pre-froyo
		}
		
		private static class Holder
		{
			private static final PreFroyo sInstance = new PreFroyo();
		}
	}
	
}
