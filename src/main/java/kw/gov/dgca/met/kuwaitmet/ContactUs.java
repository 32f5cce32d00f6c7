/*
 * The contact page fragment. Once its view exists, it makes six contact text views respond to taps
 * on their links, then tells MainActivity to hide the refresh button, mark the page as loaded and
 * record this class and title.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ContactUs extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_us, container, false);
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The views are found through the activity, so this runs after onCreateView has produced
        // the contact_us layout.
        TextView kcmcLoc =  (TextView)getActivity().findViewById(R.id.kcmcLoc);
        TextView emailfcast =  (TextView)getActivity().findViewById(R.id.emailFcastTxt);
        TextView emailclimate =  (TextView)getActivity().findViewById(R.id.emailClimateTxt);
        TextView emailmetsupport =  (TextView)getActivity().findViewById(R.id.emailMetItSupportTxt);
        TextView instagram =  (TextView)getActivity().findViewById(R.id.instagramAccTxt);
        TextView twitter =  (TextView)getActivity().findViewById(R.id.twiiterAccTxt);
        // LinkMovementMethod makes link spans in the text act on taps; without it, the links show
        // but do nothing.
        kcmcLoc.setMovementMethod(LinkMovementMethod.getInstance());
        emailfcast.setMovementMethod(LinkMovementMethod.getInstance());
        emailclimate.setMovementMethod(LinkMovementMethod.getInstance());
        emailmetsupport.setMovementMethod(LinkMovementMethod.getInstance());
        instagram.setMovementMethod(LinkMovementMethod.getInstance());
        twitter.setMovementMethod(LinkMovementMethod.getInstance());


        // getActivity() returns null once the fragment is detached, so the cast calls throw
        // NullPointerException, which is caught.
        try{
            ((MainActivity)getActivity()).hideRefreshButton();
            ((MainActivity)getActivity()).page_loaded();
            ((MainActivity)getActivity()).setCurrentFragmentClass(this.getClass());
            ((MainActivity)getActivity()).setCurrentFragmentTitle(getString(R.string.contact_us));
        }catch (NullPointerException e){}
    }
}
