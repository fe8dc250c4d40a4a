package com.quareno.yesliveclient.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quareno.yesliveclient.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Payment page of one charge option: the "url" extra (pay.php?pay_id=&pay_uid=) in a WebView that
 * sends the session cookie. The QR panel below it (QR code, amount, countdown, USDT address) is
 * what ServerApi.loadPaymentInfo and showQrCode fill; a tap on the address copies it, a tap on the
 * QR code saves it.
 */
public class ChargeWebActivity extends AppCompatActivity {
    private ImageView backButton;
    private WebView chargeWebView;
    private View qrPanel;
    private TextView countdownText;
    private CountDownTimer payTimer;

    public TextView title;
    public ImageView qrcode;
    public ImageView qrcode1;
    public TextView priceMsg;
    public View downloadHint;
    public View usdtPanel;
    public TextView copyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_web);

        backButton = findViewById(R.id.charge_web_back);
        title = findViewById(R.id.charge_web_title);
        chargeWebView = findViewById(R.id.charge_webview);
        qrPanel = findViewById(R.id.qr_panel);
        qrcode = findViewById(R.id.qrcode);
        qrcode1 = findViewById(R.id.qrcode1);
        priceMsg = findViewById(R.id.price_msg);
        countdownText = findViewById(R.id.pay_countdown);
        downloadHint = findViewById(R.id.download_hint);
        usdtPanel = findViewById(R.id.usdt_panel);
        copyText = findViewById(R.id.copy_text);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        copyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("address", copyText.getText()));
                Toast.makeText(ChargeWebActivity.this, R.string.charge_copied, Toast.LENGTH_SHORT).show();
            }
        });

        String url = getIntent().getStringExtra("url");
        // Set before loadUrl, so the first page request already carries the session.
        CookieManager.getInstance().setCookie(url, network.ServerApi.cookie);
        chargeWebView.setWebViewClient(new WebViewClient());
        chargeWebView.getSettings().setJavaScriptEnabled(true);
        chargeWebView.loadUrl(url);
        // The card option (credit "1", checked by code 43) is paid on the page itself; the others
        // show their order's QR panel: the USDT option (pay id 4) its address, the rest a QR picture.
        if ("0".equals(getIntent().getStringExtra("credit"))) {
            // A missing pay_id counts as not USDT.
            boolean usdt = "4".equals(Uri.parse(url).getQueryParameter("pay_id"));
            network.ServerApi.loadPaymentInfo(this, url, this, usdt ? 1 : 0);
            if (!usdt) {
                network.ServerApi.showPaymentQr(this, url, this);
            }
        }
    }

    /**
     * Shows the QR panel and counts down the time left to pay.
     */
    public void countPaySec(long millis) {
        qrPanel.setVisibility(View.VISIBLE);
        // Cancels the earlier timer, so two countdowns never write to the same text.
        if (payTimer != null) {
            payTimer.cancel();
        }
        // One tick a second until millis has run out.
        payTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long left) {
                // left 125000 shows 2 minutes 5 seconds (125000 / 60000 = 2, 125 % 60 = 5).
                countdownText.setText(String.format(getResources().getString(R.string.charge_pay_countdown), left / 60000, left / 1000 % 60));
            }

            @Override
            public void onFinish() {
                countdownText.setText(R.string.charge_pay_expired);
            }
        }.start();
    }

    public void showAlert(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Saves the QR picture under filename in the app's files; quiet leaves out the notice.
     */
    public void saveImageToInternalStorage(Bitmap bitmap, boolean quiet, String filename) {
        // MODE_PRIVATE replaces an earlier file of the same name; the stream is closed even if
        // compress fails.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (!quiet) {
                Toast.makeText(this, R.string.charge_qr_saved, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            // A failed save only prints the trace; no notice is shown, even when quiet is false.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (payTimer != null) {
            // Stops the ticks, so none of them reach a destroyed screen.
            payTimer.cancel();
        }
        super.onDestroy();
    }
}
