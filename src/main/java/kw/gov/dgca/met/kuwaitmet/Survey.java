package kw.gov.dgca.met.kuwaitmet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Fragment that shows the survey page in a WebView. It reuses the stations_map layout, so it
 * relies on the same map_webView and map_webViewLayout ids as StationsMap.
 */
public class Survey extends Fragment
{
    AsyncPrepareMapStations task;

    @Override
    // Will be called to have the fragment draw its UI for the first time, will be called between onCreate() and onActivityCreated().
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.stations_map, container, false);
    }

    @Override
    // Called immediately after onCreateView() has returned, but before any saved state has been restored into the view hierarchy.
    public void onViewCreated (@NonNull View view, Bundle savedInstanceState)
    {
        // Initialize Fragment
        initializeFragment();
    }

    @Override
    // Called once the fragment is ready to be displayed on screen.
    public void onStart () { super.onStart(); }

    @Override
    // Called when fragment is no longer resumed.
    public void onPause ()
    {
        super.onPause();
    }

    @Override
    // Called when fragment is visible to user and actively running.
    public void onResume ()
    {
        super.onResume();
    }

    private void initializeFragment ()
    {
        // Check for internet connection availability
        if (!((MainActivity)getActivity()).isConnected())
        {
            ((MainActivity)getActivity()).InitializeApp(Survey.class, getString(R.string.survey_page_title), "", false);
        }
        else
        {
            // Hide Refresh Button
            ((MainActivity)getActivity()).hideRefreshButton();

            // Identify Current Class
            ((MainActivity)getActivity()).setCurrentFragmentClass(getClass());

            // Identify Current Fragment Title
            ((MainActivity)getActivity()).setCurrentFragmentTitle(getString(R.string.survey_page_title));

            // Create Internet Async Task
            task = new AsyncPrepareMapStations(getActivity(), getView());
            // getView() is non-null here because initializeFragment runs from onViewCreated.
            task.execute();
        }
    }


    /**
     * doInBackground only returns rootView, so the WebView is configured in onPostExecute on the
     * UI thread.
     */
    public class AsyncPrepareMapStations extends AsyncTask<String, String, View>
    {
        Activity activity;
        View rootView;
        WebView myWebView;

        public AsyncPrepareMapStations (Activity activity, View rootView)
        {
            this.activity = activity;
            this.rootView = rootView;
        }

        @Override
        protected View doInBackground (String... z)
        {
            return rootView;
        }

        @Override
        protected void onPostExecute (View v)
        {
            // Any exception abandons setup silently and leaves the WebView blank.
            try
            {
                myWebView = rootView.findViewById(R.id.map_webView);
                myWebView.setWebViewClient(new myWebClient());
                WebSettings webSettings = myWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                // Render with a hardware layer
                myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                // The page address comes from the survey_link string resource.
                String url = getString(R.string.survey_link);
                myWebView.loadUrl(url);

                ((MainActivity)getActivity()).page_loaded();
            }
            catch (Exception e) {}
        }
    }

    // Shows and hides the loading message while the webview loads
    public class myWebClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Show Progress Bar - waiting message
            try {
                getActivity().findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading here keeps navigation inside this WebView.
            view.loadUrl(url);
            return  true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Only 500, 503 and 504 of the page itself switch to the no-survey page, while this
            // page is shown. Errors of its subresources are ignored.
            if (request.isForMainFrame() && isAdded() && (errorResponse.getStatusCode() == 500 || errorResponse.getStatusCode() == 503 || errorResponse.getStatusCode() == 504))
                ((MainActivity)getActivity()).InitializeApp(Survey.class, getString(R.string.survey_page_title), getString(R.string.no_survey_data), true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Hide Progress Bar - waiting message
            try {
                // The content layout is shown only after a page finishes loading.
                getActivity().findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                getActivity().findViewById(R.id.map_webViewLayout).setVisibility(View.VISIBLE);

                // Show Refresh Button
                ((MainActivity)getActivity()).showRefreshButton();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
