/*
 * Player screen for streamed radio stations, built on MusicPlayerActivity and overriding its hooks
 * to drop seeking, progress and pressed-state handling. It accepts only status mode 2 and statuses
 * 0, 4 and 6, shows or hides the buffering indicator as the status changes, and closes itself on
 * any status it does not handle or when airplane mode turns on. Whether the station is a favorite
 * is read from ShoutCastData when the service connects and kept in mFavorite, which decides which
 * favorites menu item is visible. The options menu also offers buying the current song through an
 * in-app or external store intent. The airplane-mode receiver is registered in onResume and
 * unregistered in onPause.
 */
package com.motorola.cmp.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.radio.shoutcast.ShoutCastData;
import com.motorola.cmp.store.BuySongActivity;
import com.pelvazo.common.AndroidUtils;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.partner.store.MerchantSession;

public class ShoutcastPlayerActivity extends MusicPlayerActivity {

    // Track whether we already stopped the current station
    private boolean mStopped = false;
    /**
     * Cleared in onPostCreate when no merchant session exists; onPrepareOptionsMenu then hides the
     * buy item.
     */
    private boolean mShowStoreLink = true;
    /**
     * Set on connection and updated from the results of the add and remove menu actions;
     * invalidateMenuItems reads it to choose between the add and remove items.
     */
    private boolean mFavorite;
    /**
     * Kept from onCreateOptionsMenu; while it is null, invalidateMenuItems returns without doing
     * anything.
     */
    private Menu mMenu;

    private final BroadcastReceiver mAirplandeModeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // close the player when airplane mode gets switched on
            if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                // The state extra defaults to false, so only a switch to on closes the player; a
                // switch to off is ignored.
                final boolean enabled = intent.getExtras().getBoolean("state",
                        false);

                if (enabled) {
                    ShoutcastPlayerActivity.this.finish();
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the BroadcastReceiver.
        unregisterReceiver(mAirplandeModeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is unregistered while paused, so a change made in the meantime is caught by
        // this check on resume.
        if (AndroidUtils.isAirplaneModeEnabled(this)) {
            finish();
        }

        // Register the BroadcastReceiver.
        final IntentFilter mNetworkStateChangedFilter = new IntentFilter();
        mNetworkStateChangedFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(mAirplandeModeReceiver, mNetworkStateChangedFilter);
    }

    @Override
    protected void sendFlurryEvent() {
        FlurryAgent.onEvent("shoutcast player start");
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.now_playing_shoutcast);

        mBufferingIndeterminteProgressBar = (ProgressBar) findViewById(R.id.music_progress_buffering);
    }

    @Override
    protected void dispatchProgressUpdate() {
        // No SC Progress, as there is no seeking
    }

    @Override
    protected void hidePressedState() {
        // No press state, there is either "on" or "off"
    }

    protected void invalidatePlayButton(final MPDStatus status) {
        // Handled by buffering icon
    }

    @Override
    protected boolean isModeAcceptable(final MPDStatus status) {
        return (status.mode == 2);
    }

    @Override
    protected boolean isStatusAcceptable(final MPDStatus status) {
        // Status 0 and 6 drive the buffering indicator in onStatusChanged, while 4 is accepted
        // without changing it.
        return status.status == 6 || status.status == 0 || status.status == 4;
    }

    @Override
    protected void onMPDServiceConnected() {

        try {
            // The favorite flag is looked up by the station name in the current status; on a
            // remote error it keeps its previous value, false at first.
            mFavorite = ShoutCastData.isFavorite(this, mInterface.getMPDStatus().radio_station_name);
        } catch (RemoteException e) {
            Log.e(getString(R.string.app_name), "An error occured", e);
        }

        super.onMPDServiceConnected();

        // also update shoutcast status
        onStatusChanged(getStatus());
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (AppConfigSettings.getNewMerchantSession(this) == null) {
            // no store available, hide the buy link
            mShowStoreLink = false;
        }

        // A stream carries no lyric timing; tapping the lyrics opens the song details instead.
        getLyricView().setSupportsTiming(false);

        getLyricView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSongDetails(true, false);
            }
        });
    }

    @Override
    public void onMusicControlClicked(int aPosition) {
        super.onMusicControlClicked(aPosition);

        // Control 4 stops the stream
        if (mInterface != null && aPosition == 4 && !mStopped) {
            try {
                mInterface.stop();
                // Make sure, we don't stop repeatedly
                mStopped = true;
            } catch (RemoteException ignored) {
            }
        }
    }

    @Override
    public boolean isNoDataMode() {
        // Shoutcast Streams can always be navigated
        return false;
    }

    @Override
    public void onSongChanged(final MPDStatus statusOld, final MPDStatus statusNew) {
        super.onSongChanged(statusOld, statusNew);
    }

    /**
     * Shoutcast doesn't support the pressed state, as there is either "on" or
     * "off"
     * 
     * @see com.motorola.cmp.player.MusicPlayerActivity#showPressedState()
     */
    @Override
    protected void showPressedState() {
        // No press state, there is either "on" or "off"
    }

    @Override
    protected void onStatusChanged(final MPDStatus status) {
        super.onStatusChanged(status);

        // Menu items are refreshed before the switch, so they are updated even for a status that
        // then closes the player.
        invalidateMenuItems();

        switch (status.status) {
        case 0:
            // hide buffering
            setShowBuffering(false);
            break;
        case 1:
        case 2:
        case 4:
            // do nothing
            break;
        case 6:
            // show buffering
            setShowBuffering(true);
            break;
        // Any status outside 0, 1, 2, 4 and 6, such as 3 or 5, is logged and closes the player.
        default:
            Log.d("PelvaZo", "Finishing SC player: " + status);
            // Close the Player, we do not support any other status
            finish();
            break;
        }
    }

    @Override
    protected void handleCommunicationsError(final Song song) {
        // A playback failure is reported only as a short toast.
        Toast.makeText(getApplicationContext(), R.string.error_playing_stream, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.musicplayer_menu_shoutcast, menu);
        mMenu = menu;
        return true;
    }

    /**
     * Updates the favorites items and the blip item on the stored menu whenever the status changes
     * or the menu is prepared.
     */
    private void invalidateMenuItems() {
        if (mMenu == null) {
            return;
        }

        final MenuItem menuItemSendBlip = mMenu.findItem(R.id.menu_blip);
        if (menuItemSendBlip != null) {
            // The blip item is shown when the current status has an artist or a title; with both
            // empty it is hidden.
            menuItemSendBlip.setVisible(!TextUtils.isEmpty(getStatus().artist)
                    || !TextUtils.isEmpty(getStatus().title));
        }

        final MenuItem addItem = mMenu.findItem(R.id.menu_add_favorites);
        final MenuItem removeItem = mMenu.findItem(R.id.menu_remove_favorites);

        // Exactly one favorites item is visible: with mFavorite true, add is hidden and remove is
        // shown.
        addItem.setVisible(!mFavorite);
        removeItem.setVisible(mFavorite);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (!mShowStoreLink) {
            final MenuItem storeItem = menu.findItem(R.id.menu_buy_song);
            storeItem.setVisible(false);
        }

        invalidateMenuItems();

        final MenuItem menuItemSendBlip = menu.findItem(R.id.menu_blip);
        if (menuItemSendBlip != null) {
            menuItemSendBlip.setVisible(!TextUtils.isEmpty(getStatus().artist)
                    || !TextUtils.isEmpty(getStatus().title));
        }

        // Hide MapBlip, if not supported
        if (!AppConfigSettings.supportsMaps()) {
            final MenuItem mi = menu.findItem(R.id.menu_music_maps);
            if (mi != null) {
                mi.setEnabled(false);
                mi.setVisible(false);
            }
        }
        // Hide "Video" Feature if not supported
        if (!AppConfigSettings.supportsYouTube()) {
            final MenuItem mi = menu.findItem(R.id.menu_videos);
            if (mi != null) {
                mi.setEnabled(false);
                mi.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The base result is not used; this method returns true for every item, handled here or
        // not.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        case R.id.menu_buy_song: {
            Intent i;
            // A fresh merchant session decides the route: an in-app store opens BuySongActivity
            // with the album, artist and title as extras, and an external store gets an intent the
            // session builds from the same fields.
            final MerchantSession ms = AppConfigSettings.getNewMerchantSession(this);
            if (!ms.isExternalStore()) {
                i = new Intent(this, BuySongActivity.class);

                i.putExtra("album_title", getStatus().album);
                i.putExtra("artist_name", getStatus().artist);
                i.putExtra("song_title", getStatus().title);
            } else {
                i = ms.getExternalIntent(getStatus().artist, getStatus().album, getStatus().title);
            }

            startActivity(i);
            break;
        }
        case R.id.menu_add_favorites:
            try {
                if (mInterface != null) {
                    // The return value of the add call becomes the favorite flag, so the menu
                    // shows remove only when the add reports true.
                    mFavorite = mInterface.addCurrentStationFavorites();
                }
            } catch (final RemoteException e) {
                Log.e(getString(R.string.app_name), "remote error occured", e);
            }
            break;
        case R.id.menu_remove_favorites:
            try {
                if (mInterface != null) {
                    // The flag is the negation of the removal result: a successful removal clears
                    // it, and a removal returning false leaves the station marked as a favorite.
                    mFavorite = !ShoutCastData.removeFromFavorites(this, mInterface.getMPDStatus().radio_station_name);
                }
            } catch (final RemoteException e) {
                Log.e(getString(R.string.app_name), "remote error occured", e);
            }
            break;
        default:
            // do nothing
            break;
        }

        return true;
    }

}
