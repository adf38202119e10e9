/*
 * Builds the tab screen from activity_tabs: the subclass's adapter goes into the pager, the
 * TabStrip follows the pager, and this screen listens for page changes so that currentTabIndex and
 * the strip's selected tab track the page shown.
 */
package com.calbevex.hookup.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.calbevex.hookup.R;
import com.calbevex.hookup.ui.Views.TabStrip;

/**
 * Screen of tabs: a tab strip over a ViewPager. Subclasses assign adapter before calling
 * super.onCreate.
 */
public class BaseTabActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    protected FragmentPagerAdapter adapter;
    protected ViewPager pager;
    protected TabStrip tabs;
    protected int currentTabIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        pager = (ViewPager) findViewById(R.id.tabs_pager);
        tabs = (TabStrip) findViewById(R.id.tabs_strip);
        // adapter is read here, so subclasses must assign it before calling super.onCreate.
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
        pager.addOnPageChangeListener(this);
        // Starts at the pager's current item, 0 for a fresh pager; later changes arrive through
        // onPageSelected.
        currentTabIndex = pager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentTabIndex = position;
        tabs.setSelectedTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
