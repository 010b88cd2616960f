/*
 * Shows a swipeable gallery with one page per file in the list passed as EXTRA_LIST, each page
 * built by PlaceholderFragment from that file. The window title follows the selected page as the
 * directory name plus a position counter. A toggle hides or shows the action bar, and that choice
 * is saved and reapplied when the activity is recreated.
 */
package com.ixdetor.android.ixdetor.imagegallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.ixdetor.android.ixdetor.R;

import java.util.Locale;

public class ActivityImageViewPager extends ActionBarActivity {
    public static final String EXTRA_LIST = "com.ixdetor.android.ixdetor.imagegallery.ActivityImageViewPager.EXTRA_LIST";
    public static final String EXTRA_DIRECTORY_NAME = "com.ixdetor.android.ixdetor.imagegallery.ActivityImageViewPager.EXTRA_DIRECTORY_NAME";
    /**
     * Bundle key for the action-bar-hidden flag in saved instance state.
     */
    private static final String EXTRA_HIDE_TITLE = "hide title";
    SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    private String title;
    private boolean hideTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view_pager);

        title = getIntent().getStringExtra(EXTRA_DIRECTORY_NAME);
        // With no directory name the title is just "Gallery"; otherwise, for a directory "Trips"
        // holding 12 files, the first page reads "Trips 1/12".
        setTitle(TextUtils.isEmpty(title) ? "Gallery" : title + getSize(0));

        mSectionsPagerAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps one page on each side of the current one alive, so neighbouring pages are created,
        // and start their downloads, before they are swiped to.
        mViewPager.setOffscreenPageLimit(1);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Recomputes the counter for the newly selected page; position is zero-based.
                setTitle(TextUtils.isEmpty(title) ? "Gallery" : title + getSize(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_HIDE_TITLE, hideTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Applied after super so the action bar matches its state before recreation; it defaults
        // to shown when the flag is absent.
        hideTitle = savedInstanceState.getBoolean(EXTRA_HIDE_TITLE, false);
        super.onRestoreInstanceState(savedInstanceState);
        if(hideTitle)getSupportActionBar().hide();
        else getSupportActionBar().show();
    }

    /**
     * Flips the action bar between shown and hidden; the View argument is not read.
     */
    public void hideTitle(View v){
        hideTitle = !hideTitle;
        if(hideTitle)getSupportActionBar().hide();
        else getSupportActionBar().show();
    }

    private String getSize(int position){
        return " " + (position + 1) + "/"
                + ((ParcelableArrayList) this.getIntent().getParcelableExtra(EXTRA_LIST)).getFiles().size();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything; other items fall through to
            // the default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Section numbers start at 1, one above the page position, and each page gets the file
            // at that position in the intent's list.
            return PlaceholderFragment.newInstance(position + 1, ((ParcelableArrayList) getIntent().getParcelableExtra(EXTRA_LIST)).getFiles().get(position));
        }

        @Override
        public int getCount() {
            return ((ParcelableArrayList) getIntent().getParcelableExtra(EXTRA_LIST)).getFiles().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            return ((ParcelableArrayList) getIntent().getParcelableExtra(EXTRA_LIST)).getFiles().get(position).getOriginalName();
        }
    }

}
