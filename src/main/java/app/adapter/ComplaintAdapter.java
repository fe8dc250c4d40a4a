/*
 * Lists complaint threads in a RecyclerView, each row showing the HTML message, a short time label
 * and an unread count badge. onCreateViewHolder inflates a row into a ComplaintViewHolder, which
 * finds its views and wires the tap; onBindViewHolder casts the holder and hands it to
 * bindComplaint. A tap opens ComplaintDetailActivity with the thread's service id and its message
 * as the title.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.domain.Complaint;
import com.quareno.yesliveclient.fragments.ComplaintDetailActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ComplaintAdapter extends
                              RecyclerView.Adapter {

  private List<Complaint> items;
  private Context context;

  public ComplaintAdapter(Context context, List<Complaint> items) {
    this.context = context;
    this.items = items;
  }

  /**
   * Replaces the whole list and redraws every row, with no per-item change events.
   */
  public void setItems(List<Complaint> items) {
    this.items = items;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder,
                               int position) {
    // The adapter uses the raw RecyclerView.Adapter type, so each holder is cast here;
    // onCreateViewHolder only ever builds ComplaintViewHolder.
    bindComplaint((ComplaintViewHolder) holder, position);
  }

  public class ComplaintViewHolder extends
                                   RecyclerView.ViewHolder {

    public TextView message;
    public TextView time;
    public TextView unreadCount;

    public ComplaintViewHolder(View itemView) {

      super(itemView);

      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The position is read at tap time, so it follows list changes made after the row was
          // bound.
          Complaint item = items.get(getAdapterPosition());
          Intent intent = new Intent(context, ComplaintDetailActivity.class);
          intent.putExtra("serviceId", item.getServiceId());
          intent.putExtra("title", item.getMsg());
          context.startActivity(intent);
        }
      });

      message = (TextView) itemView.findViewById(R.id.tv_message);
      time = (TextView) itemView.findViewById(R.id.tv_time);
      unreadCount = (TextView) itemView.findViewById(R.id.tv_unread);
    }

  }

  /**
   * Gives "HH:mm" for a stamp since the start of today, the localized "yesterday" text for one
   * since the start of yesterday, and "MM/dd" for anything older, slicing the raw string once it
   * parses. A time part of 14:05:09 today gives "14:05"; a date part ending -03-07, older than
   * yesterday, gives "03/07".
   */
  private String formatTime(String time) {

    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Null or empty input gives an empty label before any parsing.
    if (time == null || "".equals(time)) {
      return "";
    }

    Date date = null;
    try {
      date = formatter.parse(time);
    } catch (ParseException e) {
      // A date in another format shows a blank, as a missing one does.
      e.printStackTrace();
      return "";
    }

    Calendar c = Calendar.getInstance();
    Calendar todayStart = Calendar.getInstance();
    todayStart.set(Calendar.YEAR, c.get(Calendar.YEAR));
    todayStart.set(Calendar.MONTH, c.get(Calendar.MONTH));
    todayStart.set(Calendar.DATE, c.get(Calendar.DATE));
    todayStart.set(Calendar.HOUR_OF_DAY, 0);
    todayStart.set(Calendar.MINUTE, 0);
    todayStart.set(Calendar.SECOND, 0);
    Calendar yesterdayStart = Calendar
      .getInstance();
    yesterdayStart.set(Calendar.YEAR, c.get(Calendar.YEAR));
    yesterdayStart.set(Calendar.MONTH, c.get(Calendar.MONTH));
    // On the first of a month this sets day 0, which a lenient Calendar rolls back to the last day
    // of the previous month.
    yesterdayStart.set(Calendar.DATE, c.get(Calendar.DATE) - 1);
    yesterdayStart.set(Calendar.HOUR_OF_DAY, 0);
    yesterdayStart.set(Calendar.MINUTE, 0);
    yesterdayStart.set(Calendar.SECOND, 0);
    c.setTime(date);
    if (c.after(todayStart)) {
      return time.split(" ")[1].split(":")[0] + ":"
        + time.split(" ")[1].split(":")[1];

    } else if (c.before(todayStart) && c.after(yesterdayStart)) {
      return context.getResources().getString(R.string.yesterday);

    } else {
      return time.split(" ")[0].split("-")[1] + "/"
        + time.split(" ")[0].split("-")[2];
    }
  }

  @Override
  public ComplaintViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(context).
      inflate(R.layout.list_item_complaint, parent, false);

    return new ComplaintViewHolder(itemView);
  }

  public void bindComplaint(ComplaintViewHolder complaintViewHolder,
                            int position) {

    Complaint item = items.get(position);

    complaintViewHolder.message.setText(Html.fromHtml(item.getMsg()));

    complaintViewHolder.time.setText(formatTime(item.getAdate()));

    // A null or "0" count hides the badge; INVISIBLE keeps its space in the row.
    if (item.getUnreadCount() == null
      || item.getUnreadCount().equals("0")) {
      complaintViewHolder.unreadCount.setText(item.getUnreadCount());
      complaintViewHolder.unreadCount.setVisibility(View.INVISIBLE);
    } else {
      complaintViewHolder.unreadCount.setText(item.getUnreadCount());
      complaintViewHolder.unreadCount.setVisibility(View.VISIBLE);
    }
  }

}
