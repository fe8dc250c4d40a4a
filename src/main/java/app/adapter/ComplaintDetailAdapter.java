/*
 * Shows one complaint conversation as chat rows: items with send_role "1" use the self layout and
 * "2" the partner layout, each with an HTML message and an hour:minute time. setItems swaps the
 * list, redraws, then posts a jump to the last row through the ListView given to the constructor.
 * getView inflates a fresh row on every bind and ignores convertView, so a row of one layout is
 * never reused for the other role.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.domain.ComplaintDetail;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ComplaintDetailAdapter extends BaseAdapter {
  private List<ComplaintDetail> items;
  /**
   * Kept so setItems can scroll it; it should be the list this adapter feeds, since the jump uses
   * this adapter's count.
   */
  private ListView listView;
  private LayoutInflater inflater;
  private Context context;

  public ComplaintDetailAdapter(Context context, List<ComplaintDetail> items, ListView listView) {
    inflater = LayoutInflater.from(context);
    this.items = items;
    this.listView = listView;
    this.context = context;
  }

  public void setItems(List<ComplaintDetail> items) {
    this.items = items;
    notifyDataSetChanged();
    scrollToBottom();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public boolean isEnabled(int position) {
    return false;
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // For equal items this is the first match's index.
    return items.indexOf(getItem(position));
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ComplaintDetailViewHolder complaintDetailViewHolder = null;

    TextView message = null;
    TextView time = null;

    ComplaintDetail item = (ComplaintDetail) getItem(position);
    // Each item's send_role must be "1" or "2"; any other value leaves the holder null before the
    // text is set below.
    if (item.getSend_role().equals("1")) {
      convertView = inflater.inflate(
        R.layout.list_item_complaint_detail_self, null);
      message = (TextView) convertView.findViewById(R.id.tv_detail_message);
      time = (TextView) convertView.findViewById(R.id.tv_detail_time);

      complaintDetailViewHolder = new ComplaintDetailViewHolder(message, time);

      convertView.setTag(complaintDetailViewHolder);
    }
    if (item.getSend_role().equals("2")) {
      convertView = inflater.inflate(
        R.layout.list_item_complaint_detail_partner, null);
      message = (TextView) convertView.findViewById(R.id.tv_detail_message);
      time = (TextView) convertView.findViewById(R.id.tv_detail_time);

      complaintDetailViewHolder = new ComplaintDetailViewHolder(message, time);

      convertView.setTag(complaintDetailViewHolder);
    }
    complaintDetailViewHolder.message.setText(Html.fromHtml(item
                                                              .getMsg()));

    SimpleDateFormat myFmt = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss");

    try {
      // The parse only checks the format; on failure the time text is not set. A null date skips
      // it and formatTime shows a blank.
      if (item.getAdate() != null)
        myFmt.parse(item.getAdate());

      complaintDetailViewHolder.time.setText(formatTime(item.getAdate()));

    } catch (ParseException e) {
      e.printStackTrace();
    }
    return convertView;
  }

  /**
   * Reached from getView only after the same pattern has parsed, so date is set here. Every branch
   * returns the same slice, so a time part of 09:30:15 gives "09:30" whatever the day.
   */
  private static String formatTime(String time) {

    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    if (time == null || "".equals(time)) {
      return "";
    }

    Date date = null;
    try {
      date = formatter.parse(time);
    } catch (ParseException e) {
      e.printStackTrace();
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
    // Day 0 on the first of a month rolls back to the previous month's last day under a lenient
    // Calendar.
    yesterdayStart.set(Calendar.DATE, c.get(Calendar.DATE) - 1);
    yesterdayStart.set(Calendar.HOUR_OF_DAY, 0);
    yesterdayStart.set(Calendar.MINUTE, 0);
    yesterdayStart.set(Calendar.SECOND, 0);
    c.setTime(date);
    if (c.after(todayStart)) {
      return time.split(" ")[1].split(":")[0] + ":"
        + time.split(" ")[1].split(":")[1];

    } else if (c.before(todayStart) && c.after(yesterdayStart)) {
      return time.split(" ")[1].split(":")[0] + ":"
        + time.split(" ")[1].split(":")[1];

    } else {
      return time.split(" ")[1].split(":")[0] + ":"
        + time.split(" ")[1].split(":")[1];
    }
  }

  private class ComplaintDetailViewHolder {
    TextView message;
    TextView time;

    public ComplaintDetailViewHolder(TextView message, TextView time) {
      this.message = message;
      this.time = time;
    }
  }

  /**
   * The jump is queued on the list's thread rather than run now; getCount() is read when it runs,
   * so it targets the last item of the current list.
   */
  private void scrollToBottom() {
    listView.post(new Runnable() {
      @Override
      public void run() {
        listView.setSelection(getCount() - 1);
      }
    });
  }

}
