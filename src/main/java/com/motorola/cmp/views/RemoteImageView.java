package com.motorola.cmp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.motorola.cmp.R;
import com.motorola.cmp.common.AbsDownloadTask;
import com.motorola.cmp.common.CacheUtils;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.SimpleBitmapCache;
import com.motorola.cmp.common.UserTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A remote URL backed ImageView which downloads images
 * in a background thread and shows them when ready.
 *
 * Provides support for a default image
 * as well as caching images to disk.
 */
public class RemoteImageView extends FrameLayout {
    /**
     * The subfolder name must be the same in deleteImageCache and getCacheFile, or deleting misses
     * the cached file.
     */
    private static final String CACHE_FOLDER = "thumbs";
    protected ImgDownloadTask mTask;
    private ImageView mImg;
    private ProgressBar mProgress;
    protected Bitmap mRemoteImg;
    private String mUrl;
    protected Bitmap mDefImg;
    private boolean mShowLoading;
    private final Handler mUiHandler = new Handler();
    /**
     * Static, so every instance shares one in-memory bitmap cache keyed by URL.
     */
    private static SimpleBitmapCache mCache = new SimpleBitmapCache();
    private boolean mEnableFSCache = false;
    private CompressFormat mCompressFormat = CompressFormat.JPEG;

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Images are displayed using a single ImageView
        mImg = new ImageView(context);
        LayoutParams lp_img = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        addView(mImg, lp_img);

        // Progress view whilst downloading
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(View.GONE);
        LayoutParams lp_progress = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        lp_progress.setMargins(5, 5, 5, 5);
        addView(mProgress, lp_progress);

        // get parameters
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RemoteImageView);

        // check for xml parameters
        int img = ta.getResourceId(0, -1);
        // getResourceId returns the -1 default when attribute 0 is unset, so only a real resource
        // id is decoded.
        if (img > 0) {
            setDefaultImageBitmap(BitmapFactory.decodeResource(context.getResources(), img));
        }
        // Both flags default to true when the attribute is missing, which overrides the false
        // field initializer.
        mShowLoading = ta.getBoolean(2, true);
        mEnableFSCache = ta.getBoolean(3, true);

        // The URL is read last, so the default image and flags are already in place when start()
        // runs.
        String url = ta.getString(1);
        ta.recycle();
        if (url != null) {
            setImageUrl(url, true);
        }
    }

    /**
     * Set the image to be shown.  If there's is currently a task running
     * it is simply stopped.
     *
     * @param img
     */
    public void setFinalImage(Bitmap img) {
        // A task that is not RUNNING stays in mTask, so start() still does nothing until
        // setImageUrl clears it.
        if (mTask != null && mTask.getStatus() == UserTask.Status.RUNNING) {
            mTask.stopDownload();
            mTask = null;
        }
        mRemoteImg = img;
        setImageBitmap(mRemoteImg);
    }

    /**
     * Sets the url of the image to be shown.
     *
     * If there is already an active task(i.e. download) than it's simply canceled.
     *
     * You can set auto start to false and start manually with a call to start.
     *
     * If there have been previous image set via download and setFinalImage than it's reset.
     *
     * @param url
     * @param autoStart
     */
    public void setImageUrl(String url, boolean autoStart) {
        mUrl = url;
        // Clearing mRemoteImg allows start() to fetch again. The default image shows until a
        // result arrives.
        mRemoteImg = null;
        if (mTask != null) {
            mTask.stopDownload();
            mTask = null;
        }
        setImageBitmap(mDefImg);
        if (autoStart) {
            start();
        }
    }

    /**
     * Start the download of the currently set image URL.
     *
     * If a task is currently set nothing is done.
     *
     * If the image URL is null or empty, than nothing is done.
     *
     * If a final image has been manually set, then nothing is done.
     */
    public void start() {
        if (mUrl != null && mUrl.length() > 0 && mTask == null) {
            // A non-null mRemoteImg comes from setFinalImage or a finished download, so nothing is
            // fetched.
            if (mTask == null && mRemoteImg != null) {
                // A final image is already set
            } else {
                // first check bitmap cache to see if we have it ready and
                // can avoid the download task.
                Bitmap cached = mCache.get(mUrl);
                if (cached != null) {
                    setImageBitmap(cached);
                    return;
                } else if (mEnableFSCache && cacheFileExists()) {
                    // If decoding the cached file throws, control falls through to a fresh
                    // download.
                    try {
                        Bitmap fromFile = BitmapFactory.decodeFile(getCacheFile()
                                .getAbsolutePath());
                        if (fromFile != null) {
                            setImageBitmap(fromFile);
                            return;
                        }
                    } catch (Exception e) {
                        Log.e("PelvaZo", "Couldn't load image cache", e);
                    }
                }
                
                // The image is hidden only while the loading indicator is enabled. Every
                // setImageBitmap call makes it visible again.
                if (mShowLoading) {
                    mProgress.setVisibility(View.VISIBLE);
                    mImg.setVisibility(View.GONE);
                }

                mTask = new ImgDownloadTask();
                mTask.execute(mUrl);
            }
        }
    }

    public static void deleteImageCache(String url) {
        try {
            if (url != null) {
                // This naming must match getCacheFileName. For example, "a".hashCode() is 97,
                // giving "61". URLs with equal hashes share one file.
                String fileName = Integer.toHexString(url.hashCode());
                File folder = CacheUtils.getCacheFolder(CACHE_FOLDER);
                File image = new File(folder, fileName);
                if (image.exists()) {
                    image.delete();
                }
            }
        } catch (Exception e) {
            Log.e("PelvaZo", "Could not delete cache", e);
        }
    }

    /**
     * Show the circular progress bar.
     */
    public void showProgressDialog() {
        mProgress.setVisibility(View.VISIBLE);
    }

    public void setDefaultImageBitmap(Bitmap b) {
        mDefImg = b;
        if (mTask == null) {
            setImageBitmap(mDefImg);
        }
    }
    
    public void setImageResource(int res) {
    	mProgress.setVisibility(View.GONE);
        mImg.setVisibility(View.VISIBLE);
        mImg.setImageResource(res);
    }

    public void setImageBitmap(Bitmap b) {
        mProgress.setVisibility(View.GONE);
        mImg.setVisibility(View.VISIBLE);
        mImg.setImageBitmap(b);
    }

    public void setEnableCacheImage(boolean cache) {
        mEnableFSCache = cache;
    }

    public void setCompressFormat(CompressFormat format) {
        mCompressFormat = format;
    }

    protected void onDownloadFinished() {
    }

    class ImgDownloadTask extends AbsDownloadTask {
        private Bitmap mBitmap;

        @Override
        protected void processInputStream(InputStream in, long len) {
            // Leaves null when the stream cannot be decoded. onResults then keeps the current
            // image and still calls onDownloadFinished.
            mBitmap = BitmapFactory.decodeStream(in);
        }

        @Override
        protected void onCancelled() {
            setImageBitmap(mDefImg);
        }

        @Override
        protected void onResults(Boolean result) {
            if (mTask != this) {
                return;
            }
            if (result == true) {
                mRemoteImg = mBitmap;
                if (mRemoteImg != null) {
                    // cacheFile swaps mRemoteImg for a scaled copy, so that copy is what gets
                    // shown and memory-cached.
                    if (mEnableFSCache && !cacheFileExists()) {
                        cacheFile();
                    }
                    setImageBitmap(mRemoteImg);
                    // The memory cache is keyed by the mUrl current when the result arrives.
                    mCache.put(mUrl, mRemoteImg);
                }
                onDownloadFinished();
            } else {
                setImageBitmap(mDefImg);
            }
        }
    }

    /*
     * cache management
     */

    private String getCacheFileName() {
        return Integer.toHexString(mUrl.hashCode());
    }

    private File getCacheFile() throws IOException {
        File folder = CacheUtils.getCacheFolder(CACHE_FOLDER);
        File image = new File(folder, getCacheFileName());
        return image;
    }

    private boolean cacheFileExists() {
        try {
            File image = getCacheFile();
            return image.exists();
        } catch (IOException e) {
            return false;
        }
    }

    private void cacheFile() {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(getCacheFile());
            // Scaling uses the ImageView's measured size. Before measurement that size is 0, and
            // the bitmap passes through unchanged.
            mRemoteImg = resizeFile(mImg, mRemoteImg);
            // Quality 80 applies to JPEG. PNG is lossless and ignores it.
            mRemoteImg.compress(mCompressFormat, 80, os);
        } catch (Exception e) {
            Log.e("PelvaZo", "Could not cache thumbnail", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Scales the image to fit the measured size of the frame.
     */
    private Bitmap resizeFile(ImageView pFrame, Bitmap pImage) {
        return resizeFile(pFrame.getMeasuredWidth(), pFrame.getMeasuredHeight(),
                pImage);
    }

    public static Bitmap resizeFile(int pWidth, int pHeight, Bitmap pImage) {
        // A non-positive width or height returns the same bitmap object, unscaled.
        if (pHeight > 0 && pWidth > 0) {
            Matrix lMatrix = new Matrix();
            // The uniform scale is the smaller ratio, so the whole image fits with its aspect
            // kept. 200x100 into 100x100 gives 0.5 and 1.0, so 0.5 and 100x50. 50x50 into 100x100
            // scales up by 2.0.
            float lWscale = pWidth * 1.0f / pImage.getWidth();
            float lHscale = pHeight * 1.0f / pImage.getHeight();
            if (lHscale < lWscale) {
                lWscale = lHscale;
            }
            lMatrix.postScale(lWscale, lWscale);
            pImage = Bitmap.createBitmap(pImage, 0, 0, pImage.getWidth(), pImage.getHeight(), lMatrix, true);
        }
        return pImage;
    }
}
