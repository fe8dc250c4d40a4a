/*
 * Lists the user's purchase records and lets them narrow the list by category with six check boxes
 * that act as a single-choice group. onCreate finds the views and attaches a listener to each box.
 * It then builds a PurchaseRecordAdapter over the records list, attaches it to the ListView and
 * asks ServerApi.fetchPurchaseRecords to fill it along with the summary text. Each box handler
 * checks and locks its own box, unlocks and unchecks the other five, and passes a category string
 * to the adapter's filter. The header shows the nickname and points held in ServerApi's static
 * fields, and the points button opens ChargeActivity.
 */
package com.quareno.yesliveclient.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapter.PurchaseRecordAdapter;

import com.quareno.yesliveclient.R;

import network.ServerApi;

import java.util.ArrayList;
import java.util.List;

public class PurchaseRecordActivity extends AppCompatActivity {
    private ImageView backIcon;
    private TextView titleView;
    private TextView rechargeButton;
    private ListView recordList;
    private CheckBox allCheckBox;
    private CheckBox chatCheckBox;
    private CheckBox privateCheckBox;
    private CheckBox photoCheckBox;
    private CheckBox shortMessageCheckBox;
    private CheckBox sweetsCheckBox;
    private TextView summaryText;
    /**
     * Raw list backing the adapter; it starts empty and is filled through the adapter by the
     * server fetch.
     */
    private List records = new ArrayList();
   /**
    * Assigned only after all filter listeners are attached, which is fine because those listeners
    * run only on later taps.
    */
   PurchaseRecordAdapter adapter ;


    /**
     * These static accessors hand each box to the anonymous listeners below, which go through them
     * instead of reading the fields directly.
     */
    static CheckBox getAllCheckBox(PurchaseRecordActivity activity) {
        return activity.allCheckBox;
    }

    static CheckBox getShortMessageCheckBox(PurchaseRecordActivity activity) {
        return activity.shortMessageCheckBox;
    }

    static CheckBox getSweetsCheckBox(PurchaseRecordActivity activity) {
        return activity.sweetsCheckBox;
    }

    static CheckBox getPhotoCheckBox(PurchaseRecordActivity activity) {
        return activity.photoCheckBox;
    }

    static CheckBox getChatCheckBox(PurchaseRecordActivity activity) {
        return activity.chatCheckBox;
    }

    static CheckBox getPrivateCheckBox(PurchaseRecordActivity activity) {
        return activity.privateCheckBox;
    }

    /**
     * Wired to the back icon by method reference; it only finishes this activity.
     */
    private void onBackClicked(View v) {
        finish();
    }

    /**
     * Wired to the points button by method reference.
     */
    private void onRechargeClicked(View v) {
        openChargeActivity();
    }

    /**
     * Starts ChargeActivity without finishing this one, so backing out of charging returns here.
     */
    public void openChargeActivity() {
        Intent chargeIntent = new Intent(this, ChargeActivity.class);
        startActivity(chargeIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_record);

        this.backIcon = (ImageView) this.findViewById(R.id.back_icon);
        this.titleView = (TextView) this.findViewById(R.id.title_label);
        this.rechargeButton = (TextView) this.findViewById(R.id.recharge_button);
        recordList = (ListView) findViewById(R.id.listview_purchase_record);
        allCheckBox = (CheckBox) findViewById(R.id.filtAllCheckBox);
        chatCheckBox = (CheckBox) findViewById(R.id.filtChatCheckBox);
        privateCheckBox = (CheckBox) findViewById(R.id.filtPrivateCheckBox);
        photoCheckBox = (CheckBox) findViewById(R.id.filtPhotoCheckBox);
        shortMessageCheckBox = (CheckBox) findViewById(R.id.filtShortMessageCheckBox);
        sweetsCheckBox = (CheckBox) findViewById(R.id.filtSweetsCheckBox);
        summaryText = (TextView) findViewById(R.id.summaryText);

        // The filter boxes act like radio buttons: the picked one is locked and filters the records by its category
         allCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Making the tapped box unclickable stops a second tap from unchecking it, so the
                // chosen filter stays on until another box is picked.
                getAllCheckBox(PurchaseRecordActivity.this).setClickable(false);
                getChatCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPhotoCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getShortMessageCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getSweetsCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPrivateCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getAllCheckBox(PurchaseRecordActivity.this).setChecked(true);
                getPrivateCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getChatCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getPhotoCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getShortMessageCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getSweetsCheckBox(PurchaseRecordActivity.this).setChecked(false);
                // The all box passes an empty constraint; how records are matched is decided by
                // PurchaseRecordAdapter's filter.
                adapter.getFilter().filter("");
            }
        });
        // This handler and the four that follow repeat the same pattern: lock and check their own
        // box, unlock and clear the rest, then filter by their category.
        chatCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getChatCheckBox(PurchaseRecordActivity.this).setClickable(false);
                getAllCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPhotoCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getShortMessageCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getSweetsCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPrivateCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getAllCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getPrivateCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getChatCheckBox(PurchaseRecordActivity.this).setChecked(true);
                getPhotoCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getShortMessageCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getSweetsCheckBox(PurchaseRecordActivity.this).setChecked(false);
                // The literal text must match what the adapter's filter compares records against,
                // or the chat filter shows nothing.
                adapter.getFilter().filter("多聊");
            }
        });
        photoCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPhotoCheckBox(PurchaseRecordActivity.this).setClickable(false);
                getChatCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getAllCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getShortMessageCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getSweetsCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPrivateCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPrivateCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getAllCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getChatCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getPhotoCheckBox(PurchaseRecordActivity.this).setChecked(true);
                getShortMessageCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getSweetsCheckBox(PurchaseRecordActivity.this).setChecked(false);

               // The photo category uses its own literal constraint string.
               adapter.getFilter().filter("寫真");
            }
        });
        shortMessageCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getShortMessageCheckBox(PurchaseRecordActivity.this).setClickable(false);
                getChatCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPhotoCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getAllCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getSweetsCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPrivateCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPrivateCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getAllCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getChatCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getPhotoCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getShortMessageCheckBox(PurchaseRecordActivity.this).setChecked(true);
                getSweetsCheckBox(PurchaseRecordActivity.this).setChecked(false);
                // This is the only category string taken from a resource, so its text follows the
                // app's resources rather than a literal.
                adapter.getFilter().filter(getString(R.string.menu_charged_message));
            }
        });
        sweetsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSweetsCheckBox(PurchaseRecordActivity.this).setClickable(false);
                getChatCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPhotoCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getShortMessageCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getAllCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPrivateCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPrivateCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getAllCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getChatCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getPhotoCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getShortMessageCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getSweetsCheckBox(PurchaseRecordActivity.this).setChecked(true);
                // One string that joins several gift-type words; whether a record matching any one
                // of them passes depends on the adapter's filter logic.
                adapter.getFilter().filter("糖果水果蛋糕包包寶石");
            }
        });
        privateCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPrivateCheckBox(PurchaseRecordActivity.this).setClickable(false);
                getChatCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getPhotoCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getShortMessageCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getSweetsCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getAllCheckBox(PurchaseRecordActivity.this).setClickable(true);
                getAllCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getPrivateCheckBox(PurchaseRecordActivity.this).setChecked(true);
                getChatCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getPhotoCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getShortMessageCheckBox(PurchaseRecordActivity.this).setChecked(false);
                getSweetsCheckBox(PurchaseRecordActivity.this).setChecked(false);
                // The private category is the last handler; it follows the same lock, clear and
                // filter steps as the others.
                adapter.getFilter().filter("私聊");
            }
        });

       // The adapter wraps the same records list object the activity holds, so items added through
       // the fetch show up in the list.
       adapter = new PurchaseRecordAdapter(PurchaseRecordActivity.this, records);
        recordList.setAdapter(adapter);
        // The adapter, list view and summary view are handed over so the network call can fill the
        // records and update the views itself once results arrive; "0" is passed as the first
        // query argument.
        ServerApi.fetchPurchaseRecords(this, "0", adapter, recordList, summaryText);

        this.backIcon.setOnClickListener(
                this::onBackClicked
        );

        // ServerApi.nick is a static value, so the title shows whatever was stored there before
        // this screen opened.
        titleView.setText(ServerApi.nick);
        rechargeButton.setOnClickListener(
                this::onRechargeClicked
        );
        // The recharge button doubles as the points display, showing the static ServerApi.point
        // value set elsewhere.
        rechargeButton.setText(ServerApi.point);
    }
}
