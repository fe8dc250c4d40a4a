/*
 * Full-screen untitled dialog that plays an animation loaded from a URL and dismisses itself two
 * seconds after each start. setAnimationUrl must be called before the view is created, because
 * onCreateView passes the stored URL to the animation view.
 */
package com.quareno.yesliveclient.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.quareno.yesliveclient.R;

public class LoadingAnimationFragment extends DialogFragment {
    private String title;
    private String message;
    private LottieAnimationView animationView;
    private String animationUrl;
    public void setMessage(String message){
        this.message = message;
    }

    public void setAnimationUrl(String animationUrl){
        this.animationUrl = animationUrl;
    }

    public void setTitle(String title){
        this.title = title;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.appFullScreenTheme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_loading_animation,container);
        animationView = v.findViewById(R.id.animation_view);
        animationView.setAnimationFromUrl(animationUrl);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created on the thread running onStart, so the dismiss below runs on that thread's
        // looper.
        Handler h = new Handler();
        // The 2000 ms delay is counted from each onStart, so every start queues its own dismiss.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception thrown by dismiss is ignored, for example once the dialog has left
                // its activity.
                try{
                    dismiss();
                }catch (Exception e){

                }
            }
        },2000);
    }
}
