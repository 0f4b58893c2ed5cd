/*
 * Feeds OrderActivity's ViewPager from a fixed list of fragments and a parallel list of tab
 * titles. getItem returns the existing instance at the given index rather than creating a new one.
 * getCount follows the fragment list's size, so a non-null titles list needs at least as many
 * entries as there are fragments.
 */
package com.cyvatix.idphoto.order;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class OrderAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;
    private List<String> mFragmentTitles;

    OrderAdapter(FragmentManager fm, List<Fragment> fragments, List<String> fragmentTitles) {
        super(fm);
        this.mFragments = fragments;
        this.mFragmentTitles = fragmentTitles;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null titles list gives an empty tab label instead of throwing.
        if (mFragmentTitles != null) {
            return mFragmentTitles.get(position);
        }
        return "";
    }
}
