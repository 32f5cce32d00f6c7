/*
 * A fragment for the about page. When its view is created, it calls MainActivity to hide the
 * refresh button, mark the page as loaded and record this class and title, then returns the
 * about_us layout.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class AboutUs extends Fragment {

    public AboutUs() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        // Once the fragment is detached, getActivity() returns null, so the cast calls throw
        // NullPointerException; catching it lets the layout still be inflated.
        try {

            ((MainActivity) getActivity()).hideRefreshButton();
            ((MainActivity) getActivity()).page_loaded();
            ((MainActivity) getActivity()).setCurrentFragmentClass(AboutUs.this.getClass());
            ((MainActivity) getActivity()).setCurrentFragmentTitle(getString(R.string.about_us_page_title));

        } catch (NullPointerException e) {}

        return inflater.inflate(R.layout.about_us, container, false);
    }

}
