/*
 * Dialog that shows the page at StreamersActivity.eulaUrl in a WebView, with an image that removes
 * the dialog when tapped.
 */
package com.quareno.yesliveclient.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamersActivity;

public class WebViewFragment extends DialogFragment {
    private ImageView closeImage;
    private WebView webView;
    /**
     * Referenced by the close listener, where this is the listener.
     */
    private WebViewFragment self = this;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_webview,container);
        webView = v.findViewById(R.id.web_view);
        closeImage = (ImageView) v.findViewById(R.id.webview_close_button);
        // A plain WebViewClient keeps link taps loading inside this WebView instead of passing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        // The URL is read each time the view is created.
        webView.loadUrl(StreamersActivity.eulaUrl);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        return v;
    }
}
