/*
 * Lists conversations in a RecyclerView, one row per Message, with avatar, nickname, last text,
 * time, unread count, gift points and mute and block markers. bindView fills a row from the
 * message at its position, using the same gift-marker parsing as the detail screen, and formats
 * the time relative to today. Tapping a row opens MessageDetailActivity with that conversation's
 * id, room, nickname, picture and mute and block flags. setMessages swaps the whole list and
 * redraws every row.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.domain.Message;
import com.quareno.yesliveclient.fragments.MessageDetailActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageListAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Raw list expected to hold Message items; bindView and the click handler cast each element.
     */
    private List messages;

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public TextView messageText;
        public TextView nickText;
        public ImageView avatar;
        public TextView timeText;
        public TextView unreadBadge;
        public TextView giftPointText;
        public ImageView muteIcon;
        public ImageView blockIcon;

        public MessageViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at tap time, so the message matches the row's
                    // current position after list changes, not the position it was first bound at.
                    Message message = (Message) messages.get(getAdapterPosition());
                    Intent intent = new Intent(context, MessageDetailActivity.class);
                    intent.putExtra("msgId", message.getMsg_id());
                    intent.putExtra("room", message.getRoom());
                    intent.putExtra("username", message.getNick());
                    intent.putExtra("pic", message.getPic());
                    intent.putExtra("mute", message.getIsMute());
                    intent.putExtra("block", message.getIsBlock());
                    context.startActivity(intent);
                }
            });

            this.messageText = (TextView) view.findViewById(R.id.messageText);
            this.nickText = (TextView) view.findViewById(R.id.nickText);
            this.avatar = (ImageView) view.findViewById(R.id.messageAvatar);
            this.timeText = (TextView) view.findViewById(R.id.timeText);
            this.unreadBadge = (TextView) view.findViewById(R.id.unreadBadge);
            this.muteIcon = (ImageView) view.findViewById(R.id.muteIcon);
            this.blockIcon = (ImageView) view.findViewById(R.id.blockIcon);
            this.giftPointText = (TextView) view.findViewById(R.id.giftPointText);
        }
    }

    public MessageListAdapter(Context context, List messages) {
        this.context = context;
        this.messages = messages;
    }

    public void setMessages(List msgs) {
        this.messages = msgs;
        notifyDataSetChanged();
    }

    @Override
    public MessageListAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the row the parent's layout params,
        // and RecyclerView attaches the view itself.
        View view = LayoutInflater
                .from(this.context)
                .inflate(R.layout.cell_message_list, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindView((MessageViewHolder)viewHolder, position);
    }

    /**
     * Strips the gift marker, so 'Hi*-Gift-Msg-50*' becomes 'Hi'. Digits beyond int range leave
     * the line unchanged, and a marker with no digits is removed as '*-Gift-Msg-*'.
     */
    private String removeGiftTag(String line) {
        // 正则表达式，匹配礼物标记里的数字
        Pattern pattern = Pattern.compile("(?<=\\*-Gift-Msg-)\\d+");
        // 创建匹配器
        Matcher matcher = pattern.matcher(line);

        // 查找匹配项
        if (matcher.find()) {
            String amount = matcher.group();
            try {
                return line.replace("*-Gift-Msg-" + Integer.parseInt(amount)+ "*", "");
            } catch (NumberFormatException e) {
                return line;
            }
        }
        return line.replace("*-Gift-Msg-*","");
    }

    /**
     * Gives '+50' for a marker carrying 50, and an empty string when no digits follow the marker
     * or the digits overflow int.
     */
    private String formatGiftPoints(String line) {
        // 正则表达式，匹配礼物标记里的数字
        Pattern pattern = Pattern.compile("(?<=\\*-Gift-Msg-)\\d+");
        // 创建匹配器
        Matcher matcher = pattern.matcher(line);

        // 查找匹配项
        if (matcher.find()) {
            String amount = matcher.group();
            try {
                int points = Integer.parseInt(amount);
                return ("+"+ points);
            } catch (NumberFormatException e) {
                System.out.println("Failed to convert to integer");
                return "";
            }
        } else {
            System.out.println("No match found");
            return "";
        }
    }

    /**
     * Formats a 'yyyy-MM-dd HH:mm:ss' string for the list. From today's midnight on it gives
     * 'HH:mm', between yesterday's and today's midnight it gives the localized yesterday label,
     * and earlier times give month and day as 'MM/dd'. Null, empty or unparseable input gives an
     * empty string.
     */
    private String formatMessageDate(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        if (time == null || "".equals(time)) {
            return "";
        }
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        Calendar todayZero = Calendar.getInstance();//今日零点零分零秒
        todayZero.set(Calendar.YEAR, todayZero.get(Calendar.YEAR));
        todayZero.set(Calendar.MONTH, todayZero.get(Calendar.MONTH));
        todayZero.set(Calendar.DAY_OF_MONTH, todayZero.get(Calendar.DAY_OF_MONTH));
        todayZero.set(Calendar.HOUR_OF_DAY, 0);
        todayZero.set(Calendar.MINUTE, 0);
        todayZero.set(Calendar.SECOND, 0);

        Calendar yesterdayZero = Calendar.getInstance();//昨日零点零分零秒
        yesterdayZero.set(Calendar.YEAR, todayZero.get(Calendar.YEAR));
        yesterdayZero.set(Calendar.MONTH, todayZero.get(Calendar.MONTH));
        // Lenient Calendar turns day 0 into the last day of the previous month, so the yesterday
        // boundary still holds on the first of a month.
        yesterdayZero.set(Calendar.DAY_OF_MONTH, todayZero.get(Calendar.DAY_OF_MONTH)-1);
        yesterdayZero.set(Calendar.HOUR_OF_DAY, 0);
        yesterdayZero.set(Calendar.MINUTE, 0);
        yesterdayZero.set(Calendar.SECOND, 0);


        Calendar target = Calendar.getInstance();
        target.setTime(date);

        if (target.after(todayZero)) {
            return time.split(" ")[1].split(":")[0]+":"+time.split(" ")[1].split(":")[1];
        } else if (target.before(todayZero) && target.after(yesterdayZero)) {
            return context.getResources().getString(R.string.tag_yesterday);
        } else {
            // Month and day come from splitting the date part on '-' and taking its second and
            // third pieces.
            return time.split(" ")[0].split("-")[1] + "/" + time.split(" ")[0].split("-")[2];
        }
    }

    public void bindView(MessageViewHolder viewHolder, int position) {

        Message message = (Message) this.messages.get(position);

        Glide.with(this.context)
                .load(message.getPic())
                .into(viewHolder.avatar);

        // Any exception from formatting is swallowed, and the time view keeps the text it already
        // had.
        try {

            String timeString = formatMessageDate(message.getAdate());
            viewHolder.timeText.setText(timeString);

        } catch (Exception e) {}

        if (message.getMsg().contains("*-Gift-Msg-")) {
            viewHolder.giftPointText.setVisibility(View.VISIBLE);
            viewHolder.giftPointText.setText(formatGiftPoints(message.getMsg()));
            // Unlike the detail screen, the stripped gift text here is still rendered as HTML.
            viewHolder.messageText.setText(Html.fromHtml(removeGiftTag(message.getMsg())));
        } else {
            viewHolder.giftPointText.setVisibility(View.GONE);
            viewHolder.messageText.setText(Html.fromHtml(message.getMsg()));
        }
        viewHolder.nickText.setText(message.getNick());

        // The unread count is a string: 'null' and '0' hide the badge, and any other value is
        // shown as is. INVISIBLE keeps the badge's space in the row.
        if (!message.getUnreadCount().equals("null")) {
            viewHolder.unreadBadge.setText(message.getUnreadCount());
            viewHolder.unreadBadge.setVisibility(View.VISIBLE);
            if (message.getUnreadCount().equals("0")) {
                viewHolder.unreadBadge.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.unreadBadge.setVisibility(View.INVISIBLE);
        }
        // Each icon's visibility is set in both branches because holders are recycled and would
        // otherwise keep the previous row's icons.
        if (message.getIsMute().equals("1")) {
            viewHolder.muteIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.muteIcon.setVisibility(View.GONE);
        }
        if (message.getIsBlock().equals("1")) {
            viewHolder.blockIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.blockIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }
}
