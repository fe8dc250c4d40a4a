/*
 * Builds the screen once in onCreate: an empty MissionAdapter, linked to this activity through
 * setActivity, is placed in a vertical RecyclerView, and the mission load starts. showReward
 * passes one mission, the adapter and the Lottie view to completeMission; showMessage is a plain
 * notice dialog for whoever holds this activity.
 */
package com.quareno.yesliveclient.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MissionAdapter;

import com.airbnb.lottie.LottieAnimationView;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.domain.Mission;

import java.util.ArrayList;

/**
 * Mission list: ServerApi fills MissionAdapter; a finished mission's reward button claims the points
 * (ServerApi plays the reward animation and reloads the list).
 */
public class MissionActivity extends AppCompatActivity {
    private ImageView backButton;
    private RecyclerView missionList;
    private LottieAnimationView rewardAnimation;
    private MissionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission);

        backButton = (ImageView) findViewById(R.id.back_icon);
        missionList = (RecyclerView) findViewById(R.id.mission_list);
        rewardAnimation = (LottieAnimationView) findViewById(R.id.reward_animation);

        // Starts with an empty raw ArrayList, so rows appear only after fetchMissionList fills the
        // adapter.
        adapter = new MissionAdapter(this, new ArrayList());
        // Lets the adapter call back into this activity, for example to reach showReward.
        adapter.setActivity(this);
        missionList.setLayoutManager(new LinearLayoutManager(this));
        missionList.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        network.ServerApi.fetchMissionList(this, adapter);
    }

    public void showReward(Mission mission) {
        // The Lottie view is passed so the reward animation plays on this screen.
        network.ServerApi.completeMission(this, mission, adapter, rewardAnimation);
    }

    public void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled; only OK dismisses it.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
}
