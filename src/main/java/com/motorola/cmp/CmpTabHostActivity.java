package com.motorola.cmp;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.motorola.cmp.common.Log;
import com.pelvazo.common.tabs.Tab;
import com.pelvazo.common.tabs.TabHostActivity;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

/** Tab host that keeps a separate back stack of tags for each tab */
public class CmpTabHostActivity extends TabHostActivity {
 
	
	/** Keeps the backstack history for each tab*/
	private final ArrayList<Stack<String>> mTabHistory = new ArrayList<Stack<String>>();
	
	/**
	 * Each added tab gets its own history stack, appended in the same order as the tab holder's
	 * addTab calls, so a tab index also selects its stack.
	 */
	@Override
	protected void addTab(Tab tab) {
		// The check comes before the stack is appended, so a failed add leaves mTabHistory
		// unchanged.
		if (getTabHolder() == null) {
			throw new IllegalStateException("must have tab holder to add tab");
		}
		mTabHistory.add(new Stack<String>());
		getTabHolder().addTab(tab);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keys run "tab_history0", "tab_history1", … with no gaps, because restore stops at the
		// first missing index. toArray lists each stack bottom to top.
		int i = 0;
		while (i < mTabHistory.size()) {
			outState.putStringArray("tab_history" + i, mTabHistory.get(i).toArray(new String[0]));
			i++;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (state != null) {
			// The stacks are rebuilt before super is called, so whatever the superclass does while
			// restoring already sees the saved histories.
			mTabHistory.clear();
			
			int i = 0;
			String[] hist;
			
			// Entries are re-added bottom to top, which keeps the old top on top. With no saved
			// keys, mTabHistory ends up empty.
			while (state.containsKey("tab_history" + i)) {
				hist = state.getStringArray("tab_history" + i);
				Stack<String> stack = new Stack<String>();
				
				for (String h : hist) {
					stack.add(h);
				}
				mTabHistory.add(stack);
				i++;
			}
		}
		
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void restoreLastTab(String currentTab) {
		// Remove the current tab (so it recreates it)
		if (currentTab != null) { 
	        // Popping the top lets setCurrentTab push the tag again, since it only pushes tags not
	        // already in the stack. An empty stack throws EmptyStackException here.
	        getTabHistory(getTabHolder().getTabIndex(currentTab)).pop();
	        setCurrentTab(currentTab, null, null, null, false);
		}
    }
	
	@Override
	public void goBack() {
        // The first pop drops the current entry. Pops then continue past copies of the current
        // tag. Example: stack [a, b, b] with current b pops b, b, a and goes to a. Running out of
        // entries finishes the activity.
        try {
        	setIsGoingBack(true);
        	Stack<String> tabHistory = getTabHistory(getCurrentTabIndex());
            String last_tag;
            String current_tag = getCurrentTabTag();
            tabHistory.pop();
            // pop until a tag other than the current one is found
            while (true) { 
            	last_tag = tabHistory.pop();
                if (!last_tag.equals(current_tag)) {
                	break;
                }
            }
            setCurrentTab(last_tag, null, true);
        } catch (EmptyStackException ex) {
            finish();
        }
    }
	
	private Stack<String> getTabHistory(int tab) { 
		return mTabHistory.get(tab);
	}
	
	@Override
	public synchronized void setCurrentTab(String tag, Bundle b, boolean reverseAnim, boolean finish_on_leave, boolean singleInstance) { 
		if (reverseAnim) { 
			setCurrentTab(tag, b, mReverseInAnim, mReverseOutAnim, finish_on_leave);
		} else { 
			setCurrentTab(tag, b, mDefInAnim, mDefOutAnim, finish_on_leave);
		}
	}
	
	@Override
	public synchronized void setCurrentTab(String tag, Bundle extras, Animation animIn, Animation animOut, boolean finish_on_leave, boolean singleInstance) {		
		hideIME(); // hide the ime if it is shown
		closeOptionsMenu(); // hide the menu if it is shown
		setProgressBarIndeterminateVisibility(false); // make sure the indeterminate progress bar is hidden
		// A null tag means the default tab's tag.
		if (tag == null) tag = getTabHolder().getTag(getDefaultTabIndex());
		
		// get the active activity for the tab we are going to
		int tab_index = getTabHolder().getTabIndex(tag);
        Stack<String> tab_history = getTabHistory(tab_index);
        
		
        // if we are supposed to finish the previous activity on exiting it
        //  pop it off the stack (IT SHOULD BE THE TOP ONE), since it's finish will
        //  be called (it is within the whole method) before we push the new
        //  versioned_tag onto the stack
        if (finishOnNextTab() && !isGoingBack()) {
        	Stack<String> childStack = getTabHistory(getCurrentTabIndex());
        	childStack.pop();
        }
        
        // The flag is replaced only after the check above has read it, so it applies to the next
        // switch away from this tab.
        setFinishOnNextTab(finish_on_leave);
        
        // if there is already a tab going on, save the state
        String old_tag = null;
        String old_versioned_tag = null;
        
        // The old tags are captured before setCurrentTabTag overwrites the current tag. The false
        // argument reuses the existing versioned tag.
        if (getCurrentTabTag() != null) { 
        	old_tag = new String(getCurrentTabTag());
        	old_versioned_tag = new String(getVersionedTag(old_tag, false /* don't create a new versioned tag */));
        } 
    	
    	//add the activity we are going to
    	
        final Tab newTab = getTabHolder().getTab(tag);
        
        // This throws before any history or current-tab state is touched.
        if (newTab == null) {
        	Log.e("PelvaZo", "newTab is null in TabHostActivity.setCurrentTab(...), tag: " + tag);
        	throw new IllegalArgumentException("newTab is null in TabHostActivity.setCurrentTab(...), tag: " + tag);
        }
        
        // A tag appears at most once per stack. Revisiting a tag already in the stack does not
        // move it to the top.
        if (!tab_history.contains(tag)) {
        	tab_history.push(tag);
        }
        setCurrentTabTag(tag);
        setCurrentTabIndex(tab_index);
        
        // make the intent
        Intent intent = newTab.getIntent(tag);
        
        if (extras != null) { 
        	// Null extras leave any earlier bundle stored for this tag in place.
        	getExtras().putBundle(tag, extras);
        }
        
        getTabHolder().setSelectedTab(newTab);
        
        String versioned_tag = getVersionedTag(tag, true);
        getRunningActivities().add(versioned_tag);
        
        final LocalActivityManager mgr = getLocalActivityManager();
        final View newView = mgr.startActivity(versioned_tag, intent).getDecorView();
        Log.v("PelvaZo", "Tab Mgmt: Starting " + versioned_tag);
       
    	// With an animation, the old activities are only cleaned up once the
    	// animation has ended; without one, they are cleaned up right away.
        if (animIn != null && animOut != null) { 
    		setAnimationActive(true);
    		
    		// clean up when the incoming animation ends
    		animIn.setAnimationListener(new Animation.AnimationListener() {
    			public void onAnimationEnd(Animation animation) {
    				setAnimationActive(false);
    				cleanUpActivities();
    				setIsGoingBack(false);
    			}
    			public void onAnimationRepeat(Animation animation) { }
    			public void onAnimationStart(Animation animation) { }
    		});
    		
    		// State is saved only when moving forward; going back does not save the screen being
    		// left.
    		if (old_tag != null && old_versioned_tag != null && !isGoingBack()) { 
    			saveState(old_tag, old_versioned_tag);
    		}
    		
    		if (getCurrentContent() != null) { 
	            getCurrentContent().startAnimation(animOut);
	            getFrame().removeView(getCurrentContent());
	            if (getCurrentContent().getDrawingCache() != null) { 
	            	Log.v("PelvaZo", "Cache != null");
	            }
    		}
    		
             
            setCurrentContent(newView);
            
            // The view is added hidden and made visible only after animIn has started.
            getCurrentContent().setVisibility(View.INVISIBLE); 

            getFrame().addView(getCurrentContent(), getTabContentLayoutParams());
            getCurrentContent().requestFocus();
            
            // set the animations and show the new view
            getCurrentContent().startAnimation(animIn);
            getCurrentContent().setVisibility(View.VISIBLE);

    	} else { 
    		if (getCurrentContent() != null) getFrame().removeView(getCurrentContent());
    		
    		setCurrentContent(newView);
    		getFrame().addView(getCurrentContent(), getTabContentLayoutParams());
    		getCurrentContent().requestFocus();
            
    		if (old_tag != null && old_versioned_tag != null && !isGoingBack()) { 
    			saveState(old_tag, old_versioned_tag);
    		}
    		
            // Without animation, cleanup and the going-back reset run immediately rather than at
            // animation end.
            cleanUpActivities();
            setIsGoingBack(false);
    	}
	}
	
	@Override
	public synchronized void setCurrentTab(int index, Bundle extras, boolean reverseAnim) {
    	
    	// Reselecting the current index does nothing once a tab is shown. Otherwise the target
    	// tab's history and the saved out-state are cleared, and the tab opens at its first tag
    	// without animation.
    	if (index  != getCurrentTabIndex() || getCurrentTabTag() == null) {
    		Stack<String> tab_history = getTabHistory(index);
        	tab_history.clear();   
        	getOutState().clear();

        	final String tag = getTabHolder().getTab(index).getTags()[0];
        	
    		setCurrentTab(tag, extras, null, null, false);
    	} 
      }
	
	@Override
	protected ViewGroup.LayoutParams getTabContentLayoutParams() {
        // fill the parent, above the tab holder
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        param.addRule(RelativeLayout.ABOVE, getTabHolder().getId());
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        return param;
    }
}
