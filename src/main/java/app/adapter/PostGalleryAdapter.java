/*
 * Feeds a grid of post thumbnails: each item is cast to StreamerPostGallery, its image loads
 * through Glide with the session cookie header, and the badge, lock icon and price label follow
 * its fields. A JSON copy of the list is rebuilt with the items in the constructor and in
 * setItems. A tapped cell hands that copy and its own position to PostImageDialogFragment, and
 * setFragment supplies the grid fragment that the dialog also receives.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import network.ServerApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.domain.StreamerPostGallery;
import com.quareno.yesliveclient.fragments.PostImageDialogFragment;
import com.quareno.yesliveclient.fragments.StreamerPostGridFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostGalleryAdapter extends BaseAdapter {

    private List items;
    /**
     * Gson-to-JSONObject copies of items, built with them by the constructor and setItems.
     */
    private List jsonItems;
    private Context context;
    private LayoutInflater inflater;
    private StreamerPostGridFragment fragment;
    // Image requests carry the session cookie.
    Headers headers = new Headers() {
        @Override
        public Map<String, String> getHeaders() {
            // A new map is built on every call, so each request sends whatever ServerApi.cookie
            // holds at that moment rather than a value captured when the adapter was made.
            Map<String, String> headers = new HashMap<>();
            headers.put("cookie", ServerApi.cookie);
            return headers;
        }
    };

    public PostGalleryAdapter(Context context, List items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.jsonItems = toJsonList(items);
    }

    private List toJsonList(List items) {
        List jsonList = new ArrayList();
        Gson gson = new Gson();

        // Each item is serialized with Gson and the result is parsed into a JSONObject; an item
        // whose JSON fails to parse is logged and left out, so the returned list can then be
        // shorter than items.
        for (int i = 0; i < items.size(); i++) {
            try {
                jsonList.add(new JSONObject(gson.toJson(items.get(i))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonList;
    }

    public void setItems(List items) {
        this.items = items;
        this.jsonItems = toJsonList(items);
        notifyDataSetChanged();
    }

    public void setFragment(StreamerPostGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first equal item, so for a list with equal items at 1 and 4,
        // position 4 yields id 1.
        return items.indexOf(getItem(position));
    }

    @Override
    public boolean isEnabled(int position) {
        // Every cell reports disabled, so the AdapterView's own item click and selection never
        // fire; taps reach only the listener that getView sets on each cell.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView;
        ViewHolder holder;

        // Recycled cells reuse the ViewHolder stored in their tag, so the four child lookups
        // happen once per inflated view.
        if (convertView == null) {
            gridView = inflater.inflate(R.layout.activity_post_gallery_grid, null);
            holder = new ViewHolder(
                    gridView.findViewById(R.id.postContent),
                    gridView.findViewById(R.id.postBatch),
                    gridView.findViewById(R.id.lockIcon),
                    gridView.findViewById(R.id.priceTxt)
            );
            gridView.setTag(holder);

        } else {
            gridView = convertView;
            holder = (ViewHolder)convertView.getTag();
        }

        final StreamerPostGallery item = (StreamerPostGallery)getItem(position);
        // An ext of "1" shows the video badge; any other value hides it, which also clears a badge
        // left over on a recycled cell.
        boolean isVideo = item.getExt().equals("1");

        if (isVideo) {
            holder.badge.setVisibility(View.VISIBLE);
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        // The branches are checked in order: isPay "1" gives the bought text with the closed lock,
        // otherwise price "0" gives the free text with no lock, otherwise the price is formatted
        // into the pay text with the open lock.
        if (item.getIsPay().equals("1")) {
            holder.priceText.setText(context.getResources().getString(R.string.hadBuyPost));
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.lockIcon.setImageResource(R.drawable.ic_locked);
        } else if (item.getPrice().equals("0") ) {
            holder.priceText.setText(context.getResources().getString(R.string.freePost));
            holder.lockIcon.setVisibility(View.GONE);
        } else {
            holder.priceText.setText(String.format(context.getResources().getString(R.string.needPayPost), item.getPrice()));
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.lockIcon.setImageResource(R.drawable.ic_locked_open);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        float density = displayMetrics.density;
        // Converts 6 dp to pixels for the corner radius: at density 2.0 it is 12 px, and at 2.625
        // it is 15.75, rounded to 16.
        int radius = Math.round((6 * density));

        GlideUrl glideUrl = new GlideUrl(item.getSrc(), headers);

        RequestOptions options = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(radius));

        Glide.with(context)
                .load(glideUrl)
                .apply(options)
                .into(holder.imageView);

        // The listener is replaced on every bind, so a recycled cell opens the dialog at its
        // current position, and jsonItems is read when the tap happens, not when the cell is
        // bound.
        gridView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog gets the JSON list plus this position; purchase mode 2 is passed as given.
                PostImageDialogFragment dialog = new PostImageDialogFragment();
                dialog.setStartIndex(position);
                dialog.setItems(jsonItems);
                dialog.setContext(context);
                dialog.setPurchaseView(v);
                dialog.setGridFragment(fragment);
                dialog.setPurchaseMode(2);
                // The cast requires context to be an Activity; any other Context throws
                // ClassCastException on tap.
                dialog.show(((Activity)context).getFragmentManager(), "streamerInfoImageFragment");
            }
        });


        return gridView;
    }

    private class ViewHolder {

        public ViewHolder (ImageView imageView, ImageView badge, ImageView lockIcon, TextView priceText) {
            this.imageView = imageView;
            this.badge = badge;
            this.lockIcon = lockIcon;
            this.priceText = priceText;
        }

        ImageView imageView;
        ImageView badge;
        ImageView lockIcon;
        TextView priceText;
    }
}
