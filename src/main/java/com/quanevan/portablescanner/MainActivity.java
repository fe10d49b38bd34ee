/*
 * Hosts four tabbed pages in a ViewPager and routes the hardware scan key to whichever page is
 * showing. onStart passes the server address preference to the shared CommunicationManager, clears
 * its cache and initializes the RFID scanner, and onStop frees the scanner, so scans run only
 * between those two calls. When F9 is released, the fragment of the current page is found and, if
 * it implements ScanButtonHandler, receives the scanned transponder string. The menu key and the
 * settings action both open SettingsActivity.
 */
package com.quanevan.portablescanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.quanevan.portablescanner.communication.CommunicationManager;
import com.quanevan.portablescanner.scanner.RfidScanner;

public class MainActivity extends AppCompatActivity{
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    private RfidScanner mScanner;
    private CommunicationManager mCommunicationManager;

    /**
     * Raised around one F9 scan-and-dispatch; an F9 that reaches onKeyUp while it is set does
     * nothing but is still consumed.
     */
    private boolean mIsScanning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(mViewPager);

        mScanner = new RfidScanner();
        mCommunicationManager = CommunicationManager.getInstance();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if(id == R.id.action_settings){
            openConfigActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read on every start rather than once in onCreate, so a changed address applies whenever
        // the activity becomes visible again, such as after returning from the settings screen; a
        // fixed default is used when none is stored.
        final String address = prefs.getString("pref_server_address", "10.0.0.100");
        this.mCommunicationManager.setIpAddress(address);
        // Runs after the new address has been set.
        this.mCommunicationManager.clearCache();
        this.mScanner.init();
        super.onStart();
    }


    @Override
    protected void onStop() {
        // Pairs with init in onStart; the scanner is released whenever the activity is no longer
        // visible.
        this.mScanner.free();
        super.onStop();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_MENU:
                openConfigActivity();
                return true;
            case KeyEvent.KEYCODE_F9:
                if(!mIsScanning){
                    mIsScanning = true;
                    // FragmentPagerAdapter tags its fragments with the pager id and position
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + mViewPager.getCurrentItem());
                    if(fragment != null && fragment instanceof ScanButtonHandler){
                        ScanButtonHandler handler = (ScanButtonHandler) fragment;
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        // The beep setting is read at scan time and defaults to off. The returned
                        // string goes to the handler unchecked, so handlers must cope with an
                        // empty result.
                        final String transponder = mScanner.scan(prefs.getBoolean("pref_use_beep", false));
                        handler.handleScan(transponder);
                    }
                    mIsScanning = false;
                }
                // F9 is consumed in every case, even when no page handled the scan.
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private void openConfigActivity(){
        Intent intent = new Intent(this, SettingsActivity.class);
        this.startActivity(intent);
    }

    /**
     * Implemented by pages that react to a scan; handleScan is called on the UI thread from
     * onKeyUp with the string the scanner returned.
     */
    public interface ScanButtonHandler{
        void handleScan(String transponder);
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            switch (position) {
                case 0:
                    return InformationFragment.newInstance();
                case 1:
                    return EditFragment.newInstance(null);
                case 2:
                    return SearchFragment.newInstance();
                case 3:
                    return MappingFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_information);
                case 1:
                    return getString(R.string.tab_edit);
                case 2:
                    return getString(R.string.tab_search);
                case 3:
                    return getString(R.string.tab_mapping);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }
    }
}
