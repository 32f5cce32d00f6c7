/*
 * Shows the settings screen: four on/off switches and two location spinners, each restored from
 * and saved back to the private preferences file "MyPrefsFile". onViewCreated reads the stored
 * strings, sets the widgets, and only then attaches this fragment as their listener, so later user
 * changes reach onCheckedChanged and onItemSelected. Switches store "on" or "off" under their own
 * preference key, and the two notification keys also subscribe or unsubscribe a topic through
 * MainActivity. Spinner choices store the item index together with a longitude and latitude pair
 * taken from getLonLat. The host activity must be a MainActivity, because the code casts
 * getActivity() to it.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;

/**
 * One instance handles all four switches and both spinners, and each callback tells its source
 * apart by the view id.
 */
public class Settings extends Fragment implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {
    private Widget widget;
    private WidgetArabic widgetArabic;
    private Switch by_day_notif_sw, by_night_notif_sw, auto_refresh_sw, prayer_24h_time_sw;
    private Spinner nearest_location_spn, widget_location_spn;
    private MainActivity mainAct;
    /**
     * Kept as a field so the click listener created in onViewCreated can hide the same view.
     */
    private TextView notificationMsg;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings, container, false);
    }

    /**
     * Tells MainActivity which fragment and title are showing and hides its refresh button;
     * page_loaded is called only after all widgets are set up.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((MainActivity)getActivity()).hideRefreshButton();
        ((MainActivity)getActivity()).setCurrentFragmentClass(this.getClass());
        ((MainActivity)getActivity()).setCurrentFragmentTitle(getString(R.string.settings_title));

        final SharedPreferences sharedpref = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        by_day_notif_sw = (Switch) (getActivity().findViewById(R.id.morning_notif_switch));
        by_night_notif_sw = (Switch) (getActivity().findViewById(R.id.night_notif_switch));

        auto_refresh_sw = (Switch) (getActivity().findViewById(R.id.auto_refresh_switch));
        prayer_24h_time_sw = (Switch) (getActivity().findViewById(R.id.prayer_24h_time_switch));
        nearest_location_spn = (Spinner) getActivity().findViewById(R.id.nearest_loc_spn);
        widget_location_spn = (Spinner) getActivity().findViewById(R.id.widget_loc_spn);

        // A missing key reads as "on", so on first launch all four switches show as on; any stored
        // value other than exactly "on" reads as off.
        String user_by_day_notif = sharedpref.getString("user_morning_notif", "on");
        String user_by_night_notif = sharedpref.getString("user_night_notif", "on");
        String auto_refresh = sharedpref.getString("auto_refresh_settings", "on");
        String prayer_24h_time = sharedpref.getString("prayer_24h_time_settings", "on");

        boolean by_day_notif = false;
        if(user_by_day_notif.equals("on")){
            by_day_notif = true;
        }
        boolean by_night_notif = false;
        if(user_by_night_notif.equals("on")){
            by_night_notif = true;
        }
        boolean auto_refresh_sw_ch = false;
        if(auto_refresh.equals("on")){
            auto_refresh_sw_ch = true;
        }
        boolean prayer_24h_time_sw_ch = false;
        if(prayer_24h_time.equals("on")){
            prayer_24h_time_sw_ch = true;
        }

        // The checked states are set before the listeners are attached, so restoring them does not
        // write the preferences again or trigger topic subscription.
        by_day_notif_sw.setChecked(by_day_notif);
        by_night_notif_sw.setChecked(by_night_notif);
        auto_refresh_sw.setChecked(auto_refresh_sw_ch);
        prayer_24h_time_sw.setChecked(prayer_24h_time_sw_ch);

        by_day_notif_sw.setOnCheckedChangeListener(this);
        by_night_notif_sw.setOnCheckedChangeListener(this);
        auto_refresh_sw.setOnCheckedChangeListener(this);
        prayer_24h_time_sw.setOnCheckedChangeListener(this);

        notificationMsg = getActivity().findViewById(R.id.notificationDisMsg);
        // The hint is shown only while MainActivity reports that notifications are disabled, and
        // tapping it opens the system settings for this app.
        if(!((MainActivity)getActivity()).areNotificationsEnabled()){
            notificationMsg.setVisibility(View.VISIBLE);
            notificationMsg.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // From Android O, the per-app notification settings page is opened with the
                    // package name as an extra; older versions open the general app details page
                    // through a "package:" URI.
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        startActivity(intent);
                    } else{
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        startActivity(intent);
                    }
                    // The hint is hidden right after the settings page is launched; the next time
                    // the view is created, the notification state is checked again.
                    notificationMsg.setVisibility(View.GONE);
                }
            });
        } else{
            notificationMsg.setVisibility(View.GONE);
        }

        // The position is stored as a decimal string by onItemSelected; the default "0" selects
        // the first item.
        String nearest_location_pos = sharedpref.getString("nearest_location_position", "0");
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.settings_nearest_locations, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nearest_location_spn.setAdapter(adapter);
        // Because the listener is attached before setSelection, the restored position is reported
        // like a user choice, and its coordinates are written again.
        nearest_location_spn.setOnItemSelectedListener(this);
        nearest_location_spn.setSelection(Integer.parseInt(nearest_location_pos));

        String widget_location_pos = sharedpref.getString("widget_location_position", "0");
        // The same adapter variable is reused for the widget spinner, built from its own string
        // array.
        adapter = ArrayAdapter.createFromResource(getContext(), R.array.settings_widget_locations, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widget_location_spn.setAdapter(adapter);
        widget_location_spn.setOnItemSelectedListener(this);
        widget_location_spn.setSelection(Integer.parseInt(widget_location_pos));

        // limit the dropdown height of both spinners through the private popup field
        try {
            final int spinnerHeight = 300;
            Field popup = AppCompatSpinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow nearestPopupWindow = (ListPopupWindow) popup.get(nearest_location_spn);
            ListPopupWindow widgetPopupWindow = (ListPopupWindow) popup.get(widget_location_spn);
            // Converts 300 dp to pixels with the screen density, for example 600 px at a density
            // of 2.0.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spinnerHeight, getContext().getResources().getDisplayMetrics());
            nearestPopupWindow.setHeight(height);
            widgetPopupWindow.setHeight(height);
        } catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
            // silently fail...
        }

        ((MainActivity)getActivity()).page_loaded();

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // getLonLat returns "lon,lat", so index 0 of the split is stored as longitude and index 1
        // as latitude; for example, pos 0 gives "0,0", which stores lon "0" and lat "0".
        String position = getLonLat(pos);
        String lon_lat[] = position.split(",");
        String lon = lon_lat[0];
        String lat = lon_lat[1];

        // The raw index is saved so that onViewCreated can parse it back with Integer.parseInt and
        // select the same item.
        String pos_str = Integer.toString(pos);
        final SharedPreferences sharedpref = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedpref.edit();

        // Both spinners share this handler; the parent's id picks the "nearest_" or "widget_" key
        // prefix, and each branch writes its three keys in a single apply.
        switch(parent.getId()){
        case R.id.nearest_loc_spn:

            editor.putString("nearest_lon_settings", lon);
            editor.putString("nearest_lat_settings", lat);
            editor.putString("nearest_location_position", pos_str);
            editor.apply();
            break;
        case R.id.widget_loc_spn:

            editor.putString("widget_lon_settings", lon);
            editor.putString("widget_lat_settings", lat);
            editor.putString("widget_location_position", pos_str);
            editor.apply();
            break;
        }

    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The preference keys chosen here are the same ones onViewCreated reads back, so a toggle
        // is shown again on the next visit.
        int id = buttonView.getId();
        String settings_type = "";
        switch(id){
        case R.id.morning_notif_switch:
            settings_type = "user_morning_notif";
            break;
        case R.id.night_notif_switch:
            settings_type = "user_night_notif";
            break;
        case R.id.auto_refresh_switch:
            settings_type = "auto_refresh_settings";
            break;
        case R.id.prayer_24h_time_switch:
            settings_type = "prayer_24h_time_settings";
            break;
        }

        final SharedPreferences sharedpref = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedpref.edit();
        // The value is saved before subscribeTopicHandle runs, so the stored state changes even
        // when the key has no topic.
        if (isChecked){
            editor.putString(settings_type, "on");
            editor.apply();
            subscribeTopicHandle(settings_type, true);
        } else{
            editor.putString(settings_type, "off");
            editor.apply();
            subscribeTopicHandle(settings_type, false);
        }
    }

    /**
     * Only the two notification keys are acted on, and the preference key itself is used as the
     * topic name; for the other keys this method does nothing.
     */
    public void subscribeTopicHandle(String settings_type, boolean subscribe){
        switch(settings_type){
        case "user_morning_notif":
        case "user_night_notif":
            if(subscribe){
                // subscribe to topic
                ((MainActivity)getActivity()).subscribeToTopic(settings_type);
            } else{
                // unsubscribe from topic
                ((MainActivity)getActivity()).unsubscribeFromTopic(settings_type);
            }
            break;
        }
    }

    /**
     * Maps a spinner index to a "lon,lat" string, and both spinners use this one table. Indices 1
     * to 26 have explicit entries, and any other index, including 0, falls through to "0,0".
     */
    public String getLonLat(int pos){
        String position = "0,0";
        switch(pos){
        case 1:
            position = "47.96609,29.221904";
            break;
        case 2:
            position = "47.940989,29.294899";
            break;
        case 3:
            position = "48.101399,29.346194";
            break;
        case 4:
            position = "48.161533,29.059583";
            break;
        case 5:
            position = "47.996818,29.378721";
            break;
        case 6:
            position = "47.721365,29.259682";
            break;
        case 7:
            position = "48.33279,29.448872";
            break;
        case 8:
            position = "47.670021,29.30871";
            break;
        case 9:
            position = "47.534619,29.074078";
            break;
        case 10:
            position = "47.665833,28.790556";
            break;
        case 11:
            position = "47.849652,29.748793";
            break;
        case 12:
            position = "47.576761,29.6096";
            break;
        case 13:
            position = "48.059941,28.556414";
            break;
        case 14:
            position = "48.389186,28.542318";
            break;
        case 15:
            position = "48.774353,28.816192";
            break;
        case 16:
            position = "48.652795,28.676523";
            break;
        case 17:
            position = "47.35982,29.824675";
            break;
        case 18:
            position = "47.690763,30.065963";
            break;
        case 19:
            position = "46.968699,29.370482";
            break;
        case 20:
            position = "46.681718,29.101127";
            break;
        case 21:
            position = "48.374749,29.768043";
            break;
        case 22:
            position = "48.20727,29.57306";
            break;
        case 23:
            position = "48.602388,29.51936";
            break;
        case 24:
            position = "48.298611,29.112222";
            break;
        case 25:
            position = "48.28982,28.864664";
            break;
        case 26:
            position = "48.8815,28.9351";
            break;
        }
        return position;
    }
}
