/*
 * Hosts the settings pages in a ViewPager tied to a TabLayout. The adapter's titles array sets
 * both the page count and the tab labels. getItem maps each position to a fragment through the
 * index constants, which must follow the order of titles.
 */
package com.ixdetor.android.ixdetor.settings;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.ixdetor.android.ixdetor.ActivitySettingsGeneral;
import com.ixdetor.android.ixdetor.R;

import rocks.itsme.cloudsync.FragmentSyncImagesAndVideo;

/**
 * The settings screen: tabs for the app sounds, the connected clouds, the photo and video sync
 * and the user's profile.
 */
public class ActivitySettingsViewPager extends AppCompatActivity {
    /**
     * Page positions; they match the order of titles in SettingsPagerAdapter.
     */
    public static final int SOUNDS_INDEX = 0;
    public static final int CLOUDS_INDEX = 1;
    public static final int SYNC_INDEX = 2;
    public static final int PROFILE_INDEX = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_view_pager);
        ViewPager pager = (ViewPager) findViewById(R.id.settingsPager);
        // The pages are added to this activity's support fragment manager.
        pager.setAdapter(new SettingsPagerAdapter(getSupportFragmentManager()));
        // The pages look their views up in this activity, so every page stays created.
        pager.setOffscreenPageLimit(3);
        ((TabLayout) findViewById(R.id.settingsTabs)).setupWithViewPager(pager);
    }

    /** The four settings pages, in the order of the tabs. */
    public class SettingsPagerAdapter extends FragmentPagerAdapter {
        private final int[] titles = {R.string.settings_sounds, R.string.settings_clouds,
                R.string.settings_sync, R.string.settings_profile};

        public SettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // later visits reuse that fragment.
            switch (position) {
                case SOUNDS_INDEX:
                    return new FragmentApplicationSounds();
                case CLOUDS_INDEX:
                    return new FragmentManageClouds();
                case SYNC_INDEX:
                    return new FragmentSyncImagesAndVideo();
                // PROFILE_INDEX (3) and any other position get the placeholder fragment.
                default:
                    return new ActivitySettingsGeneral.PlaceholderFragment();
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position must be below getCount, or the array lookup throws.
            return getString(titles[position]);
        }
    }
}
