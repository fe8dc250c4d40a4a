/*
 * Backs a gift grid: getView binds each GiftHougong to a recycled gift_entry cell with its points,
 * image and two badges. A tap on the cell either sends the gift through the room activity or opens
 * a value dialog. Badge visibility reads the static hougongIds and giftTimerActive of
 * StreamRoomActivityHougong, and each bind also writes the shared toyGiftListed flag. updateItems
 * swaps the whole list and triggers a rebind.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamRoomActivityHougong;
import com.quareno.yesliveclient.domain.GiftHougong;
import com.quareno.yesliveclient.fragments.GiftDialogFragment;
import com.quareno.yesliveclient.fragments.GiftGridDialog;

import java.util.List;

public class GiftAdapter2 extends BaseAdapter {
    /**
     * Static, so the flag is shared by every instance and survives the adapter; each bind sets it
     * to whether the shown list holds a toy gift.
     */
    public static boolean toyGiftListed = false;

    /**
     * Raw list; each element is cast to GiftHougong in getView, so any other element type fails
     * there.
     */
    private List items;
    private LayoutInflater inflater;
    private StreamRoomActivityHougong activity;
    private GiftGridDialog fragment;
    private Context context;

    /**
     * activity and fragment are passed on to every send and every dialog; context must be an
     * Activity for the cast in showGiftDialog.
     */
    public GiftAdapter2(Context context, List items, StreamRoomActivityHougong activity, GiftGridDialog fragment) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * Maps five indices to the second argument of activity.sendGift: 777771 passes 1, 777772 and
     * 777773 pass 5, 777774 passes 10 and 777775 passes 30. Any other index matches no case, and
     * nothing is sent.
     */
    private void sendGift(final GiftHougong gift) {
        switch (gift.getIndex()) {
            case 777771: {
                activity.sendGift(gift, 1, fragment);
            }
            break;

            case 777772:
            case 777773: {
                activity.sendGift(gift, 5, fragment);
            }
            break;

            case 777774: {
                activity.sendGift(gift, 10, fragment);
            }
            break;

            case 777775: {
                activity.sendGift(gift, 30, fragment);
            }
            break;

        }
    }

    /**
     * Hands the gift, the grid fragment as sender and the room activity to the dialog; the cast
     * throws ClassCastException if the adapter was built with a context that is not an Activity.
     */
    private void showGiftDialog(GiftHougong gift) {
        GiftDialogFragment dialog = new GiftDialogFragment();
        dialog.setGift(gift);
        dialog.setSender(fragment);
        dialog.setRoomActivity(activity);
        dialog.show(((Activity) context).getFragmentManager(), "askGiftValueFragment");
    }

    public void updateItems(List items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Taken from indexOf, so it equals i unless an equal item sits earlier in the list.
        return items.indexOf(getItem(i));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GiftViewHolder holder;
        View itemView;

        if (view == null) {
            // The holder is cached in the tag so that recycled cells skip the four findViewById
            // lookups.
            itemView = this.inflater.inflate(R.layout.gift_entry, null);
            holder = new GiftViewHolder(
                    (ImageView) itemView.findViewById(R.id.giftImage),
                    (TextView) itemView.findViewById(R.id.pointsText),
                    (ImageView) itemView.findViewById(R.id.toyBadge),
                    (ImageView) itemView.findViewById(R.id.selectedBadge)
            );
            itemView.setTag(holder);
        } else {
            holder = (GiftViewHolder) view.getTag();
            itemView = view;
        }

        final GiftHougong gift = (GiftHougong) this.getItem(i);
        // Joining with "" turns the points into text; an int passed to setText would be read as a
        // string resource id.
        holder.pointsText.setText("" + gift.getPoints());
        Glide.with(this.context)
                .load(gift.getImgUrl())
                .into(holder.giftImage);

        // Both badges are hidden first, so a recycled cell shows only its own gift's badge.
        holder.toyBadge.setVisibility(View.GONE);
        holder.selectedBadge.setVisibility(View.GONE);
        // A matching gift's badge follows the list shown, not the rows bound before it.
        toyGiftListed = false;
        // Scans every item on each bind, so the flag reflects the whole list; binding all n rows
        // costs n*n checks.
        for (Object item : items) {
            if (((GiftHougong) item).getToy() == 1) {
                toyGiftListed = true;
            }
        }
        // A toy gift shows toyBadge only while giftTimerActive is false.
        if (gift.getToy() == 1) {
            if (StreamRoomActivityHougong.giftTimerActive) {
                holder.toyBadge.setVisibility(View.GONE);
            } else {
                holder.toyBadge.setVisibility(View.VISIBLE);
            }
            toyGiftListed = true;
        } else {
            // Each non-matching entry hides toyBadge, and selectedBadge is only shown on a match.
            for (int idx = 0; idx < StreamRoomActivityHougong.hougongIds.length; idx++) {
                // A gift whose index appears in hougongIds shows selectedBadge only when the list
                // holds a toy gift and no gift timer is running.
                if (gift.getIndex() == StreamRoomActivityHougong.hougongIds[idx]) {
                    if (toyGiftListed) {
                        if (StreamRoomActivityHougong.giftTimerActive) {
                            holder.selectedBadge.setVisibility(View.GONE);
                        } else {
                            holder.selectedBadge.setVisibility(View.VISIBLE);
                        }
                    } else
                        holder.selectedBadge.setVisibility(View.GONE);
                } else {
                    holder.toyBadge.setVisibility(View.GONE);
                }
            }
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Indices below 900000 go straight to sendGift, for example 777774 sends with 10;
                // an index of 900000 or more opens GiftDialogFragment instead.
                if (gift.getIndex() < 900000) {
                    sendGift(gift);
                } else {
                    showGiftDialog(gift);
                }
            }
        });

        return itemView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are disabled, so the list fires no item click of its own, and taps reach only the
        // listener set on each cell.
        return false;
    }

    /**
     * Caches the four child views of one gift_entry cell.
     */
    private class GiftViewHolder {
        ImageView giftImage;
        ImageView toyBadge;
        ImageView selectedBadge;
        TextView pointsText;

        public GiftViewHolder(ImageView giftImage, TextView pointsText, ImageView toyBadge, ImageView selectedBadge) {
            this.giftImage = giftImage;
            this.pointsText = pointsText;
            this.toyBadge = toyBadge;
            this.selectedBadge = selectedBadge;
        }
    }
}
