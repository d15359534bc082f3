/*
 * Supplies a ViewPager with fragments from the subclass's getItem, batching the adds and removes
 * of one update pass into a single FragmentTransaction. instantiateItem reuses a live fragment or
 * creates a new one, restoring saved state when the stored tag matches. destroyItem saves that
 * state and tag before removing the fragment. setPrimaryItem makes only the current page visible,
 * and saveState/restoreState carry the states, tags and live fragments through a Bundle.
 */
package com.obratra.src;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class SurveyPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;

    /**
     * These lists are indexed by page position and hold, in turn, the saved state of a destroyed
     * page, its tag, and its live fragment or null; they grow by padding with nulls.
     */
    private ArrayList<Fragment.SavedState> mSavedStates = new ArrayList < Fragment.SavedState >();
    private ArrayList<String> mSavedTags = new ArrayList < String >();
    private ArrayList<Fragment> mFragments = new ArrayList < Fragment >();
    
    private Fragment mCurrentPrimaryItem = null;

    public SurveyPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }
    public abstract Fragment getItem(int position);
    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * The page title doubles as the fragment tag; with this default every tag is null, and null
     * still matches a stored null tag in instantiateItem.
     */
    public String getPageTitle(int position) {
        return null;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fragment already live at this position is returned as is, without opening a
        // transaction.
        if (mFragments.size() > position) {
            Fragment f = mFragments.get(position);
            if (f != null) {
                return f;
            }
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);

        String fragmentTag = getPageTitle(position);

        // Saved state is applied only when the tag matches, so a position whose title has changed
        // starts fresh instead of taking another page's state.
        if (mSavedStates.size() > position && TextUtils.equals(fragmentTag, mSavedTags.get(position))) {
            Fragment.SavedState fss = mSavedStates.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }
        // Pads with nulls so that set(position) works; for example, position 3 in an empty list
        // adds four nulls first.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment, fragmentTag);
        return fragment;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        while (mSavedStates.size() <= position) {
            mSavedStates.add(null);
            mSavedTags.add(null);
        }
        mSavedStates.set(position, mFragmentManager.saveFragmentInstanceState(fragment));
        mSavedTags.set(position, fragment.getTag());
        mFragments.set(position, null);
        mCurTransaction.remove(fragment);
    }
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only when the primary page changes, hiding the previous page before showing the new
        // one.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // Commits the batched changes once per pass, allowing state loss, then runs pending
        // transactions at once instead of leaving them queued.
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // States and tags are written only after at least one page has been destroyed. Each live
        // fragment is stored under "f" plus its position, such as "f2". Returns null when there is
        // nothing to keep.
        if (mSavedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[mSavedStates.size()];
            mSavedStates.toArray(fss);
            state.putParcelableArray("states", fss);
            state.putStringArrayList("tags", mSavedTags);
        }
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment f = mFragments.get(i);
            if (f != null) {
                if (state == null) {
                    state = new Bundle();
                }
                String key = "f" + i;
                mFragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");

            // Old entries are cleared before loading, and a restored tag list replaces mSavedTags
            // wholesale.
            mSavedStates.clear(); mFragments.clear();

            ArrayList<String> tags = bundle.getStringArrayList("tags");
            if (tags != null) {
                mSavedTags = tags;
            } else {
                mSavedTags.clear();
            }

            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    mSavedStates.add((Fragment.SavedState)fss[i]);
                }
            }

            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();

                // Keys starting with f hold live fragments, and the text after f is parsed as the
                // position, so "f2" restores to index 2 with its menu hidden.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = mFragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (mFragments.size() <= index) {
                            mFragments.add(null);
                        }
                        f.setMenuVisibility(false); mFragments.set(index, f);
                    }
                }
            }
        }
    }
}
