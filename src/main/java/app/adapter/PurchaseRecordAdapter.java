/*
 * Lists PurchaseRecord rows with nick, a kind label styled by kind, points and date, and filters
 * them by kind. allRecords holds the full list and shownRecords the visible one. The filter reads
 * allRecords and publishResults replaces shownRecords, while updateRecords resets both to the same
 * list. getCount, getItem and getView all read shownRecords, so they follow the last published
 * filter.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.domain.PurchaseRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PurchaseRecordAdapter extends BaseAdapter implements Filterable {
    /**
     * The visible subset; it is the same object as allRecords until a non-empty filter publishes a
     * new list.
     */
    private List shownRecords;
    private List allRecords;
    private LayoutInflater inflater;

    public PurchaseRecordAdapter(Context context, List records) {
        this.inflater = LayoutInflater.from(context);
        this.allRecords = records;
        this.shownRecords = records;
    }

    public void updateRecords(List records) {
        this.allRecords = records;
        this.shownRecords = records;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownRecords.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                ArrayList filtered = new ArrayList();
                if (allRecords == null) {
                    allRecords = new ArrayList(shownRecords); // keep a copy of the full list
                }
                if ((charSequence == null) || (charSequence.length() == 0)) {
                    results.count = allRecords.size();
                    results.values = allRecords;
                } else {
                    // set the Filtered result to return
                    charSequence = charSequence.toString();
                    for (int i = 0; i < allRecords.size(); i++) {
                        String kind = ((PurchaseRecord) allRecords.get(i)).getKind();
                        if (kind.contains("寫真")) {
                            // substring(0, 2) cannot fail here, because a kind containing "寫真" is
                            // at least two characters long.
                            if (charSequence.toString().contains(kind.substring(0, 2))) {
                                filtered.add(allRecords.get(i));
                            }
                        } else {
                            if (charSequence.toString().contains(kind)) {
                                filtered.add(allRecords.get(i));
                            }
                        }
                    }

                    results.count = filtered.size();
                    results.values = filtered;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Swaps the visible list and rebinds; allRecords is left untouched, so a later
                // empty query restores every record.
                shownRecords = (ArrayList) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int i) {
        return shownRecords.get(i);
    }

    @Override
    public long getItemId(int i) {
        return shownRecords.indexOf(getItem(i));
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        PurchaseViewHolder holder;
        View view;
        if (convertView == null) {
            view = this.inflater.inflate(R.layout.item_purchase_record, null);
            holder = new PurchaseViewHolder(
                    (TextView) view.findViewById(R.id.purchaseNick),
                    (TextView) view.findViewById(R.id.purchaseKind),
                    (TextView) view.findViewById(R.id.purchasePoints),
                    (TextView) view.findViewById(R.id.purchaseDate)
            );
            view.setTag(holder);
        } else {
            holder = (PurchaseViewHolder) convertView.getTag();
            view = convertView;
        }

        final PurchaseRecord record = (PurchaseRecord) this.getItem(i);
        holder.nickView.setText(record.getPuber_nick());
        // Only "寫真" rows open a dialog; a recycled row drops an earlier record's listener.
        view.setOnClickListener(null);
        // Kinds are tested in order: exact "多聊", exact "私聊", any of five substrings, the
        // menu_charged_message string, then "寫真". The first match picks the label background.
        if (record.getKind().equals("多聊")) {
            holder.kindView.setBackgroundResource(R.drawable.label_call_status);
            holder.kindView.setText(record.getKind());
        } else if (record.getKind().equals("私聊")) {
            holder.kindView.setBackgroundResource(R.drawable.label_voicemode);
            holder.kindView.setText(record.getKind());
        } else if (record.getKind().contains("糖果")
                || record.getKind().contains("水果")
                || record.getKind().contains("蛋糕")
                || record.getKind().contains("包包")
                || record.getKind().contains("寶石")) {
            holder.kindView.setBackgroundResource(R.drawable.label_public_status2);
            holder.kindView.setText(record.getKind());
        } else if (record.getKind().equals(inflater.getContext().getString(R.string.menu_charged_message))) {
            holder.kindView.setBackgroundResource(R.drawable.purchase_kind_short);
            holder.kindView.setText(record.getKind());
        } else if (record.getKind().contains("寫真")) {
            holder.kindView.setBackgroundResource(R.drawable.purchase_kind_image);
            // The label shows only the first two characters; the full kind appears in the dialog
            // opened by a tap on the row.
            holder.kindView.setText(record.getKind().substring(0, 2));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
                    builder.setMessage(record.getKind());
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });
        }
        holder.pointView.setText(record.getPoint());

        // An adate of "A~B" shows as "AB" with the separator removed; without "~" the whole string
        // is shown, and any parts after the second are dropped.
        String[] times = record.getAdate().split("~");
        if (times.length >= 2)
            holder.dateView.setText(times[0] + times[1]);
        else
            holder.dateView.setText(times[0]);

        // records dated on a Sunday are shown in red, others in the row's own colours
        holder.kindView.setTextColor(Color.WHITE);
        holder.pointView.setTextColor(Color.parseColor("#212121"));
        holder.dateView.setTextColor(Color.parseColor("#212121"));
        try {
            // Colours are reset just above, so a recycled row that last showed a Sunday record
            // does not stay red. The pattern ends at minutes, and parse ignores whatever follows
            // it in the 19-character substring; a ParseException is only logged and leaves the
            // default colours.
            Date date = new SimpleDateFormat("yyyy/MM/dd HH:mm").parse(record.getAdate().substring(0, 19));
            if (date.getDay() == 0) {
                holder.kindView.setTextColor(Color.RED);
                holder.pointView.setTextColor(Color.RED);
                holder.dateView.setTextColor(Color.RED);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // For example, i = 0 gives pos 1, which is odd, so the row is grey #E3E3E3; i = 1 is
        // white, so the stripes start with grey.
        int pos = i + 1;
        if (pos % 2 == 0) {
            view.setBackgroundColor(Color.WHITE);
        } else {
            view.setBackgroundColor(Color.parseColor("#E3E3E3"));
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are disabled, so only the "寫真" listener reacts to taps.
        return false;
    }

    /**
     * Caches the four text views of one item_purchase_record row.
     */
    private class PurchaseViewHolder {
        TextView nickView;
        TextView kindView;
        TextView pointView;
        TextView dateView;

        public PurchaseViewHolder(TextView nickView, TextView kindView, TextView pointView, TextView dateView) {
            this.nickView = nickView;
            this.kindView = kindView;
            this.pointView = pointView;
            this.dateView = dateView;
        }
    }
}
