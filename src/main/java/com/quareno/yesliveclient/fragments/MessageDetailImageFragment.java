/*
 * Shows one image full screen in a zoomable PhotoView, loaded by Glide from the address in the
 * launching intent's "url" extra, with the session cookie sent as a request header. It is an
 * Activity, so it is opened with an intent rather than added as a fragment. The back icon closes
 * it by finishing the activity.
 */
package com.quareno.yesliveclient.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.github.chrisbanes.photoview.PhotoView;
import com.quareno.yesliveclient.R;

import java.util.HashMap;
import java.util.Map;

public class MessageDetailImageFragment extends Activity {
    private PhotoView photoView;
    private ImageView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullimage);
        photoView=(PhotoView)findViewById(R.id.photo_view);
        // The close control is the view with id profile_back in activity_fullimage.
        closeButton=(ImageView) findViewById(R.id.profile_back);
        closeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The session cookie is read each time headers are built, so the current value of
        // network.ServerApi.cookie is sent.
        Headers headers=new Headers(){
            @Override
            public Map getHeaders(){
                HashMap result=new HashMap();
                result.put("cookie", network.ServerApi.cookie);
                return result;
            }
        };
        // The launching intent must carry the image address under the "url" extra, since the
        // GlideUrl is built directly from it.
        GlideUrl url=new GlideUrl(getIntent().getStringExtra("url"),headers);
        Glide.with(MessageDetailImageFragment.this).load(url).into(photoView);
    }

    public void onResume(){
        super.onResume();
    }

}
