/*
 * Fragment that shows the icons-guide layout; its back button makes the hosting MainActivity load
 * the Observations page through InitializeApp.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class IconsGuide extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.icons_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Searched in the host activity's views, not the fragment's view; the cast in onClick
        // requires the host to be a MainActivity.
        Button back = getActivity().findViewById(R.id.iconsGuideBackBtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).InitializeApp(Observations.class,
                        getString(R.string.observations_page_title), "", false);
            }
        });
    }
}
