/*
 * Shows one streamer's profile as a dialog fragment. onCreateView inflates the layout and wires
 * the charge, close, gift, favourite, message and panel-toggle controls, and sets the status label
 * from the streamer's online code. It then starts an AsyncTask that fetches the streamer's info
 * JSON on a worker thread. On the UI thread, the task fills the nickname, the rate text and a
 * three-column grid of life pictures and videos. Bought items are found by searching
 * network.ServerApi.purchasedPicData and get their source rewritten to the video API URL.
 * setStreamer must be called before the view is created, because onCreateView reads the streamer
 * right away.
 */
package com.quareno.yesliveclient.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.google.android.material.snackbar.Snackbar;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamersActivity;
import com.quareno.yesliveclient.domain.Streamer;
import com.quareno.yesliveclient.views.MyVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamerProfileFragment2 extends DialogFragment {

    private Streamer streamer;
    public boolean isLoading = false;
    private String headPic;
    private View rootView;
    private RelativeLayout container;
    private ImageView favorView;
    private TextView nickView;
    private TextView statusView;
    private ImageView avatarView;
    private TextView titleView;
    private TextView chargeButton;
    private ImageView closeButton;
    private GridLayout lifePicGrid;
    private LinearLayout itemLayout;
    private TextView onlineButton;
    private ImageView giftButton;
    private ImageView messageButton;
    private TextView pointsView;
    /**
     * Static, so every instance shares this flag; only the toggle listener reads and flips it, and
     * it sets infoShown alongside it.
     */
    private static boolean infoVisible = true;
    private ImageView toggleView;
    private MyVideoView videoView;
    /**
     * infoShown always mirrors infoVisible, and it is public so other classes can read the current
     * state.
     */
    public static boolean infoShown = true;

    /**
     * Holds the JSONObject items built by bindStreamerInfo; it is cleared and refilled on each
     * bind, and this same list object is handed to PostImageDialogFragment when a cell is tapped.
     */
    private List lifePics = new ArrayList();
    private List pendingItems = new ArrayList();
    /**
     * Refers to this fragment, so anonymous listeners can pass it where `this` would be the
     * listener itself, for removal transactions and as the purchase listener.
     */
    private StreamerProfileFragment2 self = this;
    /**
     * Static flag set from outside; onResume removes the fragment when it is true and resets it
     * first, so it acts only once.
     */
    public static boolean dismissOnResume = false;
    /**
     * Kept so onDestroy can cancel the fetch, which stops the bind step from running on a
     * destroyed fragment.
     */
    private AsyncTask loadTask;

    /**
     * Must be called before the fragment's view is created; onCreateView dereferences the streamer
     * on many lines.
     */
    public void setStreamer(Streamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public int getTheme() {
        return R.style.StreamerInfo;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local rootView shadows the field; the field is only set later, when
        // loadStreamerInfo receives this view as the task parameter.
        View rootView = inflater.inflate(R.layout.streamer_profile, container);
        videoView = rootView.findViewById(R.id.profile_video);
        this.container = rootView.findViewById(R.id.profile_container);
        giftButton = rootView.findViewById(R.id.profile_gift);
        onlineButton = rootView.findViewById(R.id.online_button);
        toggleView = rootView.findViewById(R.id.profile_hide);
        messageButton = rootView.findViewById(R.id.profile_message);
        nickView = rootView.findViewById(R.id.profile_streamer_nick);
        statusView = rootView.findViewById(R.id.profile_status);
        favorView = rootView.findViewById(R.id.profile_streamer_favor);
        avatarView = rootView.findViewById(R.id.profile_streamer_avatar);
        titleView = rootView.findViewById(R.id.post_name);
        chargeButton = rootView.findViewById(R.id.post_charge);
        closeButton = rootView.findViewById(R.id.profile_streamer_close);
        lifePicGrid = rootView.findViewById(R.id.profile_streamer_pics);
        // The charge button shows the value held in network.ServerApi.point, and the title shows
        // network.ServerApi.nick.
        chargeButton.setText(network.ServerApi.point);
        chargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChargePage();
            }
        });
        titleView.setText(network.ServerApi.nick);

        // Refreshes network.ServerApi.purchasedPicData, which containsIdInFeed searches when the
        // grid is built.
        network.ServerApi.loadPurchasedPic(getActivity());

        // Without a head picture the fragment schedules its own removal; the commit is
        // asynchronous, so the rest of this method still runs.
        if (streamer.getHeadPic() == null) {
            getActivity().getFragmentManager().beginTransaction().remove(self).commit();
        }
        // The avatar URL is the yeslive_head_url resource string followed by the streamer's head
        // picture path.
        Glide.with(getActivity()).load(getResources().getString(R.string.yeslive_head_url) + streamer.getHeadPic()).into(avatarView);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GiftSelectFragment gifts = new GiftSelectFragment();
                gifts.setRoomId(streamer.getId());
                gifts.show(getFragmentManager(), "giftSelectFragment");
            }
        });
        favorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen from this fragment's streamer, but the favour flag is
                // written to the streamerMap entry with the same id. Adding calls
                // toggleStreamerDelete with 0, removing with 1, and Integer.parseInt throws if the
                // id is not numeric.
                if (streamer.getFavor() == 0) {
                    favorView.setImageResource(R.drawable.icon_heart_filled);
                    ((Streamer) StreamersActivity.streamerMap.get(streamer.getId())).setFavor(1);
                    StreamersActivity.favoriteStreamerMap.put(streamer.getId(), (Streamer) StreamersActivity.streamerMap.get(streamer.getId()));
                    network.ServerApi.toggleStreamerDelete(getActivity(), 0, Integer.parseInt(streamer.getId()), null, null, null);
                } else {
                    favorView.setImageResource(R.drawable.icon_heart);
                    ((Streamer) StreamersActivity.streamerMap.get(streamer.getId())).setFavor(0);
                    StreamersActivity.favoriteStreamerMap.remove(streamer.getId());
                    network.ServerApi.toggleStreamerDelete(getActivity(), 1, Integer.parseInt(streamer.getId()), null, null, null);
                }
            }
        });
        // The online code is compared as a string. "0" and "6" hide and disable the online button,
        // "7", "8" and "9" show it over different gradients, and any other value leaves the layout
        // defaults. A null code throws here.
        if (streamer.getOnline().equals("0")) {
            statusView.setText(R.string.streamer_status_six);
            onlineButton.setVisibility(View.INVISIBLE);
            onlineButton.setClickable(false);
        } else if (streamer.getOnline().equals("6")) {
            statusView.setText(R.string.streamer_status_one);
            onlineButton.setVisibility(View.INVISIBLE);
            onlineButton.setClickable(false);
        } else if (streamer.getOnline().equals("7")) {
            statusView.setText(R.string.streamer_status_two);
            statusView.setBackgroundResource(R.drawable.gradient_yellow);
            onlineButton.setVisibility(View.VISIBLE);
            onlineButton.setClickable(true);
            onlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a balance strictly above 5 passes: "5" or "4.5" shows the
                    // not-enough-money snackbar, and a non-numeric balance makes parseFloat throw.
                    if (Float.parseFloat(network.ServerApi.point)>5f ) {


                    } else {
                        Snackbar.make(StreamerProfileFragment2.this.container, R.string.no_enough_money, Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        } else if (streamer.getOnline().equals("8")) {
            statusView.setText(R.string.streamer_status_four);
            statusView.setBackgroundResource(R.drawable.gradient_green1);
            onlineButton.setClickable(true);
            onlineButton.setVisibility(View.VISIBLE);
            onlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Float.parseFloat(network.ServerApi.point)>5f ) {

                    } else {
                        Snackbar.make(StreamerProfileFragment2.this.container, R.string.no_enough_money, Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        } else if (streamer.getOnline().equals("9")) {
            statusView.setText(R.string.streamer_status_five);
            statusView.setBackgroundResource(R.drawable.gradient_red1);
            onlineButton.setClickable(true);
            onlineButton.setVisibility(View.VISIBLE);
            onlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
        // Only favour 1 switches to the filled heart; other values keep the layout's default icon.
        if (streamer.getFavor() == 1) {
            favorView.setImageResource(R.drawable.icon_heart_filled);
        }
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // infoVisible being true means the info panel is currently visible, so a click
                // hides it and swaps the arrow icon.
                if (infoVisible) {
                    // Qualified with the outer class because onCreateView's parameter is also
                    // named container.
                    StreamerProfileFragment2.this.container.setVisibility(View.INVISIBLE);
                    toggleView.setImageResource(R.drawable.icon_up);
                    infoVisible = false;
                    infoShown = false;
                } else {
                    StreamerProfileFragment2.this.container.setVisibility(View.VISIBLE);
                    toggleView.setImageResource(R.drawable.icon_down);
                    infoVisible = true;
                    infoShown = true;
                }
            }
        });
        // Captured as a final local so the message listener can start the activity with it.
        final Context context = getActivity();

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the streamer id, head picture and nick under the keys room, pic and
                // username.
                Intent intent = new Intent(context, MessageDetailActivity.class);
                intent.putExtra("room", streamer.getId());
                intent.putExtra("pic", streamer.getHeadPic());
                intent.putExtra("username", streamer.getNick());
                context.startActivity(intent);
            }
        });


        if (streamer == null) {
            return rootView;
        }
        // The inflated view is the task's only parameter, and it becomes the rootView field used
        // by the bind step.
        loadTask = createLoadTask();
        loadTask.execute(new View[]{rootView});

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Drops view and list references. cancel(true) may interrupt the fetch, and a cancelled
        // AsyncTask calls onCancelled instead of onPostExecute, so bindStreamerInfo never touches
        // these nulled fields.
        rootView = null;
        lifePics = null;
        pendingItems.clear();
        pendingItems = null;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset before the removal so later resumes of any instance are not dismissed
        // again.
        if (dismissOnResume) {
            dismissOnResume = false;
            getActivity().getFragmentManager().beginTransaction().remove(self).commit();
        }
    }

    public void openChargePage() {
        Intent intent = new Intent(getActivity(), ChargeActivity.class);
        startActivity(intent);
    }


    /**
     * Builds a raw AsyncTask. doInBackground runs loadStreamerInfo off the main thread, and
     * onPostExecute passes its JSONObject to bindStreamerInfo on the UI thread.
     */
    public AsyncTask createLoadTask() {
        return new AsyncTask() {
            // Requests yeslive_info_api plus the streamer id and parses the reply. Any failure is
            // printed and yields null.
            protected JSONObject loadStreamerInfo(View... v) {
                rootView = v[0];
                JSONObject json = null;
                try {
                    json = new JSONObject(network.ServerApi.fetchStreamerInfo(
                            getResources().getString(R.string.yeslive_info_api) + streamer.getId(), getActivity()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return json;
            }

            // Clears the list and the grid first, so a second bind does not duplicate cells. A
            // null JSON throws at the first getString and is caught below, which leaves the grid
            // empty.
            protected void bindStreamerInfo(JSONObject json) {
                super.onPostExecute(json);
                lifePics.clear();
                lifePicGrid.removeAllViews();
                nickView = rootView.findViewById(R.id.profile_streamer_nick);
                pointsView = rootView.findViewById(R.id.profile_streamer_points);

                try {
                    nickView.setText(json.getString("nick"));
                    // Both rates are multiplied by 60 and concatenated as doubles: one_point "1.5"
                    // gives "90.0", multi_point "2" gives "120.0".
                    pointsView.setText(String.format(getResources().getString(R.string.points_two), "" + Double.parseDouble(json.getString("one_point")) * 60, "" + Double.parseDouble(json.getString("multi_point")) * 60));
                    headPic = json.getString("headpic");
                    // life_pic is itself a JSON string holding an array, so it is parsed a second
                    // time, and each element is parsed again from its string form.
                    JSONArray array = new JSONArray(json.getString("life_pic"));
                    List removedList = new ArrayList();
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject item = new JSONObject(array.getString(i));
                        // Sources without ".mp4" are kept whatever their price. If their id
                        // appears in the purchased data, src is replaced by yeslive_video_api plus
                        // the id.
                        if (!item.getString("src").contains(".mp4")) {
                            if (containsIdInFeed(item.getString("id"))) {
                                item.put("src", getResources().getString(R.string.yeslive_video_api) + item.getInt("id"));
                                lifePics.add(item);
                            } else {
                                lifePics.add(item);
                            }
                            continue;
                        }

                        // free videos are not listed
                        if (item.getString("price").equals("0")) {
                            continue;
                        }

                        // Only priced .mp4 items reach here, and they get the same
                        // purchased-source rewrite as pictures.
                        if (containsIdInFeed(item.getString("id"))) {
                            item.put("src", getResources().getString(R.string.yeslive_video_api) + item.getInt("id"));
                            lifePics.add(item);
                        } else {
                            lifePics.add(item);
                        }

                    }


                    // Row count is the ceiling of size/3: 6 items give 2 rows, 7 give 2 + 1 = 3,
                    // and 0 items give 0.
                    if (lifePics.size() % 3 == 0) {
                        lifePicGrid.setRowCount(lifePics.size() / 3);
                    } else {
                        lifePicGrid.setRowCount((lifePics.size() / 3) + 1);
                    }
                    for (int i = 0; i < lifePics.size(); ++i) {
                        itemLayout = new LinearLayout(getActivity());

                        // Each cell is a square a third of the screen width; on a 1080-pixel
                        // screen that is 360 by 360.
                        itemLayout.setLayoutParams(new RelativeLayout.LayoutParams(StreamersActivity.screenWidth / 3, StreamersActivity.screenWidth / 3));

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, 300);
                        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(300,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams buyParams = new RelativeLayout.LayoutParams(128, 128);
                        layoutParams.setMargins(8, 0, 0, 8);
                        textParams.setMargins(8, 0, 0, 8);
                        textParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        buyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        buyParams.addRule(RelativeLayout.CENTER_VERTICAL);

                        GridLayout.LayoutParams picParams = new GridLayout.LayoutParams();
                        picParams.width = StreamersActivity.screenWidth / 3;
                        picParams.height = StreamersActivity.screenWidth / 3;
                        // An UNDEFINED start with weight 1 lets GridLayout place cells in order
                        // and share column space evenly.
                        picParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                        picParams.setMargins(8, 0, 0, 8);
                        final ImageView view = new ImageView(getActivity());
                        final TextView textView = new TextView(getActivity());
                        ImageView buyImageView = null;

                        // A price of 0 gets the fixed free label. Any other price adds a purchase
                        // icon faded to alpha 0.2 and a label such as "$30".
                        if (((JSONObject) lifePics.get(i)).getInt("price") == 0) {
                            textView.setText("免費");
                        } else {
                            buyImageView = new ImageView(getActivity());
                            buyImageView.setLayoutParams(buyParams);
                            buyImageView.setAlpha(0.2f);
                            buyImageView.setImageResource(R.drawable.icon_purchase);
                            textView.setText("$" + ((JSONObject) lifePics.get(i)).getInt("price"));
                        }
                        // A source containing ".php" replaces the label with the lock string and,
                        // further down, keeps the purchase icon out of the cell.
                        if (((JSONObject) lifePics.get(i)).getString("src").contains(".php")) {
                            textView.setText(getResources().getString(R.string.lock));
                        }
                        view.setLayoutParams(picParams);
                        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        view.setAdjustViewBounds(false);
                        textView.setLayoutParams(textParams);
                        textView.setBackgroundResource(R.color.semiTransparentBlack);
                        textView.setTextColor(Color.WHITE);
                        textView.setGravity(Gravity.CENTER);
                        GlideUrl glideUrl;
                        // Sources containing "php" are loaded through a GlideUrl that sends
                        // network.ServerApi.cookie as the cookie header. Sources containing "mp4"
                        // are loaded as a bitmap under StreamersActivity.photoUrl, and all others
                        // under the head base URL.
                        if (((JSONObject) lifePics.get(i)).getString("src").contains("php")) {
                            Headers headers = new Headers() {
                                @Override
                                public Map getHeaders() {
                                    Map headerMap = new HashMap<>();
                                    headerMap.put("cookie", network.ServerApi.cookie);
                                    return headerMap;
                                }
                            };
                            glideUrl = new GlideUrl(((JSONObject) lifePics.get(i)).getString("src"), headers);
                            Glide.with(getActivity()).load(glideUrl).into(view);
                        } else if (((JSONObject) lifePics.get(i)).getString("src").contains("mp4")) {
                            Glide.with(getActivity()).asBitmap()
                                    .load(StreamersActivity.photoUrl + ((JSONObject) lifePics.get(i)).getString("src")).into(view);
                        } else {
                            Glide.with(getActivity()).load(getResources().getString(R.string.yeslive_head_url) + ((JSONObject) lifePics.get(i)).getString("src")).into(view);
                        }
                        // Copied into a final local so each cell's listener keeps its own index.
                        final int position = i;
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Opens the viewer at this cell's index over the whole lifePics
                                // list, with this fragment as purchase listener and rootView as
                                // the purchase view.
                                PostImageDialogFragment dialog = new PostImageDialogFragment();
                                dialog.setStartIndex(position);
                                dialog.setItems(lifePics);
                                dialog.setContext(getActivity());
                                dialog.setPurchaseListener(self);
                                dialog.setPurchaseView(rootView);
                                dialog.show(getFragmentManager(), "streamerInfoImageFragment");
                            }
                        });

                        // Children are added as image, then the optional buy icon, then the label,
                        // all gravitated to the bottom of the cell.
                        itemLayout.setGravity(Gravity.BOTTOM);
                        itemLayout.addView(view);

                        if (buyImageView != null) {
                            if (!((JSONObject) lifePics.get(i)).getString("src").contains(".php")) {
                                itemLayout.addView(buyImageView);
                            }
                        }
                        itemLayout.addView(textView);

                        lifePicGrid.addView(itemLayout);
                    }


                } catch (Exception e) {

                }

            }


            @Override
            protected Object doInBackground(Object[] params) {
                // params[0] is the view passed to execute in onCreateView.
                return loadStreamerInfo((View) params[0]);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Object o) {
                bindStreamerInfo((JSONObject) o);
            }
        };
    }




    /**
     * A plain substring search on the text of purchasedPicData for "id":"<id>". The quotes keep id
     * 42 from matching "id":"142", and a numeric form such as "id":42 would not match at all.
     */
    private boolean containsIdInFeed(String id) {
        return (network.ServerApi.purchasedPicData.toString().contains("\"id\":\"" + id + "\""));
    }

}
