/*
 * Offline screen that lets the user retry the page that was open. When its view is created it
 * reads the page class and title MainActivity last recorded and sets a day or night background if
 * none is loaded. The retry button then passes that class and title back to
 * MainActivity.InitializeApp.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.TimeZone;

public class NoInternetConn extends Fragment {

    private Class fragmentClass;
    private String fragmentTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.no_internet_conn, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Read here rather than at click time, so the retry targets the page that was current when
        // this screen appeared.
        fragmentClass = ((MainActivity)getActivity()).getCurrentFragmentClass();
        fragmentTitle = ((MainActivity)getActivity()).getCurrentFragmentTitle();

        if (!((MainActivity)getActivity()).haveBackground()) {
            if(isMorning()) ((MainActivity)getActivity()).loadBackground("bg_sunny");
            else ((MainActivity)getActivity()).loadBackground("bg_night");
        }

        getActivity().findViewById(R.id.noConnBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).InitializeApp(fragmentClass, fragmentTitle, "", false);
            }
        });
    }

    public boolean isMorning(){
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+3"));
        int hours = cal.get(Calendar.HOUR_OF_DAY);

        // Uses the hour in GMT+3, so hours 6 through 17 count as morning: 17:59 gives true and
        // 18:00 gives false.
        return hours >= 6 && hours < 18;
    }

}
