/*
 * Shows one streamer's profile and wires its buttons, all from onCreateView. setStreamerId,
 * setStreamer and setPostActivity must be called before the view is created: the id is parsed as
 * an int and used as a map key, the streamer supplies the header and status, and the host activity
 * is handed to every network call. Network work goes through network.ServerApi, which gets this
 * fragment and the host activity. Favorite state is shared with other screens through the static
 * StreamersActivity.streamerMap and favoriteStreamerMap. The balance is the static ServerApi.point
 * string.
 */
package com.quareno.yesliveclient.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamerPostMainActivity;
import com.quareno.yesliveclient.StreamersActivity;
import com.quareno.yesliveclient.domain.Streamer;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Streamer profile panel with gift, favorite and status buttons
 * and an expandable information panel with the mute and block toggles.
 */
public class StreamerProfileFragment extends Fragment {

    // ==================== Public state ====================
    public String streamerId;
    public String theme;
    public String muteState;    // toggled between "1" and "0"
    public String blockState;   // toggled between "1" and "0"

    // ==================== UI widgets ====================
    public ImageView backButton;
    public CircleImageView avatarImage;
    public ImageView headerImage;
    public TextView nickName;
    public TextView statusButton;
    public TextView levelText;
    public TextView fansText;
    public TextView followText;
    public TextView balanceText;
    public TextView favorButton;
    public ImageView giftButton;
    public ImageView panelToggle;
    public ImageView muteMark;
    public ImageView blockMark;
    public TextView blockButton;
    public TextView muteButton;
    public SwipeRefreshLayout swipeRefresh;

    // ==================== Private state ====================
    private LinearLayout infoPanel;
    private RelativeLayout headerLayout;
    private StreamerPostMainActivity postActivity;
    /**
     * Its id, nick, head picture and online code drive the header, the mute and block calls, the
     * gift dialog and the status button, so it must be non-null before onCreateView.
     */
    private Streamer streamer;
    /**
     * Looked up again from StreamersActivity.streamerMap on each favorite tap, so the favor flag
     * comes from that shared map and not from streamer.
     */
    private Streamer favorStreamer;
    /**
     * elapsedRealtime of the last accepted status tap; the starting 0 lets the first tap through
     * because time since boot is far above 1000 ms.
     */
    private long lastClickTime = 0;

    // ==================== Setters ====================

    public void setFreeRoom(String freeRoom) {
        // Writes into the host activity, so setPostActivity must have run first.
        postActivity.freeRoom = freeRoom;
    }

    public void setStreamerId(String id) {
        // Must be numeric text: onCreateView parses it with Integer.parseInt, and it is also the
        // key for StreamersActivity.streamerMap.
        this.streamerId = id;
    }

    public void setStreamer(Streamer streamer) {
        this.streamer = streamer;
    }

    public void setPostActivity(StreamerPostMainActivity activity) {
        this.postActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_streamer_profile, container, false);

        // Bind views from layout
        backButton = view.findViewById(R.id.profile_back_btn);
        favorButton = view.findViewById(R.id.profile_favor_btn);
        giftButton = view.findViewById(R.id.profile_gift_btn);
        nickName = view.findViewById(R.id.profile_nickname);
        avatarImage = view.findViewById(R.id.profile_avatar);
        headerImage = view.findViewById(R.id.profile_header_bg);
        statusButton = view.findViewById(R.id.profile_status_btn);
        levelText = view.findViewById(R.id.profile_level_text);
        fansText = view.findViewById(R.id.profile_fans_text);
        followText = view.findViewById(R.id.profile_follow_text);
        balanceText = view.findViewById(R.id.profile_balance_text);
        headerLayout = view.findViewById(R.id.profile_header_layout);
        panelToggle = view.findViewById(R.id.profile_panel_toggle);
        infoPanel = view.findViewById(R.id.profile_info_panel);
        muteButton = view.findViewById(R.id.profile_option_one);
        blockButton = view.findViewById(R.id.profile_option_two);
        muteMark = view.findViewById(R.id.profile_red_col);
        blockMark = view.findViewById(R.id.profile_more_btn);

        swipeRefresh = view.findViewById(R.id.profile_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the profile, then clears the spinner at once instead of waiting for the
                // reply.
                network.ServerApi.loadStreamerInfo(getActivity(), streamer, StreamerProfileFragment.this, postActivity);
                swipeRefresh.setRefreshing(false);
            }
        });

        // Swipe gestures are only handled for streamer IDs below 10000
        if (Integer.parseInt(streamerId) < 10000) {
            // Sorts each finished gesture on the refresh layout into tap, long press or vertical
            // swipe, using the down and up points and times kept in the fields below.
            swipeRefresh.setOnTouchListener(new View.OnTouchListener() {
                float downX = 0;
                float downY = 0;
                long downTime = 0;
                float upX = 0;
                float upY = 0;
                long upTime = 0;
                // Gestures of 1800 ms or longer count as long presses.
                float clickTimeout = 1800;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Returning true on ACTION_DOWN keeps the rest of the gesture, including
                        // ACTION_UP, coming to this listener.
                        case MotionEvent.ACTION_DOWN: {
                            downX = event.getX();
                            downY = event.getY();
                            downTime = System.currentTimeMillis();
                            return true;
                        }
                        case MotionEvent.ACTION_UP: {
                            upX = event.getX();
                            upY = event.getY();
                            upTime = System.currentTimeMillis();
                            // && binds tighter than ||, so a gesture is ignored when it moves
                            // under 16 px on both axes within 1800 ms, or when it lasts 1800 ms or
                            // more whatever the movement. Example: down at y=500, up at y=300
                            // after 400 ms gives a 200 px move in a short time, so it counts as a
                            // swipe.
                            if (Math.abs(upX - downX) < 16
                                    && Math.abs(upY - downY) < 16
                                    && (upTime - downTime < clickTimeout)
                                    || (upTime - downTime >= clickTimeout)) {
                                // Tap or long press: ignored
                            } else {
                                // Only vertical direction decides the action. In the example above
                                // downY 500 is greater than upY 300, so the second tab of the host
                                // activity is clicked.
                                if (upY > downY) {
                                    // Swipe down - stop refreshing
                                    swipeRefresh.setRefreshing(false);
                                } else if (downY > upY) {
                                    // Swipe up - switch to the second tab
                                    postActivity.secondTab.performClick();
                                }
                            }
                            // Returning false lets the layout's own touch handling also see this
                            // event.
                            return false;
                        }
                    }
                    // Move and other actions are left to the layout's own handling.
                    return false;
                }
            });
        }

        // Hide info panel by default with slide-out animation
        infoPanel.animate().alpha(0).translationY(600).setDuration(200);

        // Shows the same balance string that the status button later parses as a float.
        balanceText.setText(network.ServerApi.point);

        // Nick and avatar come at once from the local streamer object; the server load fills in
        // the rest through this fragment.
        network.ServerApi.loadStreamerInfo(getActivity(), streamer, this, postActivity);
        nickName.setText(streamer.getNick());
        Glide.with(this).load(streamer.getHeadPic()).into(avatarImage);

        // ==================== Back button ====================
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        // ==================== Panel toggle ====================
        panelToggle.setOnClickListener(new View.OnClickListener() {
            // True means the panel is hidden and the next tap will show it; the panel starts
            // hidden, so the first tap slides it in.
            boolean expanded = true;

            @Override
            public void onClick(View v) {
                if (expanded) {
                    infoPanel.animate().alpha(1).translationY(0).setDuration(200);
                    expanded = false;
                } else {
                    // Hiding slides the panel down by its measured height, while the first hide in
                    // onCreateView uses a fixed 600 px before any layout pass.
                    infoPanel.animate().alpha(0).translationY(infoPanel.getHeight()).setDuration(200);
                    expanded = true;
                }
            }
        });

        // ==================== Option toggles ====================
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // muteState must be set before the first tap; a null value throws here. The
                // first argument "0" picks mute and the second is the new value.
                if (muteState.equals("1")) {
                    network.ServerApi.updateLevelStatusFragment(getContext(), streamer.getId(), "0", "0", StreamerProfileFragment.this);
                    muteState = "0";
                } else {
                    network.ServerApi.updateLevelStatusFragment(getContext(), streamer.getId(), "0", "1", StreamerProfileFragment.this);
                    muteState = "1";
                }
            }
        });

        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first argument "1" picks block; local state flips immediately without
                // waiting for the server reply.
                if (blockState.equals("1")) {
                    network.ServerApi.updateLevelStatusFragment(getContext(), streamer.getId(), "1", "0", StreamerProfileFragment.this);
                    blockState = "0";
                } else {
                    network.ServerApi.updateLevelStatusFragment(getContext(), streamer.getId(), "1", "1", StreamerProfileFragment.this);
                    blockState = "1";
                }
            }
        });

        // ==================== Favorite button ====================
        try {
            // If the id has no entry, getFavor throws, the catch swallows it, and the button keeps
            // its layout text and icon.
            favorStreamer = (Streamer) StreamersActivity.streamerMap.get(streamerId);
            // A favor of 0 means not yet a favorite, so the button offers to add one with an empty
            // heart.
            if (favorStreamer.getFavor() == 0) {
                favorButton.setText(getResources().getString(R.string.streamer_info_favor));
                Drawable topDrawable = getResources().getDrawable(R.drawable.ic_baseline_favorite_border_24);
                favorButton.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);
            } else {
                favorButton.setText(getResources().getString(R.string.streamer_info_un_favor));
                Drawable topDrawable = getResources().getDrawable(R.drawable.ic_baseline_favorite_24);
                favorButton.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);
            }
        } catch (Exception ex) {
            // Ignore
        }

        favorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Read again on each tap so changes made by other screens to the shared map
                    // are seen.
                    favorStreamer = (Streamer) StreamersActivity.streamerMap.get(streamerId);
                    if (favorStreamer.getFavor() == 0) {
                        favorButton.setText(getResources().getString(R.string.streamer_info_un_favor));
                        Drawable topDrawable = getResources().getDrawable(R.drawable.ic_baseline_favorite_24);
                        favorButton.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);
                        ((Streamer) StreamersActivity.streamerMap.get(favorStreamer.getId())).setFavor(1);
                        // The shared maps are updated before the server call, so other screens see
                        // the new favorite at once whatever the reply.
                        StreamersActivity.favoriteStreamerMap.put(favorStreamer.getId(), StreamersActivity.streamerMap.get(favorStreamer.getId()));
                        // Add to favorites: action 0
                        network.ServerApi.toggleStreamerDelete(getActivity(), 0,
                                Integer.parseInt(favorStreamer.getId()), null, null, null);
                    } else {
                        favorButton.setText(getResources().getString(R.string.streamer_info_favor));
                        Drawable topDrawable = getResources().getDrawable(R.drawable.ic_baseline_favorite_border_24);
                        favorButton.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);
                        ((Streamer) StreamersActivity.streamerMap.get(favorStreamer.getId())).setFavor(0);
                        // Removing leaves the streamer in streamerMap with favor 0; only the
                        // favorites map drops it.
                        StreamersActivity.favoriteStreamerMap.remove(favorStreamer.getId());
                        // Remove from favorites: action 1
                        network.ServerApi.toggleStreamerDelete(getActivity(), 1,
                                Integer.parseInt(favorStreamer.getId()), null, null, null);
                    }
                    // Runs after either branch to reload the profile.
                    network.ServerApi.loadStreamerInfo(getActivity(), favorStreamer, StreamerProfileFragment.this, postActivity);
                } catch (Exception ex) {
                    // Ignore
                }
            }
        });

        // ==================== Gift button ====================
        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the host activity and the streamer id as its room id.
                GiftSelectFragment giftDialog = new GiftSelectFragment();
                giftDialog.setStreamerActivity(postActivity);
                giftDialog.setRoomId(streamer.getId());
                // Uses the platform fragment manager of the activity, not the support manager, so
                // GiftSelectFragment must be a platform dialog fragment.
                giftDialog.show(getActivity().getFragmentManager(), "giftSelectFragment");
            }
        });

        // ==================== Status button ====================
        if (streamer.getOnline().equals("0")) {
            // Online codes map to labels and colors: "0" offline, "6" online, "7" exclusive room,
            // "8" single room, "9" phone appointment. Any other code leaves the button as the
            // layout defines it.
            statusButton.setText(R.string.offline);
            statusButton.setBackgroundResource(R.drawable.gray_rounded);
        } else if (streamer.getOnline().equals("6")) {
            statusButton.setText(R.string.online);
            statusButton.setBackgroundResource(R.drawable.green_rounded);
        } else if (streamer.getOnline().equals("7")) {
            statusButton.setText(R.string.exclusive_room);
            statusButton.setBackgroundResource(R.drawable.orange_rounded);
        } else if (streamer.getOnline().equals("8")) {
            statusButton.setText(R.string.single_room);
            statusButton.setBackgroundResource(R.drawable.red_rounded);
        } else if (streamer.getOnline().equals("9")) {
            statusButton.setText(R.string.phone_appointment);
            statusButton.setBackgroundResource(R.drawable.cyan_rounded);
        }

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevent double-click within 1 second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                // Only accepted taps update the time. Example: taps at 10000 and 10600 ms make the
                // second one ignored; a tap at 11100 ms is let through.
                lastClickTime = SystemClock.elapsedRealtime();

                // Single and exclusive rooms need a balance strictly above 5: a point of "5" shows
                // the snackbar, "5.5" goes ahead.
                if (streamer.getOnline().equals("8")) {
                    // Single room - requires a balance above 5
                    if (Float.parseFloat(network.ServerApi.point) > 5) {
                        // The status refresh gets the streamer, the host activity and this
                        // fragment.
                        network.ServerApi.refreshStreamerStatus(getActivity(), streamer, postActivity, StreamerProfileFragment.this);
                    } else {
                        Snackbar.make(statusButton, R.string.balance_less_than_5, Snackbar.LENGTH_LONG).show();
                    }
                } else if (streamer.getOnline().equals("7")) {
                    // Exclusive room - requires a balance above 5
                    if (Float.parseFloat(network.ServerApi.point) > 5) {
                        network.ServerApi.refreshStreamerStatus(getActivity(), streamer, postActivity, StreamerProfileFragment.this);
                    } else {
                        Snackbar.make(statusButton, R.string.balance_less_than_5, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    // Other statuses - no balance check
                    network.ServerApi.refreshStreamerStatus(getActivity(), streamer, postActivity, StreamerProfileFragment.this);
                }
            }
        });

        // The returned view is not yet attached; the host places it in the container.
        return view;
    }
}
