package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.community.SongSearchFormActivity;
import com.motorola.cmp.community.SongSearchResultsActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Special adapter to show {@link SongSearchResultsActivity.SongSearchResult}s.
 * 
 */
public class SongSearchResultsAdapter extends BaseAdapter {

    /**
     * Callback the adapter uses to start the next-page search when the append row is drawn.
     */
    public interface RequestRunner {
        public void executeSearchRequest(SongSearchFormActivity.SearchRequest pReq);
    }

    
    /** Internal list of results to show. */
    private List<SongSearchResultsActivity.SongSearchResult> mList = new ArrayList<SongSearchResultsActivity.SongSearchResult>();
    
    
    /** Default string format for combining Artist and Title for {@link SongSearchResultsActivity.SongSearchResult} item. */
    private String mItemLine2Formatter = "";
    
    
    /** Inflater for creating new rows. */
    private LayoutInflater mInflator;
    
    
    //-- Retry -----------------------------
    
    /** Text (cause) for retry as to why there are no results. */
    private String mRetryCauseText;
    
    /** Flag that the user specified retry. */
    private boolean mRetryWaiting = false;
    
    /** Request to be executed by user action. */
    private SongSearchFormActivity.SearchRequest mRetryRequest = null;
    
    /** We want to inflate only one view from RES. */
    private View mRetryWaitView = null;
    
    
    //-- Append ----------------------------
    
    /** Flag that the user specified append. */
    private boolean mAppendWaiting = false;
    
    /** Request to be executed by user action. */
    private SongSearchFormActivity.SearchRequest mAppendRequest;
    
    /** We want to inflate only one view from RES. */
    private View mAppendWaitView = null;
    
    /** Flag that an actual append is updating the model. We need to process that only once. */
    private boolean mAppending = false;
    
    
    /** Requester object. Only used for appending, when retry is done by click. */
    private RequestRunner mRunner;
    
    
    /**
     * Only Ctor.
     */
    public SongSearchResultsAdapter(Context pContext, RequestRunner pRunner) {
        // Format string taking title then artist, used in bindView when both are present.
        mInflator = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemLine2Formatter = pContext.getString(R.string.search_song_result_line2);
        mRunner = pRunner;
    }
    
    
    /** Set the adapter to show a waiting bar so that user can do the request by click. */
    public void startWaitingForRetry(SongSearchFormActivity.SearchRequest pRetryRequest, String pText) {
        mRetryCauseText = pText;
        mRetryWaiting = true;
        mRetryRequest = pRetryRequest;
        notifyDataSetChanged();
    }

    
    /** Check whether it is a virtual click on the extra row 
     * for retry request and return if so.
     */
    public boolean isRetryElementClicked(int pPosition) {
        // The extra row sits at index mList.size(), one past the last result, and exists only
        // while a retry is pending.
        return ( (pPosition == mList.size()) && mRetryWaiting );
    }
    
    
    /** Cancel any retry */
    public void cancelRetryWait() {
        // Notifies only when the flag actually changes.
        if (mRetryWaiting) {
            mRetryWaiting = false;
            notifyDataSetChanged();
        }
    }
    
    
    /**
     * A single cached retry row is used and never taken from convertView. The cause text is set
     * only when the row is first inflated, so later calls keep the first text. The tag is updated
     * on every call.
     */
    private View getRetryWaitView(ViewGroup pParent) {
        View lResult = mRetryWaitView;
        if (lResult == null) {
            lResult = mInflator.inflate(R.layout.song_item_retry, pParent, false);
            mRetryWaitView = lResult;
            ((TextView) lResult.findViewById(R.id.text)).setText(mRetryCauseText);
        }
        // In case we are called for different requests.
        lResult.setTag(mRetryRequest);
        return lResult;
    }

    
    
    //-- Append ----------------------------
    
    public boolean isWaitingAppend() {
        return mAppendWaiting;
    }
    
    
    /** Use to append a new set of results to those current shown.   
     */
    public void append(Collection<SongSearchResultsActivity.SongSearchResult> pResults) {
        // A null collection adds nothing, but both flags are still cleared, so the extra row
        // disappears.
        if (pResults != null) {
            mList.addAll(pResults);
        }
        // Clearing mAppending lets the next startWaitingForAppend fire one new request.
        mAppendWaiting = false;
        mAppending = false;
        notifyDataSetChanged();
    }

    
    public void cancelAppendWaiting() {
        mAppendWaiting = false;
        notifyDataSetChanged();
    }
    
    
    /** Set the adapter to show a waiting bar so that more items will be appended if possible 
     * (and check whether it is now clicked, see {@link #isAppendElementClicked(int)}).
     */
    public void startWaitingForAppend(SongSearchFormActivity.SearchRequest pAppendRequest) {
        mAppendRequest = pAppendRequest;
        mAppendWaiting = true;
        // Reset so that the next draw of the wait row fires this new request.
        mAppending = false;
        
        notifyDataSetChanged();
    }

    
    /** Check whether it is a virtual click on the extra row over database 
     * for a request for more data.
     */
    public boolean isAppendElementClicked(int pPosition) {
        return ( (pPosition == mList.size()) && mAppendWaiting );
    }
    
    
    protected View getAppendWaitView(ViewGroup pParent) {
        View lResult = mAppendWaitView;
        if (lResult == null) {
            lResult = mInflator.inflate(R.layout.song_item_wait, pParent, false);
            mAppendWaitView = lResult;
        }
        // In case we are called for different requests.
        lResult.setTag(mAppendRequest);
        return lResult;
    }
    
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // There is at most one extra row, because append and retry both use position mList.size().
        // For example, 20 results with append waiting gives 21.
        return mList.size() + ( (mAppendWaiting) ? 1 : ( (mRetryWaiting) ? 1 : 0 ) );
    }

    
    public int getCountData() {
        return mList.size();
    }
    
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public SongSearchResultsActivity.SongSearchResult getItem(int pPosition) {
        // Returns null for the extra row position.
        return (pPosition >= mList.size()) ? null : mList.get(pPosition);
    }

    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int pPosition) {
        return pPosition;
    }

    
    /** Build and/or fill view in row.
     * 
     *  @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     * 
     * @param pConvertView View to re-use. The method will prefer it, 
     *        when no other View handling is needed. 
     *        Will replace it with others, when needed.
     * @param pParent Parent used when inflating new rows.
     * @return View to display: the retry or append row at the end of the list, otherwise a result row.
     */
    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        // Retry takes precedence over append when both flags are set. getCount counts one extra
        // row either way.
        if (pPosition == mList.size()) {
            if (mRetryWaiting) {
                return getRetryWaitView(pParent);
            } else {
                if (mAppendWaiting) {
                    // getView can run many times for this position while scrolling. mAppending
                    // makes the request fire only once per startWaitingForAppend.
                    if ( (mAppendRequest != null) && (!mAppending) ) {
                        // Trigger back-ground; write a started-flag to prevent repeat invoke.
                        mAppending = true;
                        mRunner.executeSearchRequest(mAppendRequest);
                    }
                }
                return getAppendWaitView(pParent);
            }
        }
        
        View lView = pConvertView;
        
        // A convertView may be the cached retry or wait row, whose tag is a SearchRequest. Only
        // views tagged with a result are reused as result rows.
        if ( (lView == null) || ( !(lView.getTag() instanceof SongSearchResultsActivity.SongSearchResult) ) ) {
            lView = mInflator.inflate(R.layout.song_item2, pParent, false);
        }
        
        // Now we have to fill in the data
        
        SongSearchResultsActivity.SongSearchResult lItem = getItem(pPosition);
        bindView(lItem, lView);
        // The tag marks this view as a result row for the reuse check above.
        lView.setTag(lItem);

        return lView;
    }

    
    /** Bind data to view for row.
     * 
     * @param pData Not <code>null</code>.
     * @param pView Not <code>null</code>.
     */
    protected void bindView(SongSearchResultsActivity.SongSearchResult pData, View pView) {
        TextView lTxView1 = (TextView) pView.findViewById(R.id.text1);
        TextView lTxView2 = (TextView) pView.findViewById(R.id.text2);
        
        if (pData.hasFullLine()) {
            lTxView1.setText(pData.FullLine);
            
            // lCnt1 holds flags: 1 means the title is empty and 2 means the artist is empty. 0
            // gives the formatted line, 1 the artist only, 2 the title only, and 3 an empty line.
            int lCnt1 = 0;
            if ( (pData.Title == null) || (pData.Title.trim().length() < 1) ) {
                lCnt1++;
            }
            if ( (pData.Artist == null) || (pData.Artist.trim().length() < 1) ) { 
                lCnt1 += 2;
            }
            switch (lCnt1) {
            case 0: lTxView2.setText(String.format(mItemLine2Formatter, pData.Title, pData.Artist));
                    break;
            case 1: lTxView2.setText(pData.Artist);
                    break;
            case 2: lTxView2.setText(pData.Title);
                    break;
            default: lTxView2.setText("");
                    break;
            }
            
        } else {
            // Without a full line, the artist goes on the first line and the title on the second.
            lTxView1.setText(pData.Artist);
            lTxView2.setText(pData.Title);
        }    
    }


}
