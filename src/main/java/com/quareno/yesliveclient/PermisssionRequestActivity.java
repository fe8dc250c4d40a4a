/*
 * Launcher that fires the camera and microphone permission request and, without waiting for the
 * answer, starts the version check. The check's outcome either moves on to login or calls the
 * dialog method here.
 */
package com.quareno.yesliveclient;

import network.ServerApi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Launcher: asks for the camera and microphone (calls and live rooms) and runs the start-up version
 * check, which opens Login1Activity or shows the update dialog.
 */
public class PermisssionRequestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Request code 1; no result callback is handled here, so the check below runs whether the
        // user grants or refuses.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
        ServerApi.checkUpdateForPermission(this, this);
    }

    /**
     * Despite its name, it shows the non-cancelable force-update notice; its OK button opens the
     * download page for the given file name with an ACTION_VIEW intent.
     */
    public void showSessionExpiredDialog(final String filename) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                R.string.forceupdate).setCancelable(
                false).setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://video-portal.example/app/" + filename));
                        startActivity(intent);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
