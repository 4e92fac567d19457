package com.pelvara.typ.models;

import androidx.fragment.app.Fragment;

/**
 * One tab of a ViewPager: its title and the fragment it shows.
 */
public class ViewPagerModel {
    private final String title;
    private final Fragment fragment;

    /**
     * The fragment instance itself is kept, built when the tab list is made.
     */
    public ViewPagerModel(String title, Fragment fragment) {
        this.title = title;
        this.fragment = fragment;
    }

    public String getTitle() {
        return title;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
