/*
 * Hosts each tab's screen as a child activity inside one ActivityGroup, with a TabHolder view as
 * the tab bar and a RelativeLayout frame as the content area. setContent and setTabHolder must be
 * called before any tab switch, because switching reads both mFrame and mHolder. Each switch
 * starts a fresh child under a versioned id such as "home_3" and swaps its decor view into the
 * frame, either at once or with animations. It also pushes the tab's tag onto a history stack,
 * snapshots the outgoing child's state into mOutState and then destroys every running child except
 * the newest. The history, extras, snapshots, versions and running ids are written to the
 * instance-state bundle and read back on restore.
 */
package com.pelvazo.common.tabs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.pelvazo.common.Log;
import com.pelvazo.common.view.TabHolder;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

public abstract class TabHostActivity extends ActivityGroup {
    /**
     * Extra key read by onNewIntent; its string value names the tag of the tab to switch to.
     */
    public static final String KEY_SET_TAB = "tab";
    protected static final int MAX_ACTIVITIES = 1;
    /**
     * Keys under which onSaveInstanceState stores this host's state and onRestoreInstanceState
     * reads it back.
     */
    protected static final String SESSION_EXTRAS = "extras_bundle";
    protected static final String SESSION_RUNNING_ACTIVITIES = "running_activities";
    protected static final String SESSION_SELECTED_TAB = "current_tab";
    protected static final String SESSION_TAB_HISTORY = "tab_history";
    protected static final String SESSION_TAB_STATES = "tab_states";
    protected static final String SESSION_TAB_VERSIONS = "tab_vers";
    private View mCurContent;
    private int mCurTabInt;
    private String mCurTabTag;
    protected Animation mDefInAnim;
    protected Animation mDefOutAnim;
    private int mDefTab;
    private RelativeLayout mFrame;
    private TabHolder mHolder;
    private InputMethodManager mInputMgr;
    protected Animation mReverseInAnim;
    protected Animation mReverseOutAnim;
    /**
     * True from the start of an animated switch until the incoming animation ends; tab clicks are
     * ignored while it is set.
     */
    private boolean mAnimationActive = false;
    /**
     * Extras bundles keyed by tab tag, waiting for the child to take them through getExtras(tag).
     */
    private Bundle mExtras = new Bundle();
    /**
     * Saved child states keyed by tag plus a counter, e.g. "home0", "home1", so each tag acts as a
     * stack: saveState appends at the next free counter and getMostRecentState removes the highest
     * one.
     */
    private Bundle mOutState = new Bundle();
    /**
     * Current version number per tag, used by getVersionedTag to build child activity ids.
     */
    private Bundle mTagVersion = new Bundle();
    /**
     * Ids of started children not yet destroyed, oldest first; cleanUpActivities keeps only the
     * last entry.
     */
    private ArrayList<String> mRunningActivities = new ArrayList<String>();
    private final Stack<String> mTabHistory = new Stack<String>();
    /**
     * Set by goBack so the next switch neither saves the outgoing child's state nor drops a
     * finishOnNextTab entry; cleared once the switch completes.
     */
    private boolean mIsGoingBack = false;
    /**
     * When set, the next forward switch removes the current top of the history, so this tab is
     * skipped when going back.
     */
    private boolean mFinishOnNextTab = false;
    /**
     * Ignores clicks while an animation runs or when onTabClicked returns false.
     */
    public TabHolder.OnTabClickedListener mTabClickListener = new TabHolder.OnTabClickedListener() {
        public void OnTabClicked(View v, int index) {
            if (!TabHostActivity.this.mAnimationActive && TabHostActivity.this.onTabClicked(index)) {
                // Switching to the default tab plays the reverse animations; any other tab plays
                // the default ones.
                if (index == TabHostActivity.this.mDefTab) {
                    TabHostActivity.this.setCurrentTab(index, null, true);
                } else {
                    TabHostActivity.this.setCurrentTab(index, null, false);
                }
            }
        }
    };

    /**
     * Destroys the child through LocalActivityManager, finishing it, and forgets its id.
     */
    private void destroyActivity(String id) {
        LocalActivityManager mgr = getLocalActivityManager();
        Log.v("PelvaZo", "Tab Mgmt: Destroying " + id);
        mgr.destroyActivity(id, true);
        this.mRunningActivities.remove(id);
    }

    private Stack<String> getTabHistory() {
        return this.mTabHistory;
    }

    protected void addTab(Tab tab) {
        if (getTabHolder() == null) {
            throw new IllegalStateException("must have tab holder to add tab");
        }
        getTabHolder().addTab(tab);
    }

    /**
     * Destroys from the front until one id remains. After a switch the new child was added last,
     * so with ["home_1","search_1"] only home_1 is destroyed.
     */
    protected void cleanUpActivities() {
        while (this.mRunningActivities.size() > 1) {
            String id = this.mRunningActivities.get(0);
            destroyActivity(id);
        }
    }

    protected boolean finishOnNextTab() {
        return this.mFinishOnNextTab;
    }

    public View getContentFrame() {
        return this.mFrame;
    }

    protected View getCurrentContent() {
        return this.mCurContent;
    }

    public Tab getCurrentTab() {
        return getTabHolder().getTab(this.mCurTabInt);
    }

    protected int getCurrentTabIndex() {
        return this.mCurTabInt;
    }

    public String getCurrentTabTag() {
        return this.mCurTabTag;
    }

    protected int getDefaultTabIndex() {
        return this.mDefTab;
    }

    protected Bundle getExtras() {
        return this.mExtras;
    }

    /**
     * One-shot read: the bundle is removed once fetched, so a second call for the same tag returns
     * null.
     */
    public Bundle getExtras(String tag) {
        Bundle state = this.mExtras.getBundle(tag);
        this.mExtras.remove(tag);
        return state;
    }

    protected RelativeLayout getFrame() {
        return this.mFrame;
    }

    public Object getLastSavedObject() {
        return getLastNonConfigurationInstance();
    }

    /**
     * Scans "tag0", "tag1", … until a key is missing, then steps back one. With "home0" and
     * "home1" stored, counter stops at 2 and drops to 1, so "home1" is returned and removed. With
     * no entries, counter ends at -1 and null is returned.
     */
    public Bundle getMostRecentState(String tag) {
        int counter = 0;
        while (this.mOutState.containsKey(new StringBuilder(String.valueOf(tag)).append(counter).toString())) {
            counter++;
        }
        Bundle state = null;
        counter--;
        if (counter >= 0) {
            state = this.mOutState.getBundle(new StringBuilder(String.valueOf(tag)).append(counter).toString());
            this.mOutState.remove(new StringBuilder(String.valueOf(tag)).append(counter).toString());
        }
        return state;
    }

    protected Bundle getOutState() {
        return this.mOutState;
    }

    protected ArrayList<String> getRunningActivities() {
        return this.mRunningActivities;
    }

    protected abstract ViewGroup.LayoutParams getTabContentLayoutParams();

    public TabHolder getTabHolder() {
        return this.mHolder;
    }

    protected Bundle getTagVersion() {
        return this.mTagVersion;
    }

    /**
     * Reads the stored version (0 if absent), optionally adds one, stores it back and returns tag
     * + "_" + version. With "home" at 2: increment gives "home_3" and stores 3; no increment gives
     * "home_2".
     */
    public String getVersionedTag(String tag, boolean increment) {
        int version = this.mTagVersion.getInt(tag, 0);
        if (increment) {
            version++;
        }
        this.mTagVersion.putInt(tag, version);
        return new StringBuilder(String.valueOf(tag)).append("_").append(version).toString();
    }

    /**
     * The first pop removes the current tab. The second pop removes the previous tab, which
     * setCurrentTab pushes again. With fewer than two entries a pop throws and the activity
     * finishes.
     */
    public void goBack() {
        try {
            this.mIsGoingBack = true;
            Stack<String> tabHistory = getTabHistory();
            tabHistory.pop();
            setCurrentTab(tabHistory.pop(), null, true);
        } catch (EmptyStackException e) {
            finish();
        }
    }

    /**
     * The InputMethodManager is fetched lazily on first use. The window token comes from the tab
     * holder, so a holder must be set.
     */
    protected void hideIME() {
        if (this.mInputMgr == null) {
            this.mInputMgr = (InputMethodManager) getSystemService("input_method");
        }
        this.mInputMgr.hideSoftInputFromWindow(getTabHolder().getWindowToken(), 0);
    }

    protected boolean isAnimationActive() {
        return this.mAnimationActive;
    }

    protected boolean isGoingBack() {
        return this.mIsGoingBack;
    }

    /**
     * Final, so subclasses cannot build the menu here; the items are supplied per child in
     * onPrepareOptionsMenu.
     */
    public final boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The whole intent extras bundle is stored under the target tag so that tab's child can read
     * it through getExtras(tag), then the tab is shown with the default animations.
     */
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Bundle extras = newIntent.getExtras();
        if (extras != null) {
            String setTabWithTag = extras.getString(KEY_SET_TAB);
            if (setTabWithTag != null) {
                this.mExtras.putBundle(setTabWithTag, extras);
                setCurrentTab(setTabWithTag);
            }
        }
    }

    /**
     * Menu selections go to the current child when it implements TabExtraOptionsMenu.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getCurrentActivity() instanceof TabExtraOptionsMenu) {
            return ((TabExtraOptionsMenu) getCurrentActivity()).onMenuOptionSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu is rebuilt from scratch on each preparation. Returning false when no child added
     * items keeps an empty menu from showing.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        if (getCurrentActivity() instanceof TabExtraOptionsMenu) {
            ((TabExtraOptionsMenu) getCurrentActivity()).appendMenuItems(menu);
        }
        return menu.size() > 0;
    }

    /**
     * Bundles missing from the saved state are replaced by empty ones below. The history is
     * rebuilt in array order, which matches the bottom-to-top order that onSaveInstanceState
     * wrote.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String currentTag = savedInstanceState.getString(SESSION_SELECTED_TAB);
            this.mExtras = savedInstanceState.getBundle(SESSION_EXTRAS);
            this.mOutState = savedInstanceState.getBundle(SESSION_TAB_STATES);
            this.mTagVersion = savedInstanceState.getBundle(SESSION_TAB_VERSIONS);
            this.mRunningActivities = savedInstanceState.getStringArrayList(SESSION_RUNNING_ACTIVITIES);
            this.mTabHistory.clear();
            if (savedInstanceState.containsKey(SESSION_TAB_HISTORY)) {
                String[] items = savedInstanceState.getStringArray(SESSION_TAB_HISTORY);
                for (String item : items) {
                    this.mTabHistory.add(item);
                }
            }
            if (this.mExtras == null) {
                this.mExtras = new Bundle();
            }
            if (this.mOutState == null) {
                this.mOutState = new Bundle();
            }
            if (this.mTagVersion == null) {
                this.mTagVersion = new Bundle();
            }
            if (this.mRunningActivities == null) {
                this.mRunningActivities = new ArrayList<String>();
            }
            // Shows the tab that was selected when the state was saved.
            restoreLastTab(currentTag);
        }
    }

    /**
     * The current child's object is what getLastSavedObject later returns.
     */
    public Object onRetainNonConfigurationInstance() {
        Log.v("PelvaZo", "TabHostActivity - onRetainNonConfigurationInstance() called");
        Activity currentActivity = getLocalActivityManager().getActivity(getVersionedTag(this.mCurTabTag, false));
        if (currentActivity instanceof TabChildActivity) {
            return ((TabChildActivity) currentActivity).onTabSaveObject();
        }
        return null;
    }

    /**
     * The snapshot of the current child goes into a copy of mOutState. The saved bundle holds it
     * at the next free counter, while the live mOutState is left unchanged.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String currentTagVersion = getVersionedTag(this.mCurTabTag, false);
        Bundle localOutState = new Bundle(this.mOutState);
        Activity currentActivity = getLocalActivityManager().getActivity(currentTagVersion);
        if (currentActivity instanceof TabChildActivity) {
            Bundle savedState = new Bundle();
            ((TabChildActivity) currentActivity).onTabSaveInstanceState(savedState);
            int counter = 0;
            while (localOutState.containsKey(new StringBuilder(String.valueOf(this.mCurTabTag)).append(counter).toString())) {
                counter++;
            }
            localOutState.putBundle(this.mCurTabTag + counter, savedState);
        }
        outState.putString(SESSION_SELECTED_TAB, this.mCurTabTag);
        outState.putBundle(SESSION_EXTRAS, this.mExtras);
        outState.putBundle(SESSION_TAB_STATES, localOutState);
        outState.putBundle(SESSION_TAB_VERSIONS, this.mTagVersion);
        outState.putStringArrayList(SESSION_RUNNING_ACTIVITIES, this.mRunningActivities);
        outState.putStringArray(SESSION_TAB_HISTORY, getTabHistory().toArray(new String[0]));
    }

    protected boolean onTabClicked(int index) {
        return true;
    }

    /**
     * The top history entry is popped because setCurrentTab pushes the tag again. Null animations
     * make the switch immediate. Nothing happens when the history is empty.
     */
    protected void restoreLastTab(String lastTabTag) {
        if (lastTabTag != null && !this.mTabHistory.isEmpty()) {
            getTabHistory().pop();
            setCurrentTab(lastTabTag, null, null, null, false);
        }
    }

    public void saveCurrentState() {
        saveState(this.mCurTabTag, getVersionedTag(this.mCurTabTag, false));
    }

    /**
     * Asks the child with this versioned id to fill a bundle, then stores it under tag plus the
     * first free counter, e.g. "home2" when "home0" and "home1" exist. Children that are not
     * TabChildActivity are skipped.
     */
    protected void saveState(String tag, String versionedTag) {
        Activity currentActivity = getLocalActivityManager().getActivity(versionedTag);
        if (currentActivity instanceof TabChildActivity) {
            Bundle savedState = new Bundle();
            ((TabChildActivity) currentActivity).onTabSaveInstanceState(savedState);
            int counter = 0;
            while (this.mOutState.containsKey(new StringBuilder(String.valueOf(tag)).append(counter).toString())) {
                counter++;
            }
            this.mOutState.putBundle(tag + counter, savedState);
        }
    }

    protected void setAnimationActive(boolean active) {
        this.mAnimationActive = active;
    }

    public void setContent(int contentID) {
        this.mFrame = (RelativeLayout) findViewById(contentID);
    }

    public void setContent(RelativeLayout content) {
        this.mFrame = content;
    }

    protected void setCurrentContent(View v) {
        this.mCurContent = v;
    }

    public synchronized void setCurrentTab(int viewId) {
        setCurrentTab(viewId, null, false);
    }

    /**
     * viewId is the tab's index in the holder; the tab's first tag is used.
     */
    public void setCurrentTab(int viewId, Bundle extras, Animation inAnimation, Animation outAnimation) {
        Tab tab = this.mHolder.getTab(viewId);
        setCurrentTab(tab.getTags()[0], extras, inAnimation, outAnimation, false);
    }

    /**
     * Does nothing when the tab's first tag is already current.
     */
    public synchronized void setCurrentTab(int viewId, Bundle extras, boolean reverse) {
        String tag = getTabHolder().getTab(viewId).getTags()[0];
        if (tag != null && !tag.equals(this.mCurTabTag)) {
            setCurrentTab(tag, extras, reverse, false);
        }
    }

    public synchronized void setCurrentTab(String tag) {
        setCurrentTab(tag, null, false);
    }

    public void setCurrentTab(String tag, Bundle extras, Animation inAnimation, Animation outAnimation, boolean finishOnNextTab) {
        setCurrentTab(tag, extras, inAnimation, outAnimation, finishOnNextTab, false);
    }

    /**
     * Main switch; every other setCurrentTab overload ends here.
     */
    public synchronized void setCurrentTab(String tag, Bundle extras, Animation inAnimation, Animation outAnimation, boolean finishOnNextTab, boolean resetHistory) {
        String tagVersion;
        String tabTagVersion;
        hideIME();
        closeOptionsMenu();
        setProgressBarIndeterminateVisibility(false);
        // A null tag selects the default tab.
        if (tag == null) {
            tag = this.mHolder.getTag(this.mDefTab);
        }
        int index = getTabHolder().getTabIndex(tag);
        Stack<String> tabHistory = getTabHistory();
        // Drops the entry of a tab that asked to be skipped. When going back, goBack has already
        // popped it.
        if (this.mFinishOnNextTab && !this.mIsGoingBack) {
            tabHistory.pop();
        }
        this.mFinishOnNextTab = finishOnNextTab;
        // Removes every occurrence of the tag from the history and discards extras still pending
        // for it.
        if (resetHistory) {
            for (int i = tabHistory.size() - 1; i >= 0; i--) {
                if (tabHistory.elementAt(i).equals(tag)) {
                    tabHistory.removeElementAt(i);
                }
            }
            this.mExtras.remove(tag);
        }
        // Captures the outgoing tag and its versioned id before mCurTabTag changes, so the
        // outgoing child's state can still be saved after the new one starts.
        if (this.mCurTabTag != null) {
            tagVersion = new String(this.mCurTabTag);
            tabTagVersion = new String(getVersionedTag(tagVersion, false));
        } else {
            tagVersion = null;
            tabTagVersion = null;
        }
        Tab tab = this.mHolder.getTab(tag);
        if (tab == null) {
            Log.e("PelvaZo", "newTab is null in TabHostActivity.setCurrentTab(...), tag: " + tag);
            throw new IllegalArgumentException("newTab is null in TabHostActivity.setCurrentTab(...), tag: " + tag);
        }
        this.mCurTabTag = tag;
        this.mCurTabInt = index;
        // The new current tab decides whether its arrival wipes the history.
        if (getCurrentTab().willClearHistory(tag)) {
            tabHistory.clear();
        }
        tabHistory.push(tag);
        Intent newTabIntent = tab.getIntent(tag);
        // Extras are stored before the child starts, so it can fetch them through getExtras(tag).
        if (extras != null) {
            this.mExtras.putBundle(tag, extras);
        }
        this.mHolder.setSelectedTab(tab);
        LocalActivityManager mgr = getLocalActivityManager();
        // Each switch bumps the version, giving LocalActivityManager a new id and therefore a new
        // child instance, e.g. "home_1" and then "home_2".
        String newTagVersion = getVersionedTag(tag, true);
        this.mRunningActivities.add(newTagVersion);
        Window w = mgr.startActivity(newTagVersion, newTabIntent);
        View wd = w.getDecorView();
        Log.v("PelvaZo", "Tab Mgmt: Starting " + newTagVersion);
        // If either animation is missing, the views are swapped at once and cleanup runs
        // immediately.
        if (inAnimation == null || outAnimation == null) {
            if (this.mCurContent != null) {
                this.mFrame.removeView(this.mCurContent);
            }
            this.mCurContent = wd;
            this.mFrame.addView(this.mCurContent, getTabContentLayoutParams());
            this.mCurContent.requestFocus();
            // The outgoing child is still running here, since cleanUpActivities runs afterwards,
            // so its state can still be captured.
            if (tagVersion != null && tabTagVersion != null && !this.mIsGoingBack) {
                saveState(tagVersion, tabTagVersion);
            }
            cleanUpActivities();
            this.mIsGoingBack = false;
        } else {
            // Cleanup and the going-back reset are deferred to the end of the incoming animation,
            // keeping the old child alive while it animates out.
            this.mAnimationActive = true;
            inAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    TabHostActivity.this.mAnimationActive = false;
                    TabHostActivity.this.cleanUpActivities();
                    TabHostActivity.this.mIsGoingBack = false;
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            if (tagVersion != null && tabTagVersion != null && !this.mIsGoingBack) {
                saveState(tagVersion, tabTagVersion);
            }
            if (this.mCurContent != null) {
                this.mCurContent.startAnimation(outAnimation);
                this.mFrame.removeView(this.mCurContent);
                if (this.mCurContent.getDrawingCache() != null) {
                    Log.v("PelvaZo", "Cache != null");
                }
            }
            this.mCurContent = null;
            this.mCurContent = wd;
            // The view is added INVISIBLE (4) and made VISIBLE (0) once its animation has started.
            this.mCurContent.setVisibility(4);
            this.mFrame.addView(this.mCurContent, getTabContentLayoutParams());
            this.mCurContent.requestFocus();
            this.mCurContent.startAnimation(inAnimation);
            this.mCurContent.setVisibility(0);
        }
    }

    public synchronized void setCurrentTab(String tag, Bundle extras, boolean reverse) {
        setCurrentTab(tag, extras, reverse, false);
    }

    public synchronized void setCurrentTab(String tag, Bundle extras, boolean reverse, boolean finishOnNextTab) {
        setCurrentTab(tag, extras, reverse, finishOnNextTab, false);
    }

    /**
     * Picks the reverse or default animation pair. If that pair is unset, the switch is immediate.
     */
    public synchronized void setCurrentTab(String tag, Bundle extras, boolean reverse, boolean finishOnNextTab, boolean resetHistory) {
        if (reverse) {
            setCurrentTab(tag, extras, this.mReverseInAnim, this.mReverseOutAnim, finishOnNextTab, resetHistory);
        } else {
            setCurrentTab(tag, extras, this.mDefInAnim, this.mDefOutAnim, finishOnNextTab, resetHistory);
        }
    }

    protected void setCurrentTabIndex(int tabIndex) {
        this.mCurTabInt = tabIndex;
    }

    protected void setCurrentTabTag(String tabTag) {
        this.mCurTabTag = tabTag;
    }

    public void setDefaultInAnimation(Animation def) {
        this.mDefInAnim = def;
    }

    public void setDefaultOutAnimation(Animation def) {
        this.mDefOutAnim = def;
    }

    public void setDefaultTab(int tab) {
        this.mDefTab = tab;
    }

    protected void setFinishOnNextTab(boolean finish) {
        this.mFinishOnNextTab = finish;
    }

    protected void setIsGoingBack(boolean isGoingBack) {
        this.mIsGoingBack = isGoingBack;
    }

    public void setReverseInAnimation(Animation def) {
        this.mReverseInAnim = def;
    }

    public void setReverseOutAnimation(Animation def) {
        this.mReverseOutAnim = def;
    }

    public void setTabHolder(int hostResource) {
        setTabHolder((TabHolder) findViewById(hostResource));
    }

    /**
     * Registers the click listener that drives tab switches.
     */
    public void setTabHolder(TabHolder holder) {
        this.mHolder = holder;
        this.mHolder.setOnTabClickedListener(this.mTabClickListener);
    }
}
