/*
 * Plays one gift video in a bottom dialog and reports to the room activity when playback is over.
 * The player's life follows the SurfaceView: surfaceCreated builds and prepares a MediaPlayer from
 * a Uri built from the gift config and gift id, and surfaceDestroyed releases it. A main-looper
 * handler arms a 10-second timeout when preparation starts; onPrepared or onError cancels it.
 * Completion, error, timeout or a setup exception each end in room.onGiftVideoClosed(fragment).
 * setRoom and setGiftId must be called before the dialog is shown; without a room the dialog
 * dismisses itself.
 */
package com.quareno.yesliveclient.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.airbnb.lottie.LottieAnimationView;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamRoomActivityHougong;

import helper.WordStatusHelper;

import org.json.JSONObject;

public class GiftVideoDialogFragment extends DialogFragment implements SurfaceHolder.Callback   {

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    /**
     * prepared guards stop() in releaseMediaPlayer, and playing guards pause() in onPause. Release
     * resets both flags.
     */
    private boolean prepared = false;
    private boolean playing = false;
    private LottieAnimationView loadingAnimation;
    private StreamRoomActivityHougong room;
    private String giftId;
    private JSONObject giftJson;
    private GiftVideoDialogFragment fragment = this;
    /**
     * Carries message 1 as the preparation timeout. It is created in onViewCreated, so it stays
     * null until the view exists.
     */
    private Handler timeoutHandler;
    
    public GiftVideoDialogFragment() {
        // Required empty public constructor
    }

    public void setRoom(StreamRoomActivityHougong room) {
        this.room = room;
    }

    public void setGiftId(String id) {
        giftId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.GiftVideoDialogStyle);
        // Read once; buildGiftUri looks up the gift's video path in this JSON.
        giftJson = WordStatusHelper.loadGiftConfig(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (room == null) {
            // Recreated by the system (e.g. after a rotation) without setRoom and setGiftId.
            setShowsDialog(false); // dismiss drops the dialog: onActivityCreated must leave it alone
            dismiss();
            return null;
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.gift_video_layout, container, false);
        surfaceView = view.findViewById(R.id.video_surface);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        // Gives the video a roughly 16:9 box. For example, a 1080-pixel-wide screen gives 1080 /
        // 1.77 = 610.17, truncated to 610 pixels.
        params.height = (int)((double)dm.widthPixels/1.77);
        surfaceView.setLayoutParams(params);

        loadingAnimation = view.findViewById(R.id.loadingAnimation);
        // Reuses the same LayoutParams object, so the loading animation covers exactly the video
        // area.
        loadingAnimation.setLayoutParams(params);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing is repeatable: after the first call mediaPlayer is null, and only the handler
        // queue is cleared.
        releaseMediaPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a started player is paused. Clearing playing stops a second pause.
        if (mediaPlayer != null && playing) {
            mediaPlayer.pause();
            playing = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 让对话框占满设备宽度
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;

            // 设置底部边距为50dp
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // verticalMargin is a fraction of the screen height. With density 3 and a height of
            // 2400 px, 50 dp = 150 px, giving 150 / 2400 = 0.0625.
            float bottomMargin = 50 * displayMetrics.density;
            float bottomPositionInWindow = bottomMargin / displayMetrics.heightPixels;
            layoutParams.verticalMargin = bottomPositionInWindow;

            dialog.getWindow().setAttributes(layoutParams);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 宽度占满父容器
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // surfaceView is set here because onViewCreated runs only when onCreateView returned a
        // view.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Message 1 is the timeout armed in prepareMediaPlayer. When it fires, the player is
        // released and the room is told to close this gift.
        timeoutHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    releaseMediaPlayer();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                room.onGiftVideoClosed(fragment);

                            }
                        });
                    }

                }
            }
        };
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new player is prepared each time a surface appears. The player cannot render before
        // this point because it needs the surface holder.
        prepareMediaPlayer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseMediaPlayer();
    }

    private Uri buildGiftUri() {
        if (giftJson == null || giftId == null) {
            // Returns null when either the config or the gift id is missing.
            return null;
        }

        String videoUrl = "https://avatar.media.example/gift/" + WordStatusHelper.getGiftVideoPath(giftJson, giftId);
        return Uri.parse(videoUrl);
    }

    private void prepareMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            // Binds the output to the surface before loading data, so the first frames render into
            // the dialog.
            mediaPlayer.setDisplay(surfaceHolder);
            if (getActivity() == null) return;
            mediaPlayer.setDataSource(getActivity(), buildGiftUri());
            mediaPlayer.prepareAsync();
            // Armed right after the asynchronous prepare starts. It is cleared by onPrepared,
            // onError or releaseMediaPlayer.
            timeoutHandler.sendEmptyMessageDelayed(1, 10000); //10秒后超时

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    timeoutHandler.removeMessages(1); //移除超时消息
                    prepared = true;
                    // The first frame is ready, so the loading animation gives way to the video.
                    loadingAnimation.setVisibility(View.GONE);
                    mediaPlayer.start();
                    playing = true;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases first so the room receives the fragment with no player still
                    // holding the surface.
                    releaseMediaPlayer();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                room.onGiftVideoClosed(fragment);
                            }
                        });
                    }

                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    prepared = false; // the player is in its error state, where stop() throws
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                room.onGiftVideoClosed(fragment);
                            }
                        });
                    }
                    timeoutHandler.removeMessages(1); //移除超时消息
                    // Returning true marks the error as handled, so MediaPlayer does not call the
                    // completion listener afterwards.
                    return true;
                }
            });
        } catch (Exception e) {
            // Any exception during setup closes the gift through the room, as the completion and
            // error paths do.
            e.printStackTrace();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        room.onGiftVideoClosed(fragment);
                    }
                });
            }
        } 
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            // stop() is only called on a player that reached the prepared state. An unprepared or
            // errored player goes straight to release().
            if (prepared) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
            playing = false;
        }
        if (timeoutHandler != null) {
            // Clears any pending timeout so it cannot fire, and notify the room, after the player
            // is already gone.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }
}
