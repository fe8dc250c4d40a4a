/*
 * Lists Streamer entries as cards with a rounded, half-screen-wide avatar, a nick, a status label
 * chosen from the online code and, for some streamers, an offline-call animation. The list can be
 * filtered by nickname. allStreamers keeps the full list and shownStreamers the visible one:
 * performFiltering reads the first, publishResults replaces the second, and updateStreamers resets
 * both. A card tap opens StreamerPostMainActivity for that streamer, and a tap on the offline
 * animation asks the activity for its call-type dialog.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamerPostMainActivity;
import com.quareno.yesliveclient.StreamersActivity;
import com.quareno.yesliveclient.domain.Streamer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StreamerAdapter extends BaseAdapter implements Filterable {
    /**
     * Receives the showCallTypeDialog and showMessage calls made from row listeners.
     */
    private StreamersActivity activity;
    private Context context;
    private List shownStreamers;
    private List allStreamers;
    private LayoutInflater inflater;

    public StreamerAdapter(Context context, Map parameters, List streamers, StreamersActivity activity) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.activity = activity;
        this.allStreamers = streamers;
        this.shownStreamers = streamers;
    }

    public void updateStreamers(Map parameters, List streamers) {
        this.allStreamers = streamers;
        this.shownStreamers = streamers;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownStreamers.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                ArrayList filtered = new ArrayList();
                if (allStreamers == null) {
                    allStreamers = new ArrayList(shownStreamers); // keep a copy of the full list
                }
                if ((charSequence == null) || (charSequence.length() == 0)) {
                    results.count = allStreamers.size();
                    results.values = allStreamers;
                } else {
                    // set the Filtered result to return
                    charSequence = charSequence.toString().toLowerCase();
                    for (int i = 0; i < allStreamers.size(); i++) {
                        String nick = ((Streamer)allStreamers.get(i)).getNick().toLowerCase();
                        if (nick.contains(charSequence.toString())) {
                            filtered.add(allStreamers.get(i));
                        }
                    }

                    results.count = filtered.size();
                    results.values = filtered;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces only the visible list; allStreamers stays whole, so clearing the query
                // restores every streamer.
                shownStreamers = (ArrayList) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int i) {
        return shownStreamers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return shownStreamers.indexOf(getItem(i));
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        View view;
        StreamerViewHolder holder;
        if (convertView == null) {
            view = this.inflater.inflate(R.layout.item_streamer, null);
            holder = new StreamerViewHolder(
                    (ImageView) view.findViewById(R.id.avatar),
                    (TextView) view.findViewById(R.id.nick),
                    (TextView) view.findViewById(R.id.streamer_status),
                    (LottieAnimationView) view.findViewById(R.id.ic_bn),
                    (TextView) view.findViewById(R.id.viewers),
                    (ImageView) view.findViewById(R.id.ic_viewer),
                    (LottieAnimationView) view.findViewById(R.id.live_streamer),
                    (TextView) view.findViewById(R.id.label),
                    (LinearLayout)view.findViewById(R.id.viewer_layout),
                    (LinearLayout)view.findViewById(R.id.footer_layout)
            );
            view.setTag(holder);
        } else {
            holder = (StreamerViewHolder) convertView.getTag();
            view = convertView;
        }

        final Streamer item = (Streamer) this.getItem(i);
        holder.nickText.setText(item.getNick());
        // Screen metrics are read on every bind to size the avatar and its corner radius.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Converts 6 dp to pixels: at density 3.0 the radius is 18 px.
        int cornerRadius = Math.round(6 * displayMetrics.density);
        Glide.with(context)
                .load(item.getHeadPic())
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(cornerRadius)))
                .into(holder.avatar);
        // Makes the avatar a square of half the screen width minus 20 px, so a 1080 px wide screen
        // gives 520 by 520 px. The new RelativeLayout params replace any layout rules the avatar
        // had before.
        holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(displayMetrics.widthPixels / 2 - 20, displayMetrics.widthPixels / 2 - 20));
        // The animation and its tap handler appear only for a streamer that accepts offline calls
        // ("1") and is offline ("0"); the same test feeds the isAcceptOffline extra on click.
        if (item.getIsOfflineCall().equals("1") && item.getOnline().equals("0")) {
            holder.offlineAnimation.setVisibility(View.VISIBLE);
            holder.offlineAnimation.setAnimation(R.raw.offline);
            holder.offlineAnimation.loop(true);
            holder.offlineAnimation.playAnimation();
            holder.offlineAnimation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showCallTypeDialog(item);
                }
            });
        } else {
            holder.offlineAnimation.setVisibility(View.GONE);
        }
        // The footer is hidden on every bind, whatever the status.
        holder.footerLayout.setVisibility(View.GONE);
        // Codes "0", "4" and "5" get the offline look with a dimmed nick. Codes "6", "7" and "8"
        // get busy, voice or call labels with a white nick. Code "9" gets the public label and
        // shows the viewer count. Any other code changes none of these views.
        switch (item.getOnline()) {
            case "0":
            case "4":
            case "5": {
                holder.statusText.setText(this.context.getResources().getString(R.string.status_offline));
                holder.statusText.setBackgroundResource(R.drawable.label_offline);
                // In ARGB form, alpha 0x96 is 150 of 255, so the nick is white at about 59%
                // opacity.
                holder.nickText.setTextColor(Color.parseColor("#96ffffff"));

                holder.viewerLayout.setVisibility(View.GONE);
            }
            break;
            case "6":
                holder.statusText.setText(this.context.getResources().getString(R.string.status_busy));
                holder.statusText.setBackgroundResource(R.drawable.label_livemode);
                holder.nickText.setTextColor(Color.WHITE);

                holder.viewerLayout.setVisibility(View.GONE);
                break;
            case "7":
                holder.statusText.setText(this.context.getResources().getString(R.string.status_voice));
                holder.statusText.setBackgroundResource(R.drawable.label_voicemode);
                holder.nickText.setTextColor(Color.WHITE);

                holder.viewerLayout.setVisibility(View.GONE);
                break;
            case "8":
                holder.statusText.setText(this.context.getResources().getString(R.string.staus_call));
                holder.statusText.setBackgroundResource(R.drawable.label_call_status);
                holder.nickText.setTextColor(Color.WHITE);

                holder.viewerLayout.setVisibility(View.GONE);
                break;
            case "9": {
                holder.statusText.setText(this.context.getResources().getString(R.string.status_public));
                holder.statusText.setBackgroundResource(R.drawable.label_public_status2);
                holder.nickText.setTextColor(Color.WHITE);

                holder.viewerLayout.setVisibility(View.VISIBLE);
                holder.viewerText.setText(item.getRoomViewer());
            }
            break;

        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Looks up position i in shownStreamers at tap time, while the isAcceptOffline
                    // extra comes from the item captured at bind. Any exception, such as i falling
                    // outside a shorter filtered list, shows the failed_open_chatroom message
                    // instead.
                    Streamer streamer = (Streamer) shownStreamers.get(i);
                    Intent intent = new Intent(context, StreamerPostMainActivity.class);
                    intent.putExtra("puberid", streamer.getId());
                    intent.putExtra("isAcceptOffline", item.getIsOfflineCall().equals("1") && item.getOnline().equals("0"));
                    context.startActivity(intent);
                } catch (Exception e) {
                    activity.showMessage(context.getResources().getString(R.string.failed_open_chatroom));
                }
            }
        });
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are disabled, so card taps go only through the listener set in getView.
        return false;
    }

    /**
     * Caches the ten child views of one item_streamer card so that recycled cards skip the
     * lookups.
     */
    private class StreamerViewHolder {
        LinearLayout footerLayout;
        LinearLayout viewerLayout;
        ImageView avatar;
        TextView nickText;
        TextView statusText;
        LottieAnimationView offlineAnimation;
        TextView viewerText;
        ImageView viewerIcon;
        LottieAnimationView liveAnimation;
        TextView labelText;

        public StreamerViewHolder(ImageView avatar, TextView nickText, TextView statusText,
                                  LottieAnimationView offlineAnimation, TextView viewerText,
                                  ImageView viewerIcon, LottieAnimationView liveAnimation, TextView labelText,
                                  LinearLayout viewerLayout, LinearLayout footerLayout) {
            this.avatar = avatar;
            this.nickText = nickText;
            this.statusText = statusText;
            this.offlineAnimation = offlineAnimation;
            this.viewerText = viewerText;
            this.liveAnimation = liveAnimation;
            this.viewerIcon = viewerIcon;
            this.labelText = labelText;
            this.viewerLayout = viewerLayout;
            this.footerLayout = footerLayout;

        }
    }
}
