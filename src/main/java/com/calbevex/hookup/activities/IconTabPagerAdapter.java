package com.calbevex.hookup.activities;

import android.support.v4.app.FragmentManager;

/**
 * TabPagerAdapter whose tabs show an icon instead of the title.
 */
public abstract class IconTabPagerAdapter extends TabPagerAdapter {
    private final int[] icons;

    public IconTabPagerAdapter(FragmentManager fm, String[] titles, int[] icons) {
        super(fm, titles);
        this.icons = icons;
    }

    public int getPageIconResId(int position) {
        return icons[position];
    }
}
