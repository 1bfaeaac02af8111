/*
 * Renders the home-screen player widget from an MPDStatus snapshot. The lifecycle callbacks mostly
 * ask PelvaZoMPD to invalidate the widget. updateWidget takes a status, or peeks it from an
 * already-running service, and picks a layout by mode: 2 for stream radio, 3 for FM, anything else
 * for local playback. Each prepare method builds RemoteViews whose buttons carry PendingIntents
 * for PelvaZoMPD or FMControllerService, and the result is pushed to every placed instance at
 * once. Album art comes from a static, lazily created AlbumArtController and is cropped and
 * corner-cleared by getRoundedImg.
 */
package com.motorola.cmp.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.cmp.HomeListActivity;
import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.fm.FMUtils;
import com.motorola.cmp.player.FMPlayerActivity;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.player.ShoutcastPlayerActivity;
import com.motorola.cmp.service.IPelvaZoMPD;
import com.motorola.cmp.service.PelvaZoMPD;
import com.motorola.cmp.service.fm.FMControllerService;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.media.album.AlbumArtController;
import com.pelvazo.common.media.album.AlbumArtRequest;

/** The lyric widget home-screen element.
 *
 */
public class LyricWidgetProvider extends AppWidgetProvider
{
	private static final String LOG_TAG = "TuneWidget";
	/**
	 * Guards the lazy creation of sAlbumArtController in setAlbumArt.
	 */
	private final Object lock = new Object();
	
	/**
	 * Names every placed instance of this widget. widgetEnabled counts instances by it, and
	 * updateAppWidget with it updates all of them together.
	 */
	static final ComponentName THIS_APPWIDGET = new ComponentName("com.motorola.cmp", "com.motorola.cmp.receiver.LyricWidgetProvider"); 
	/**
	 * Diameter of the corner circles; getRoundedImg uses half of it, 5 px, as their radius and
	 * offset.
	 */
	private static final int CORNER_RAD = 10;
	
	/**
	 * Static so that the controller and its memory cache are kept across receiver instances.
	 */
	private static AlbumArtController sAlbumArtController = null;

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) 
	{
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) 
	{
		super.onDisabled(context);
	}

	/**
	 * When the first instance is placed, asks the service to re-render and also tries to draw at
	 * once from a peeked status.
	 */
	@Override
	public void onEnabled(Context context) 
	{
		super.onEnabled(context);
	
		Intent intent = new Intent(context, PelvaZoMPD.class);
		intent.setAction("pelvazo.intent.action.INVALIDATE_WIDGET");
		context.startService(intent);
		
		// Passing null makes updateWidget fetch the status itself.
		updateWidget(context, null);
	}

	/**
	 * No drawing happens here; rendering is left to the service, which is sent an
	 * INVALIDATE_WIDGET request.
	 */
	@Override
	public void onUpdate(Context context, 
			AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// If we've been kicked to do work, why not work?
		Intent intent = new Intent(context, PelvaZoMPD.class);
		intent.setAction("pelvazo.intent.action.INVALIDATE_WIDGET");
		context.startService(intent);
	}
	
	/**
	 * Returns the given status unchanged when it is non-null. Otherwise peekService returns a
	 * binder only if the service is already bound, and never starts it. A missing binder or an
	 * exception from the call gives null.
	 */
	private MPDStatus updateStatus(Context context, MPDStatus mpdStatus)
	{
		// Ask the running service for its status
		if (mpdStatus == null)
		{
			try {
				IBinder peek = peekService(context, new Intent(context, PelvaZoMPD.class));
				if (peek == null)
					return null; // nothing peeked
				
				return IPelvaZoMPD.Stub.asInterface(peek).getMPDStatus();

			} catch (Exception e) {
				Log.e(LOG_TAG, "peekService exception: ", e);
			}
		}
		
		return mpdStatus;
	}
	
	/**
	 * Either fills img_album with rounded art or hides it. Lookup goes through the memory cache
	 * first, then local storage, and the image is hidden when both miss.
	 */
	private void setAlbumArt(Context context, RemoteViews v, MPDStatus mpdStatus)
	{
		synchronized (lock)
		{
			if (sAlbumArtController == null)
			{
				sAlbumArtController = new AlbumArtController(context);
			}
		}
		
		final Resources res = context.getResources();
		int width = res.getDimensionPixelOffset(R.dimen.widget_album_art_width);
		int height = res.getDimensionPixelOffset(R.dimen.widget_album_art_height);
		
		// An album id of 0 together with an empty artist and an empty album leaves nothing to look
		// up, so the image is hidden without a request.
		if (mpdStatus.getSong().album_id == 0 && 
				!StringUtils.hasChars(mpdStatus.getSong().artist) &&
				!StringUtils.hasChars(mpdStatus.getSong().album)) {
			v.setViewVisibility(R.id.img_album, View.GONE);
		} else {
			AlbumArtRequest aar = new AlbumArtRequest(mpdStatus.getSong(), width, height);
						
			Bitmap bmLarge = sAlbumArtController.getMemCachedArt(aar);
			aar.setMediaStoreRetryCount(0);
			if (bmLarge == null) bmLarge = sAlbumArtController.getLocalArt(aar); 
			if (bmLarge != null) 
			{
				// The art is cropped to the widget's art size before being sent to the remote
				// view.
				Bitmap img = getRoundedImg(context, bmLarge);
				v.setBitmap(R.id.img_album, "setImageBitmap", img);
				v.setViewVisibility(R.id.img_album, View.VISIBLE);
			} else {
				v.setViewVisibility(R.id.img_album, View.GONE);
			}
		}
	}

	/**
	 * A status other than 0 or 6 shows the play image, sends PLAY_PAUSE and hides the song line. A
	 * status of 0 or 6 shows the stop image, sends STOP and shows the song line.
	 */
	private RemoteViews prepareShoutcast(Context context, MPDStatus mpdStatus) {
		RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_shoutcast);
		v.setTextViewText(R.id.station_name, mpdStatus.radio_station_name);
		v.setTextViewText(R.id.song, mpdStatus.title);
		v.setTextViewText(R.id.artist, mpdStatus.artist);
		if (mpdStatus.status != 0 && mpdStatus.status != 6)
		{
			v.setOnClickPendingIntent(R.id.btn_pause, 
					getMPDIntent(context, "pelvazo.intent.action.PLAY_PAUSE", PelvaZoMPD.class));
			v.setImageViewResource(R.id.btn_pause, R.drawable.widget_button_play);
			v.setViewVisibility(R.id.song, View.INVISIBLE);
		} else {
			// Stop needs to work all the time.
			v.setImageViewResource(R.id.btn_pause, R.drawable.widget_button_stop);
			v.setOnClickPendingIntent(R.id.btn_pause, 
					getMPDIntent(context, "pelvazo.intent.action.STOP", PelvaZoMPD.class));	
			v.setOnClickPendingIntent(R.id.radio_icon, getNowPlayingIntent(context, mpdStatus));
			v.setViewVisibility(R.id.song, View.VISIBLE);
		}
		
		// Add a "now playing" intent to view player
		v.setOnClickPendingIntent(R.id.radio_icon, getNowPlayingIntent(context, mpdStatus));

		return v;
	}

	/**
	 * fmUiMode 1 uses the preset layout, whose arrows step through presets; any other mode uses
	 * the seek layout. Both layouts share the mute button, the radio icon and the frequency and
	 * station text.
	 */
	private RemoteViews prepareFM(Context context, MPDStatus mpdStatus) {
		RemoteViews v;

		if (mpdStatus.fmUiMode == 1) {
			v = new RemoteViews(context.getPackageName(), R.layout.widget_fm_preset_mode);

			// Setup the prev next preset button
			v.setImageViewResource(R.id.btn_rwd, R.drawable.widget_button_prev);
			v.setOnClickPendingIntent(R.id.btn_rwd, 
					getMPDIntent(context, "pelvazo.intent.action.TUNE_PRE_PRESET", FMControllerService.class));
			
			v.setImageViewResource(R.id.btn_ffw, R.drawable.widget_button_next);
			v.setOnClickPendingIntent(R.id.btn_ffw, 
					getMPDIntent(context, "pelvazo.intent.action.TUNE_NEXT_PRESET", FMControllerService.class));
			
			// Set the preset index, needs to handle 2 digits.
			int slot = mpdStatus.slot;
			if ( slot < 10 ) {
				v.setViewVisibility(R.id.preset_digit_1, View.GONE);
				v.setImageViewResource(R.id.preset_digit_2, resolveDigitResource( slot ));
			} else {
				v.setViewVisibility(R.id.preset_digit_1, View.VISIBLE);
				v.setImageViewResource(R.id.preset_digit_1, resolveDigitResource( slot / 10 ));
				v.setImageViewResource(R.id.preset_digit_2, resolveDigitResource( slot % 10 ));
			}

		} else {
			v = new RemoteViews(context.getPackageName(), R.layout.widget_fm);

			// Setup the seek up / down buttons.
			v.setImageViewResource(R.id.btn_rwd, R.drawable.widget_button_prev);
			v.setOnClickPendingIntent(R.id.btn_rwd, 
					getMPDIntent(context, "pelvazo.intent.action.FM_SEEK_DOWN", FMControllerService.class));

			v.setImageViewResource(R.id.btn_ffw, R.drawable.widget_button_next);
			v.setOnClickPendingIntent(R.id.btn_ffw, 
					getMPDIntent(context, "pelvazo.intent.action.FM_SEEK_UP", FMControllerService.class));
		}
		
		// Status 0 shows the mute-off image and any other status the mute-on image. The click
		// always sends FM_MUTE.
		if (mpdStatus.status == 0)
			v.setImageViewResource(R.id.btn_pause, R.drawable.widget_button_mute_off);
		else
			v.setImageViewResource(R.id.btn_pause, R.drawable.widget_button_mute_on);
		
		v.setOnClickPendingIntent(R.id.btn_pause, 
				getMPDIntent(context, "pelvazo.intent.action.FM_MUTE", FMControllerService.class));
		
		// Add a "now playing" intent to view player
		v.setOnClickPendingIntent(R.id.radio_icon, getNowPlayingIntent(context, mpdStatus));
		
		v.setTextViewText(R.id.freq, FMUtils.formatFrequency(context, mpdStatus.frequency));
		v.setTextViewText(R.id.station_name, mpdStatus.radio_station_name);

		return v;
	}

	/**
	 * Maps 0–9 to the preset digit drawables and returns 0 for any other value, including
	 * negatives.
	 */
	private int resolveDigitResource(int index) {
		switch (index) {
		case 0 : return R.drawable.widget_preset_0;
		case 1 : return R.drawable.widget_preset_1;
		case 2 : return R.drawable.widget_preset_2;
		case 3 : return R.drawable.widget_preset_3;
		case 4 : return R.drawable.widget_preset_4;
		case 5 : return R.drawable.widget_preset_5;
		case 6 : return R.drawable.widget_preset_6;
		case 7 : return R.drawable.widget_preset_7;
		case 8 : return R.drawable.widget_preset_8;
		case 9 : return R.drawable.widget_preset_9;
		}
		return 0;
	}	

	/**
	 * An active status gets album art, skip and play/pause controls on PelvaZoMPD, and the track
	 * text, and the album art opens the player. An inactive status shows the stopped text, hides
	 * the song and artist lines, makes the pause button start party shuffle, and makes the album
	 * art open the home list.
	 */
	private RemoteViews prepareLocal(Context context, MPDStatus mpdStatus) {
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget);
        PendingIntent albumArtDefaultIntent = null;
        
        if (mpdStatus.isStatusActive())
        {	
        	setAlbumArt(context, v, mpdStatus);
        	
			// Add a "now playing" intent to view player
			albumArtDefaultIntent = getNowPlayingIntent(context, mpdStatus);
			
			
			// Setup the fast rewind button
			v.setImageViewResource(R.id.btn_rwd, R.drawable.widget_button_prev);
			v.setOnClickPendingIntent(R.id.btn_rwd, 
					getMPDIntent(context, "pelvazo.intent.action.SKIP_PREV", PelvaZoMPD.class));
			
			// Setup the play / pause button
	        if (mpdStatus.status == 0)
	            v.setImageViewResource(R.id.btn_pause, R.drawable.widget_button_pause);
	        else
	        	v.setImageViewResource(R.id.btn_pause, R.drawable.widget_button_play);
			v.setOnClickPendingIntent(R.id.btn_pause, 
					getMPDIntent(context, "pelvazo.intent.action.PLAY_PAUSE", PelvaZoMPD.class));			
			
			
			// Setup the fast forward button
	        v.setImageViewResource(R.id.btn_ffw, R.drawable.widget_button_next);
			v.setOnClickPendingIntent(R.id.btn_ffw, 
					getMPDIntent(context, "pelvazo.intent.action.SKIP_NEXT", PelvaZoMPD.class));
	        
	        String defaultStr = context.getString(R.string.unknown);
	        
	        String tmpArtist = null;
	        String tmpTitle = null;
	        
	        // A null artist or title is replaced by the unknown string. Example: a null artist
	        // with the title "Song" gives "Unknown - Song" for txt_now_playing.
	        tmpArtist = (mpdStatus.artist==null) ? defaultStr : mpdStatus.artist;
	        tmpTitle = (mpdStatus.title==null) ? defaultStr : mpdStatus.title;	        

	        String currentTitle = tmpArtist + " - " + tmpTitle;
	        	        
	        v.setViewVisibility(R.id.txt_now_playing, View.GONE);
	        // Tag text is used when the artist or title has characters, or when there is no path.
	        // Otherwise the path stands in as the song, and the artist is blank.
	        if (StringUtils.hasChars(mpdStatus.artist) || StringUtils.hasChars(mpdStatus.title) || !StringUtils.hasChars(mpdStatus.path)) {
	            v.setTextViewText(R.id.txt_now_playing, currentTitle);
	            v.setTextViewText(R.id.song, mpdStatus.title);
	            v.setTextViewText(R.id.artist, mpdStatus.artist);
	            v.setViewVisibility(R.id.artist, View.VISIBLE);
	            v.setViewVisibility(R.id.song, View.VISIBLE);
	        } else {
	            v.setTextViewText(R.id.txt_now_playing, mpdStatus.path);
	            v.setTextViewText(R.id.song, mpdStatus.path);
	            v.setTextViewText(R.id.artist, "");
	            v.setViewVisibility(R.id.artist, View.VISIBLE);
	            v.setViewVisibility(R.id.song, View.VISIBLE);
	        }
        } else {
        	// Add a "home" intent to the album art
			albumArtDefaultIntent = getHomeActivityIntent(context);
        	
        	setAlbumArt(context, v, mpdStatus);
                        
        	v.setTextViewText(R.id.txt_now_playing, context.getString(R.string.widget_stopped));
        	v.setViewVisibility(R.id.txt_now_playing, View.VISIBLE);
        	v.setViewVisibility(R.id.song, View.GONE);
        	v.setViewVisibility(R.id.artist, View.GONE);
        	v.setImageViewResource(R.id.btn_rwd, R.drawable.widget_button_prev);
        	v.setImageViewResource(R.id.btn_pause, R.drawable.widget_button_play);
        	v.setImageViewResource(R.id.btn_ffw, R.drawable.widget_button_next);
        	// Start party mode from the pause button.
        	v.setOnClickPendingIntent(R.id.btn_pause, 
        			getMPDIntent(context, "pelvazo.intent.action.PARTY_SHUFFLE", PelvaZoMPD.class));
        }
        
        // Both the art view and its default placeholder get the same click target, so a tap works
        // whether or not art was found.
        v.setOnClickPendingIntent(R.id.img_album, albumArtDefaultIntent);
        v.setOnClickPendingIntent(R.id.img_album_default, albumArtDefaultIntent);
        return v;
	}
	
	/**
	 * Does nothing unless at least one instance is placed. With no status available, it asks
	 * PelvaZoMPD to re-render. FM mode with frequency 0 goes to FMControllerService instead of
	 * being drawn.
	 */
	public void updateWidget(Context context, MPDStatus mpdStatus)
	{
		if (widgetEnabled(context) == false) return;
		
		// Try to get this thread to call the service if there's
		// nothing passed to us.
		mpdStatus = updateStatus(context, mpdStatus);

		// Nothing to render, ask the service to re-render.
		if ((mpdStatus == null)) {
			Intent intent = new Intent(context, PelvaZoMPD.class);
			intent.setAction("pelvazo.intent.action.INVALIDATE_WIDGET");
			context.startService(intent);
		} else if ( mpdStatus != null && mpdStatus.mode == 3 && mpdStatus.frequency == 0 ) {
			Intent intent = new Intent(context, FMControllerService.class);
			intent.setAction("pelvazo.intent.action.INVALIDATE_WIDGET");
			context.startService(intent);			
		} else {
			RemoteViews v;
			
			if ( mpdStatus.mode == 2)
				v = prepareShoutcast(context, mpdStatus);
			else if ( mpdStatus.mode == 3 )
				v = prepareFM(context, mpdStatus);
			else
				v = prepareLocal(context, mpdStatus);
			
            // Push widget update to surface
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			gm.updateAppWidget(THIS_APPWIDGET, v);
		}
	}
	
	// ======= Helpers ======
	
	private PendingIntent getNowPlayingIntent(Context ctx, MPDStatus status)
	{
		// Mode 1 opens the music player, reusing an existing one through CLEAR_TOP. Mode 2 with
		// status 2 opens the main activity on its radio tab; otherwise mode 2 opens the stream
		// player. Mode 3 opens the FM player, and any other mode opens the home list.
		Intent i = new Intent(ctx, HomeListActivity.class); // Default to Home
		if ( status.mode == 1 ) {
			i = new Intent(ctx, MusicPlayerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if ( status.mode == 2) {
			if ( status.status == 2 ) {
				i = new Intent(ctx, MainActivity.class);
				i.putExtra("set_tab", "radio_home");
			} else {
				i = new Intent(ctx, ShoutcastPlayerActivity.class);
			}
		} else if ( status.mode == 3) {
			i = new Intent(ctx, FMPlayerActivity.class);
		}
		
        // CANCEL_CURRENT replaces any matching PendingIntent made on an earlier update, so the new
        // intent's extras are used.
        return PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	private PendingIntent getHomeActivityIntent(Context ctx)
	{
		Intent i = new Intent(ctx, HomeListActivity.class);
		// Flags 0 reuse an existing matching PendingIntent for the home list.
		return PendingIntent.getActivity(ctx, 0, i, 0);
	}
	
	private PendingIntent getMPDIntent(Context ctx, String action, Class<?> service)
	{
		Intent i = new Intent(ctx, service);
		i.setAction(action);
		
		// Every button uses request code 0, but the intents differ in action, so each button gets
		// its own PendingIntent.
		return PendingIntent.getService(ctx, 0, i, 0);
	}
	
	/**
	 * True only when at least one instance of this widget is placed.
	 */
	private static boolean widgetEnabled(Context context)
	{
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		int[] widgetIds = gm.getAppWidgetIds(THIS_APPWIDGET);		
		return (widgetIds == null) ? false : widgetIds.length > 0;

	}
	
    /**
     * Scales the source so its height matches the widget art height, and crops equal strips from
     * left and right so the centred part fills the width. It then draws the result slightly
     * translucent and clears the two left corners.
     */
    private Bitmap getRoundedImg(Context context, Bitmap img) {
        // TODO: Fix nasty dependency between width of image and corners index values, should be relative to image!
        final Resources res = context.getResources();
        int width = res.getDimensionPixelOffset(R.dimen.widget_album_art_width);
        int height = res.getDimensionPixelOffset(R.dimen.widget_album_art_height);
        
        // Determine the baseline left and right values, its not a square
        // image. Needs to be cropped on a per layout basis.
        final float scaleRatio = (float)height / img.getHeight();
        final int scaledWidth = (int)(img.getWidth() * scaleRatio);
        // Example: height 60 over a 200×100 image gives a ratio of 0.6 and a scaled width of 120.
        // With a width of 80, the scaled overhang per side is (120 − 80) / 2 = 20, so left is 20 / 0.6 = 33 source pixels.
        final int left = Math.max(0, (int)(((scaledWidth - width) / 2) / scaleRatio));
        final int top = 0;

		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Rect r_src = new Rect(left, top, img.getWidth() - left, img.getHeight());
		Rect r_dest = new Rect(0, 0, width, height);
		
		// let's do some smoothing
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        // 210 of 255 leaves the art slightly translucent.
        p.setAlpha(210);

        c.drawBitmap(img, r_src, r_dest, p);

        // Add some rounded corners
        Path pa = new Path();
        
        // The circles cover the top-left and bottom-left corners. The first rectangle spans the
        // full width minus a 5 px strip at top and bottom, and the second starts 5 px from the
        // left at full height. Their union misses only the left corner areas outside the circles,
        // so the right corners stay square.
        pa.addCircle(CORNER_RAD/2, CORNER_RAD/2, CORNER_RAD/2, Path.Direction.CCW);
        pa.addCircle(CORNER_RAD/2, height - CORNER_RAD/2, CORNER_RAD/2, Path.Direction.CCW);
        pa.addRect(0, CORNER_RAD/2 , width, height - CORNER_RAD/2, Path.Direction.CCW);
        pa.addRect(CORNER_RAD/2, 0, width, height, Path.Direction.CCW);
        // Inverse winding fills everything outside that union, which is just the two left corner
        // slivers.
        pa.setFillType(Path.FillType.INVERSE_WINDING);
        
        // Clear everything outside the path
        Paint clr = new Paint();
        clr.setAntiAlias(true);

        clr.setColor(Color.TRANSPARENT);
        // CLEAR mode zeroes those pixels, leaving them fully transparent.
        clr.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        c.drawPath(pa, clr);
		return b;
	}
}
