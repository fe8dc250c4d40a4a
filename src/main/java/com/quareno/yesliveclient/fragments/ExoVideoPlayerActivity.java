/*
 * Plays the video at the intent's "url" extra in a media3 ExoPlayer attached to a PlayerView. A
 * non-cancellable loading dialog covers the screen until the player reports ready or idle, and an
 * overlay fades out five seconds after creation. onDestroy undoes what onCreate set up: the
 * pending fade, the dialog and the player.
 */
package com.quareno.yesliveclient.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.quareno.yesliveclient.R;

public class ExoVideoPlayerActivity extends Activity {

    private PlayerView playerView;
    private ExoPlayer player;
    private ProgressDialog loadingDialog;
    private RelativeLayout overlayLayout;
    private ImageView overlayButton;
    private Handler handler;
    private Runnable hideRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exo_video_player);

        this.overlayLayout = findViewById(R.id.overlayLayout);
        this.overlayButton = findViewById(R.id.overlayButton);
        this.playerView = findViewById(R.id.playerView);
        this.handler = new Handler();
        // Fades the overlay to transparent over 700 ms and makes its button unclickable; nothing
        // here restores either.
        this.hideRunnable = new Runnable() {
            @Override
            public void run() {
                overlayLayout.animate().alpha(0).setDuration(700);
                overlayButton.setClickable(false);
            }
        };

        this.handler.postDelayed(this.hideRunnable, 5000);
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setTitle(R.string.app_name);
        this.loadingDialog.setMessage(getResources().getString(R.string.loading));
        this.loadingDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
        // Not cancellable; it is dismissed once the player is ready to play or has failed.
        this.loadingDialog.show();


// Player
        player = new ExoPlayer.Builder(getApplicationContext()).build();
        playerView.setPlayer(player);

// Content
        String url = this.getIntent().getStringExtra("url");

        // The intent must carry "url", because Uri.parse is handed the extra directly.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        player.setMediaItem(mediaItem);
        // The listener stays attached, so dismiss is called again on every later ready or idle
        // transition, such as after a rebuffer.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY || state == Player.STATE_IDLE) {
                    loadingDialog.dismiss();
                }
            }
        });
        // prepare starts loading the item and play asks to start as soon as it is ready, which is
        // what brings the STATE_READY that closes the loading dialog.
        player.prepare();
        player.play();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player's decoder and network resources, the pending hide runnable and the
        // loading dialog's window.
        handler.removeCallbacks(hideRunnable);
        loadingDialog.dismiss();
        player.release();
    }
}
