/*
 * Base list screen for menus hosted inside a MainActivity. Subclasses supply string resource ids
 * for the items, a title and an optional list of icon ids, and this class builds the list after
 * creation. With icons it uses an icon adapter, without icons a plain text adapter, and with no
 * items it shows the optional empty-text resource. The back key goes to the parent's goBack unless
 * a subclass opts out.
 */
package com.motorola.cmp.common.activity;

import android.app.ListActivity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.adapters.IconifiedListAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuActivity extends ListActivity {
	

	public static int ICONS_ALIGN_RIGHT = 1;
	public static int ICONS_ALIGN_LEFT = 2;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResource());
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The title is then pushed to the parent activity, which must be a MainActivity or the
		// cast throws.
		super.onPostCreate(savedInstanceState);
		

		((MainActivity)this.getParent()).setTitle(getTopBarTitle());
		
		Drawable[] icons = getMenuIconDrawables();
		ArrayList<String> items = new ArrayList<String>(this.getMenuItems().size());
		
		for ( int res : getMenuItems() ) {
			items.add(this.getString(res));
		}
		
		if (icons != null && icons.length > 0) {
		
			IconifiedListAdapter adapter = new IconifiedListAdapter(this);

			int align = this.getIconAlignment();
			if ( align == ICONS_ALIGN_LEFT ) {
				adapter.setLayoutId(R.layout.menu_list_item2);
			}
			
			// Icons are indexed by item position, so there must be at least as many icons as menu
			// items; any extra icons are ignored.
			for ( int i = 0; i < items.size(); i++ ) {
				adapter.addItem(new IconifiedListAdapter.ListItem( icons[i], items.get(i)));
			}
			setListAdapter(adapter);
		}
		
		/// Plain list
		else if ( !items.isEmpty() ) {
			ArrayAdapter<String> adapter  = new ArrayAdapter<String>(this, R.layout.list_item, R.id.text1, items);
			setListAdapter(adapter);
			
		}
		else if ( this.getEmptyStringRes() > 0 && getListView().getEmptyView() instanceof TextView) {
			// Reached only when there are no items; the default of -1 skips it, and the text is
			// set only if the list's empty view is a TextView.
			TextView empty = (TextView) getListView().getEmptyView();
			empty.setText(this.getEmptyStringRes());
		}
		
		getListView().requestFocus();
		
	}
	
	protected int getEmptyStringRes() {
		return -1;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Subclasses that return false from shouldCatchBack get the normal back handling.
		if ( shouldCatchBack() && keyCode == KeyEvent.KEYCODE_BACK ) {
			((MainActivity)this.getParent()).goBack();
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	protected boolean shouldCatchBack() {
		return true;
	}
	
	protected int getLayoutResource() {
		return R.layout.list_activity;
	}
	
	protected abstract java.util.List<Integer> getMenuItems();
	protected abstract String getTopBarTitle();
	
	
	protected java.util.List<Integer> getMenuIcons() { return null; }
	
	protected Drawable[] getMenuIconDrawables() {
		return getDrawablesFromIds(getMenuIcons());
	}
	
	protected int getIconAlignment() {
		return ICONS_ALIGN_RIGHT;
	}
	
	private Drawable[] getDrawablesFromIds(java.util.List<Integer> ids) {
		Drawable[] imgs = null;
		// Null or empty ids give null, which onPostCreate treats as no icons.
		if ( ids != null && ids.size() >= 1) {
			imgs = new Drawable[ids.size()];
			for ( int i = 0; i < ids.size(); i++ ) {
				imgs[i] = getResources().getDrawable(ids.get(i));
			}
		}
		return imgs;
	}
	

}
