/*
 * Shows one complaint's message thread and lets the user post replies to it. onCreate reads
 * serviceId, room, pic and title from the launching intent, loads the thread into a
 * ComplaintDetailAdapter through network.ServerApi.fetchComplaintDetail and marks the service
 * read. A Handler then reposts refreshRunnable every 10 seconds, and each run starts a RefreshTask
 * that repeats those two calls off the main thread. The send button hides the keyboard, posts the
 * input through sendServiceReply and clears it. An emoji grid can replace the keyboard and appends
 * emojis to the input.
 */
package com.quareno.yesliveclient.fragments;

import support.ChatCallbacks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapter.ComplaintDetailAdapter;

import com.quareno.yesliveclient.R;

import java.util.ArrayList;

public class ComplaintDetailActivity extends AppCompatActivity implements ChatCallbacks {

    private ImageView backButton;
    private ImageView sendButton;
    private ImageView emojiButton;
    private ImageView moreButton;
    private ImageView optionIcon1;
    private ImageView optionIcon2;
    private ImageView optionIcon3;
    private EditText messageInput;
    private TextView titleView;
    private TextView emptyLabel;

    /**
     * Public, and read afresh by every fetch, mark-read, refresh and reply; setMsgId replaces it.
     */
    public String serviceId;
    private String room;
    private String pic;

    private ListView messageList;
    private LinearLayout footerLayout;
    /**
     * Filled by the ServerApi calls that are handed it: the initial fetch, each refresh and each
     * sent reply.
     */
    public ComplaintDetailAdapter messageAdapter;


    /**
     * Static, so the emoji panel state is shared by every instance; onCreate resets it with the
     * hidden panel.
     */
    public static boolean emojiPanelVisible;

    private GridView emojiGrid;

    private RelativeLayout emojiPanel;

    /**
     * Flips the soft keyboard instead of forcing it on, so calling it while the keyboard is
     * already up hides it; the emoji button uses it when closing the panel.
     */
    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) ComplaintDetailActivity.this.getSystemService(ComplaintDetailActivity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_complaint_detail);
        serviceId = this.getIntent().getStringExtra("serviceId");
        room = this.getIntent().getStringExtra("room");
        pic = this.getIntent().getStringExtra("pic");

        emojiPanel = (RelativeLayout) findViewById(R.id.emojiPanel);
        titleView = (TextView) findViewById(R.id.title);

        optionIcon1 = (ImageView) findViewById(R.id.optionIcon1);
        optionIcon1.setVisibility(View.GONE);
        optionIcon2 = (ImageView) findViewById(R.id.optionIcon2);
        optionIcon2.setVisibility(View.GONE);
        optionIcon3 = (ImageView) findViewById(R.id.optionIcon3);
        optionIcon3.setVisibility(View.GONE);

        // The intent must carry a "title" extra, since length() is called on it directly.
        String title = this.getIntent().getStringExtra("title");

        // Titles over 6 characters are cut to 6 plus "...": "Refund request" (14 characters) shows
        // as "Refund...", while a 6-character title shows unchanged.
        if (title.length() > 6) {
            title = title.substring(0, 6) + "...";
            titleView.setText(title);
        } else {
            titleView.setText(title);
        }

        messageList = (ListView) findViewById(R.id.messageList);
        sendButton = (ImageView) findViewById(R.id.sendButton);
        emojiButton = (ImageView) findViewById(R.id.emojiButton);
        // A zero-length animation sets the panel fully transparent and moves it down by its
        // current height before it is hidden, so the first opening by the emoji button fades and
        // slides it in.
        emojiPanel.animate().alpha(0f).translationY(emojiPanel.getHeight()).setDuration(0);
        emojiPanel.setVisibility(View.GONE);
        // Resets the static flag, which may still hold the state left by an earlier instance.
        emojiPanelVisible = false;
        messageInput = (EditText) findViewById(R.id.messageInput);
        emojiGrid = (GridView) findViewById(R.id.emojiGrid);
        emptyLabel = (TextView) findViewById(R.id.emptyLabel);
        moreButton = (ImageView) findViewById(R.id.moreButton);
        footerLayout = (LinearLayout) findViewById(R.id.footerLayout);
        footerLayout.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        emptyLabel.setVisibility(View.GONE);

        // With no text view id, ArrayAdapter needs emoji_list_item to be a TextView, which the
        // click handler also relies on when it casts the cell.
        ArrayAdapter<String> adapterEmoji = new ArrayAdapter<String>(this, R.layout.emoji_list_item, emojis);
        emojiGrid.setAdapter(adapterEmoji);
        emojiGrid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Appends the emoji at the end of the whole text, whatever the cursor position,
                // because setText replaces the full contents.
                String newMessage = messageInput.getText().toString() + ((TextView) view).getText();
                messageInput.setText(newMessage);

            }
        });
        // Starts empty; the fetch below and every refresh fill it.
        messageAdapter = new ComplaintDetailAdapter(this, new ArrayList<>(), messageList);
        messageList.setAdapter(messageAdapter);

        backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Keeps the keyboard hidden when the screen opens.
        ComplaintDetailActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Loads the thread once right away, because the repeating refresh only starts 10 seconds
        // later.
        network.ServerApi.fetchComplaintDetail(this, this.serviceId, messageAdapter);
        network.ServerApi.markServiceRead(this, this.serviceId);
        Context self = this;
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ComplaintDetailActivity.this.hideKeyboard();
                // The text is read for the reply before the input is cleared on the next line;
                // swapping the two would send an empty string.
                network.ServerApi.sendServiceReply(self, ComplaintDetailActivity.this.serviceId, ComplaintDetailActivity.this.messageInput.getText().toString(), messageAdapter, null);
                ComplaintDetailActivity.this.messageInput.setText("");
            }
        });


        // Tapping the input closes the emoji panel and restores the emoji icon, leaving the
        // keyboard as the only input surface.
        messageInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ComplaintDetailActivity.this.emojiButton.setImageResource(R.drawable.emoji);
                ComplaintDetailActivity.this.emojiPanel.animate().alpha(0f).translationY(ComplaintDetailActivity.this.emojiPanel.getHeight()).setDuration(700);
                ComplaintDetailActivity.this.emojiPanel.setVisibility(View.GONE);
                ComplaintDetailActivity.this.emojiPanelVisible = false;

            }
        });

        // Switches between emoji panel and keyboard. The button shows the keyboard icon while the
        // panel is open and the emoji icon otherwise, and the static emojiPanelVisible records
        // which mode is active.
        emojiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (emojiPanelVisible) {

                    ComplaintDetailActivity.this.emojiPanel.animate().alpha(0f).translationY(ComplaintDetailActivity.this.emojiPanel.getHeight()).setDuration(700);
                    emojiButton.setImageResource(R.drawable.emoji);
                    ComplaintDetailActivity.this.emojiPanel.setVisibility(View.GONE);
                    ComplaintDetailActivity.this.toggleKeyboard();
                    emojiPanelVisible = false;

                } else {
                    ComplaintDetailActivity.this.emojiPanel.animate().alpha(1f).translationY(0f).setDuration(700);
                    ComplaintDetailActivity.this.hideKeyboard();
                    ComplaintDetailActivity.this.emojiPanel.setVisibility(View.VISIBLE);
                    emojiButton.setImageResource(R.drawable.keyboard);
                    emojiPanelVisible = true;
                }


            }
        });

        // Reloads the complaint thread every 10 seconds
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run starts one RefreshTask and reposts itself, so the single post after
                // setup keeps a 10-second chain going until onDestroy removes it; if execute
                // throws, the repost is skipped and the chain stops.
                try {
                    new RefreshTask().execute();
                    ComplaintDetailActivity.this.handler.postDelayed(this, 10000);
                    Log.e("gg", "finish update");

                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
        this.handler.postDelayed(this.refreshRunnable, 10000);

    }

    /**
     * Created on the thread that builds the activity, so refreshRunnable runs there, and only
     * RefreshTask moves the network calls to a background thread.
     */
    Handler handler = new Handler();
    Runnable refreshRunnable;

    /**
     * Repeats onCreate's fetch and mark-read with the application context, reading serviceId on
     * each run so that an id set by setMsgId is picked up.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void>{

        protected Void doInBackground(Void... params) {
            network.ServerApi.fetchComplaintDetail(getApplicationContext(), ComplaintDetailActivity.this.serviceId, messageAdapter);
            network.ServerApi.markServiceRead(getApplicationContext(), ComplaintDetailActivity.this.serviceId);
            return null;
        }



    }
    /**
     * Hides the keyboard attached to messageInput's window; the flag value 0 adds no conditions.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) ComplaintDetailActivity.this.getSystemService(ComplaintDetailActivity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    /**
     * Cell texts for the emoji grid in display order; the array is passed to the ArrayAdapter as
     * is.
     */
    static final String[] emojis = new String[]{
            "\uD83D\uDE00", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE01", "\uD83D\uDE06",
            "\uD83D\uDE05", "\uD83D\uDE02", "\uD83E\uDD23", "\u263A\uFE0F", "\uD83D\uDE0A",
            "\uD83D\uDE07", "\uD83D\uDE42", "\uD83D\uDE09", "\uD83D\uDE0D", "\uD83D\uDE18",
            "\uD83D\uDE1B", "\uD83D\uDE0E", "\uD83D\uDE2D", "\uD83D\uDE21", "\uD83D\uDE24",
            "\uD83D\uDE30", "\uD83E\uDD14", "\uD83D\uDE34", "\uD83D\uDE33", "\uD83D\uDE31",
            "\uD83D\uDE36", "\uD83D\uDCAA", "\uD83D\uDE4F", "\uD83D\uDC6E", "\uD83D\uDC6E\u200D\u2640\uFE0F",
            "\uD83D\uDD75\uFE0F", "\uD83D\uDC69\u200D\u2695\uFE0F", "\uFE0F\uD83D\uDC40", "\uD83D\uDC91\uFE0F",
            "\uFE0F\uD83D\uDC7C", "\uD83D\uDE46", "\uD83D\uDE45", "\uD83E\uDD26\u200D\u2640\uFE0F",
            "\uD83E\uDD37\u200D\u2640\uFE0F", "\uD83D\uDC79", "\uD83D\uDC7A", "\uD83D\uDC7B",
            "\uD83D\uDC51", "\uD83D\uDC5B", "\uD83D\uDC8D"};

    /**
     * Later refreshes, mark-read calls and replies use the new id, since each one reads the field
     * when it runs.
     */
    @Override
    public void setMsgId(String value) {
        this.serviceId = value;
    }

    @Override
    public void setOtherPuber(int value) {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove the callback to stop the handler from running when the activity is destroyed
        handler.removeCallbacks(refreshRunnable);
    }
}
