/*
 * Finds installed activities that answer the gotv.intent.action.channel intent and keeps those
 * whose package signature matches one fixed certificate string. The matches are listed with their
 * icon and label. onCreate gathers them into mChannels, then getMenuItems wraps each in a
 * ChannelListItem holding a Runnable that launches that activity in a new task. A tap runs the
 * item's Runnable. Back returns through the parent MainActivity when YouTube is supported and
 * otherwise finishes this activity.
 */
package com.motorola.cmp.video.gotv;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.IconifiedListAdapter;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class ChannelListActivity extends ListActivity {

	public List<ResolveInfo>mChannels = new ArrayList<ResolveInfo>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);
        
        PackageManager pkmg = getPackageManager();
        
        Intent gotv = new Intent( "gotv.intent.action.channel" );
        
        // Flags 0 adds no extra matching filters; each result still needs its package looked up to
        // read its signatures.
        List<ResolveInfo> res = pkmg.queryIntentActivities(gotv, 0);
		getParent().setTitle(R.string.music_videos);
        for( ResolveInfo r : res )
        {
        	try {
				// GET_SIGNATURES is required so that info.signatures is filled in for the
				// comparison below.
				PackageInfo info = pkmg.getPackageInfo(r.activityInfo.packageName, PackageManager.GET_SIGNATURES);
				Log.d("Sandbox", r.activityInfo.loadLabel(pkmg).toString());
				// only list channels signed with the expected certificate
				for( Signature s : info.signatures )
				{
					String test = s.toCharsString();
					// Compares the full character form of each signature with the fixed string. A
					// package is added once for every signature that matches.
					if( test.equals( "30820250308201b9020449060e37300d06092a864886f70d0101040500306e310b3009060355040613025553310b3009060355040813024341311530130603550407130c536865726d616e204f616b7331163014060355040a130d476f5456204e6574776f726b73310b3009060355040b13024954311630140603550403130d476f5456204e6574776f726b733020170d3038313032373138353334335a180f32303538313032373138353334335a306e310b3009060355040613025553310b3009060355040813024341311530130603550407130c536865726d616e204f616b7331163014060355040a130d476f5456204e6574776f726b73310b3009060355040b13024954311630140603550403130d476f5456204e6574776f726b7330819f300d06092a864886f70d010101050003818d00308189028181009b6ef4764b68d133d08a3b20f6aafc3006ff7a38840b2690b9b31bbcd7da99246d7c3b595e3b79c6c6d934516124dc352fcad122d6ccdcb87f0e7eac3fe1ee063874a48ccc49192190225486b2edd44f6f58762e09babd262a53efc5423e23dfd9bab13b5ab38f56c2d79cbfbe172c487b824c3d632ba6371f44891b003a9d630203010001300d06092a864886f70d0101040500038181007268e7401d62ed7e8b5ae05d06bc0c25e6ee394267032511e7d20cae7134e66c5f283b7f696e783a0481b62f2bebefb2e70d1d428d60ff20b1325f472fac3ae250c34a6b77765918f7bc20180f8ed327d9e7d794daa836fb0adfc927cdafc11ece2f2a95b9b5cd8e4571245be4e62625daa2bb67da9e09808accac9a4f3819e0" ) )
					{
						mChannels.add( r );						
					}					
				}
			} catch (PackageManager.NameNotFoundException e) {
				// A package that cannot be found is logged and skipped, and the loop continues
				// with the other results.
				Log.e( "Sandbox", "not found", e );
			}
        	
        	
        }
        
        // Preloaded items come first and queried channels after them. The adapter is created only
        // if one of the lists is non-null, so with no channels the list has no adapter and the
        // empty view shows.
        IconifiedListAdapter.ListItem[] items = null;
        IconifiedListAdapter adapter = null;
        items = getPreloadedMenuItems();
        if (items != null) {
        	adapter = new IconifiedListAdapter(this);
        	for (int i = 0; i < items.length; i++) {
        		adapter.addItem(items[i]);
        	}
        }
        items = getMenuItems();
        if (items != null) {
        	if (adapter == null) {
        		adapter = new IconifiedListAdapter(this);
        	}
        	for (int i = 0; i < items.length; i++) {
        		adapter.addItem(items[i]);
        	}
        }
        setListAdapter(adapter);
        // The empty-view text is set whether or not an adapter was created.
        TextView empty = (TextView)getListView().getEmptyView();
        empty.setText(getEmptyStringRes());
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	FlurryAgent.onEvent("open gotv");
    }
    
    private IconifiedListAdapter.ListItem[] getPreloadedMenuItems() {
    	return null;
    }

    private IconifiedListAdapter.ListItem[] getMenuItems() {
		ChannelListItem[] items = null;
		
		// Returns null rather than an empty array when no channel matched, which onCreate treats
		// as nothing to add.
		if( mChannels.size() > 0 )
		{
			PackageManager pkmg = getPackageManager();
			
	        items = new ChannelListItem[ mChannels.size() ];
	        for (int i = 0; i < mChannels.size(); i++) {
	        	// A final copy of the loop index is captured so each Runnable reopens its own
	        	// entry in mChannels when tapped.
	        	final int index = i;
	        	ResolveInfo resolveInfo = mChannels.get(i);
		        Drawable icon = null;
		        try {
					// If the icon cannot be loaded, it stays null and the item is still listed
					// with its label.
					icon = pkmg.getResourcesForApplication(resolveInfo.activityInfo.applicationInfo).getDrawable(resolveInfo.activityInfo.getIconResource());
				} catch (Exception e) {
					Log.e("PelvaZo", "Could not find icon", e);
				}
				String title = resolveInfo.activityInfo.loadLabel(pkmg).toString();
		        Runnable runnable = new Runnable() {
					public void run() {
						ResolveInfo info = mChannels.get( index );
						ComponentName cn = new ComponentName( info.activityInfo.packageName, info.activityInfo.name );
						Intent i = new Intent();
						i.setComponent(cn);
						// NEW_TASK starts the channel activity in its own task.
						i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
		        };
		        items[i] = new ChannelListItem(icon, title, runnable);
        	}
		}
		
		return items;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Without an adapter there is no item to run.
		if (getListAdapter() != null) {
			ChannelListActivity.ChannelListItem item = (ChannelListActivity.ChannelListItem) getListAdapter().getItem(position);
			item.mRunnable.run();
		}
	}

    protected String getTopBarTitle() {
    	return getString(R.string.gotv_channels);
    }
    
	protected int getEmptyStringRes() {
		return R.string.no_gotv_channels_found;
	}

	private void goBack() {
		// Back is consumed either way; only the target changes.
		if (AppConfigSettings.supportsYouTube()) {
	        ((MainActivity)getParent()).goBack();			
		} else {
			finish();
		}
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
    
    /**
     * Pairs a list entry's icon and label with the action that onListItemClick runs for it.
     */
    private static class ChannelListItem extends IconifiedListAdapter.ListItem {
    	private Runnable mRunnable = null;
		public ChannelListItem(Drawable i, String l, Runnable runnable) {
			super(i, l);
			mRunnable = runnable;
		}
    }
}
