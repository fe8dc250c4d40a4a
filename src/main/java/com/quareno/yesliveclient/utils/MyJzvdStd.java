/*
 * Adds no behaviour to JzvdStd; both constructors pass straight through, and the AttributeSet one
 * is what layout inflation calls.
 */
package com.quareno.yesliveclient.utils;

import android.content.Context;
import android.util.AttributeSet;

import cn.jzvd.JzvdStd;

/**
 * The JZVD player of VideoPlayerActivity's layout (R.id.videoPlayer).
 */
public class MyJzvdStd extends JzvdStd {

    public MyJzvdStd(Context context) {
        super(context);
    }

    public MyJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
