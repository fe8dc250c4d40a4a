package com.quareno.yesliveclient;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import network.ServerApi;
import util.ImageFiles;

/**
 * Crop step before an avatar (or banner) upload. StreamersActivity sets the statics before it starts
 * this screen and passes either the picture (setSourceBitmap) or its file path (extra "bmp"). The
 * picture can be turned; confirming crops the avatar to the centred square, scales it like the
 * banner upload and hands it to ServerApi.uploadImage, which reports to StreamersActivity.
 */
public class CooperActivity extends AppCompatActivity {
    /**
     * Set by StreamersActivity before this screen starts; they outlive it and keep the last values
     * until set again.
     */
    private static boolean bannerMode;
    private static StreamersActivity streamersActivity;
    private static Bitmap sourceBitmap;
    private static ImageView targetImageView;

    private ImageView cropImage;
    private Button rotateButton;
    private Button cancelButton;
    private Button confirmButton;
    private Bitmap bitmap;

    public static void setBannerMode(boolean bannerMode) {
        CooperActivity.bannerMode = bannerMode;
    }

    public static void setStreamersActivity(StreamersActivity activity) {
        CooperActivity.streamersActivity = activity;
    }

    public static void setSourceBitmap(Bitmap bitmap) {
        CooperActivity.sourceBitmap = bitmap;
    }

    public static void setTargetImageView(ImageView imageView) {
        CooperActivity.targetImageView = imageView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooper);

        cropImage = (ImageView) findViewById(R.id.crop_image);
        rotateButton = (Button) findViewById(R.id.rotate_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        confirmButton = (Button) findViewById(R.id.confirm_button);

        // A path extra wins: the static picture may still be the one of an earlier pick.
        if (getIntent().hasExtra("bmp")) {
            bitmap = ImageFiles.readBitmap(getIntent().getStringExtra("bmp"));
        } else {
            bitmap = sourceBitmap;
        }
        // Nothing readable from the path and no static picture: close at once, as rotate and
        // confirm need a bitmap.
        if (bitmap == null) {
            finish();
            return;
        }
        cropImage.setImageBitmap(bitmap);

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs setStreamersActivity first. Each tap turns a further 90 degrees, so four
                // taps give the first orientation back.
                bitmap = streamersActivity.rotateBitmap(bitmap, 90);
                cropImage.setImageBitmap(bitmap);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap cropped = bitmap;
                if (!bannerMode) {
                    // Centred square: 400x300 gives side 300 at x 50, y 0. A banner keeps the
                    // whole picture.
                    int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
                }
                // The upload's progress dialog and result belong to StreamersActivity, which is shown
                // again once this screen closes.
                ServerApi.uploadImage(streamersActivity, streamersActivity.scaleBitmap(cropped), "myimage.jpg", bannerMode ? "1" : "0",
                        targetImageView, streamersActivity);
                // The upload is only started here; closing does not wait for it.
                finish();
            }
        });
    }
}
