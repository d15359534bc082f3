package com.obratra.src;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.p;
import android.support.v4.app.v;
import android.support.v4.view.aa;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class SurveyPagerAdapter extends aa {
    private final p mFragmentManager;
    private v mCurTransaction = null;

    private ArrayList<Fragment.c> mSavedStates = new ArrayList < Fragment.c >();
    private ArrayList<String> mSavedTags = new ArrayList < String >();
    private ArrayList<Fragment> mFragments = new ArrayList < Fragment >();
    
    private Fragment mCurrentPrimaryItem = null;

    public SurveyPagerAdapter(p fm) {
        mFragmentManager = fm;
    }
    public abstract Fragment getItem(int position);
    @Override
    public void a(ViewGroup container) {
    }

    public String getPageTitle(int position) {
        return null;
    }
    @Override
    public Object a(ViewGroup container, int position) {
        if (mFragments.size() > position) {
            Fragment f = mFragments.get(position);
            if (f != null) {
                return f;
            }
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.a();
        }
        Fragment fragment = getItem(position);

        String fragmentTag = getPageTitle(position);

        if (mSavedStates.size() > position && TextUtils.equals(fragmentTag, mSavedTags.get(position))) {
            Fragment.c fss = mSavedStates.get(position);
            if (fss != null) {
                fragment.a(fss);
            }
        }
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        fragment.d(false);
        fragment.e(false);
        mFragments.set(position, fragment);
        mCurTransaction.a(container.getId(), fragment, fragmentTag);
        return fragment;
    }
    @Override
    public void a(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.a();
        }
        while (mSavedStates.size() <= position) {
            mSavedStates.add(null);
            mSavedTags.add(null);
        }
        mSavedStates.set(position, mFragmentManager.a(fragment));
        mSavedTags.set(position, fragment.g());
        mFragments.set(position, null);
        mCurTransaction.a(fragment);
    }
    @Override
    public void b(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.d(false);
                mCurrentPrimaryItem.e(false);
            }
            if (fragment != null) {
                fragment.d(true);
                fragment.e(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void b(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.c();
            mCurTransaction = null;
            mFragmentManager.b();
        }
    }

    @Override
    public boolean a(View view, Object object) {
        return ((Fragment) object).p() == view;
    }
    @Override
    public Parcelable a() {
        Bundle state = null;
        if (mSavedStates.size() > 0) {
            state = new Bundle();
            Fragment.c[] fss = new Fragment.c[mSavedStates.size()];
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
                mFragmentManager.a(state, key, f);
            }
        }
        return state;
    }

    @Override
    public void a(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");

            mSavedStates.clear(); mFragments.clear();

            ArrayList<String> tags = bundle.getStringArrayList("tags");
            if (tags != null) {
                mSavedTags = tags;
            } else {
                mSavedTags.clear();
            }

            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    mSavedStates.add((Fragment.c)fss[i]);
                }
            }

            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();

                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = mFragmentManager.a(bundle, key);
                    if (f != null) {
                        while (mFragments.size() <= index) {
                            mFragments.add(null);
                        }
                        f.d(false); mFragments.set(index, f);
                    }
                }
            }
        }
    }
}
