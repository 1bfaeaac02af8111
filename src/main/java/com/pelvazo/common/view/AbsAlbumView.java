package com.pelvazo.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelvazo.common.AlbumArt;
import com.pelvazo.common.media.MediaStoreUtils;
import com.pelvazo.common.media.album.AlbumArtController;
import com.pelvazo.common.media.album.AlbumArtRequest;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.util.BitmapUtil;

/**
 * <p>Base class for all album art views. Has a simple interface. Call <br>
 * 	setSong(song) <br>
 * to set the art for an individual song. A default art resID can be set with
 * {@link #setDefaultArtResId(int)}; it is shown while art is loading, when no art is found,
 * or when setSong is called with null.
 * 
 * <p>This class is a view and uses the album art controller class
 * singleton to get album artwork. Found art is posted to the UI thread.
 * 
 */
public abstract class AbsAlbumView extends ImageView {

	protected abstract String getAppName();

	/** 
	 * Will show album artwork in MediaStore.*
	 */
	public static final int DATA_MODE_MEDIASTORE = 0x1;

	/** 
	 * Will show album artwork in SDCard Cache Directory.
	 */
	public static final int DATA_MODE_SDCARD_CACHE = 0x2;

	/** 
	 * Will download and show album artwork from the network.
	 */
	public static final int DATA_MODE_NETWORK = 0x4;			/** Will download album artwork from the network for individual songs. Warning may be unreliable. */
	public static final int DATA_MODE_SONG_REMOTE = 0x6;
	
	/**
	 * Will show album artwork in the two local locations: MediaStore, SDCard Cache.
	 */
	public static final int DATA_MODE_LOCAL = (DATA_MODE_SDCARD_CACHE | DATA_MODE_MEDIASTORE);
	
	/**
	 * Will show album artwork in all three locations: MediaStore, SDCard Cache, Network.
	 */
	public static final int DATA_MODE_ALL = (DATA_MODE_SDCARD_CACHE | DATA_MODE_NETWORK | DATA_MODE_MEDIASTORE);

	/**
	 * Will show only the default image. 
	 */
	public static final int DATA_MODE_NONE = 0x0;
		
	/** Single static controller (delegate) for (most of) the album artwork magic. */
	private static AlbumArtController sAlbumArtController = null;
	/** Allows us to have a convenient ID to pass around. */
	public int ID;
	private final Object lock = new Object();
	
	/** Listener for on image set events.*/
	private ImageSetListener mImageSetListener = null;

	/** Default bitmap resource (for 2d album art). */
	private int mDefaultArtResId = 0;
	/** Datamode flag indicating where to find art. Default = local sources only. */
	private int mDataModeFlag = 3;
	/** Will attempt to save what we load to the SDCard cache if true. */
	private boolean mSaveCache = true;
	/** The last content size (without padding) as given by onSizeChanged. Album art can not be
	 * set before this is known. */
	private int mWidth = 0;
	private int mHeight = 0;
	
	//Notification mechanism internals
	private AlbumArtRequest mLastAlbumArtRequest;
	/** Art of the current song, requested again when the view is attached after a detach. */
	private AlbumArt mCurrentArt = null;
	private boolean mReloadOnAttach = false;
	
	/** Show a reflection of the image. Note that this could be slowish. */
	protected boolean useReflectionImage = false;
	
	protected ProgressBar mLoadingProgress = null;	
	
	/**
	 * Created while the view is being constructed, so posted work runs on that thread's looper.
	 */
	private final Handler mUiHandler = new Handler();
	
	private static final int C_MSG_POSTSIZED = 10;
	
	/** Waits till we have been sized before using the album art, in order to use
	 * the exact size specified at this layout.
	 */
	protected Handler mWaitTillSized = new Handler() {
		// Retries every 20 ms until the view has a size; setSong removes pending retries so only
		// the latest art is applied.
		public void handleMessage(Message msg) {
			AlbumArt art = (AlbumArt)msg.obj;
			switch(msg.what) {
	    		case C_MSG_POSTSIZED: {
	    			if (isSized()) {
	    				setAlbumArt(art);
	    			} else {
	    				//Still not sized yet, try again shortly
	    				postponeSetSong(art);
	    			}
	    			break;
	    		}
			}
			super.handleMessage(msg);
		}
	};
	
    //Request listener
    private final AlbumArtRequest.OnRequestCompletedListener  
     mOnRequestCompletedListener = new AlbumArtRequest.OnRequestCompletedListener() {
                public void onRequestComplete(AlbumArtRequest request, final Bitmap bitmap) {
                	// Completion may arrive off the UI thread, so the view is only touched through
                	// the UI handler. A null bitmap is ignored and the default art stays.
                	mUiHandler.post(new Runnable(){
						public void run() {
		                	if (bitmap!=null) {
		                		applyFoundImage(bitmap);
		                	}
		                	hideLoadingProgress();
						}
                	});
                }
            };
	
	public AbsAlbumView(Context context) {
		this(context,null);
	}

	public AbsAlbumView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AbsAlbumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The controller is created by the first view constructed and then shared by all
		// instances.
		synchronized(lock) {
			if(sAlbumArtController==null)
				sAlbumArtController = new AlbumArtController(context);
		}
		
		// At construction the size is still 0x0, so the default art is cached under a zero-size
		// key.
		setDefaultImage();
	}
	
	
	/** Sets the default image using the {@link #mDefaultArtResId}. */
	private void setDefaultImage() {
		// The key is built from the size and the reflection flag, so views of different sizes keep
		// separate default bitmaps.
		String defaultArtCacheKey = AlbumArt.getDefaulArtCacheKey(mWidth, mHeight, useReflectionImage);
		Bitmap defaultArt = sAlbumArtController.getMemCachedArt( defaultArtCacheKey );
		if(defaultArt==null) {
			//We have not already calculated the default album art, calculate it
			try {
				if(useReflectionImage) {
					defaultArt = BitmapFactory.decodeResource(getResources(), mDefaultArtResId);
					defaultArt = BitmapUtil.getReflectedBitmap(defaultArt);
				} else {
					defaultArt = BitmapFactory.decodeResource(getResources(), mDefaultArtResId);
				}
			} catch(OutOfMemoryError err) {
				Log.e("AbsAlbumView","Not enough memory to load default album art!");
			}
			
			if (defaultArt!=null) {
				sAlbumArtController.addToMemoryCache(defaultArtCacheKey, defaultArt);
			}
		}
		if (defaultArt!=null)
		{
			this.setImageBitmap(defaultArt);
		}
	}
	
	/**
	 *   Should we show reflectioned images. This value is read when album art is set,
	 * to determine whether reflection is enabled on the album art request.
	 * 
	 * @param showReflection Show a reflectioned image or not?
	 */
	public void setReflectionShowFlag(boolean showReflection) {
		useReflectionImage = showReflection;
	}
	
	/**
	 * Set the default resource id, typically an image in drawable. The *default*
	 */
	public void setDefaultArtResId(int resID) {
		setDefaultArtResId(resID, false);
	}

	/**
	 * Set the default resource id, typically an image in drawable.
	 * @param force If set to true the default resource image will be set in the view immediately, whereas if left as false this will just
	 * set the currently default to being this resource
	 */
	public void setDefaultArtResId(int resID, boolean force) {
		mDefaultArtResId = resID;
		// Without force, the new resource is only used the next time default art is applied.
		if (force) 
			applyDefaultImage();
	}
	
	/** Set to true for large album artwork downloads, in order to save the album art so that a future app run can use
	 * the existing art. Set to false when art will change rapidly. */
	public void setSaveCache(boolean saveCache) {
		mSaveCache = saveCache;
	}
	public boolean willSaveCache() {
		return mSaveCache;
	}

	/** See the DATA_MODE_ constants. */
	public void setDataModeFlag(int flag) {
		mDataModeFlag = flag;
	}
	public int getDataModeFlag() {
		return mDataModeFlag;
	}
	/** Whether this will look for album art; in the SDCard cache. */
	public boolean willAccessSDCardCache() {
		// Each check requires every bit of the mode to be set in the flag.
		return DATA_MODE_SDCARD_CACHE == (mDataModeFlag & DATA_MODE_SDCARD_CACHE);
	}
	/** Whether this will look for album art; over the network. */
	public boolean willAccessNetwork() {
		return DATA_MODE_NETWORK == (mDataModeFlag & DATA_MODE_NETWORK);
	}
	/** Whether this will look for album art; in the MediaStore. */
	public boolean willAccessMediaStore() {
		return DATA_MODE_MEDIASTORE == (mDataModeFlag & DATA_MODE_MEDIASTORE);
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		//Record the content size, excluding padding
		if(w>0&&h>0) {
			mWidth = w - getPaddingLeft() - getPaddingRight();
			mHeight = h - getPaddingTop() - getPaddingBottom();
		} 
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/** Has this view been laid out and sized yet? This if used to ensure that album art is the correct size
	 * for the view. This does not evaluate true until after onSizeChanged.
	 * @return Has it been appropriately sized. */
	protected boolean isSized() {
		return (mWidth>0&&mHeight>0);
	}
	
	private void postponeSetSong(AlbumArt art) {
		// arg1 and arg2 carry no meaning here; the art rides in msg.obj.
		mWaitTillSized.sendMessageDelayed(mWaitTillSized.obtainMessage(C_MSG_POSTSIZED, -1, -1, art), 20);
	}
	
	/** 
	 * Convenience method to call setSong(s, null). 
	 * 	@see setSong(s, String)
	 */
	public void setSong(Song s) {
		setSong(s, null);
	}

	/**
	 * Sets the specified song. Any pending album art request is cancelled.
	 * 
	 * @param s Song to
	 * set new album art. A null song sets the current album art to be the default.
	 * @param alternateArtPath Album art cache path passed along with the song.
	 */
	public void setSong(Song s, String alternateArtPath) {
		// Only the latest request should deliver art, so the previous one is cancelled on the
		// request itself and with the controller.
		if (mLastAlbumArtRequest!=null) {
			mLastAlbumArtRequest.cancel();
			sAlbumArtController.cancelAsyncFetch(mLastAlbumArtRequest);
		}

		// Drops retries queued for an earlier song before this one is set or queued.
		mWaitTillSized.removeMessages(C_MSG_POSTSIZED);
		mReloadOnAttach = false;

		if (s==null) {
			mCurrentArt = null;
			//set default image
			applyDefaultImage();
		} else {			
			mCurrentArt = new AlbumArt(s, alternateArtPath);
			
			if (!isSized()) {
				postponeSetSong(mCurrentArt);
			}	else {
				setAlbumArt(mCurrentArt);
			}
		}
	}
	
	/** Sets the specified album art as current. The album art is relative to an associated song, and
	 * one cannot be set without the other (ie they both have to be non null).
	 * Note that no checks are made to ensure that they match, as this collapses to a cleaner interface
	 * to the rest of the world. 
	 * @param newArt Which album art to associate with this view. */
	protected void setAlbumArt(AlbumArt newArt) {
		
		showLoadingProgress();
		
        // Callers must go through setSong, which queues unsized calls, since the request needs the
        // content size.
        if(!isSized()) {
        	throw new RuntimeException("Can't set album art if we haven't been sized");
        }
        
        //Create the list art
        mLastAlbumArtRequest = new AlbumArtRequest(newArt.getSong(), mWidth, mHeight);
        
        mLastAlbumArtRequest.setDataMode(mDataModeFlag);
        mLastAlbumArtRequest.addRequestListener(mOnRequestCompletedListener);
        if(useReflectionImage) {
        	mLastAlbumArtRequest.setArtReflectionEnabled();
        }
        
        Bitmap albumArt = sAlbumArtController.getMemCachedArt(mLastAlbumArtRequest);
    	// A memory cache hit is applied at once and no fetch is started.
    	if (albumArt!=null) {
    		
    		applyFoundImage(albumArt);
    		hideLoadingProgress();
    		
    	} else { //Show the default art as the album art changes
    		
    		// Default art stays visible until a fetched image is posted.
    		applyDefaultImage();
	        
	        boolean hasGood_Artist_Title = MediaStoreUtils.isStringValidMetaData(newArt.getSong().artist) && 
	        	MediaStoreUtils.isStringValidMetaData(newArt.getSong().title);
	        boolean hasMore_Artist_Album = MediaStoreUtils.isStringValidMetaData(newArt.getSong().artist) && 
	        	MediaStoreUtils.isStringValidMetaData(newArt.getSong().album);
	        // A fetch is only started when the artist is valid together with a valid title or
	        // album.
	        if( hasMore_Artist_Album || hasGood_Artist_Title ) {
	        	sAlbumArtController.startAsyncFetch(mLastAlbumArtRequest);
	        } else {
	        	hideLoadingProgress();
	        }
    	}
    }
	
	/** Shows the default artwork, at the same time providing notification. */
	private void applyDefaultImage() {
    	setDefaultImage();
		if (mImageSetListener !=null) {
			mImageSetListener .onImageSet(this, mDefaultArtResId);
		}
	}
	
	/** Helper
	 * @param mode One of the datamode flages, and the specific one we are interested in.
	 * @param datamodeFlag One or more datamodes stored in a single int, multiple ones of which
	 * may be set.
	 * @return Whether the mode flag specified is set ON in the datamodeFlag specified.
	 */
	public static boolean allowsMode(int mode, int datamodeFlag) {
		// All bits of mode must be present. allowsMode(DATA_MODE_MEDIASTORE, DATA_MODE_LOCAL) is
		// true; allowsMode(DATA_MODE_LOCAL, DATA_MODE_MEDIASTORE) is false.
		return (mode == (mode & datamodeFlag));
	}
	
	/** Sets and notifies of the change.
	 * @param bitmap the image to set. */
	private void applyFoundImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
		if (null!=mImageSetListener) {
			mImageSetListener.onImageSet(this, bitmap);
		}		
	}
	
	public void setShowLoadProgress(ProgressBar binding) {
		mLoadingProgress = binding;
	}
	
	public ProgressBar isShowingLoadProgress() {
		return mLoadingProgress;
	}

	protected void showLoadingProgress() {
		if (mLoadingProgress!=null) {
			mLoadingProgress.setIndeterminate(true);
			mLoadingProgress.setVisibility(View.VISIBLE);
		}
	}
	protected void hideLoadingProgress() {
		if (mLoadingProgress!=null) {
			mLoadingProgress.setVisibility(View.GONE);
		}		
	}	
	public void setImageSetListener(ImageSetListener imageSetListener) {
		mImageSetListener = imageSetListener;
	}
	public ImageSetListener getImageSetListener() {
		return mImageSetListener;
	}
	
	public static interface ImageSetListener {
		/** An Image <b>has</b> been set.
		 * @param view Which view (if a container)
		 * @param image What the final image is.
		 * @see ImageView#setImageDrawable(Drawable)
		 */
		public void onImageSet(AbsAlbumView view, Bitmap image);
		/** An Image resource has been set.
		 * @param view Which view (if a container)
		 * @param resource Which resource has been set.
		 * @see ImageView#setImageResource(int)
		 */
		public void onImageSet(AbsAlbumView view, int resource);
	}
	
	//Square view
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

		//Portrait uses the width for both sides, other orientations use the height
		int orientation = getResources().getConfiguration().orientation;		
        // The measure spec mode is ignored and only its size is used. A 480 wide portrait spec
        // measures 480x480.
        if (orientation!=android.content.res.Configuration.ORIENTATION_PORTRAIT)
        	desiredWidth = desiredHeight;
        else
        	desiredHeight = desiredWidth;

        setMeasuredDimension(desiredWidth, desiredHeight);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stop queued retries and the pending request; the current art is requested again on attach
		mWaitTillSized.removeMessages(C_MSG_POSTSIZED);
		if (mLastAlbumArtRequest!=null) {
			mLastAlbumArtRequest.cancel();
			sAlbumArtController.cancelAsyncFetch(mLastAlbumArtRequest);
		}
		mReloadOnAttach = (mCurrentArt!=null);
		//Drop our bitmap once detached
		setImageDrawable(null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mReloadOnAttach) {
			mReloadOnAttach = false;
			if (!isSized()) {
				postponeSetSong(mCurrentArt);
			} else {
				setAlbumArt(mCurrentArt);
			}
		}
	}
}
