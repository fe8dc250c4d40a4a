/*
 * Adds no behaviour to VideoView; both constructors pass straight through, and the AttributeSet
 * one is what layout inflation calls.
 */
package com.quareno.yesliveclient.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The video view of StreamerProfileFragment2's layout (R.id.profile_video).
 */
public class MyVideoView extends VideoView {

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
