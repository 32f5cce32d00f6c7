/*
 * Hosts the app's main screen: a drawer and toolbar around one content frame whose fragment is
 * chosen from the drawer, the connection state and a stored "current page". InitializeApp and
 * selectDrawerItem record the page's class and title in fields, so onResume and the refresh button
 * reload the same page later. Each time the app goes online or the user navigates, a background
 * request fetches home data that sets the screen background and the alert footer. The class also
 * keeps the chosen language, Firebase topic subscriptions and several flags in SharedPreferences.
 * onCreate must run first: it finds the views and sets Observations as the default page, which the
 * following onResume then loads.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Most methods look up views by id, so they depend on setContentView having run in onCreate.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * {@link NavigationView} object
     */
    private NavigationView nvDrawer;
    /**
     * {@link DrawerLayout} object
     */
    private DrawerLayout mDrawer;
    /**
     * {@link Toolbar} object
     */
    private Toolbar toolbar;
    /**
     * Toolbar title view. Several methods look it up again on the toolbar before writing to it, so
     * it is never read before it is found.
     */
    private TextView mTitle;
    /**
     * Main Activity object 'this'
     */
    public Context context = this;
    /**
     * Refers to the same object as context. Dialog builders and preference calls inside anonymous
     * listeners use it, because there "this" means the listener.
     */
    Activity activity;
    /**
     * {@link ActionBar} object
     */
    private ActionBar actionbar;
    /**
     * Class, title and error text of the page that onResume and the refresh button reload. Only
     * InitializeApp and selectDrawerItem change them.
     */
    public Class currentFragmentClass;
    public String currentFragmentTitle;
    public String currentFragmentErrorMsg;

    /**
     * Assigned only by selectDrawerItem, and only when creating the fragment succeeds.
     */
    private Fragment myCurrentFragment;

    /**
     * Alert footer. HomeAsyncTask's updateUi attaches or removes its click listener depending on
     * the alert type.
     */
    private LinearLayout warnFooterMsg;


    /**
     * Name of the private preferences file for the flags below. changeLanguage writes its language
     * to the default shared preferences instead, a different file.
     */
    public static final String MY_PREFS_NAME = "MyPrefsFile";
    /**
     * Holds "yes" or "no". onResume treats a missing value as "no" and reloads the page.
     */
    public static final String FULLY_LOADED_FLAG = "fully_loaded_flag";
    /**
     * Read with a default of "on", so automatic reload on resume is active until something stores
     * another value.
     */
    public static final String AUTO_REFRESH_SETTINGS = "auto_refresh_settings";
    /**
     * Except for SURVEY_MSG_FLAG and the two notification keys, this class itself does not read
     * the keys from here to USER_LAST_LON.
     */
    public static final String PRAYER_24H_TIME_SETTINGS = "prayer_24h_time_settings";
    public static final String WIDGET_LAT_LOCATION_SETTINGS = "widget_lat_settings";
    public static final String WIDGET_LON_LOCATION_SETTINGS = "widget_lon_settings";
    public static final String NEAREST_LAT_LOCATION_SETTINGS = "nearest_lat_settings";
    public static final String NEAREST_LON_LOCATION_SETTINGS = "nearest_lon_settings";
    public static final String WIDGET_LOCATION_POSITION = "widget_location_position";
    /**
     * Shared by the survey prompt and the notification prompt. Once either one writes "yes",
     * neither prompt shows again while the flag stays "yes".
     */
    public static final String SURVEY_MSG_FLAG = "survey_msg_flag";
    /**
     * These two keys also serve as Firebase topic names in checkNotificationsSettings.
     */
    public static final String MORNING_NOTIFICATION_SETTINGS = "user_morning_notif";
    public static final String NIGHT_NOTIFICATION_SETTINGS = "user_night_notif";
    public static final String NEAREST_LOCATION_POSITION = "nearest_location_position";
    public static final String USER_LAST_LAT = "user_last_lat";
    public static final String USER_LAST_LON = "user_last_lon";



    public Location userLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, such as a second copy launched on top of
        // a running one, it closes itself. The return skips setContentView and all later setup.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);


        // Must be assigned before any dialog is built, since changeLanguage and the prompts pass
        // it to AlertDialog.Builder.
        activity = this;
        //change app locale
        localeSet();


        // A time-of-day background is chosen only when main_background has no drawable yet.
        // HomeAsyncTask later replaces it with the server's choice. Example: 20:00 in GMT+3 makes
        // isMorning false, so bg_night is loaded.
        if (!haveBackground()) {
            //night and early morning
            if (!isMorning())
                loadBackground("bg_night");
            else
                loadBackground("bg_sunny");
        }


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the custom toolbar_title TextView shows page
        // titles.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        // The up arrow is replaced by a menu icon. onOptionsItemSelected maps its
        // android.R.id.home click to opening the drawer.
        actionbar.setHomeAsUpIndicator(R.drawable.ic_menu);



        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        nvDrawer = (NavigationView) findViewById(R.id.nvView);
        // Drawer clicks go through selectDrawerItem from here on.
        setupDrawerContent(nvDrawer);

         // Must be found before any HomeAsyncTask finishes, because updateUi toggles its click
         // listener.
         warnFooterMsg = (LinearLayout) findViewById(R.id.warningFooterMsg);

        // Resetting the flag to "no" makes the first onResume load a page even when auto refresh
        // is off.
        page_is_loading();

        //Set default page
        currentFragmentClass = Observations.class;
        // Only records the default page. The actual fragment load happens in the onResume that
        // follows onCreate.
        currentFragmentTitle = getString(R.string.observations_page_title);


        // Runs after localeSet, so the topic for the other language is dropped after the current
        // one is added.
        checkNotificationsSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // The default "on" means reload on every resume until the setting is changed.
        String refresh_settings = prefs.getString(AUTO_REFRESH_SETTINGS, "on");//"on"
        String page_loaded = prefs.getString(FULLY_LOADED_FLAG, "no");
        //check if connected
        if(isConnected())
            connected();
        // Reloads when auto refresh is on or the last page never reported it had finished loading.
        // Otherwise the existing fragment is kept as it is.
        if (refresh_settings.equals("on") || page_loaded.equals("no")) {
            // Clears the frame's views before the new fragment replaces it, so old content doesn't
            // show during the reload.
            emptyViews();
            InitializeApp(currentFragmentClass, currentFragmentTitle, "",false);
            // This listener is bound only when this branch runs. selectDrawerItem later rebinds
            // one that also clears the frame first.
            ImageButton refresh_btn = (ImageButton) findViewById(R.id.refreshBtn);
            refresh_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The getters are read at click time, so the button reloads whatever page is
                    // current then, not the one current when the listener was bound.
                    InitializeApp(getCurrentFragmentClass(), getCurrentFragmentTitle(), "",false);
                }
            });

        }


    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Class, title and error message are stored before loading so the refresh button and onResume
     * reload the same page. noData takes precedence over connectivity: it shows NoData even when
     * online. Both failure paths hide the alert bar through noConnection.
     */
    public void InitializeApp(Class currentClass, String currentTitle, String currentErr_Msg, Boolean noData) {
        // setCurrentFragmentTitle also writes to the toolbar, so the title appears before the
        // fragment is committed.
        setCurrentFragmentClass(currentClass);
        setCurrentFragmentTitle(currentTitle);
        setCurrentFragmentErrorMsg(currentErr_Msg);

        // Three outcomes. Offline with noData false shows NoInternetConn. Online with noData true
        // shows NoData. Online with noData false shows currentClass. When offline with noData
        // true, the noData branch is taken.
        if (!isConnected() || noData) {
            if (noData) {
                noConnection();
                load_fragment(NoData.class, "");
            } else {
                noConnection();
                load_no_connc_fragment();
            }
        } else {
            // Makes the alert bar and frame visible and starts a home data request before the page
            // fragment is swapped in.
            connected();
            load_fragment(currentClass, currentTitle);
        }

    }

    /**
     * Shows or hides the toolbar's home icon, which is the only control here that opens the drawer
     * besides swiping.
     */
    public void showMenuBar(Boolean value)
    {
        actionbar.setDisplayHomeAsUpEnabled(value);
    }

    public void setCurrentFragmentClass(Class frmClass) {
        this.currentFragmentClass = frmClass;
    }

    /**
     * The setter has a side effect: it also sets the toolbar text, so it needs toolbar to be
     * assigned in onCreate first.
     */
    public void setCurrentFragmentTitle(String frmTitle) {
        this.currentFragmentTitle = frmTitle;
        //Set page title
        this.mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(frmTitle);
    }

    /**
     * Only stored here and returned by the getter. InitializeApp always passes "" from within this
     * class.
     */
    public void setCurrentFragmentErrorMsg(String frmErr) {
        this.currentFragmentErrorMsg = frmErr;
    }

    public String getCurrentFragmentErrorMsg() {
        return this.currentFragmentErrorMsg;
    }

    public Class getCurrentFragmentClass() {
        return this.currentFragmentClass;
    }

    public String getCurrentFragmentTitle() {
        return this.currentFragmentTitle;
    }

    /**
     * @description: sets the page loaded flag to 'no'
     */
    public void page_is_loading() {
        // apply() writes to disk asynchronously but updates the in-memory value at once, so a
        // following onResume reads "no".
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FULLY_LOADED_FLAG, "no");
        editor.apply();
    }

    /**
     * @description: sets the page loaded flag to 'yes'
     */
    public void page_loaded() {
        // Once this has written "yes", onResume with auto refresh off leaves the shown page
        // untouched.
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FULLY_LOADED_FLAG, "yes");
        editor.apply();
    }

    /**
     * Silences both the survey prompt and the notification prompt, since they share this flag.
     */
    public void survey_viewed() {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SURVEY_MSG_FLAG, "yes");
        editor.apply();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home/menu icon is handled here. Every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawer.openDrawer(GravityCompat.START);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void setupDrawerContent(NavigationView navigationView) {
        // Returning true marks the tapped item as handled, so the drawer shows it as selected.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
    }


    /**
     * Uses a fixed GMT+3 zone, not the device's zone. Hours 6 to 17 count as morning: 05:59 and
     * 18:00 return false, and 17:59 returns true.
     */
    public boolean isMorning() {
        TimeZone tzone = TimeZone.getTimeZone("GMT+3");
        Calendar calendar = Calendar.getInstance(tzone);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 6 && hour < 18 )
            return true;

        return false;
    }

    public void loadBackground(String background) {

        // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
        // removes the background.
        int id = getResources().getIdentifier(background, "drawable", getPackageName());
        View currView = findViewById(R.id.main_background);
        currView.setBackgroundResource(id);

    }

    /**
     * True for any drawable, including one set in the layout, so the time-of-day background in
     * onCreate is skipped in that case.
     */
    public boolean haveBackground() {
        View currView = findViewById(R.id.main_background);
        return ((currView.getBackground() != null));
    }


    /**
     * getActiveNetworkInfo returns null when no network is active. A network that is still
     * connecting counts as connected.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Hides only the alert icon and text and restores the stored title. The content frame stays
     * visible for the fallback fragment.
     */
    public void noConnection() {
        ImageButton alertImg = (ImageButton)
                findViewById(R.id.alertImageButton);
        TextView alertMsg = (TextView)
                findViewById(R.id.alertTypeMesssage);
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        mTitle.setText(getCurrentFragmentTitle());
        alertImg.setVisibility(View.GONE);
        alertMsg.setVisibility(View.GONE);
    }

    /**
     * Undoes what noConnection hid. A new HomeAsyncTask is created each time, because an AsyncTask
     * instance can execute only once.
     */
    public void connected() {
        ImageButton alertImg = (ImageButton) findViewById(R.id.alertImageButton);
        TextView alertMsg = (TextView) findViewById(R.id.alertTypeMesssage);
        FrameLayout myLayout = (FrameLayout) findViewById(R.id.flContent);
        alertImg.setVisibility(View.VISIBLE);
        alertMsg.setVisibility(View.VISIBLE);
        myLayout.setVisibility(View.VISIBLE);
        HomeAsyncTask task = new HomeAsyncTask();
        task.execute();
    }

    public void selectDrawerItem(MenuItem menuItem) {
        // Create a new fragment and specify the fragment to show based on nav item clicked
        Fragment fragment = null;
        Class fragmentClass;
        this.mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        ImageButton refresh_btn = (ImageButton) findViewById(R.id.refreshBtn);
        ImageButton alertImg = (ImageButton) findViewById(R.id.alertImageButton);
        TextView alertMsg = (TextView) findViewById(R.id.alertTypeMesssage);

        // The loaded flag is cleared first, so a resume before the new page reports completion
        // reloads it.
        page_is_loading();

        // Any id not listed falls back to Observations. The language item instead opens the
        // confirmation dialog and leaves the page as it is.
        switch (menuItem.getItemId()) {
            case R.id.nav_about_us:
                fragmentClass = AboutUs.class;
                break;
            case R.id.nav_language:
                fragmentClass = null;
                changeLanguage();
                break;
            case R.id.nav_station_map:
                fragmentClass = StationsMap.class;
                break;
            case R.id.nav_climate_stat:
                fragmentClass = ClimateStatistics.class;
                break;
            case R.id.nav_marine:
                fragmentClass = Marine.class;
                break;
            case R.id.nav_satellite_radar:
                fragmentClass = SatelliteRadar.class;
                break;
            case R.id.nav_warnings:
                fragmentClass = Warnings.class;
                break;
            case R.id.nav_stn_fcast:
                fragmentClass = StationsForecastPage.class;
                break;
            case R.id.nav_prayer_times:
                fragmentClass = PrayerTimes.class;
                break;
            case R.id.nav_forecasts:
                fragmentClass = Forecasts.class;
                break;
            case R.id.nav_observations:
                fragmentClass = Observations.class;
                break;
            case R.id.nav_contact_us:
                fragmentClass = ContactUs.class;
                break;
            case R.id.nav_settings:
                fragmentClass = Settings.class;
                break;
            case R.id.nav_survey:
                fragmentClass = Survey.class;
                break;
            default:
                fragmentClass = Observations.class;
        }


        if (menuItem.getItemId() != R.id.nav_language) {

            try {
                // newInstance needs a public no-argument constructor. If it throws, the trace is
                // printed and fragment stays null.
                fragment = (Fragment) fragmentClass.newInstance();
                myCurrentFragment = fragment;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Insert the fragment by replacing any existing fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Unlike load_fragment, drawer navigation adds a back stack entry, which lets
            // onBackPressed pop back to the previous page.
            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).addToBackStack( "tag" ).commit();

            // Highlight the selected item
            menuItem.setChecked(true);
            // Set action bar title
            mTitle.setText(menuItem.getTitle());
            // Close the navigation drawer
            mDrawer.closeDrawers();

            //Set current Frame information
            setCurrentFragmentClass(fragmentClass);
            // Stores the title used for later reloads and sets the toolbar text again through the
            // setter.
            setCurrentFragmentTitle(menuItem.getTitle().toString());


            // Replaces the listener bound in onResume. This version clears the frame's views
            // before reloading the current page.
            refresh_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrameLayout frame = (FrameLayout) findViewById(R.id.flContent);
                    frame.removeAllViews();
                    InitializeApp(getCurrentFragmentClass(), getCurrentFragmentTitle(), "",false);

                }
            });

            // Every drawer navigation shows the alert bar and fetches fresh home data for it.
            alertImg.setVisibility(View.VISIBLE);
            alertMsg.setVisibility(View.VISIBLE);

            HomeAsyncTask task = new HomeAsyncTask();
            task.execute();

        }

    }

    @Override
    public void onBackPressed() {
        // The count includes only the entries added by selectDrawerItem, since the other loaders
        // commit without a back stack.
        int index = getSupportFragmentManager().getBackStackEntryCount();
        if (index > 0) {
            // Popping the back stack does not change currentFragmentClass or the title, so they
            // still name the page chosen last in the drawer.
            emptyViews();
            getSupportFragmentManager().popBackStack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Removes child views of flContent directly. The FragmentManager's record of the current
     * fragment is left as it was.
     */
    public void emptyViews() {
        FrameLayout frame = (FrameLayout) findViewById(R.id.flContent);
        frame.removeAllViews();
    }

    private void load_fragment(Class currentClass, String CurrentTitle) {
        this.mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        Fragment fragment = null;
        try {
            // If instantiation throws, fragment stays null and the trace is printed.
            fragment = (Fragment) currentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // commitAllowingStateLoss does not throw when the activity's state has already been saved,
        // though such a transaction may be lost on restore. No back stack entry is added, so
        // reloads don't pile up.
        fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commitAllowingStateLoss();
        // Set action bar title
        this.mTitle.setText(getCurrentFragmentTitle());
    }

    /**
     * Opened from the alert footer. It sets the Warnings title but leaves currentFragmentClass and
     * the stored title unchanged.
     */
    private void load_warnings_fragment() {
        this.mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        Fragment fragment = null;
        Class fragmentClass = Warnings.class;
        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
        // Set action bar title
        this.mTitle.setText(R.string.warnings_page_title);
    }


    /**
     * Opened from the survey prompt's positive button. Like the warnings loader, it leaves the
     * stored current page unchanged.
     */
    private void load_survey_fragment() {
        this.mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        Fragment fragment = null;
        Class fragmentClass = Survey.class;
        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
        // Set action bar title
        this.mTitle.setText(R.string.survey_page_title);
    }



    /**
     * Used when the alert type is NONE, so tapping the footer does nothing.
     */
    public void removeWarnOnClickListener() {
        this.warnFooterMsg.setOnClickListener(null);
    }


    /**
     * Used for WARN and WATCH alerts: tapping the footer opens the Warnings page.
     */
    public void addWarnOnClickListener() {
        this.warnFooterMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_warnings_fragment();
            }
        });

    }

    public void showRefreshButton() {
        ImageButton refresh_btn = (ImageButton) findViewById(R.id.refreshBtn);
        refresh_btn.setVisibility(View.VISIBLE);
    }

    public void hideRefreshButton() {
        ImageButton refresh_btn = (ImageButton) findViewById(R.id.refreshBtn);
        refresh_btn.setVisibility(View.GONE);
    }


    /**
     * The toolbar title is left as noConnection set it, which is the stored page title.
     */
    private void load_no_connc_fragment() {
        this.mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        Fragment fragment = null;
        Class fragmentClass = NoInternetConn.class;
        try {
            fragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();

    }



    /**
     * On confirmation, the method unsubscribes from the current language topic, switches between
     * English and Arabic, saves the choice, applies it through LocaleManager, then schedules a
     * relaunch and ends the process. The next launch's localeSet subscribes to the new language
     * topic.
     */
    public void changeLanguage() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("KuwaitMet");
        builder.setMessage(getString(R.string.language_change_confirm))
                .setPositiveButton("Yes/نعم", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String lang_cur = getResources().getConfiguration().locale.getLanguage();
                        //unsubscribe from the current language topic
                        unsubscribeFromTopic(lang_cur);
                        // "en" becomes "ar". Any other language code, "ar" included, becomes "en".
                        String lang_set = (lang_cur.equals("en"))? "ar" : "en";
                        // Written to the default shared preferences, not to MY_PREFS_NAME, which
                        // localeSet writes to.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("user_language", lang_set);
                        editor.apply();
                        LocaleManager.setNewLocale(activity, lang_set);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Restart the app shortly after killing the process
                        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                        Intent mStartActivity = new Intent(activity, MainActivity.class);
                        int mPendingIntentId = 0;
                        // FLAG_UPDATE_CURRENT reuses a matching pending intent with request code
                        // 0. FLAG_IMMUTABLE states the intent's mutability, which newer platform
                        // levels require.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), mPendingIntentId, mStartActivity,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        // 1 * 1000 ms is one second after now. RTC fires on wall-clock time
                        // without waking a sleeping device.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1
                                * 1000, mPendingIntent);
                        // Ending the process drops all in-memory state. The alarm then starts a
                        // fresh MainActivity, whose attachBaseContext applies the saved locale.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton("No/لا", null)
                .show();
    }


    public void showSurveyMsg() {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        String display_survey_msg = prefs.getString(SURVEY_MSG_FLAG, "no");
        // The flag is set before the dialog shows, so dismissing or declining the dialog also
        // counts as viewed.
        if (display_survey_msg.equals("no")) {
            survey_viewed();
            //Ask to take survey
            new AlertDialog.Builder(activity).setTitle(getString(R.string.survey_page_title))
                    .setMessage(getString(R.string.survey_msg))
                    .setPositiveButton(getString(R.string.survey_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            load_survey_fragment();
                        }
                    }).setNegativeButton(getString(R.string.survey_no), null).show();
        }

    }


    public void showNotificationMsg() {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        String display_survey_msg = prefs.getString(SURVEY_MSG_FLAG, "no");
        // Prompts only when notifications are off and the shared flag is still "no". Showing this
        // prompt stops the survey prompt from ever appearing.
        if (!areNotificationsEnabled() && display_survey_msg.equals("no")) {
            survey_viewed();
            //Ask to activate notifications
            new AlertDialog.Builder(activity).setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.notification_msg))
                    .setPositiveButton(getString(R.string.survey_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openNotificationSettings();
                        }
                    }).setNegativeButton(getString(R.string.survey_no), null).show();
        }
    }


    private void openNotificationSettings() {
        //Check if the Android Version is at least Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        } else {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's chosen locale, so a system configuration change doesn't replace it.
        LocaleManager.setLocale(activity);
    }

    public void localeSet() {

        Resources resources = getResources();
        // Copies the current configuration so updateConfiguration receives a full configuration
        // with only the locale changed.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = Locale.getDefault();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String lang_cur = configuration.locale.getLanguage();
        // Written to MY_PREFS_NAME each time onCreate runs.
        editor.putString("user_language", lang_cur);
        editor.apply();
        // Runs on every launch, so the device is subscribed to the topic named by its current
        // language code, for example "en" or "ar".
        subscribeToTopic(configuration.locale.getLanguage());
    }

    public void checkNotificationsSettings() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        String [] notif_settings = {MORNING_NOTIFICATION_SETTINGS ,NIGHT_NOTIFICATION_SETTINGS};
        // Index i of this array pairs with index i of notif_settings, and each topic name equals
        // its preference key. A missing preference defaults to "on", so a fresh install subscribes
        // to both.
        String [] notifications = {prefs.getString(MORNING_NOTIFICATION_SETTINGS, "on"),prefs.getString(NIGHT_NOTIFICATION_SETTINGS, "on")};
        String lang_cur = getResources().getConfiguration().locale.getLanguage();
        // Same mapping as in changeLanguage: "en" gives "ar", and anything else gives "en".
        String other_lang = (lang_cur.equals("en"))? "ar" : "en";
        // Example: morning "on" and night "off" subscribe to user_morning_notif and unsubscribe
        // from user_night_notif. Any value other than "on" counts as off.
        for (int i=0; i<notifications.length; i++) {
            if (notifications[i].equals("on"))
                subscribeToTopic(notif_settings[i]);
            else
                unsubscribeFromTopic(notif_settings[i]);
        }
        // Drops the other language's topic, which may remain from before a language switch, so
        // only the current language's topic stays subscribed.
        unsubscribeFromTopic(other_lang);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the base context before any resources load, so layouts and
        // strings resolve in the chosen language.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Keeps only the incoming uiMode, meaning day or night, and takes every other field from
        // the base context's resources. This way the locale from attachBaseContext is not replaced
        // by the override.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }


    /**
     * Builds the varying value for the req parameter. The length is 0 to 9, so the value can be
     * empty. Each char is nextInt(96) + 32, giving codes 32 through 127, and the value is returned
     * percent-encoded, so a space, '#', '%' or '&' cannot break the request URL.
     */
    public static String random_string() {

        // Example: a length of 3 with codes 65, 32 and 38 gives "A &", which is returned as
        // "A%20%26".
        Random randLength = new Random();
        StringBuilder sb = new StringBuilder();
        int length = randLength.nextInt(10);
        for (int i = 0; i < length; i++) {
            char the_char = (char) (randLength.nextInt(96) + 32);
            sb.append(the_char);
        }
        return Uri.encode(sb.toString());
    }


    /**
     * Inner {@link AsyncTask} class loads the home data in the background
     */
    private class HomeAsyncTask extends AsyncTask<URL, Void, HomeDataModel> {
        /**
         * {@link HttpHandler} instance to make http calls
         */
        HttpHandler handler = new HttpHandler();

        @Override
        protected HomeDataModel doInBackground(URL... params) {
            // A new req value is generated for each request, so consecutive request URLs differ.
            String random_str = random_string();
            URL url = handler.createUrl("https://www.met.gov.kw/mobile_service/home.php?req=" + random_str);
            String jsonResponse = "";
            try {
                // An IOException is ignored, which leaves jsonResponse as "" for the parser.
                jsonResponse = handler.makeHttpRequest(url);
            } catch (IOException e) {
            }

            // Parsing runs on the background thread. A null result makes onPostExecute leave the
            // UI unchanged.
            return handler.extractHomeFeatureFromJson(jsonResponse, context);
        }

        @Override
        protected void onPostExecute(HomeDataModel home_data) {
            // With no data, the alert bar and background keep their earlier state.
            if (home_data == null) {
                return;
            }
            updateUi(home_data);
        }


        private void updateUi(HomeDataModel home_data) {
            String bg = home_data.getBackground();
            // The server names the drawable. An unknown name gives id 0, which clears the
            // background.
            int id = getResources().getIdentifier(bg, "drawable", getPackageName());
            View currView = findViewById(R.id.main_background);
            currView.setBackgroundResource(id);
            String alertType = home_data.getAlertType();
            String alertCat = home_data.getAlertCat();
            home_data.getAppVersion();
            ImageButton alertImg = (ImageButton) findViewById(R.id.alertImageButton);
            TextView alertMsg = (TextView) findViewById(R.id.alertTypeMesssage);

            // Only "NONE", "WARN" and "WATCH" are handled. Any other value leaves the icon, text
            // and footer listener as they were. Example: WARN with category "Dust" shows the
            // warn_alert text followed by " Dust".
            if (alertType.equals("NONE")) {
                alertImg.setImageResource(R.drawable.ic_no_alert);
                alertMsg.setText(getResources().getString(R.string.no_alert));
                removeWarnOnClickListener();
            }
            else if(alertType.equals("WARN")) {
                alertImg.setImageResource(R.drawable.ic_warning);
                alertMsg.setText(getResources().getString(R.string.warn_alert) + " " + alertCat);
                addWarnOnClickListener();
            }
            else if(alertType.equals("WATCH")) {
                alertImg.setImageResource(R.drawable.ic_watch);
                alertMsg.setText(getResources().getString(R.string.watch_alert) + " " + alertCat);
                addWarnOnClickListener();
            }

        }
    }



    public void subscribeToTopic(String topic) {
        // Returns at once. The subscription completes asynchronously, and its outcome does not
        // reach the caller.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        task.isSuccessful();
                    }
                });
    }

    public void unsubscribeFromTopic(String topic) {
        // Asynchronous like subscribeToTopic. Callers cannot tell whether the unsubscription
        // succeeded.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        task.isSuccessful();
                    }
                });
    }


    public boolean areNotificationsEnabled() {
        // From Oreo on, the result is false if notifications are off for the whole app or any one
        // channel has importance NONE. It is true when they are on and no channel is blocked,
        // including when the app has no channels. Older versions only check the app-level switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!manager.areNotificationsEnabled()) return false;
            for (NotificationChannel channel : manager.getNotificationChannels()) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            }
            return true;
        }
        else {
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            return manager.areNotificationsEnabled();
        }
    }


}
