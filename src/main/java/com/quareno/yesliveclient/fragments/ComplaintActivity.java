package com.quareno.yesliveclient.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.ComplaintAdapter;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.domain.Complaint;

import java.util.ArrayList;

/**
 * Customer-service threads (complaints): the list comes from ServerApi.fetchComplaints, a row opens
 * ComplaintDetailActivity, and the box at the bottom files a new complaint.
 */
public class ComplaintActivity extends AppCompatActivity {
    private ImageView backButton;
    private SwipeRefreshLayout complaintRefresh;
    private RecyclerView complaintList;
    private TextView emptyText;
    private EditText complaintInput;
    private Button sendButton;
    private ComplaintAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);

        backButton = (ImageView) findViewById(R.id.back_icon);
        complaintRefresh = (SwipeRefreshLayout) findViewById(R.id.complaint_refresh);
        complaintList = (RecyclerView) findViewById(R.id.complaint_list);
        emptyText = (TextView) findViewById(R.id.empty_text);
        complaintInput = (EditText) findViewById(R.id.complaint_input);
        sendButton = (Button) findViewById(R.id.send_button);

        // Starts empty; onResume, which always follows onCreate, does the first fetch.
        adapter = new ComplaintAdapter(this, new ArrayList<Complaint>());
        complaintList.setLayoutManager(new LinearLayoutManager(this));
        complaintList.setAdapter(adapter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        complaintRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        network.ServerApi.fetchComplaints(ComplaintActivity.this, adapter, complaintRefresh, emptyText);
                        // The spinner stops right after fetchComplaints returns, whether or not
                        // the list has arrived yet.
                        complaintRefresh.setRefreshing(false);
                    }
                }
        );

        // A new complaint is a reply to no thread yet (service id "0"); the server opens a thread and
        // the list is fetched again.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text is not sent; other text goes out untrimmed.
                if (complaintInput.getText().toString().trim().length() > 0) {
                    network.ServerApi.sendServiceReply(ComplaintActivity.this, "0", complaintInput.getText().toString(), null, adapter);
                    // Cleared once the text has been handed to sendServiceReply.
                    complaintInput.setText("");
                    // The reply's own refetch leaves the list's visibility alone, and the list is
                    // no longer empty.
                    complaintRefresh.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from a thread, so its unread count is brought up to date.
        network.ServerApi.fetchComplaints(this, adapter, complaintRefresh, emptyText);
    }
}
