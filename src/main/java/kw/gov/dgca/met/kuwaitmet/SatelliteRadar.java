/*
 * Shows one of three remote image sequences (dust, IR, radar) as numbered PNG frames in a single
 * ImageView, stepping through them by hand or on a timer. initializeFragment binds the views and
 * starts AsyncPrepareImages. That task clears Glide's disk cache on a background thread, then on
 * the main thread loads frame 1 of the dust source and wires every button. Frames are fetched as
 * source URL + counter + ".png", with counter kept between 1 and maxCount. Play reposts
 * playRunnable through handler every playSpeed ms, and stopImage removes it, as onPause does.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class SatelliteRadar extends Fragment{

    /**
     * Kept so onPause can stop playback. It stays null when the device was offline.
     */
    AsyncPrepareImages task;
    ImageView img_load;
    Button prev_Image;
    Button next_Image;
    Button play_button;
    Button stop_button;
    Button satelliteDust;
    Button satelliteIR;
    Button radar;
    RelativeLayout progressBar;
    /**
     * Spinner used as the placeholder for every frame request while it loads.
     */
    CircularProgressDrawable circularProgressDrawable;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.satellite_radar, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Drops Glide's in-memory cache before loading, so bitmaps cached on an earlier visit are
        // not shown for the same URLs.
        Glide.get(getContext()).clearMemory();
        initializeFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // handler may still be null if onPostExecute has not run yet, and stopImage checks for
        // that.
        Glide.get(getContext()).clearMemory();
        if(task != null)
            task.stopImage();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initializeFragment(){
        // Offline: marks the page loaded and lets MainActivity.InitializeApp show its offline
        // state, and no images are fetched.
        if(!((MainActivity) getActivity()).isConnected()){
            ((MainActivity) getActivity()).page_loaded();
            ((MainActivity) getActivity()).InitializeApp(SatelliteRadar.class,getString(R.string.satellite_radar_page_title),"",false);
        }else {
            ((MainActivity) getActivity()).hideRefreshButton();
            ((MainActivity) getActivity()).setCurrentFragmentClass(getClass());
            ((MainActivity) getActivity()).setCurrentFragmentTitle(getString(R.string.satellite_radar_page_title));

            img_load = (ImageView) getActivity().findViewById(R.id.img_load);
            next_Image=(Button)getActivity().findViewById(R.id.next_image);
            prev_Image=(Button)getActivity().findViewById(R.id.prev_image);
            play_button=(Button)getActivity().findViewById(R.id.play_button);
            stop_button=(Button)getActivity().findViewById(R.id.stop_button);
            satelliteDust=(Button)getActivity().findViewById(R.id.satelliteDust);
            satelliteIR=(Button)getActivity().findViewById(R.id.satelliteIR);
            radar=(Button)getActivity().findViewById(R.id.radar_button);
            progressBar = (RelativeLayout) getActivity().findViewById(R.id.loadingPanel);

            // Circle Progress
            circularProgressDrawable = new CircularProgressDrawable(getContext());
            // Styled white and started here so it is already animating whenever Glide shows it as
            // a placeholder.
            circularProgressDrawable.setStrokeWidth(10f);
            circularProgressDrawable.setCenterRadius(50f);
            circularProgressDrawable.setTint(Color.WHITE);
            circularProgressDrawable.setColorSchemeColors(Color.WHITE);
            circularProgressDrawable.start();

            task = new AsyncPrepareImages();
            task.execute();
        }
    }

    public class AsyncPrepareImages extends AsyncTask<String, String, View> {
        /**
         * Captured in the constructor so the background step has a context to clear the cache
         * with.
         */
        Activity activity;
        /**
         * Current frame number, from 1 to maxCount, appended to the source URL.
         */
        int counter;
        String currentSource;
        int maxCount;
        String radarlink;
        String irlink;
        String dustlink;
        /**
         * Delay between played frames, in milliseconds.
         */
        int playSpeed;
        Handler handler;
        View rootView;



        public AsyncPrepareImages(){
            activity = getActivity();
        }

        @Override
        protected View doInBackground(String... strings) {
            // Glide only allows its disk cache to be cleared off the main thread, which is why
            // this is the task's only background step.
            Glide.get(activity.getBaseContext()).clearDiskCache();
            return rootView;
        }

        @Override
        protected void onPostExecute(View myView) {
            // showRefreshButton also serves as a check: a NullPointerException means the fragment
            // has lost its activity, so nothing else is set up.
            try{
                ((MainActivity) getActivity()).showRefreshButton();
            }catch(NullPointerException e){
                return;
            }

            Glide.get(activity.getBaseContext()).clearMemory();
            counter = 1;
            playSpeed = 1000;
            // Created here on the main thread, so any stopImage call made before this point finds
            // handler null and does nothing.
            handler = new Handler();
            radarlink = "https://www.met.gov.kw/XMLsmallRadar/ppi";
            irlink = "https://www.met.gov.kw/XMLsmallSatWebApp/ir";
            dustlink = "https://www.met.gov.kw/XMLsmallSatWebApp/dust";
            // Dust is the starting source, which matches the active background set on
            // satelliteDust just below.
            currentSource = dustlink;
            maxCount = 5;
            loadImage(currentSource, counter);

            satelliteDust.setBackgroundResource(R.drawable.bg_charts_button_active);

            // listeners here.
            next_Image.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    buttonClickNext(v);
                }
            });
            prev_Image.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    buttonClickPrev(v);
                }
            });
            play_button.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    buttonClickPlay(v);
                }
            });

            stop_button.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    buttonClickStop(v);
                }
            });
            satelliteDust.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Switches the source first, then marks only this button as active.
                    buttonClickDust(v);
                    satelliteDust.setBackgroundResource(R.drawable.bg_charts_button_active);
                    satelliteIR.setBackgroundResource(R.drawable.bg_charts_button);
                    radar.setBackgroundResource(R.drawable.bg_charts_button);
                }
            });
            satelliteIR.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    buttonClickIr(v);
                    satelliteDust.setBackgroundResource(R.drawable.bg_charts_button);
                    satelliteIR.setBackgroundResource(R.drawable.bg_charts_button_active);
                    radar.setBackgroundResource(R.drawable.bg_charts_button);
                }
            });
            radar.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    buttonClickRadar(v);
                    satelliteDust.setBackgroundResource(R.drawable.bg_charts_button);
                    satelliteIR.setBackgroundResource(R.drawable.bg_charts_button);
                    radar.setBackgroundResource(R.drawable.bg_charts_button_active);
                }
            });

            ((MainActivity) getActivity()).page_loaded();

        }

        public void buttonClickRadar(View v){
            // Radar has 8 frames, while the IR and dust sources each have 5.
            changeSource(radarlink, 8);
        }

        public void buttonClickIr(View v){
            changeSource(irlink, 5);
        }

        public void buttonClickDust(View v){
            changeSource(dustlink, 5);
        }

        public void loadImage(String url, int counter){
            try{
                // Uses the application context, so the request is not bound to this fragment's
                // lifecycle. A failed load shows the drawable named by the img_not_found_tag
                // string.
                Glide.with(activity.getApplicationContext())
                        .load(url+counter+".png")
                        .apply(new RequestOptions()
                                .placeholder(circularProgressDrawable)
                                .dontAnimate()
                                .error(getResources().getIdentifier(getString(R.string.img_not_found_tag), "drawable",getActivity().getPackageName()))
                        )
                        .into(img_load);
            }catch (NullPointerException nullPointerException){
                // Once the fragment is detached, getActivity returns null and this frame is simply
                // not loaded.
                nullPointerException.printStackTrace();
            }
        }

        public void changeSource(String url, int max){
            // maxCount is set before loading so wrap-around uses the new source's frame count.
            // Playback also stops, and the new source restarts at frame 1.
            maxCount = max;
            counter = 1;
            stopImage();
            currentSource = url;
            loadImage(url, counter);
        }

        public void buttonClickNext(View v){
            nextImage();
        }

        public void buttonClickPrev(View v){
            prevImage();
        }

        public void buttonClickPlay(View v){
            // An earlier post is not removed here. Each tick's nextImage calls stopImage, which
            // removes every pending playRunnable before one is re-added, so repeated presses merge
            // into one chain.
            handler.postDelayed(playRunnable, playSpeed);
        }

        public void buttonClickStop(View v){
            stopImage();
        }

        public void nextImage(){
            stopImage();

            // Steps to the lower frame number and wraps from 1 to maxCount: with 5 frames, 3
            // becomes 2 and 1 becomes 5.
            if (counter > 1){
                counter -= 1;
            }else{
                counter = maxCount;
            }

            loadImage(currentSource, counter);
        }

        // Create a Runnable to be executed by the Handler
        final Runnable playRunnable = new Runnable() {
            @Override
            public void run() {
                nextImage(); // Show the next frame

                // Posted after nextImage, because nextImage's stopImage would otherwise remove
                // this post.
                handler.postDelayed(playRunnable, playSpeed);
            }
        };

        public void prevImage(){
            stopImage();

            // Steps to the higher frame number and wraps from maxCount to 1: with the 8 radar
            // frames, 7 becomes 8 and 8 becomes 1.
            if (counter < maxCount){
                counter += 1;
            }else{
                counter = 1;
            }

            loadImage(currentSource, counter);
        }

        public void stopImage(){
            // Only pending playback ticks are removed, and the frame on screen stays.
            if(handler != null)
                handler.removeCallbacks(playRunnable);
        }

    }

}
