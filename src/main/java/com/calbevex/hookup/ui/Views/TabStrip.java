/*
 * Builds one child view per page of a ViewPager's adapter, each taking an equal share of the
 * strip's width. setViewPager rebuilds the row and marks the current page. The strip adds no
 * page-change listener, so the pager's owner must call setSelectedTab when the page changes, and
 * setTabIcon to swap icon states.
 */
package com.calbevex.hookup.ui.Views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbevex.hookup.activities.IconTabPagerAdapter;

/**
 * Row of equal tabs over a ViewPager: an icon per tab for an IconTabPagerAdapter, else the page
 * title. A click shows that page. The selected title is drawn opaque, the others faded; icon tabs
 * get their state from the icons the activity sets.
 */
public class TabStrip extends LinearLayout {

    public TabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(final ViewPager pager) {
        // This clears tabs from an earlier adapter, so a second call does not append duplicates.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            if (adapter instanceof IconTabPagerAdapter) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(((IconTabPagerAdapter) adapter).getPageIconResId(i));
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                tab = icon;
            } else {
                TextView title = new TextView(getContext());
                title.setText(adapter.getPageTitle(i));
                title.setGravity(Gravity.CENTER);
                tab = title;
            }
            // This is a copy of i fixed for this tab's click listener, which runs after the loop
            // has ended.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // A width of 0 with weight 1 splits the strip evenly: three tabs in 900 px get 300 px
            // each.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setSelectedTab(pager.getCurrentItem());
    }

    public void setSelectedTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Only text tabs fade, and icon tabs keep full alpha. An out-of-range position leaves
            // every text tab at 0.5.
            if (getChildAt(i) instanceof TextView) {
                getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
            }
        }
    }

    public void setTabIcon(int position, int drawableRes) {
        View tab = getChildAt(position);
        // getChildAt returns null past the last tab, and null fails this check, so a bad position
        // or a text tab is ignored.
        if (tab instanceof ImageView) {
            ((ImageView) tab).setImageResource(drawableRes);
        }
    }
}
