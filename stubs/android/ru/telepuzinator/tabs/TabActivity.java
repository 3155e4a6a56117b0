/*
 * Stand-in for the tabs library ru.telepuzinator.tabs, which no registry serves: written from the
 * app's own calls.
 */
package ru.telepuzinator.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An activity with a bar of tabs below a content area. Each tab keeps its own stack of fragments:
 * addFragment pushes on the current tab, replaceBack (and Back) pops, switchTab shows another tab's
 * top fragment. A fragment shown again is the same instance, re-created with the state it had when
 * it was hidden. The tabs and stacks are saved with the activity and rebuilt on recreation.
 */
public abstract class TabActivity extends FragmentActivity {

    private static final int CONTAINER_ID = android.R.id.tabcontent;

    private final ArrayList<Integer> mTabLayouts = new ArrayList<Integer>();
    private final ArrayList<ArrayList<Fragment>> mStacks = new ArrayList<ArrayList<Fragment>>();
    private final HashMap<Fragment, Fragment.SavedState> mStates = new HashMap<Fragment, Fragment.SavedState>();
    private final ArrayList<OnTabChangeListener> mListeners = new ArrayList<OnTabChangeListener>();
    private int mCurrentTab = -1;
    private LinearLayout mTabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stacks below are rebuilt from this activity's own record, so the fragment manager
        // must not restore the fragment that was on screen as well.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mTabBar = new LinearLayout(this);
        root.addView(mTabBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(root);

        if (savedInstanceState != null && savedInstanceState.containsKey("tabs")) {
            ArrayList<Integer> layouts = savedInstanceState.getIntegerArrayList("tabs");
            for (int i = 0; i < layouts.size(); i++) {
                ArrayList<Fragment> stack = new ArrayList<Fragment>();
                for (Bundle entry : savedInstanceState.<Bundle>getParcelableArrayList("tab" + i)) {
                    Fragment fragment = Fragment.instantiate(this, entry.getString("class"), entry.getBundle("args"));
                    Fragment.SavedState state = entry.getParcelable("state");
                    if (state != null) {
                        mStates.put(fragment, state);
                    }
                    stack.add(fragment);
                }
                putTab(layouts.get(i), stack);
            }
            switchTab(savedInstanceState.getInt("currentTab"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Fragment current = getCurrentFragment();
        outState.putIntegerArrayList("tabs", mTabLayouts);
        outState.putInt("currentTab", mCurrentTab);
        for (int i = 0; i < mStacks.size(); i++) {
            ArrayList<Bundle> entries = new ArrayList<Bundle>();
            for (Fragment fragment : mStacks.get(i)) {
                Bundle entry = new Bundle();
                entry.putString("class", fragment.getClass().getName());
                entry.putBundle("args", fragment.getArguments());
                entry.putParcelable("state", fragment == current ? saveState(fragment) : mStates.get(fragment));
                entries.add(entry);
            }
            outState.putParcelableArrayList("tab" + i, entries);
        }
    }

    public void addTab(Fragment root, int tabLayoutRes) {
        ArrayList<Fragment> stack = new ArrayList<Fragment>();
        stack.add(root);
        putTab(tabLayoutRes, stack);
        if (mCurrentTab < 0) {
            switchTab(0);
        }
    }

    private void putTab(int tabLayoutRes, ArrayList<Fragment> stack) {
        final int index = mStacks.size();
        mStacks.add(stack);
        mTabLayouts.add(tabLayoutRes);
        View tab = getLayoutInflater().inflate(tabLayoutRes, mTabBar, false);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
        params.width = 0;
        params.weight = 1;
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(index);
            }
        });
        mTabBar.addView(tab, params);
    }

    public void switchTab(int tab) {
        if (tab == mCurrentTab) {
            return;
        }
        Fragment hidden = getCurrentFragment();
        mCurrentTab = tab;
        show(hidden, true, getCurrentFragment());
        for (int i = 0; i < mTabBar.getChildCount(); i++) {
            mTabBar.getChildAt(i).setSelected(i == tab);
        }
        for (OnTabChangeListener listener : new ArrayList<OnTabChangeListener>(mListeners)) {
            listener.onTabChange(tab);
        }
    }

    public void addFragment(Fragment fragment) {
        Fragment hidden = getCurrentFragment();
        mStacks.get(mCurrentTab).add(fragment);
        show(hidden, true, fragment);
    }

    public void replaceBack() {
        ArrayList<Fragment> stack = mStacks.get(mCurrentTab);
        Fragment closed = stack.remove(stack.size() - 1);
        mStates.remove(closed);
        show(closed, false, getCurrentFragment());
    }

    @Override
    public void onBackPressed() {
        if (mCurrentTab >= 0 && mStacks.get(mCurrentTab).size() > 1) {
            replaceBack();
        } else {
            super.onBackPressed();
        }
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        mListeners.add(listener);
    }

    public Fragment getCurrentFragment() {
        if (mCurrentTab < 0) {
            return null;
        }
        ArrayList<Fragment> stack = mStacks.get(mCurrentTab);
        return stack.get(stack.size() - 1);
    }

    /**
     * Removes the shown fragment, keeping its state when it stays on a stack, and adds the next one
     * with the state it had.
     */
    private void show(Fragment old, boolean keepState, Fragment next) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (old != null) {
            if (keepState) {
                mStates.put(old, saveState(old));
            }
            ft.remove(old);
        }
        Fragment.SavedState state = mStates.remove(next);
        if (state != null) {
            next.setInitialSavedState(state);
        }
        ft.add(CONTAINER_ID, next);
        ft.commitAllowingStateLoss();
    }

    private Fragment.SavedState saveState(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        return fragment.isAdded() ? fm.saveFragmentInstanceState(fragment) : null;
    }
}
