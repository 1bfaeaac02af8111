package com.pelvazo.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.pelvazo.common.ConditionSequence;
import com.pelvazo.common.Log;
import com.pelvazo.common.StringUtils;
import com.pelvazo.common.community.maps.Blip;
import com.pelvazo.common.community.maps.BlipFetchStrategy;
import com.pelvazo.common.community.maps.CachingFetchWorker;
import com.pelvazo.common.community.maps.FetchWorker;
import com.pelvazo.common.exception.CommunicationException;

import java.lang.reflect.Constructor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shows music blips on a Google map
 */
public class MusicMapView extends MapView {

    /**
     * Callbacks are made from doUpdateCheck, so they run on the thread whose looper mHandler was
     * bound to.
     */
    public interface Listener {
        /**
         *
         * @param isShowing returns true if there is data being fetched for the current view
         */
        public void onProgress(boolean isShowing);
        /**
         * Called when there is some type of error trying to load the map
         */
        public void onError(Exception e);
    }
    //
    // Defaults
    private static final double DEFAULT_LATITUDE  = 40.71648d;
    private static final double DEFAULT_LONGITUDE = -73.97568d;
    private static final int    DEFAULT_ZOOM_LEVEL = 10;
    //
    /**
     * Sets the minimum zoom level before we just use this as the minimum search radius
     */
    private static final int RADIUS_FALLBACK_ZOOMLEVEL = 11;
    //
    /**
     * The number of milliseconds to wait till the next check for a network request
     */
    private static final int REQUERY_CHECK_FREQ = 400;
    //
    /**
     * The maximum amount of time with no response before the task is canceled -- 30 seconds
     */
    private static final int REQUEST_TIMEOUT = 30000;
    //
    // =================== Data ===================
    //
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
    /**
     * Bound to the looper of the thread that builds the view. Update checks are posted here, so
     * the overlay and the listener are only touched on that thread.
     */
    private final Handler mHandler = new Handler();
    //
    private boolean mUpdateEnabled = false;
    /**
     * The overlay reads its size and items from this array. Only updateBlips replaces it, and it
     * repopulates the overlay straight after.
     */
    private Blip[] mBlips = null;
    private MapOverlay mOverlay = null;
    private FetchWorker mFetchWorker = null;
    private InitParams mInitParams = null;
    private MapParams mMapParams = null;
    private Drawable mMarker = null;
    private BlipFetchStrategy mFetchStrategy = null;
    private Future<Blip[]> mFetchResults = null;
    private BlipOverlayItem mCurrentItem = null;
    /**
     * Set when a fetch is submitted. doUpdateCheck measures REQUEST_TIMEOUT from this time.
     */
    private long mFetchStartTime = 0;
    //
    private MapBalloon mBalloon = null;
    private Listener mListener = null;
    //
    // =================== Interfaces ===================
    //
    /**
     * Parameters used to position the MusicMapView
     */
    public static class MapParams {
        /**
         * Degrees, not microdegrees. reload multiplies by 1E6 before building the GeoPoint.
         */
        public double mLatitude = DEFAULT_LATITUDE;
        public double mLongitude = DEFAULT_LONGITUDE;
        public int mZoomLevel = DEFAULT_ZOOM_LEVEL;
        public String mSongArtist = null;
        public String mSongTitle  = null;
        //
        public MapParams() {
            // do nothing
        }
        
        public MapParams(double lat, double lng) {
            mLatitude = lat;
            mLongitude = lng;
        }
        
        public MapParams(double lat, double lng, int zoomLevel) {
            this(lat, lng);
            mZoomLevel = zoomLevel;
        }
        
        public MapParams(double lat, double lng, int zoomLevel, String songArtist, String songTitle) {
            this(lat, lng, zoomLevel);
            mSongArtist = songArtist;
            mSongTitle = songTitle;
        }
        
        private MapParams(State state) {
            this(state.mLatitude, state.mLongitude, state.mZoomLevel, state.mSongArtist, state.mSongTitle);
        }
    }
    //
    /**
     * Define some of the parameters used by MusicMapView
     */
    public static class InitParams {
        /**
         * The balloon to use (class should implement MapBalloon)
         */
        private String mBalloonClass = null;
        /**
         * The id of the drawable used to as a marker on the map
         */
        private int mMarkerResId = -1;
        /**
         * The mapview requires an api key for installation
         */
        private String mApiKey = null;
        //
        private InitParams(State state) {
            this(state.mApiKey, state.mBalloonClass, state.mMarkerResId);
        }
        
        public InitParams(String apiKey, String balloonClass, int markerResId) {
            this.mApiKey = apiKey;
            mBalloonClass = balloonClass;
            mMarkerResId = markerResId;
        }
    }
    //
    /**
     * Interface for a screen blip
     */
    public interface MapBalloon {
        /**
         * Set an action listener to listen for events
         */
        public void setActionListener(MapBalloonActionListener aListener);
        /**
         * Gets the x position within the balloon that should be "pointing" at the correct screen (lat,long)
         */
        public int getPivotOffsetX();
        /**
         * Gets the y position within the balloon that should be "pointing" at the correct screen (lat,long)
         * 
         * In the case of a rectangle with the balloon at the top left, this may return width - 1
         * but for one with the balloon at the middle, it may yield 0
         */
        public int getPivotOffsetY();
        /**
         * Updates the content of the balloon, with any data necessary
         * @param blip
         */
        public void updateContent(Blip blip);
    }
    //
    /**
     * Handle actions triggered within a MapBalloon object
     */
    public interface MapBalloonActionListener {
        /**
         * The current blip should be closed
         */
        public static final int ACTION_CLOSE = 0;
        /**
         * Issued from the balloon to signal that some action is necessary, including:
         * <ul>
         * <li> ACTION_CLOSE
         * </ul>
         * @param action
         * @param data - data related to any other context of the action
         */
        public void onAction(int action, Object data);
    }
    //
    public static class State implements Parcelable {
        public String mBalloonClass = null;
        public int mMarkerResId = -1;
        public String mApiKey = null;
        //
        public double mLatitude = 0;
        public double mLongitude = 0;
        public int mZoomLevel = 0;
        public String mSongArtist = null;
        public String mSongTitle = null;
        public Parcelable mLegacyState = null;

        /**
         * Init or update with current
         */
        public State(MusicMapView view, Parcelable legacyState) {
            // Requires mInitParams and mMapParams to be set, which the constructor does before any
            // save can happen.
            mBalloonClass = view.mInitParams.mBalloonClass;
            mMarkerResId = view.mInitParams.mMarkerResId;
            mApiKey = view.mInitParams.mApiKey;
            //
            mLatitude = view.getMapCenter().getLatitudeE6() / 1E6d;
            mLongitude = view.getMapCenter().getLongitudeE6() / 1E6d;
            mZoomLevel = view.getZoomLevel();
            mSongArtist = view.mMapParams.mSongArtist;
            mSongTitle = view.mMapParams.mSongTitle;
            mLegacyState = legacyState;
        }
    
        /**
         * Fields must be read in exactly the order writeToParcel writes them, or every later value
         * is misread.
         */
        public State(Parcel parcel) {
            mBalloonClass = parcel.readString();
            mMarkerResId = parcel.readInt();
            mApiKey = parcel.readString();
            //
            mLatitude = parcel.readDouble();
            mLongitude = parcel.readDouble();
            mZoomLevel = parcel.readInt();
            mSongArtist = parcel.readString();
            mSongTitle = parcel.readString();
            mLegacyState = parcel.readParcelable(null);
        }

        public int describeContents() {
            return 0;
        }
        
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mBalloonClass);
            dest.writeInt(mMarkerResId);
            dest.writeString(mApiKey);
            //
            dest.writeDouble(mLatitude);
            dest.writeDouble(mLongitude);
            dest.writeInt(mZoomLevel);
            dest.writeString(mSongArtist);
            dest.writeString(mSongTitle);
            dest.writeParcelable(mLegacyState, flags);
        }

        public static final Parcelable.Creator<State> CREATOR =
            new Parcelable.Creator<State>() {

                public State createFromParcel(Parcel source) {
                    return new State(source);
                }

                public State[] newArray(int size) {
                    return new State[size];
                }
            
        };
    }
    
    //
    // =================== Inner Classes ===================
    //
    private class MapOverlay extends ItemizedOverlay<BlipOverlayItem> {
        /**
         * mMarker must already be loaded. boundCenter anchors the marker's centre on each blip's
         * point. While mBlips is null, size() is 0, so the first populate() adds no items.
         */
        public MapOverlay() {
            super(boundCenter(mMarker));
            // initial population
            populate();
        }

        @Override
        protected BlipOverlayItem createItem(int i) {
            // Called by populate() for each index from 0 to size()-1, so mBlips must not change
            // between size() and these calls.
            return new BlipOverlayItem(mBlips[i]);
        }

        @Override
        public int size() {
            return mBlips == null ? 0 : mBlips.length;
        }

        @Override
        protected boolean onTap(int index) {
            BlipOverlayItem item = getItem(index);
            if (item != null) {
                showOverlayItem(item);
            }
            // Returns true so the tap is consumed even when no item was found.
            return true;
        }
        
        public void refresh() {
            // Focus is cleared because old indexes point into the replaced blip array.
            setLastFocusedIndex(-1);
            populate();
        }
        
    }
    //
    private static class BlipOverlayItem extends OverlayItem {
        private Blip mBlip = null;

        public BlipOverlayItem(Blip blip) {
            // The blip must not be null. Its artist becomes the item snippet.
            super(blip.point, blip.title, blip.artist);
            mBlip = blip;
        }

        public Blip getBlip() {
            return mBlip;
        }
    }
    //
    public MusicMapView(Context context, InitParams init, MapParams params) {
        super(context, init.mApiKey);
        mInitParams = init;
        // setup mapview
        setClickable(true);
        setEnabled(true);
        displayZoomControls(true);
        // clear the default background
        setBackgroundDrawable(null);
        
        // setup persistent elements of the map
        mMarker = getResources().getDrawable(mInitParams.mMarkerResId);
        mFetchWorker = new CachingFetchWorker(this, RADIUS_FALLBACK_ZOOMLEVEL);
        mFetchStrategy = new BlipFetchStrategy(REQUERY_CHECK_FREQ);
        // Built after mMarker because the overlay constructor binds the marker drawable.
        mOverlay = new MapOverlay();
        mBalloon = createMapBalloon(mInitParams.mBalloonClass);
        
        // setup some event listeners
        setupFetchStrategy();
        // The balloon must exist before its listener is set. The class named in InitParams must
        // build successfully, or createMapBalloon throws.
        mBalloon.setActionListener(new MapBalloonActionListener() {
            public void onAction(int action, Object data) {
                switch (action) {
                case MapBalloonActionListener.ACTION_CLOSE:
                    closeOverlayItem();
                    break;
                default:
                        // ACTION_CLOSE is the only action defined, so any other code is treated as
                        // a programming error.
                        throw new AssertionError();
                }
            }
        });
        //
        getOverlays().add(mOverlay);
        // Runs last because reload calls closeOverlayItem, which uses mFetchStrategy and mBalloon,
        // both created above.
        reload(params);
    }
    
    protected void reload(MapParams params) {
        mMapParams = params;
        // regenerate the center and zoom
        closeOverlayItem();
        // Converts degrees to microdegrees, e.g. 40.71648 gives 40716480. The int cast truncates
        // toward zero.
        getController().setCenter(new GeoPoint((int)(mMapParams.mLatitude * 1E6), (int)(mMapParams.mLongitude * 1E6)));
        getController().setZoom(mMapParams.mZoomLevel);
        // Both artist and title need characters, and they are sent trimmed. Otherwise the worker's
        // artist/title filter is cleared.
        if (StringUtils.hasChars(mMapParams.mSongArtist) && StringUtils.hasChars(mMapParams.mSongTitle)) {
            mFetchWorker.setArtistTitle(mMapParams.mSongArtist.trim(), mMapParams.mSongTitle.trim());
        } else {
            mFetchWorker.setArtistTitle(null, null);
        }
    }
    
    /**
     * The class must implement MapBalloon, must be a View (it is cast for addView/removeView), and
     * must have a public constructor taking a Context.
     */
    private MapBalloon createMapBalloon(String balloonClass) {
        try {
            Class<?> cls = Class.forName(balloonClass);
            Constructor<?> con = cls.getConstructor(Context.class);
            return (MapBalloon)con.newInstance(getContext());
        } catch (Exception e) {
            // any failure to create the balloon is fatal
            throw new AssertionError();
        }
    }
    
    /**
     * Resets the pan baseline to the current centre, so closing an item is not seen as a pan that
     * warrants a refetch.
     */
    private void closeOverlayItem() {
        mCurrentItem = null;
        getController().stopAnimation(false);
        removeView((View)mBalloon);
        mFetchStrategy.centerPoint = getMapCenter();
        mFetchStrategy.centering = false;
    }
    
    private void showOverlayItem(final BlipOverlayItem item) {
        closeOverlayItem();
        mCurrentItem = item;
        if (mCurrentItem != null) {
            // Suppresses the pan condition while the map animates toward the item.
            mFetchStrategy.centering = true;
            getController().animateTo(mCurrentItem.getPoint(), new Runnable() {
                public void run() {
                    // Runs only after the animation ends. The map centre is then the item's point,
                    // so the balloon is anchored there, shifted by its pivot offsets.
                    mBalloon.updateContent(item.getBlip());
                    // display the new overlay
                    MapView.LayoutParams params = new MapView.LayoutParams(
                            MapView.LayoutParams.WRAP_CONTENT, 
                            MapView.LayoutParams.WRAP_CONTENT, getMapCenter(),
                            mBalloon.getPivotOffsetX(),
                            mBalloon.getPivotOffsetY(),
                            MapView.LayoutParams.TOP_LEFT);
                    addView((View)mBalloon, params);
                    // The new centre becomes the baseline, so the animation itself does not
                    // trigger a fetch.
                    mFetchStrategy.centerPoint = getMapCenter();
                    mFetchStrategy.centering = false;
                    invalidate();
                }
            });
        }
    }
    
    private void updateBlips(Blip[] blips) {
        // Closed first because the open balloon refers to an item from the array being replaced.
        closeOverlayItem();
        mBlips = blips;
        mOverlay.refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops polling once the view leaves the window. A check that is already posted still
        // runs, sees the flag is off and does nothing.
        disableAutoUpdate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    //
    // =================== Public Methods ===================
    //
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return new State(this, super.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable restored) {
        if (restored instanceof State) {
            State state = (State)restored;
            // The base MapView gets back only the state it produced itself.
            super.onRestoreInstanceState(state.mLegacyState);
            
            mInitParams = new InitParams(state);
            mMapParams = new MapParams(state);
            // Restored params go through reload, so the centre, zoom and artist/title filter are
            // applied again.
            reload(mMapParams);
        } else {
            Log.e("MusicApp", "MusicMapView:onRestoreInstanceState: " + restored);
            super.onRestoreInstanceState(restored);
        }
    }
    
    @Override
    public void computeScroll() {
        super.computeScroll();
        // Called while the map scrolls or animates. It records when the last movement happened.
        mFetchStrategy.hasScrolledSinceUpdate = true;
        mFetchStrategy.lastScrolledTime = System.currentTimeMillis();
    }
    
    /**
     * Disable fetching locations
     */
    public void disableAutoUpdate() {
        if (mUpdateEnabled) {
            // Only stops further reposting. A fetch that is already submitted is not cancelled.
            mUpdateEnabled = false; // causes the auto update check to stop firing
        }
    }
    
    /**
     * Start automatically updating
     */
    public void enableAutoUpdate() {
        if (!mUpdateEnabled) {
            mUpdateEnabled = true;
            // force bypasses the fetch strategy, so the first fetch starts at once.
            doUpdateCheck(true);
        }
    }
    
    //
    // =================== Updating Methods ===================
    //
    protected void onError(Exception e) {
        Log.e("MusicApp", "MusicMapView Exception", e);
        // After any error, polling stays off until enableAutoUpdate is called again.
        disableAutoUpdate();
        onProgress(false);
        if (mListener != null) {
            mListener.onError(e);
        }
    }
    
    protected void onProgress(boolean isShowing) {
        if (mListener != null) {
            mListener.onProgress(isShowing);
        }
    }
    
    /**
     * Polling loop, every REQUERY_CHECK_FREQ ms (400) while mUpdateEnabled is set. Each pass may
     * start a fetch, collects a finished one, or times out a slow one.
     */
    private void doUpdateCheck(boolean force) {
        if (mUpdateEnabled) {
            if (mFetchStrategy.canFetch() || force) {
                fetchBlips();
            }
            // check if there's any new blips
            if (mFetchResults != null && mFetchResults.isDone()) {
                // Worker errors are checked before reading the Future, so a failed fetch is
                // reported through the worker's last error.
                if (mFetchWorker.hasErrors()) {
                    // the underlying worker has encountered an exception
                    mFetchWorker.shutdown();
                    onError(mFetchWorker.getLastError());
                } else {
                    try {
                        Blip[] blips = mFetchResults.get();
                        // A null or empty result keeps the blips already on the map.
                        if (blips != null && blips.length > 0) {
                            updateBlips(blips);
                        } // else ignore, keeps any blips that are current in the map and resets the next fetch
                        invalidate();
                    } catch (Exception e) {
                        onError(e);
                    } finally {
                        // Always cleared, so the next finished check does not read this Future
                        // again.
                        mFetchResults = null;
                        onProgress(false);
                    }
                }
            } else if (mFetchResults != null) {
            // we're still fetching, check for a time out
                if (System.currentTimeMillis() - mFetchStartTime > REQUEST_TIMEOUT) {
                    mFetchResults.cancel(true);
                    mFetchWorker.shutdown(); // technically not necessary unless the cancel operation was ignored
                    mFetchResults = null;
                    onProgress(false);
                    onError(new CommunicationException("Time out"));
                }
            }
            // Checked again because onError above may have turned updating off. Once it is off, no
            // further check is posted.
            if (mUpdateEnabled) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        doUpdateCheck(false);
                    }
                }, REQUERY_CHECK_FREQ);
            }
        }
    }
    
    private void fetchBlips() {
        // perform the requery
        mFetchStrategy.hasScrolledSinceUpdate = false;
        // The centre and zoom recorded here are the baseline that the pan and zoom conditions
        // compare against.
        mFetchStrategy.centerPoint = getMapCenter();
        mFetchStrategy.lastZoomLevel = getZoomLevel();
        mFetchStartTime = System.currentTimeMillis();
        //
        mFetchResults = mThreadPool.submit(mFetchWorker);
        onProgress(true);
    }
    
    //
    // =================== Fetch strategy ===================
    //
    public void setupFetchStrategy() {
        // FETCH CONDITION 1 -- we have waited longer than the stored threshold
        ConditionSequence.Conditional waitedEnoughConditional = mFetchStrategy.timeElaspedConditional();
        // FETCH CONDITION 2 -- we are on a new point, but wait for timeout too
        ConditionSequence initPanCheck = mInitPanCheck();
        // The same elapsed-time conditional is added to both sequences. Each sequence therefore
        // also needs the wait threshold to have passed, besides its own change test.
        initPanCheck.addConditional(waitedEnoughConditional);
        // FETCH CONDITION 3 -- we are on a different zoom, but wait for timeout too
        ConditionSequence initZoomOutCheck = mInitZoomOutCheck();
        initZoomOutCheck.addConditional(waitedEnoughConditional);
        
        // FETCH CONDITION SET
        mFetchStrategy.addConditional(new ConditionSequence.Conditional() {
            // Pan test: passes only when every conditional in initPanCheck passes.
            public boolean eval() {
                // test 2
                return initPanCheck.all();
            }
        });
        // Zoom test: passes only when every conditional in initZoomOutCheck passes.
        mFetchStrategy.addConditional(new ConditionSequence.Conditional() {
            public boolean eval() {
                // test 3
                return initZoomOutCheck.all();
            }
        });
    }
    
    /**
     * If the center is changed and we're not currently centering the map, then check if it's enough to warrant requerying
     */
    private ConditionSequence mInitPanCheck() {
        ConditionSequence seq = new ConditionSequence();
        seq.addConditional(new ConditionSequence.Conditional() {
            public boolean eval() {
                if (mFetchStrategy.centering) {
                    return false;
                } else {
                    // Compared with the centre recorded by the last fetch, the last close, or the
                    // end of the last centring animation.
                    return !mFetchStrategy.centerPoint.equals(getMapCenter());
                }
            }
        });
        return seq;
    }
    
    /**
     * If the zoom level is changed, then check if it's enough to warrant requerying
     */
    private ConditionSequence mInitZoomOutCheck() {
        ConditionSequence seq = new ConditionSequence();
        seq.addConditional(new ConditionSequence.Conditional() {
            public boolean eval() {
                // An unchanged zoom never triggers a fetch. Any change while below zoom 13 always
                // does.
                if (mFetchStrategy.lastZoomLevel == getZoomLevel()) {
                    // case 0 -- same zoom level, so skip
                    return false;
                } else {
                    if (getZoomLevel() >= 13) {
                        // case 1, high enough
                        return mFetchStrategy.lastScrolledTime > getZoomLevel();
                    } else {
                        // low enough
                        return true;
                    }
                }
            }
        });
        return seq;
    }
    
    
}
