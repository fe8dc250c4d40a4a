/*
 * Supplies gift rows for a list or grid: each row shows a gift's image, point price and name from
 * a GiftObj, and a tap forwards the gift to the host screen the adapter was built with. The first
 * constructor serves a stream room screen, which gets the row position and room id. The second
 * serves a streamer screen and a message detail screen, which get the gift's text, numeric id,
 * room id and animation value, and then the listener closes the gift panel. The room id is shared
 * state set through setRoomId and read at tap time.
 */
package app.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamRoomActivity;
import com.quareno.yesliveclient.StreamerPostMainActivity;
import com.quareno.yesliveclient.domain.GiftObj;
import com.quareno.yesliveclient.fragments.MessageDetailActivity;

import java.util.List;

import helper.GiftSendListener;

public class GiftAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Raw list expected to hold GiftObj items; getView casts each element to GiftObj.
     */
    private List gifts;
    private String roomId;
    private StreamRoomActivity streamRoomActivity;
    private StreamerPostMainActivity streamerActivity;
    private MessageDetailActivity messageActivity;
    /**
     * Only the second constructor sets this, and the click handler calls it only on the branches
     * whose activity that constructor also sets.
     */
    private GiftSendListener listener;

    public GiftAdapter(Context context, List gifts, StreamRoomActivity streamRoomActivity) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.gifts = gifts;
        this.streamRoomActivity = streamRoomActivity;
    }

    public GiftAdapter(Context context, List gifts, GiftSendListener listener, StreamerPostMainActivity streamerPostMainActivity, MessageDetailActivity messageDetailActivity) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.gifts = gifts;
        this.streamerActivity = streamerPostMainActivity;
        this.messageActivity = messageDetailActivity;
        this.listener = listener;
    }

    public String getRoomId() {
        return roomId;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are not enabled as list items, so the parent's item-click handling does not fire;
        // taps reach the listener each row sets on itself in getView.
        return false;
    }

    @Override
    public int getCount() {
        return this.gifts.size();
    }

    @Override
    public Object getItem(int position) {
        return gifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first equal element, so if the list holds equal gifts, later ones
        // get the index of the first.
        return gifts.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so convertView is not reused and each row gets its
        // own holder and click listener.
        View view = this.inflater.inflate(R.layout.layout_gift_item, null);
        GiftViewHolder viewHolder = new GiftViewHolder(
                (ImageView) view.findViewById(R.id.giftImage),
                (TextView) view.findViewById(R.id.giftCoinText),
                (TextView) view.findViewById(R.id.giftNameText)
        );
        view.setTag(viewHolder);

        final GiftObj giftObj = (GiftObj) this.getItem(position);
        viewHolder.priceText.setText(giftObj.getPoint() + " 金幣");
        viewHolder.nameText.setText(giftObj.getText());

        Uri image = Uri.parse(giftObj.getImg());
        Glide.with(context)
                .load(image)
                .into(viewHolder.image);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (streamRoomActivity != null) {
                    streamRoomActivity.showGiftConfirmDialog(position, roomId);
                }
                if (streamerActivity != null) {
                    // The gift id is stored as a string and parsed to int here; a non-numeric id
                    // throws NumberFormatException out of the click handler.
                    streamerActivity.showGiftMessageDialog(giftObj.getText(), Integer.parseInt(((GiftObj)gifts.get(position)).getId()), roomId, giftObj.getAni());
                    listener.closePanel();
                }
                if (messageActivity != null) {
                    messageActivity.showConfirmDialog(giftObj.getText(), Integer.parseInt(((GiftObj)gifts.get(position)).getId()), roomId, giftObj.getAni());
                    listener.closePanel();
                }
            }
        });
        return view;
    }

    private class GiftViewHolder {
        ImageView image;
        TextView priceText;
        TextView nameText;

        public GiftViewHolder(ImageView image, TextView priceText, TextView nameText) {
            this.image = image;
            this.priceText = priceText;
            this.nameText = nameText;
        }
    }

    /**
     * Replaces the backing list and asks the attached view to redraw, after which getCount reports
     * the new list's size.
     */
    public void setGifts(List gifts) {
        this.gifts = gifts;
        notifyDataSetChanged();
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

}
