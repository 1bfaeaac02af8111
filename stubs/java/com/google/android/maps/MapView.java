// Stand-in for com.google.android.maps.MapView of the Google Maps add-on library (Maps API v1),
// which no registry serves. It keeps the centre, zoom and overlays the app sets and reads, and
// draws nothing (no tiles). Its span follows from its size and zoom: 256 pixels show 360 degrees
// at zoom 0, halving at each level, on both axes (no Mercator stretch). A drag pans the map; a tap
// is offered to the overlays, top one first. Each move or zoom runs computeScroll() once, as the
// frame drawn after it would. Child views with MapView.LayoutParams sit at their point (plus the
// pixel offset, aligned by their gravity). The built-in zoom controls are a ZoomControls child.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    static final int MAX_ZOOM = 21;

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int MODE_MAP = 0;
        public static final int MODE_VIEW = 1;
        public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;

        public int mode;
        public GeoPoint point;
        public int x;
        public int y;
        public int alignment;

        /** A child at this point of the map, moved by x and y pixels. */
        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.mode = MODE_MAP;
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }

        /** A child at this pixel of the view. */
        public LayoutParams(int width, int height, int x, int y, int alignment) {
            super(width, height);
            this.mode = MODE_VIEW;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }

    private final MapController mController = new MapController(this);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoom = 1;
    private ZoomControls mZoomControls;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    private final Projection mProjection = new Projection() {
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) out = new Point();
            out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - mCenter.getLongitudeE6()) / microDegreesPerPixel());
            out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - mCenter.getLatitudeE6()) / microDegreesPerPixel());
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            return new GeoPoint(mCenter.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) * microDegreesPerPixel()),
                    mCenter.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) * microDegreesPerPixel()));
        }
    };

    public MapView(Context context, String apiKey) {
        super(context);
        setClickable(true);
    }

    private double microDegreesPerPixel() {
        return 360e6 / (256L << mZoom);
    }

    public MapController getController() {
        return mController;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public int getLatitudeSpan() {
        return (int) Math.min(180e6, getHeight() * microDegreesPerPixel());
    }

    public int getLongitudeSpan() {
        return (int) Math.min(360e6, getWidth() * microDegreesPerPixel());
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    void moveTo(GeoPoint center, int zoom) {
        mCenter = center;
        mZoom = zoom;
        if (mZoomControls != null) {
            mZoomControls.setIsZoomInEnabled(zoom < MAX_ZOOM);
            mZoomControls.setIsZoomOutEnabled(zoom > 1);
        }
        requestLayout();
        computeScroll();
    }

    public void setBuiltInZoomControls(boolean on) {
        if (on && mZoomControls == null) {
            mZoomControls = new ZoomControls(getContext());
            mZoomControls.setOnZoomInClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mController.zoomIn();
                }
            });
            mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
                public void onClick(View v) {
                    mController.zoomOut();
                }
            });
            addView(mZoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, LayoutParams.TOP_LEFT));
        } else if (!on && mZoomControls != null) {
            removeView(mZoomControls);
            mZoomControls = null;
        }
    }

    /** Shows the built-in zoom controls; like the library's, they float over the map and take no key focus. */
    public void displayZoomControls(boolean takeFocus) {
        if (mZoomControls != null) mZoomControls.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                mDragging |= Math.hypot(x - mDownX, y - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (mDragging) {
                    Point c = mProjection.toPixels(mCenter, null);
                    moveTo(mProjection.fromPixels(c.x - (int) (x - mLastX), c.y - (int) (y - mLastY)), mZoom);
                    mLastX = x;
                    mLastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    GeoPoint p = mProjection.fromPixels((int) x, (int) y);
                    for (int i = mOverlays.size() - 1; i >= 0; i--) {
                        if (mOverlays.get(i).onTap(p, this)) break;
                    }
                }
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Point at = lp.mode == LayoutParams.MODE_MAP ? mProjection.toPixels(lp.point, null) : new Point();
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            int left = at.x + lp.x, top = at.y + lp.y;
            int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK, vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
            if (horizontal == Gravity.CENTER_HORIZONTAL) left -= w / 2;
            else if (horizontal == Gravity.RIGHT) left -= w;
            if (vertical == Gravity.CENTER_VERTICAL) top -= h / 2;
            else if (vertical == Gravity.BOTTOM) top -= h;
            child.layout(left, top, left + w, top + h);
        }
    }
}
