/*
 * Posts, replaces and cancels the app's status bar notifications in three ID slots: download
 * progress and results share one, playback and playback errors share another, and the third is
 * only cancelled here. Each method fetches the NotificationManager from the given Context, so
 * callers need no setup. Posting under an ID that is already shown replaces that notification,
 * which is how a progress notice turns into an error or completion notice. Tapping a notification
 * opens an activity through a PendingIntent with request code 0.
 */
package com.motorola.cmp.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.activity.MyDownloadsActivity;
import com.motorola.cmp.player.MusicPlayerActivity;
import com.motorola.cmp.player.ShoutcastPlayerActivity;
import com.pelvazo.common.AlbumArt;
import com.pelvazo.common.media.MPDStatus;

public class NotificationUtilities 
{
	/**
	 * Holds the progress layout built by the latest showDownloadNotification call; each call
	 * replaces it with a fresh RemoteViews.
	 */
	public static RemoteViews mProgressView;
	public static int PLAY_NOTIFY_ID = 39340944;
	/**
	 * Shared by every download method, so an error or completion notice replaces the ongoing
	 * progress notification instead of adding a second one.
	 */
	public static int DOWNLOAD_NOTIFY_ID = 3293984;
	public static int SHOUTWALL_NOTIFY_ID = 3293584;
	public static String CANCEL_DOWNLOAD_NOTIFICATION = "cancel_download_notification";

	public static void showDownloadNotification(Context ctx, int icon, String title, String tickerText, int progress) 
	{
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// An icon of 0 means nothing should be shown, so the download slot is cleared instead.
		if (icon == 0) 
		{
			nm.cancel(DOWNLOAD_NOTIFY_ID);
		} 
		else 
		{
			Notification notification = new Notification();
			notification.icon = icon;
			// Ongoing, so the user cannot swipe the progress notice away while it is shown.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			Intent intent = new Intent(ctx, MyDownloadsActivity.class);
			mProgressView = new RemoteViews(ctx.getPackageName(), R.layout.notification_download);
			notification.contentView = mProgressView;
			// Max is fixed at 100, so progress is a percentage; 0 or below makes the bar
			// indeterminate, e.g. 0 gives an indeterminate bar with "0%", while 45 fills it to 45
			// of 100 with "45%".
			mProgressView.setProgressBar(R.id.progress, 100, progress, progress <= 0);
			mProgressView.setTextViewText(R.id.text1, title);

			mProgressView.setTextViewText(R.id.download_percentage, progress + "%");
			
			// FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent with request code 0, so
			// a tap delivers this intent as built now.
			notification.contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.tickerText = tickerText;
			nm.notify(DOWNLOAD_NOTIFY_ID, notification);
		}
	}
	
	public static void showDownloadError(Context ctx, int icon, String title, String message, String tickerText)
	{
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (icon == 0)
			nm.cancel(DOWNLOAD_NOTIFY_ID);
		else
		{
			// Built without FLAG_ONGOING_EVENT, unlike the progress notice, so the error can be
			// dismissed.
			final Notification notification = new Notification(icon, null, System.currentTimeMillis());
			Intent intent = new Intent(ctx, MyDownloadsActivity.class);
			// Marks the launch with CANCEL_DOWNLOAD_NOTIFICATION for the receiving activity to
			// read.
			intent.putExtra(CANCEL_DOWNLOAD_NOTIFICATION, true);
			notification.setLatestEventInfo(ctx, title, message, PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
			notification.tickerText = tickerText;
			nm.notify(DOWNLOAD_NOTIFY_ID, notification);
		}
	}
	
	public static void showDownloadComplete(Context ctx, int icon, String title, String message, String tickerText, boolean error)
	{
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (icon == 0)
			nm.cancel(DOWNLOAD_NOTIFY_ID);
		else
		{
			final Notification notification = new Notification(icon, null, System.currentTimeMillis());
			Intent intent = null;
			// A failed download opens MyDownloadsActivity; a successful one opens MainActivity
			// with the set_tab and playlist_id extras; both carry the cancel flag.
			if (error)
			{
				intent = new Intent(ctx, MyDownloadsActivity.class);
				intent.putExtra(CANCEL_DOWNLOAD_NOTIFICATION, true);
			}
			else
			{
				intent = new Intent(ctx, MainActivity.class);
				intent.putExtra("set_tab", "lib_songs");
				intent.putExtra("playlist_id", -542546);
				intent.putExtra(CANCEL_DOWNLOAD_NOTIFICATION, true); // also cancel if complete
			}

			notification.setLatestEventInfo(ctx, title, message, PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
			notification.tickerText = tickerText;
			nm.notify(DOWNLOAD_NOTIFY_ID, notification);
		}
	}
	
	/**
	 * Builds the now-playing notification without posting it, leaving that to the caller. Unlike
	 * showNotification it never cancels anything: a status other than 0 leaves the icon at 0, and
	 * any mode besides 1 or 2 opens MainActivity, so intent is never null and contentIntent is
	 * always set.
	 */
	public static Notification getMpdNotification(Context ctx, MPDStatus status, boolean showTickerText) 
	{
		int icon = 0;
		switch (status.status) 
		{
		case 0:
			icon = R.drawable.stat_notify_musicplayer;
			break;
		default:
			icon = 0;
		}

		Notification notification = new Notification();
		
		Intent intent;
		if (status.mode == 1)
		{
			intent = new Intent(ctx, MusicPlayerActivity.class);
		}
		else if (status.mode == 2)
		{
			intent = new Intent(ctx, ShoutcastPlayerActivity.class);
		}
		else
		{
			intent = new Intent(ctx, MainActivity.class);
		}

		RemoteViews mContentView = new RemoteViews(ctx.getPackageName(), R.layout.notification_now_playing);

		// A failed album art load is logged and leaves the image as the layout defines it.
		Bitmap b = null;
		try
		{
		    b = AlbumArt.getAlbumArtLocally(ctx, status.getSong(), "thumb"); 
			if (b != null)
			{
				mContentView.setBitmap(R.id.img_album, "setImageBitmap", b);
			}
			else
			{
				mContentView.setImageViewResource(R.id.img_album, R.drawable.no_coverart_sm);
			}
		} 
		catch (Exception ex)
		{
			Log.e(ctx.getString(R.string.app_name), "exception occured", ex);
		}

		// Artist and title are set only when hasChars accepts them; otherwise the layout's own
		// text stays.
		if (StringUtilsExtended.hasChars(status.artist)) 
		{
			mContentView.setTextViewText(R.id.text_artist, status.artist);
		}
		if (StringUtilsExtended.hasChars(status.title)) 
		{
			mContentView.setTextViewText(R.id.text_title, status.title);
		}
	
		notification.icon = icon;
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.contentView = mContentView;
		if (intent != null) 
			notification.contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return notification;
	}

	/**
	 * Posts or clears the now-playing notification: status 0 with mode 1 or 2 posts it under
	 * PLAY_NOTIFY_ID, and any other status or mode cancels it.
	 */
	public static void showNotification(Context ctx, MPDStatus status, boolean showTickerText) 
	{
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = 0;
		switch (status.status) 
		{
		case 0:
			icon = R.drawable.stat_notify_musicplayer;
			break;
		default:
			icon = 0;
			break;
		}
		if (icon == 0)
			nm.cancel(PLAY_NOTIFY_ID);
		else 
		{
			final Notification notification = new Notification();
			Intent intent = null;
			if (status.mode == 1)
				intent = new Intent(ctx, MusicPlayerActivity.class);
			else if (status.mode == 2)
				intent = new Intent(ctx, ShoutcastPlayerActivity.class);
			else
			{
				// Only modes 1 and 2 get a notification; any other mode removes the current one.
				nm.cancel(PLAY_NOTIFY_ID);
				return;
			}

			RemoteViews mContentView = new RemoteViews(ctx.getPackageName(), R.layout.notification_now_playing);

	         Bitmap b = null;
	         // Unlike getMpdNotification, a failure here is dropped without logging and the image
	         // keeps the layout default.
	         try
			{
			    b = AlbumArt.getAlbumArtLocally(ctx, status.getSong(), "thumb"); 
				if (b != null)
				{
					mContentView.setBitmap(R.id.img_album, "setImageBitmap", b);
				}
				else
				{
					mContentView.setImageViewResource(R.id.img_album, R.drawable.no_coverart_sm);
				}
			} 
			catch (Exception ex)
			{
			}
	         
			if (StringUtilsExtended.hasChars(status.artist)) 
			{
				mContentView.setTextViewText(R.id.text_artist, status.artist);
			}
			else
			{
				// Missing fields are written as empty strings so the layout's placeholder text
				// never shows.
				mContentView.setTextViewText(R.id.text_artist,  "");
			}
			if (StringUtilsExtended.hasChars(status.title)) 
			{
				mContentView.setTextViewText(R.id.text_title, status.title);
			}
			else
			{
				mContentView.setTextViewText(R.id.text_title,  "");
			}
			
			// without artist and title, show the path instead
			if (!StringUtilsExtended.hasChars(status.artist) && !StringUtilsExtended.hasChars(status.title) && StringUtilsExtended.hasChars(status.path)) 
			{
				// E.g. an entry with a path but no artist or title shows the path on the artist
				// line and leaves the title line blank.
				mContentView.setTextViewText(R.id.text_artist, status.path);
				mContentView.setTextViewText(R.id.text_title, "");
			}
		
			notification.icon = icon;
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.contentView = mContentView;
			// FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and only refreshes its
			// extras, unlike the download methods.
			notification.contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			nm.notify(PLAY_NOTIFY_ID, notification);
		}
	}

	/**
	 * Replaces the now-playing notification with a dismissable error notice in the same slot;
	 * tapping it opens MainActivity with media_io_warn set to true.
	 */
	public static void showMediaIOError(Context ctx, MPDStatus curStatus) 
	{
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		nm.cancel(PLAY_NOTIFY_ID);
		final Notification notification = new Notification(R.drawable.stat_notify_error, null, System.currentTimeMillis());
		Intent intent = new Intent(ctx, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("media_io_warn", true);
		intent.putExtras(bundle);

		// With a status the message names the song, e.g. artist A and title B give the error text
		// followed by " A - B"; a null status gets a general message instead.
		if (curStatus != null) 
		{
			notification.setLatestEventInfo(ctx, "Melodia",
					ctx.getString(R.string.error_loading_song) + " " + curStatus.artist + " - " + curStatus.title, PendingIntent
							.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
		} 
		else 
		{
			notification.setLatestEventInfo(ctx, "Melodia", ctx.getString(R.string.error_playing_songs), PendingIntent.getActivity(
					ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
		}

		nm.notify(PLAY_NOTIFY_ID, notification);	
	}

	public static void cancelPlayingNotification(Context ctx) 
	{
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(PLAY_NOTIFY_ID);
	}

	public static void cancelDownloadNotification(Context ctx) 
	{
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(DOWNLOAD_NOTIFY_ID);
	}
	
	/**
	 * Only cancels the SHOUTWALL_NOTIFY_ID slot; nothing in this class posts under it.
	 */
	public static void cancelMsgNotification(Context ctx) 
	{
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(SHOUTWALL_NOTIFY_ID);
	}
}
