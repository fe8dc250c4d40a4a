/*
 * Plays one video full screen from the "url" intent extra, using a Jzvd-based player and a poster
 * image loaded with Glide. URLs containing ".php" get the ServerApi session cookie on both the
 * poster request and the player's header map. All other URLs load with no extra headers. Playback
 * starts right away, both the back key and the player's back button finish the activity, and
 * onPause and onDestroy release every Jzvd player.
 */
package com.quareno.yesliveclient.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.jzvd.JZDataSource;
import cn.jzvd.Jzvd;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.utils.MyJzvdStd;

import network.ServerApi;

import java.util.HashMap;
import java.util.Map;

public class VideoPlayerActivity extends Activity {
    private MyJzvdStd videoPlayer;

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        videoPlayer = (MyJzvdStd) findViewById(R.id.videoPlayer);

        // Glide calls getHeaders to build the request, and each call builds a new map that reads
        // ServerApi.cookie at that moment.
        Headers headers = new Headers() {
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cookie", ServerApi.cookie);
                return params;
            }
        };
        JZDataSource dataSource;

        HashMap<String, String> headerMap = new HashMap<String, String>();
        // Server-side (.php) videos need the session cookie for both the poster and the stream
        if (getIntent().getStringExtra("url").contains(".php")) {
            dataSource = new JZDataSource(getIntent().getStringExtra("url"));
            GlideUrl glideUrl = new GlideUrl(getIntent().getStringExtra("url"), headers);

            Glide.with(this).load(glideUrl).into(videoPlayer.posterImageView);

            headerMap.put("cookie", ServerApi.cookie);
            dataSource.headerMap = headerMap;
            dataSource.title = "";
        } else {
            dataSource = new JZDataSource(getIntent().getStringExtra("url"));
            // Without a cookie the poster is requested as a bitmap straight from the video URL.
            Glide.with(this).asBitmap().load(getIntent().getStringExtra("url")).into(videoPlayer.posterImageView);

            // An empty map is still assigned, so the data source has a header map on both paths.
            dataSource.headerMap = headerMap;
            dataSource.title = "";
        }
        // The player is set up directly in full-screen mode, which is why the fullscreen button is
        // hidden and disabled below.
        videoPlayer.setUp(dataSource, Jzvd.SCREEN_FULLSCREEN);
        videoPlayer.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoPlayer.startVideo();

        // These settings are applied after startVideo: seekToInAdvance is set to 0 and the battery
        // and time bar is hidden.
        videoPlayer.seekToInAdvance = 0;
        videoPlayer.batteryTimeLayout.setVisibility(View.GONE);
        videoPlayer.fullscreenButton.setVisibility(View.INVISIBLE);
        videoPlayer.fullscreenButton.setClickable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Jzvd.releaseAllVideos();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause stops playback whenever the activity leaves the foreground, so it
        // does not keep playing in the background.
        Jzvd.releaseAllVideos();
    }
}
