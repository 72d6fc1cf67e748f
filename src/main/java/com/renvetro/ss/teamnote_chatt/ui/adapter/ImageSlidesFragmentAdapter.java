/*
 * Supplies a fragment pager with one ImageSlideFragment per Integer in the list, each built by
 * ImageSlideFragment.newInstance from that value; the page count is the list size.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renvetro.ss.teamnote_chatt.ui.fragment.ImageSlideFragment;

import java.util.ArrayList;

public class ImageSlidesFragmentAdapter extends FragmentPagerAdapter {

    private ArrayList<Integer> mData;

    public ImageSlidesFragmentAdapter(FragmentManager supportFragmentManager, ArrayList<Integer> arrayList) {
        super(supportFragmentManager);
        this.mData = arrayList;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for pages whose fragment the manager does not
        // already hold, so a new instance is made for each missing page.
        return ImageSlideFragment.newInstance(mData.get(position));
    }

    @Override
    public int getCount() {
        return mData.size();
    }
}
