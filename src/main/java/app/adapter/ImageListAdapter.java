/*
 * Shows a list of JSONObject images. Each row loads the "src" URL through Glide with a cookie
 * header and shows a badge when "ext" is "1". Tapping a row opens PostImageDialogFragment on the
 * same list, starting at that row. updateItems replaces the list and rebinds.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import network.ServerApi;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.fragments.PostImageDialogFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageListAdapter extends BaseAdapter {
    /**
     * Elements are cast to JSONObject in getView and handed unchanged to the image dialog.
     */
    private List items;
    private LayoutInflater inflater;
    private Context context;

    public ImageListAdapter(Context context, List items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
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
        return items.indexOf(getItem(i));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ImageViewHolder holder;
        View view;
        if (convertView == null) {
            view = this.inflater.inflate(R.layout.item_image, null);
            holder = new ImageViewHolder(
                    (ImageView) view.findViewById(R.id.imageView),
                    (ImageView) view.findViewById(R.id.badge)
            );
            // The holder is stored in the tag so that recycled rows reuse their looked-up views.
            view.setTag(holder);
        } else {
            holder = (ImageViewHolder) convertView.getTag();
            view = convertView;
        }

        JSONObject item = (JSONObject)items.get(position);
        // getHeaders builds a fresh map on each call, so the cookie sent is ServerApi.cookie as it
        // stands when Glide asks for the headers.
        Headers headers = new Headers() {
            @Override
            public Map getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("cookie", ServerApi.cookie);
                return header;
            }
        };
        try {
            // getString throws JSONException when "src" or "ext" is absent; the exception is only
            // logged, and binding carries on to the click listener. If "src" is present but "ext"
            // is missing, the image loads and the badge keeps its previous visibility.
            GlideUrl glideUrl = new GlideUrl(item.getString("src"), headers);
            Glide.with(context)
                    .load(glideUrl)
                    .into(holder.imageView);
            // Only the exact string "1" shows the badge; any other value hides it, which also
            // clears a badge left on a recycled row.
            if (item.getString("ext").equals("1"))
                holder.badgeView.setVisibility(View.VISIBLE);
            else
                holder.badgeView.setVisibility(View.GONE);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostImageDialogFragment dialogFragment = new PostImageDialogFragment();
                // The dialog gets the same list object, the position captured at bind and the
                // tapped row view; context must be an Activity for the show call.
                dialogFragment.setStartIndex(position);
                dialogFragment.setItems(items);
                dialogFragment.setContext(context);
                dialogFragment.setPurchaseView(view);

                dialogFragment.show(((Activity)context).getFragmentManager(), "streamerInfoImageFragment");
            }
        });

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are disabled, so taps go only through the listener set in getView.
        return false;
    }

    private class ImageViewHolder {
        ImageView imageView;
        ImageView badgeView;

        public ImageViewHolder(ImageView imageView, ImageView badgeView) {
            this.imageView = imageView;
            this.badgeView = badgeView;
        }
    }
}
