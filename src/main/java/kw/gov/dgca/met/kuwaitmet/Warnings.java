package kw.gov.dgca.met.kuwaitmet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.URL;

/**
 * Fragment that fetches the current warning or watch and fills a fixed layout. If there is none,
 * only the no-warning message stays visible.
 */
public class Warnings extends Fragment
{
    // Background Async Task
    WarnUserAsyncTask task;

    @Override
    // Will be called to have the fragment draw its UI for the first time, will be called between onCreate() and onActivityCreated().
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.warnings, container, false);
    }

    @Override
    // Called immediately after onCreateView() has returned, but before any saved state has been restored into the view hierarchy.
    public void onViewCreated (@NonNull View view, Bundle savedInstanceState)
    {
        // Initialize Fragment
        initializeFragment();
    }

    /**
     * cancel(true) interrupts the fetch. A cancelled AsyncTask calls onCancelled instead of
     * onPostExecute, so no views are touched after the fragment's view is gone. A pause lets the
     * fetch finish.
     */
    @Override
    // Called when the fragment's view is removed.
    public void onDestroyView ()
    {
        super.onDestroyView();

        // Shut down any background processes still running
        if (task != null)
            task.cancel(true);
    }

    @Override
    // Called when fragment is visible to user and actively running.
    public void onResume()
    {
        super.onResume();
    }

    private void initializeFragment ()
    {
        // Check for internet connection availability
        if (!((MainActivity)getActivity()).isConnected())
        {
            ((MainActivity)getActivity()).InitializeApp(Warnings.class, getString(R.string.warnings_page_title), "", false);
        }
        else
        {
            // Hide Refresh Button
            ((MainActivity)getActivity()).hideRefreshButton();

            // Identify Current Class
            ((MainActivity) getActivity()).setCurrentFragmentClass(getClass());

            // Identify Current Fragment Title
            ((MainActivity) getActivity()).setCurrentFragmentTitle(getString(R.string.warnings_page_title));

            // Show Progress Bar - waiting message
            getActivity().findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

            // Hide Current View
            getActivity().findViewById(R.id.mainContent).setVisibility(View.GONE);

            // Create Internet Async Task
            task = new WarnUserAsyncTask();
            task.execute();
        }
    }

    // Class to create background thread while fetching data
    private class WarnUserAsyncTask extends AsyncTask<URL, Void, WarningsDataModel>
    {
        HttpHandler handler = new HttpHandler();

        @Override
        protected WarningsDataModel doInBackground (URL... urls)
        {
            // Stays empty if the request throws an IOException, and the extractor is still called
            // with it.
            String jsonResponse = "";

            // Generate random parameter
            // Appended as the req query parameter, so successive requests use different URLs.
            String Req = MainActivity.random_string();

            // Create URL
            URL url = handler.createUrl("https://www.met.gov.kw/mobile_service/warnings.php?req=" + Req);

            try
            {
                jsonResponse = handler.makeHttpRequest(url);
            }
            catch (IOException e) {}

            // Extract Data from JSON Response
            return handler.extractWarningsFeatureFromJson(jsonResponse, getContext());
        }

        @Override
        protected void onPostExecute (WarningsDataModel result)
        {
            // The refresh button and page_loaded are handled before the result is checked. A
            // NullPointerException here means the activity is gone, and nothing else runs.
            try
            {
                ((MainActivity)getActivity()).showRefreshButton();
                ((MainActivity)getActivity()).page_loaded();
            }
            catch (NullPointerException e) {return;}

            // On null, page_loaded is called a second time before switching to the no-data page.
            if (result == null)
            {
                ((MainActivity)getActivity()).page_loaded();
                ((MainActivity)getActivity()).InitializeApp(Warnings.class, getString(R.string.warnings_page_title), getString(R.string.no_warning_data), true);
            }
            else
            {
                updateUi(result);
            }
        }

        private void updateUi (WarningsDataModel results)
        {
            // "NONE" hides the warning panel and leaves noWarnMsg showing. Any other type hides
            // the message and fills the panel.
            if (results.warn_type.equals("NONE"))
            {
                try
                {
                    // Hide warning view
                    getActivity().findViewById(R.id.warningContent).setVisibility(View.GONE);
                }
                catch (NullPointerException e) {return;}
            }
            else
            {
                try
                {
                    // Hide no warning message view
                    getActivity().findViewById(R.id.noWarnMsg).setVisibility(View.GONE);
                }
                catch (NullPointerException e) {return;}

                // warn_icon must name a drawable in this package. getIdentifier returns 0 when no
                // drawable has that name.
                int myImageId = getResources().getIdentifier(results.warn_icon, "drawable", getActivity().getPackageName());
                ImageView imageView = (ImageView) getActivity().findViewById(R.id.warnIcon);
                imageView.setImageResource(myImageId);

                String warn_type, warn_title, warn_issue_title;

                // Only "WATCH" selects the watch wording. Every other non-NONE type gets the
                // warning wording.
                if (results.warn_type.equals("WATCH"))
                {
                    warn_type = getString(R.string.WATCH);
                    warn_title = getString(R.string.watch_title);
                    warn_issue_title = getString(R.string.watch_issue_title);
                }
                else
                {
                    warn_type = getString(R.string.WARN);
                    warn_title = getString(R.string.warn_title);
                    warn_issue_title = getString(R.string.warn_issue_title);
                }

                TextView txtView = (TextView) getActivity().findViewById(R.id.warnTypeTitle);
                txtView.setText(warn_title);

                txtView = (TextView) getActivity().findViewById(R.id.warnCat);
                txtView.setText(results.warn_cat);

                txtView = (TextView) getActivity().findViewById(R.id.warnContent);
                txtView.setText(results.warn_content);

                txtView = (TextView) getActivity().findViewById(R.id.warnNumTitle);
                // Titles are built as a fixed label followed by the watch or warning word, so the
                // same layout serves both types.
                txtView.setText(getString(R.string.alert_num) + " "+ warn_type);

                txtView = (TextView) getActivity().findViewById(R.id.warnNum);
                txtView.setText(results.warn_num);

                txtView = (TextView) getActivity().findViewById(R.id.warnStatusTitle);
                txtView.setText(getString(R.string.alert_status) + " "+ warn_type);

                txtView = (TextView) getActivity().findViewById(R.id.warnStatus);
                txtView.setText(results.warn_status);

                txtView = (TextView) getActivity().findViewById(R.id.warnStartTimeTitle);
                txtView.setText(getString(R.string.alert_start_time));

                txtView = (TextView) getActivity().findViewById(R.id.warnStartTime);
                txtView.setText(results.warn_start_time);

                txtView = (TextView) getActivity().findViewById(R.id.warnEndTimeTitle);
                txtView.setText(getString(R.string.alert_end_time));

                txtView = (TextView) getActivity().findViewById(R.id.warnEndTime);
                txtView.setText(results.warn_end_time);

                txtView = (TextView) getActivity().findViewById(R.id.alertIssueTime);
                txtView.setText(warn_issue_title + "    \u200E" +results.warn_issue_time);

                txtView = (TextView) getActivity().findViewById(R.id.warnDurationTitle);
                txtView.setText(getString(R.string.alert_duration) + " "+ warn_type);

                txtView = (TextView) getActivity().findViewById(R.id.warnDuration);
                txtView.setText(results.warn_length);

                txtView = (TextView) getActivity().findViewById(R.id.warnSeverityTitle);
                txtView.setText(getString(R.string.alert_sevrty) + " "+ warn_type);

                txtView = (TextView) getActivity().findViewById(R.id.warnSeverity);
                txtView.setText(results.warn_severity);

                txtView = (TextView) getActivity().findViewById(R.id.warnProbTitle);
                txtView.setText(getString(R.string.alert_prob));

                txtView = (TextView) getActivity().findViewById(R.id.warnProb);
                txtView.setText(results.warn_prob);

                txtView = (TextView) getActivity().findViewById(R.id.warnUgrencyTitle);
                txtView.setText(getString(R.string.alert_urgnecy));

                txtView = (TextView) getActivity().findViewById(R.id.warnUgrency);
                txtView.setText(results.warn_urgency);
            }

            // Hide Progress Bar - waiting message
            getActivity().findViewById(R.id.loadingPanel).setVisibility(View.GONE);

            // Display Current View
            getActivity().findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
        }
    }
}
