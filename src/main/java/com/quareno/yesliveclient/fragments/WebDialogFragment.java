/*
 * Shows a disclaimer page from StreamersActivity.adultUrl in a WebView with confirm and cancel
 * buttons. When the login screen opens it through setLoginActivity, confirming calls disableAlert
 * on that screen and cancelling finishes it. Without a login activity, both buttons only remove
 * the dialog.
 */
package com.quareno.yesliveclient.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.quareno.yesliveclient.Login1Activity;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamersActivity;

public class WebDialogFragment extends android.app.DialogFragment {
    private WebView webView;
    private Button cancelButton;
    private Button confirmButton;
    private Login1Activity loginActivity;

    public void setLoginActivity(Login1Activity activity) {
        this.loginActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.disclaim_dialog, container);
        confirmButton = (Button) v.findViewById(R.id.confirmButton);
        cancelButton = (Button) v.findViewById(R.id.cancelButton);
        webView = (WebView)v.findViewById(R.id.disclaimerWebView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(StreamersActivity.adultUrl);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches remove the dialog; the login case also calls disableAlert first.
                if(loginActivity != null) {
                    loginActivity.disableAlert();

                    getActivity().getFragmentManager().beginTransaction().remove(WebDialogFragment.this).commit();
                }else {
                    getActivity().getFragmentManager().beginTransaction().remove(WebDialogFragment.this).commit();
                }
            }
        });
        // Declining closes the login screen; without one the dialog is only dismissed
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loginActivity != null) {
                    // The dialog is not removed here: finishing the login activity takes the
                    // dialog down with it.
                    loginActivity.finish();
                }else {
                    getActivity().getFragmentManager().beginTransaction().remove(WebDialogFragment.this).commit();
                }
            }
        });

        return v;
    }
}
