/*
 * Shows listening reports ("blips") on a map inside a tab, and keeps the map filled by fetching
 * blips in the background as the user pans and zooms. onCreate reads a start point and an optional
 * artist and title from the parent's extras or saved tab state, then builds the tap balloon, the
 * fetch conditions and the overlay, and calls reloadMap to center and zoom the map. While the
 * activity is resumed, doUpdateCheck reruns on the UI handler. It asks BlipFetchStrategy whether
 * the view has moved enough, submits the fetch worker to a thread pool, and on completion stores
 * the results in blips so MapOverlay can rebuild its items. Tapping a pin centers the map and then
 * attaches the balloon, whose buttons switch between a per-song world view and a nearby view by
 * calling reloadMap again.
 */
package com.motorola.cmp.community.maps;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.common.dialog.NetworkErrorDialog;
import com.motorola.cmp.video.GeneralVideoResultsActivity;
import com.motorola.cmp.views.AvatarView;
import com.pelvazo.common.AndroidUtils;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.tabs.TabChildActivity;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MusicMapActivity extends MapActivity implements TabChildActivity
{
    /**
     * MapView subclass that reports each scroll computation to the shared fetch strategy, so the
     * fetch conditions can tell the view has moved.
     */
    public class MusicMapView extends MapView
    {
        public MusicMapView(Context context)
        {
            super(context, context.getString(R.string.map_api_key));
        }
        
        /** Overridden to record scrolling for the fetch strategy. */
        public void computeScroll()
        {
            super.computeScroll();
            // Both fields are written on the UI thread each time the view computes its scroll;
            // lastScrolledTime is later read by the zoom-out condition.
            fetchStrategy.hasScrolledSinceUpdate = true;
            fetchStrategy.lastScrolledTime = System.currentTimeMillis();
        }
    }
    
    /** overlay item that simply tracks the same information that a Blip object contains */
    class BlipOverlayItem extends OverlayItem
    {
        /**
         * The blip this item was made from; the balloon reads its friend, title, artist and
         * location from here.
         */
        public final Blip blip;

        public BlipOverlayItem(Blip source)
        {
            // The item's title is the song title and its snippet is the artist; the video and
            // world buttons read them back through getTitle and getSnippet.
            super(source.point, source.title, source.artist);
            if (source == null)
                throw new IllegalArgumentException("Don't feed me a null blip");
            blip = source;
        }

        /** Overridden to return the master opaque marker. */
        public Drawable getMarker(int stateBitset)
        {
            // Every item returns the one shared marker whatever its state, so pressed or focused
            // pins look the same as plain ones.
            return marker;
        }
    }

    /**
     * Adapts the blips array to ItemizedOverlay. size and createItem read the activity's blips
     * field, so refresh must be called after blips is replaced for the items to match.
     */
    class MapOverlay extends ItemizedOverlay<BlipOverlayItem>
    {
        public boolean onTap(BlipOverlayItem newFocus)
        {
            // centering stays true until the animation callback ends, which keeps the pan
            // condition from treating this programmatic move as a user pan and starting a fetch.
            fetchStrategy.centering = true;
            resetCurrentItem(newFocus);
            
            if (currentItem != null) 
            {
                // The balloon is attached only after the animation ends, so it can be anchored at
                // the new map center, which is the tapped point.
                mapView.getController().animateTo(currentItem.getPoint(), new Runnable() 
                {
                    public void run() 
                    {    
                        // Removing first means the single balloon view is never added twice when
                        // another pin is tapped while one is open.
                        mapView.removeView(balloon);   
                           
                        //Set the balloon contents here...
                        setBalloonElements(currentItem);                                          
                        // Anchored at the map center and offset left by 135 and up by the full 132
                        // height, both scaled through AndroidUtils. With the 280 width, this puts
                        // the balloon roughly centered above the pin.
                        mapView.addView(balloon, new MapView.LayoutParams(AndroidUtils.getScaledPixels(MusicMapActivity.this, BALLOON_WIDTH), 
                                            AndroidUtils.getScaledPixels(MusicMapActivity.this, BALLOON_HEIGHT),
                                            mapView.getMapCenter(), 
                                            AndroidUtils.getScaledPixels(MusicMapActivity.this, -135),
                                            AndroidUtils.getScaledPixels(MusicMapActivity.this, -MusicMapActivity.BALLOON_HEIGHT),    
                                             Gravity.TOP | Gravity.LEFT));
                        // Recording the centered position as the reference point means the tap's
                        // own move does not later count as a pan.
                        fetchStrategy.centerPoint = mapView.getMapCenter();
                        fetchStrategy.centering = false;
                        mapView.invalidate();
                    }
                });
                Log.d("PelvaZo", "MusicMapActivity tapped: " + currentItem.getTitle() 
                        + ":" + currentItem.getSnippet());
            }
            // This method does not claim the event; the index-based onTap below returns true
            // regardless.
            return false;
        }

        /** Overridden to pop up the bubble for the item that was touched. */
        protected boolean onTap(int index)
        {
            // Looks up the tapped item and reuses the item-based handler, reporting the tap as
            // handled even when no item is found.
            BlipOverlayItem item = getItem(index);
            if (item != null) {
                onTap(item);
            }

            return true;
        }

        public MapOverlay(Drawable defaultMarker)
        {
            super(defaultMarker);
            // boundCenter sets the shared marker's bounds so that its center, not its bottom edge,
            // sits on each blip's point.
            boundCenter(marker);
            
            // Focus changes open the balloon through the same path as a tap.
            setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
                    // A null focus means focus was cleared, and nothing opens then.
                    if (newFocus != null && newFocus instanceof BlipOverlayItem) {
                        onTap((BlipOverlayItem)newFocus);
                    }
                }
            });
        }

        @Override
        protected BlipOverlayItem createItem(int index)
        {
            // populate calls this for each index below size(), so blips must not be replaced in
            // the middle of a populate.
            return new BlipOverlayItem(blips[index]);
        }

        @Override
        public int size()
        {
            // Returns 0 until the first fetch succeeds, so populate creates no items before then.
            return blips == null ? 0 : blips.length;
        }

        public void refresh() {
            // populate rebuilds every item from the current blips array; resetting the last
            // focused index drops a focus that pointed into the old list.
            super.populate();
            super.setLastFocusedIndex(-1);
        }
    }

    /**
     * Milliseconds between update checks, also passed to the BlipFetchStrategy constructor.
     */
    private static final int REQUERY_CHECK_FREQ = 400;
    private static final int BALLOON_WIDTH = 280;
    private static final int BALLOON_HEIGHT = 132;
    /**
     * Milliseconds a fetch may run before doUpdateCheck cancels it and reports a communication
     * error.
     */
    private static final int REQUEST_TIMEOUT = 30000;
    
    /**
     * Threshold for the zoom-out condition: with 11, any zoom change to a level below 13 is a
     * reason to fetch.
     */
    public static int RADIUS_FALLBACK_ZOOMLEVEL = 11;

    private final Handler handler = new Handler();
    /**
     * Cleared in onPause so the self-posting update loop does not schedule another run.
     */
    private boolean running = true;
    private MusicMapView mapView;
    private MapOverlay overlay;
    private Drawable marker;
    private View balloon;
    private TextView balloon_handle;
    private TextView balloon_song;
    private TextView balloon_nearby;
    private AvatarView balloon_avatar;
    private ImageButton balloon_world;
    private ImageButton balloon_shout;
    private ImageButton balloon_close;
    private long fetchStartTime;
    private ExecutorService threadPool;
    /**
     * Pending background fetch; it is set by fetchBlips and set back to null on completion, on
     * error and on timeout.
     */
    private Future<Blip[]> fetchResults;
    private FetchWorker fetchWorker;
    /**
     * Most recent fetch result, read by MapOverlay.size and createItem; it is null until the first
     * fetch succeeds.
     */
    private Blip[] blips;
    private String mArtist, mTitle; 
    /**
     * True when an artist is set; the balloon then shows the blip's location instead of the song
     * and artist.
     */
    private boolean showLocationInfo = false;
    
    /**
     * Shared by the scroll hook, the tap handler, fetchBlips and the conditions built in
     * setupFetchStrategy.
     */
    private final BlipFetchStrategy fetchStrategy = new BlipFetchStrategy(REQUERY_CHECK_FREQ);
    
    // synchronized setter to make the sync on this field less hairy.
    BlipOverlayItem currentItem;
    /**
     * Locks the same monitor as setBalloonElements; other code reads currentItem directly without
     * locking.
     */
    private synchronized void resetCurrentItem(BlipOverlayItem newItem) {
        currentItem = newItem;
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        //use application settings to get the last location.  It's probably good enough.
        SharedPreferences settings = getSharedPreferences("PelvaZoPrefsFile", 0);
        // Float.MAX_VALUE marks a missing saved location and is checked again below to decide on
        // the fallback point.
        double lat = settings.getFloat("last_location_lat", Float.MAX_VALUE);
        double lng = settings.getFloat("last_location_lng", Float.MAX_VALUE);
        
        // Extras for this tab take precedence over the most recent saved state for it.
        Bundle bundle = ((MainActivity) getParent()).getExtras("com_maps");
        if (bundle == null) {
            //use MainActivity mostRecentState, if no Extras bundle present
            bundle = ((MainActivity) getParent()).getMostRecentState("com_maps");
        }
        if (bundle != null) {
            String lat_str = bundle.getString("latitude");
            String lon_str = bundle.getString("longitude");
            try {
                // A bundle without coordinates gives 0,0 rather than the saved location. If a
                // value is malformed, lat and lng keep whatever had been parsed or loaded before
                // the failure.
                lat = Double.parseDouble((lat_str == null) ? "0" : lat_str);
                lng = Double.parseDouble((lon_str == null) ? "0" : lon_str);
            } catch (NumberFormatException nfe) {
                Log.e(getString(R.string.app_name), "Can not parse coordinates", nfe);
            }

            // Either value may be null; reloadMap uses the artist's presence to choose the
            // world-wide view.
            mArtist = bundle.getString("artist");
            mTitle = bundle.getString("title");
        }
                
        /**
         * If no valid location is known, fall back to a default location
         * and tell the user.
         * */
        if  ((lat == Float.MAX_VALUE) || (lng == Float.MAX_VALUE)) {
            // Same coordinates as the New York City entry in MusicMapListActivity.
            lat = 40.716480;
            lng = -73.975680;

            // Posting defers the dialog until after onCreate has returned and the content view is
            // set.
            handler.post(new Runnable() {
                public void run() {
                    MessageDialog.showOk(new ErrorDialog(MusicMapActivity.this), 
                            getString(R.string.no_location), null);
                }
            });
        }
        
        // Cached pool: each fetchBlips call submits one task, which runs on a reused or new
        // thread.
        threadPool = Executors.newCachedThreadPool();
        
        // Inflate balloon map view
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused; onTap moves this single view in and out of the map.
        balloon = inflater.inflate(R.layout.map_balloon, null);
        
        // Slot in elements
        balloon_avatar = (AvatarView) balloon.findViewById(R.id.avatar);
        balloon_handle = (TextView) balloon.findViewById(R.id.text_handle);
        balloon_song = (TextView) balloon.findViewById(R.id.text_song);
        balloon_world = (ImageButton) balloon.findViewById(R.id.balloon_world_button);
        balloon_shout = (ImageButton) balloon.findViewById(R.id.balloon_shout_button);                       
        balloon_nearby = (TextView) balloon.findViewById(R.id.text_nearby);        

        // Must run before the first update check, which onResume schedules, because canFetch
        // evaluates the conditions added here.
        setupFetchStrategy();
        
        // One drawable is shared by every pin; MapOverlay's constructor sets its bounds.
        marker = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.map_pin_tiny));
        overlay = new MapOverlay(marker);
        
        mapView = new MusicMapView(this);
        
        // Created after the map view because it is constructed with it; reloadMap then gives it
        // the artist and title.
        fetchWorker = new CachingFetchWorker(mapView);
        // reloadMap also wires up the balloon buttons, so the balloon fields above must already be
        // set.
        reloadMap(lat, lng);

        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        setContentView(mapView);
        mapView.setBuiltInZoomControls(true);
    }
    
    /**
     * Sets the parent's title, rebinds the balloon buttons, positions the map and passes the
     * artist/title filter to the fetch worker. It is called from onCreate and by the world and
     * nearby buttons. It starts no fetch itself; the new center or zoom is picked up by a later
     * update check.
     */
    private void reloadMap(final double lat, final double lng)
    {
        // show artist and title instead of Music Map if both are set
        if (StringUtils.hasChars(mArtist) && StringUtils.hasChars(mTitle))
        {
            ((ActivityGroup) getParent()).setTitle(String.format("%1$s - %2$s", mArtist, mTitle));
        }
        else
        {
            ((ActivityGroup) getParent()).setTitle(R.string.music_maps);
        }
        
        balloon_close = (ImageButton) balloon.findViewById(R.id.balloon_close_button);
        // The listeners are replaced on each call, so repeated reloads do not pile up handlers.
        balloon_close.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clearing currentItem makes the video button do nothing and makes the nearby
                // button fall back to the map center.
                mapView.removeView(balloon);
                resetCurrentItem(null);
            }
        });
        
        ImageButton videoButton = (ImageButton) balloon.findViewById(R.id.balloon_video_button);
        videoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (currentItem != null)
                {
                    // Routed through MainActivity with set_tab so the video results open in a tab
                    // of the same parent, searching by the tapped blip's artist (snippet) and
                    // title.
                    Intent i = new Intent(MusicMapActivity.this, MainActivity.class);
                    i.putExtra("set_tab", "video_results");
                    i.putExtra(GeneralVideoResultsActivity.KEY_SEARCH_ARTIST, currentItem.getSnippet());
                    i.putExtra(GeneralVideoResultsActivity.KEY_SEARCH_TITLE, currentItem.getTitle());
                    startActivity(i);
                }
            }            
        });
        
        balloon_world.setOnClickListener(new View.OnClickListener()
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public void onClick(View v)
            {
                Log.d("PelvaZo", "MusicMapActivity world link clicked");
                mapView.removeView(balloon);
                // Switches to the world view for the tapped song: the artist and title become the
                // filter, and the map resets to 0,0 at zoom 1.
                mTitle = currentItem.getTitle();
                mArtist = currentItem.getSnippet();
                reloadMap(0,0);
            }
        });
        
        balloon_shout.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
            }
        });
        
        balloon_nearby.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Log.d("MusicMapActivity", "world link clicked2");
                String[] coords;
                if (currentItem != null) {
                    // Centers on the tapped blip when a balloon is open, otherwise on the current
                    // map center; the point goes through decimal strings and is parsed back into
                    // doubles.
                    coords = GeoMath.pointToDecimalCoords(currentItem.getPoint());
                } else {
                    coords = GeoMath.pointToDecimalCoords(mapView.getMapCenter());
                }
                mapView.removeView(balloon);
                resetCurrentItem(null);
                // Clearing both filters returns to the location view, so reloadMap shows the world
                // button and uses zoom 10.
                mArtist = mTitle = null;
                reloadMap(Double.valueOf(coords[0]),Double.valueOf(coords[1]));
            }       
            
        });
        
        // Only the artist decides the mode here; the title check above requires both the artist
        // and the title.
        if (mArtist == null)
        {
            showLocationInfo = false;
            this.balloon_world.setVisibility(View.VISIBLE);
        }
        else
        {
            showLocationInfo = true;
            this.balloon_world.setVisibility(View.GONE);
        }
        
        mapView.setClickable(true);
        mapView.setEnabled(true);
        mapView.displayZoomControls(true);
        
        mapView.setBackgroundDrawable(null);
        // GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated; for
        // example, 40.716480 becomes 40716480.
        mapView.getController().setCenter(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)));
        
        fetchWorker.setArtistTitle(mArtist, mTitle);
        
        // we want to get results across all locations if
        // we are showing results for an artist/title
        int zoomLevel = 10;
        if(mArtist != null)
        {
            // Zoom 1 is the widest level, used so that a song's blips from everywhere are in view.
            zoomLevel = 1;
        }
        mapView.getController().setZoom(zoomLevel);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Records a usage event each time the map starts.
        FlurryAgent.onEvent("music map");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // turn on the self-perpetuating logic loop
        running = true;
        // The first check is forced, so a fetch starts about 500 ms after resuming even if the map
        // has not moved; later checks schedule themselves.
        handler.postDelayed(new Runnable()
        {
            @SuppressWarnings("synthetic-access")
            public void run()
            {
                doUpdateCheck(true);
            }
        }, 500);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Stop the intermediate results update loop.
        running = false; 
        // Removing every pending callback stops the loop at once.
        handler.removeCallbacksAndMessages(null);
    }
        
    /**
     * If the avatar cannot be set, the method clears the avatar, handle and song text and returns
     * early.
     */
    private synchronized void setBalloonElements(BlipOverlayItem item) {
        try {
            // A blip with a null friend throws here, and the catch leaves an empty balloon.
            balloon_avatar.setFriend(item.blip.friend, true);
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "caught an exception here", e);
            Log.e(getString(R.string.app_name), "item is " + item);
            Log.e(getString(R.string.app_name), "blip is " + item.blip);
            balloon_avatar.setImageUrl(null, false);
            balloon_handle.setText("");
            balloon_song.setText("");
            return;
        }
        
        // Reset the state of the close button.
        balloon_close.getBackground().setState(new int[] {0});
        
        String handle;
        // A null or empty handle is shown with the anonymous label.
        if (item.blip.friend.handle != null && item.blip.friend.handle.length() > 0) {
            handle = item.blip.friend.handle;
            balloon_shout.setVisibility(View.GONE);
        } else {
            handle = getString(R.string.anonymous);
            balloon_shout.setVisibility(View.GONE);
        }
        balloon_handle.setText(handle);
        
        if (showLocationInfo)
        {
            balloon_song.setText(item.blip.location);
            balloon_nearby.setVisibility(View.VISIBLE);
        }
        else
        {
            // Builds text such as "Song by Artist", with the localized "by" in the middle; the
            // bold span runs from 0 to the title's length, so only the title is bold.
            Spannable song = Spannable.Factory.getInstance().newSpannable(item.blip.title + " " + 
                    getString(R.string.by) +" " + item.blip.artist);
            song.setSpan(new StyleSpan(Typeface.BOLD), 0, item.blip.title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            balloon_song.setText(song);
            // INVISIBLE rather than GONE keeps the nearby view's space in the layout in both
            // modes.
            balloon_nearby.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * One tick of the polling loop on the UI thread: it may start a fetch, then either consumes a
     * finished fetch or times out a slow one, then schedules the next tick. forceFlag bypasses the
     * fetch conditions, as on resume and on retry.
     */
    private void doUpdateCheck(final boolean forceFlag)
    {
        if (running == false) 
            return;
        
        // canFetch evaluates the pan and zoom conditions registered in setupFetchStrategy.
        if (fetchStrategy.canFetch() || forceFlag) {
            fetchBlips();
        }
        
        if (fetchResults != null && fetchResults.isDone()) {
            // A worker-reported error returns before rescheduling, so polling restarts only
            // through the retry in displayError or the next onResume.
            if (fetchWorker.hasErrors()) {
                fetchWorker.shutdown();
                fetchResults = null;
                ((MainActivity) getParent()).setProgressBarIndeterminateVisibility(false);
                displayError(fetchWorker.getLastError());
                return;
            }
            
            try {
                // get returns without waiting because isDone was checked; the overlay is then
                // rebuilt from the new array.
                blips = fetchResults.get();
                overlay.refresh();
                
                // The overlay is added to the map once, on the first successful result.
                if (mapView.getOverlays().size() == 0) {
                    mapView.getOverlays().add(overlay);
                }
                mapView.invalidate();
            } catch (ExecutionException e) {
                // The fetch threw an exception; report it to the user.
                Log.e("PelvaZo", "MusicMapActivity - Exception communicating with the server.", e);
                MessageDialog.showOk(new NetworkErrorDialog(this), 
                        getString(R.string.user_communications_error2));
            } catch (InterruptedException e) {
                Log.e("PelvaZo", "MusicMapActivity - IE should never happen here", e);
            } finally {
                // Clearing fetchResults in every outcome keeps later ticks from reading or timing
                // out this finished fetch.
                fetchResults = null;
                ((MainActivity) getParent()).setProgressBarIndeterminateVisibility(false);
            }
        } else if (fetchResults != null && System.currentTimeMillis() - fetchStartTime > REQUEST_TIMEOUT) {
            // timeout
            fetchResults.cancel(true);
            // Timeout case: a fetch started at t=0 and still unfinished at a tick past t=30000 is
            // cancelled with interruption, and the worker is shut down. Like the error case, this
            // returns without rescheduling.
            fetchWorker.shutdown();
            fetchResults = null;
            ((MainActivity) getParent()).setProgressBarIndeterminateVisibility(false);
            Log.d("PelvaZo", "MusicMapActivity - fetch timed out");
            displayError(new CommunicationException());
            return;
        }        
        
        if (running == true) { // may have changed after processing blips
            // self-perpetuating
            handler.postDelayed(new Runnable() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void run() {
                    doUpdateCheck(false);
                }
            }, REQUERY_CHECK_FREQ);        
        }
    }
    
    /**
     * Utility method to display an error dialog box given the cause.
     * Communication errors offer retry or going back; other errors show their message.
     *
     * @param lastError - the error to report.
     */
    private void displayError(Exception lastError)
    {
        // Retry forces an immediate check, which starts a new fetch and restarts the loop; the
        // other choice asks the parent to go back.
        if (lastError instanceof CommunicationException) {
            MessageDialog.showRetryCancel(new NetworkErrorDialog(MusicMapActivity.this),
                    null, new Runnable() {
                        @SuppressWarnings("synthetic-access")
                        public void run() {
                            doUpdateCheck(true);
                        }
                    }, new Runnable() {
                        public void run() {
                            ((MainActivity) getParent()).goBack();
                        }
                    });
        } else {
            // A null error would throw on getMessage here.
            MessageDialog.showOk(new ErrorDialog(this), lastError.getMessage());
        }
    }

    // record the current viewport and start fetching blips in the background.
    private void fetchBlips()
    {
        Log.d("PelvaZo", "updating blips, zoomlevel: " + mapView.getZoomLevel());
        // The center and zoom recorded at submit time are what the pan and zoom conditions compare
        // against, so only moves made after this point can trigger the next fetch.
        fetchStrategy.hasScrolledSinceUpdate = false;
        fetchStrategy.centerPoint = mapView.getMapCenter();
        fetchStrategy.lastZoomLevel = mapView.getZoomLevel();
        ((MainActivity) getParent()).setProgressBarIndeterminateVisibility(true);
        fetchStartTime = System.currentTimeMillis();
        // The same worker instance is submitted each time, so its artist/title filter carries
        // across fetches.
        fetchResults = threadPool.submit(fetchWorker);
    }

    @Override
    protected boolean isRouteDisplayed()
    {
        // MapActivity requires this; the map draws no route.
        return false;
    }

    /*
     * Sets up the conditions under which a new fetch is made:
     * a pan or a zoom change, each combined with the elapsed time check.
     */
    public void setupFetchStrategy()
    {
        // One time conditional is shared by both sequences, so each pairs its own movement check
        // with the same elapsed-time test.
        final ConditionSequence.Conditional timeConditional = fetchStrategy.timeElaspedConditional();
        
        /* zoom-out check */
        final ConditionSequence zoomOutCheck = initZoomOutCheck();
        zoomOutCheck.addConditional(timeConditional);
        
        /* Logic for fetch during pan-only events. */
        final ConditionSequence panCheck = initPanCheck();      
        panCheck.addConditional(timeConditional);

        ConditionSequence.Conditional overallConditional = new ConditionSequence.Conditional() {
            @Override
            public boolean eval() {
                boolean rv = panCheck.all();
                if (rv) Log.d("PelvaZo", "MusicMapActivity panCheck passed");
                return rv;
            }
        };
        // Two conditionals are registered on the strategy, pan first and then zoom-out; how
        // canFetch combines them is up to BlipFetchStrategy.
        fetchStrategy.addConditional(overallConditional);
        
        overallConditional = new ConditionSequence.Conditional() {
            @Override
            public boolean eval() {
                boolean rv = zoomOutCheck.all();
                if (rv) Log.d("PelvaZo", "MusicMapActivity zoomCheck passed");
                return rv;
            }
        };
        fetchStrategy.addConditional(overallConditional);
    }
    
    private ConditionSequence initPanCheck()
    {
        ConditionSequence panCheck = new ConditionSequence();
        
        ConditionSequence.Conditional conditional = new ConditionSequence.Conditional() {
            @Override
            public boolean eval() {
                // No pan is reported while a tap animation is running; otherwise, any difference
                // between the current center and the one recorded at the last fetch or tap counts
                // as a pan.
                return fetchStrategy.centering ? 
                    false : !fetchStrategy.centerPoint.equals(mapView.getMapCenter());
            }            
        };
        panCheck.addConditional(conditional);
        return panCheck;
    }
    
    private ConditionSequence initZoomOutCheck()
    {
        ConditionSequence zoomCheck = new ConditionSequence();
        ConditionSequence.Conditional conditional = new ConditionSequence.Conditional() {
            @Override
            public boolean eval() {
                // An unchanged zoom never triggers a fetch; a change to a level below 13 always
                // does, for example from 14 to 12.
                if (fetchStrategy.lastZoomLevel == mapView.getZoomLevel()) {
                    return false;
                } else if (mapView.getZoomLevel() < (RADIUS_FALLBACK_ZOOMLEVEL + 2)) {
                    return true;
                } else {
                    return fetchStrategy.lastScrolledTime > mapView.getZoomLevel();
                }
            }
        };
        zoomCheck.addConditional(conditional);
        return zoomCheck;
    }    
    
    public void onTabSaveInstanceState(Bundle state) {
        // The center is stored as degree strings under the same keys onCreate reads back; for
        // example, 40716480 microdegrees becomes "40.71648".
        GeoPoint gp = mapView.getMapCenter();
        state.putString("latitude", String.valueOf(gp.getLatitudeE6()/1E6f));
        state.putString("longitude", String.valueOf(gp.getLongitudeE6()/1E6f));
        state.putString("artist", mArtist);
        state.putString("title", mTitle);
    }
    
    /**
     * No extra object is kept for the tab; the bundle above holds everything onCreate needs.
     */
    public Object onTabSaveObject() {
        return null;
    }
}
