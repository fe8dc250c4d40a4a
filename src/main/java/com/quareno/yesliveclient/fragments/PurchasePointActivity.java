/*
 * Shows a points purchase screen with a back button, a charge button and a WebView. The title and
 * charge button show the nickname and point balance from ServerApi. onCreate ends by asking
 * ServerApi for a purchase token, passing this activity. loadChargeUrl then loads the charge page
 * with the token appended. The charge button opens ChargeActivity.
 */
package com.quareno.yesliveclient.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quareno.yesliveclient.R;

public class PurchasePointActivity extends AppCompatActivity {
    /** The charge page (a setting, like StreamersActivity.processUrl); the token is appended. */
    public static String chargePageUrl = "https://points.example/charge.htm#";
    private ImageView backButton;
    private TextView titleView;
    private TextView chargeButton;
    private WebView chargeWebView;

    private void onBackClicked(View view) {
        finish();
    }

    private void onChargeClicked(View view) {
        openChargeActivity();
    }

    /**
     *  打開 ChargeActivity
     */
    public void openChargeActivity() {
        startActivity(new Intent(this, ChargeActivity.class));
    }

    public void loadChargeUrl(String token) {
        // The base URL ends with '#', so the token becomes the URL fragment.
        chargeWebView.loadUrl(chargePageUrl + token);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchasepoint);

        backButton = findViewById(R.id.btn_back);
        chargeWebView = findViewById(R.id.chargewebview);
        titleView = findViewById(R.id.title_count);
        chargeButton = findViewById(R.id.btn_charge);

        chargeWebView.setWebChromeClient(new WebChromeClient());
        chargeWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the URL explicitly and returns true, so every link stays inside this
                // WebView and is loaded once.
                view.loadUrl(url);
                return true;
            }
        });
        // The charge page is loaded with JavaScript enabled.
        chargeWebView.getSettings().setJavaScriptEnabled(true);

        backButton.setOnClickListener(view -> onBackClicked(view));

        titleView.setText(network.ServerApi.nick);

        chargeButton.setOnClickListener(view -> onChargeClicked(view));
        chargeButton.setText(network.ServerApi.point);

        // Called last, once the WebView and both buttons are set up.
        network.ServerApi.fetchPurchaseToken(this, this);
    }
}
