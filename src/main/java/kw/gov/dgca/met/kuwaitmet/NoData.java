/*
 * Shows a retry page when another page could not load. It reads the page class and title last
 * stored in MainActivity, shows the no_data_message text, and wires noDataBtn to call
 * MainActivity.InitializeApp with that class and title, so the same page is tried again. If the
 * activity has no background yet, it loads a day or night one chosen by the hour in GMT+3.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.TimeZone;

public class NoData extends Fragment {

    private Class fragmentClass;
    private String fragmentTitle;
    private String fragmentErrMsg;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.no_data, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Read at view creation, so these name whichever page last called setCurrentFragmentClass
        // and setCurrentFragmentTitle, as Marine does when it starts loading.
        fragmentClass = ((MainActivity)getActivity()).getCurrentFragmentClass();
        fragmentTitle = ((MainActivity)getActivity()).getCurrentFragmentTitle();
        fragmentErrMsg = getString(R.string.no_data_message);

        if(!((MainActivity)getActivity()).haveBackground()){
            if(isMorning()){
                ((MainActivity)getActivity()).loadBackground("bg_sunny");
            }else{
                ((MainActivity)getActivity()).loadBackground("bg_night");
            }
        }

        ((TextView)getActivity().findViewById(R.id.fragmentErrMsgTxtView)).setText(fragmentErrMsg);

        getActivity().findViewById(R.id.noDataBtn).setOnClickListener (
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).InitializeApp(fragmentClass,fragmentTitle,fragmentErrMsg,false);
                    }
                }
        );
    }

    public boolean isMorning(){
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+3"));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Example: 05:59 gives hour 5 and night, 06:00 and 17:59 give morning, and 18:00 gives
        // night.
        return hour >= 6 && hour < 18;
    }
}
