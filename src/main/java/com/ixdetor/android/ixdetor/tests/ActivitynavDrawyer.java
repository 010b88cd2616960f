/*
 * Base activity for screens with a navigation drawer. setUpScreen wires the toolbar, the drawer
 * toggle and a menu layout inflated into the NavigationView. indexDrawer sets the title at setup
 * time, and menuItemClicked updates it as destinations are chosen. Subclasses can override
 * drawerOpened and drawerClosed to react when the drawer moves, and Back closes an open drawer
 * before anything else.
 */
package com.ixdetor.android.ixdetor.tests;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.ixdetor.android.ixdetor.ActivityGoogleAnalythics;
import com.ixdetor.android.ixdetor.R;
import com.ixdetor.android.ixdetor.dropbox.UserActivity;
import com.ixdetor.android.ixdetor.googledrive.ActivityGoogleDriveRestApiTest2;

import us.zaped.android.util.log.L;

public class ActivitynavDrawyer extends ActivityGoogleAnalythics {
    private static final String TAG = "ActivitynavDrawyer";
    protected ActionBarDrawerToggle toggle;
    /**
     * Current destination: 0 for the app itself, 1 for Dropbox, 2 for Google Drive. The title is
     * chosen from it only when setUpScreen runs.
     */
    protected int indexDrawer = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitynav_drawyer);

        setUpScreen();
    }

    /**
     * Protected so that subclasses can call it after setting their own layout, since it looks up
     * toolbar, drawer_layout and nav_view by id.
     */
    protected void setUpScreen() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (indexDrawer == 0)
            setTitle(getString(R.string.drawer_ixdetor));
        if (indexDrawer == 1)
            setTitle(getString(R.string.drawer_dropbox));
        if (indexDrawer == 2)
            setTitle(getString(R.string.drawer_googledrive));

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Subclass of the toggle that forwards open and close events to the overridable hooks
        // below.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                L.d(TAG, "drawer onDrawerClosed");
                drawerClosed(drawer);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawer);
                L.d(TAG, "drawer onDrawerOpened");
                drawerOpened(drawer);
            }
        };

        drawer.setDrawerListener(toggle);
        // Syncs the toolbar's drawer indicator with whether the drawer is currently open.
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The menu is a plain layout added as a child view, not a menu resource, so its items
        // report clicks through menuItemClicked instead of a navigation listener.
        View child = getLayoutInflater().inflate(R.layout.menu_nav_drawer, null);
        navigationView.addView(child);
    }

    /**
     * Empty here. Subclasses can override it to act after the drawer has fully closed.
     */
    protected void drawerClosed(DrawerLayout d) {

    }

    protected void drawerOpened(DrawerLayout d) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.d(TAG, "drawer onOptionsItemSelected");

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Click on back when drawer is opened means "Close the drawer", nothing else
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Takes a View so that it can serve as a click handler. The nav_ixdetor entry only retitles
     * the screen, while the Dropbox and Google Drive entries start their activities. The drawer is
     * closed in every case, including ids that match no entry.
     */
    public void menuItemClicked(View v) {
        int id = v.getId();

        if (id == R.id.nav_ixdetor) {
            setTitle(R.string.app_name);
            indexDrawer = 0;
        } else if (id == R.id.nav_dropbox) {
            indexDrawer = 1;
            startActivity(new Intent(this, UserActivity.class));
        } else if (id == R.id.nav_googledrive) {
            indexDrawer = 2;
            startActivity(new Intent(this, ActivityGoogleDriveRestApiTest2.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }
}
