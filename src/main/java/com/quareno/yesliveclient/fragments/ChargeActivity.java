package com.quareno.yesliveclient.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quareno.yesliveclient.R;

import java.util.ArrayList;

/**
 * Recharge screen: payment region selection and a grid of available amounts.
 */
public class ChargeActivity extends AppCompatActivity {

    // ==================== Payment Method Display Names ====================
    // Full set of payment regions
    final String[] methodNames = {"選擇金流系統", "中國大陸", "台灣", "其他海外", "加密貨幣"};
    // Reduced set
    final String[] domesticMethodNames = {"選擇金流系統", "台灣"};

    // ==================== UI Components ====================
    private ImageView backButton;
    private Spinner methodSpinner;
    private GridView amountGrid;
    private TextView hintText;

    private int selectedIndex = 0;

    /**
     * Shows an error dialog based on the error type.
     * @param context the context to show the dialog in
     * @param errorType 1 = exceeded max amount, 2 = general error
     */
    public static void showErrorDialog(Context context, int errorType) {
        if (errorType == 1) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setMessage("超過儲值額度，請聯繫網管")
                    .setCancelable(false)
                    .setPositiveButton(R.string.close_dialog,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        } else if (errorType == 2) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setMessage("發生問題，請稍後再試")
                    .setCancelable(false)
                    .setPositiveButton(R.string.close_dialog,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    }

    /**
     * Closes the activity.
     */
    private void closeActivity(View v) {
        this.finish();
    }

    /**
     * Configures the payment method spinner and amount grid.
     *
     * @param adultVerified true shows all payment regions, false shows the reduced list and the hint text
     */
    public void setPaymentMode(boolean adultVerified) {
        ArrayAdapter<String> spinnerAdapter;
        if (adultVerified) {
            spinnerAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, methodNames);
            hintText.setVisibility(View.GONE);
        } else {
            spinnerAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, domesticMethodNames);
            hintText.setVisibility(View.VISIBLE);
        }

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        methodSpinner.setAdapter(spinnerAdapter);

        // Start with an empty amount list
        ArrayList amountList = new ArrayList<>();
        app.adapter.ChargeAdapter chargeAdapter = new app.adapter.ChargeAdapter(this, amountList);
        amountGrid.setAdapter(chargeAdapter);

        if (adultVerified) {
            network.ServerApi.fetchRegionList(this, chargeAdapter, "0");
        } else {
            network.ServerApi.fetchRegionList(this, chargeAdapter, "2");
        }

        // Payment method selection handler
        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // In full mode the spinner position doubles as the pay type and region code, so
                // methodNames order must match the server's codes; position 0 is the placeholder
                // and is sent as "0".
                if (adultVerified) {
                    chargeAdapter.setPayType(position);
                    network.ServerApi.fetchRegionList(getApplicationContext(), chargeAdapter, position + "");
                } else {
                    chargeAdapter.setPayType(2);
                    network.ServerApi.fetchRegionList(getApplicationContext(), chargeAdapter, "2");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_layout);

        // Bind UI components
        backButton = findViewById(R.id.charge_back_btn);
        methodSpinner = findViewById(R.id.charge_method_spinner);
        // hintText must be bound before setPaymentMode runs, since that method sets its
        // visibility.
        amountGrid = findViewById(R.id.charge_grid);

        // Back button closes activity
        backButton.setOnClickListener(this::closeActivity);

        hintText = findViewById(R.id.charge_hint);

        // Request verification status
        network.ServerApi.fetchAdultVerify(this, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Request verification status again on resume
        network.ServerApi.fetchAdultVerify(this, this);
        Log.e("qqqq", "charge resume");
    }
}
