/*
 * Shows the user's purchased photos in a grid. An ImageListAdapter is built over the static photos
 * list, and ServerApi.loadPurchasedPhotos is asked to fill it and the count label. The back icon
 * finishes the activity.
 */
package com.quareno.yesliveclient.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.ImageListAdapter;

import com.quareno.yesliveclient.R;

import network.ServerApi;

import java.util.ArrayList;
import java.util.List;

public class PurchasedPhotoActivity extends Activity {
    /**
     * Static and public, so the list outlives each activity instance and is shared with any class
     * that reads or changes it.
     */
    public static List photos = new ArrayList();
    private GridView photoGrid;
    private ImageView backButton;
    private TextView countText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchased_photo);

        photoGrid = (GridView) findViewById(R.id.yourPhotoGrid);
        countText = (TextView) findViewById(R.id.countText);

        ImageListAdapter adapter = new ImageListAdapter(PurchasedPhotoActivity.this, photos);

        photoGrid.setAdapter(adapter);

        // Takes the base context rather than the activity, plus the views it needs to refresh when
        // the load completes.
        ServerApi.loadPurchasedPhotos(getBaseContext(), adapter, photoGrid, countText);



        backButton = (ImageView) findViewById(R.id.back_icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchasedPhotoActivity.this.finish();
            }
        });
    }
}
