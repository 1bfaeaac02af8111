/*
 * Shows the BigPond top-10 feed as a list inside a parent MainActivity. onCreate starts a
 * background thread that runs mFetchRss, which calls BigPondRssParser.getRssItems. A null, empty
 * or failed result leads to an error dialog whose OK button navigates back through the parent;
 * otherwise the items are bound through RssAdapter. mIsLeaving is set in onPause and cleared in
 * onResume, so results that arrive while the screen is paused are dropped. Tapping a row opens its
 * link with an ACTION_VIEW intent, and the Back key is routed to the parent.
 */
package com.motorola.cmp.telstra;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.views.RemoteImageView;
import com.pelvazo.common.exception.CommunicationException;

import java.util.List;

public class BigPondRssActivity extends ListActivity {
    /**
     * Written by the fetch thread and later read on the UI thread by the adapter and
     * onListItemClick; it stays null until the fetch returns.
     */
    private List<BigPondRssParser.Item> mItems;
    /**
     * True between onPause and onResume, and checked before any result is posted to the UI thread.
     */
    private boolean mIsLeaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.list_scrollable_loading);
        // This assumes the activity is hosted inside a parent, because the title is set on the
        // parent rather than on this activity.
        getParent().setTitle(R.string.bigpond_top_10);

        // The network fetch runs off the UI thread, and the loading layout stays on screen until
        // setListAdapter replaces it.
        new Thread(mFetchRss).start();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mIsLeaving = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsLeaving = false;        
    }

    private Runnable mFetchRss = new Runnable() {
        @Override
        public void run() {
            try {
                mItems = BigPondRssParser.getRssItems();
                // getRssItems returns null when the feed has no items, so both null and empty are
                // treated as a failed fetch.
                if (mItems == null || mItems.size() == 0) {
                    showCommunicationError();
                }
                else {
                    showResults();
                }
            }
            catch (CommunicationException e) {
                showCommunicationError();
            }
        }
    };
    
    private void showCommunicationError() {
        // A result that arrives while the screen is paused is discarded, and onResume does not
        // start the fetch again.
        if(!mIsLeaving) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(BigPondRssActivity.this)
                    .setMessage(R.string.communications_error)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK leaves the screen through the parent's navigation rather than by
                            // calling finish.
                            goBack();
                        }
                    })
                    .show();
                }
            });
        }
    }
    
    private void showResults () {
        if(!mIsLeaving) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ListAdapter adapter = new RssAdapter (BigPondRssActivity.this, mItems);
                    setListAdapter(adapter);
                }
            });
        }
    }
    
    private void goBack() {
        // The cast requires the parent to be a MainActivity.
        MainActivity mainActivity = (MainActivity)getParent();
        mainActivity.goBack();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is consumed and passed to the parent so that its navigation decides what is shown
        // next; all other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes mItems directly, because the adapter wraps the same list and uses
        // positions as item ids.
        String url = mItems.get(position).link_url;
        
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
    
    /**
     * Static, so it holds no hidden reference to the activity; the context it inflates with is
     * passed in explicitly.
     */
    private static class RssAdapter extends BaseAdapter {
        List<BigPondRssParser.Item> mItems;
        Context mCtx;
        public RssAdapter(Context ctx, List<BigPondRssParser.Item> items) {
            mItems = items;
            mCtx = ctx;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView (int i, View view, ViewGroup viewGroup) {
            // Rows recycled by the ListView are reused, and a new row is inflated only when none
            // is supplied; attachToRoot is false because the list attaches the row itself.
            if (view == null) {
                // Use the custom layout
                view = LayoutInflater.from(mCtx).inflate(R.layout.list_item_remote_image, viewGroup, false);
            }

            BigPondRssParser.Item item = (BigPondRssParser.Item)getItem(i);
            
            RemoteImageView thumb = (RemoteImageView)view.findViewById(R.id.img_thumb);
            // Visibility is set in both branches because a recycled row may still carry the
            // previous item's thumbnail state, and INVISIBLE keeps the row layout the same when an
            // item has no image.
            if (item.thumb_url != null && item.thumb_url.length() > 0) {
                thumb.setVisibility(View.VISIBLE);
                thumb.setImageUrl(item.thumb_url, true);
            } else {
                thumb.setVisibility(View.INVISIBLE);
            }
            
            TextView t = (TextView)view.findViewById(R.id.text1);
            t.setText(item.title);
            
            return view;
        }
    }
}
