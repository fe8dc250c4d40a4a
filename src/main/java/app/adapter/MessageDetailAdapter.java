/*
 * Renders one conversation's messages in a ListView and picks a row layout from each
 * MessageDetail's send role: role 1 gets the plain message cell, role 0 the streamer cell with
 * avatar and optional media, and role 99 a time-mark cell that shows only the date string. Gift
 * markers in the text become a separate '+points' label and are stripped from the body, and the
 * time is cut to hours and minutes. Media rows load through Glide with the session cookie
 * attached. A tap opens media that is free or bought, and otherwise asks the user to buy it.
 * updateMessages swaps the list and scrolls to the newest row when the count changes.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamersActivity;
import com.quareno.yesliveclient.domain.MessageDetail;
import com.quareno.yesliveclient.fragments.MessageDetailImageFragment;
import com.quareno.yesliveclient.fragments.VideoPlayerActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class MessageDetailAdapter extends BaseAdapter {

    private List messages;
    private LayoutInflater inflater;
    /**
     * Held only so scrollToBottom can move the selection to the last row.
     */
    private ListView listView;
    /**
     * Loaded into the avatar of every role-0 row, so all streamer rows share this one picture.
     */
    private String avatarUrl;
    private Context context;

    /**
     * Each constructor fills only the views its layout has. Fields it does not take stay null, so
     * the role-1 and role-99 holders have no avatar, media image, play icon or price view.
     */
    private class DetailViewHolder {
        TextView messageText;
        TextView timeText;
        CircleImageView avatar;

        ImageView playIcon;
        ImageView mediaImage;
        TextView priceText;
        TextView giftText;

        public DetailViewHolder(TextView messageText, TextView timeText, TextView giftPointText) {
            this.messageText = messageText;
            this.timeText = timeText;
            this.giftText = giftPointText;
        }
        public DetailViewHolder(TextView messageText, TextView giftPointText) {
            this.messageText = messageText;
            this.giftText = giftPointText;
        }

        public DetailViewHolder(TextView messageText, TextView timeText, CircleImageView avatar, ImageView image, ImageView playIcon, TextView priceText, TextView giftPointText) {
            this.messageText = messageText;
            this.timeText = timeText;
            this.avatar = avatar;
            this.mediaImage = image;
            this.playIcon = playIcon;
            this.priceText = priceText;
            this.giftText = giftPointText;
        }
    }

    public MessageDetailAdapter (Context context, List messages, ListView listView, String avatarUrl) {
        this.inflater = LayoutInflater.from(context);
        this.messages = messages;
        this.listView = listView;
        this.avatarUrl = avatarUrl;
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.messages.get(position);
    }

    @Override
    public long getItemId(int i) {
        return this.messages.indexOf(this.getItem(i));
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Strips the gift marker from a message. The lookbehind captures the digits after the marker
     * prefix: for 'Thanks*-Gift-Msg-50*' it finds '50', rebuilds '*-Gift-Msg-50*' and removes it,
     * which leaves 'Thanks'. A digit run too large for int makes parseInt throw, and the line
     * comes back unchanged. When no digits follow the prefix, only a bare '*-Gift-Msg-*' marker is
     * removed.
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
     * Turns the marker's digits into a signed label, so '*-Gift-Msg-50*' gives '+50'. If no digits
     * follow the marker or the value is beyond int range, the result is an empty string and the
     * label stays blank.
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
     * Returns the hour and minute of a 'yyyy-MM-dd HH:mm:ss' string, such as '14:05' from a time
     * part of '14:05:33'. The today and yesterday boundaries are computed and compared. Each of
     * the three branches builds the same HH:mm text from the string itself, so the result does not
     * depend on the day.
     */
    private static String formatMessageTime(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        if (time == null || "".equals(time)) {
            return "";
        }
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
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
        // Calendar is lenient by default, so on the first of a month day 0 rolls back to the last
        // day of the previous month.
        yesterdayZero.set(Calendar.DAY_OF_MONTH, todayZero.get(Calendar.DAY_OF_MONTH)-1);
        yesterdayZero.set(Calendar.HOUR_OF_DAY, 0);
        yesterdayZero.set(Calendar.MINUTE, 0);
        yesterdayZero.set(Calendar.SECOND, 0);


        Calendar target = Calendar.getInstance();
        target.setTime(date);

        if (target.after(todayZero)) {
            // The text comes from splitting the original string, not from the parsed date: the
            // part after the space is split on ':' and its first two pieces are joined.
            return time.split(" ")[1].split(":")[0]+":"+time.split(" ")[1].split(":")[1];
        } else if (target.before(todayZero) && target.after(yesterdayZero)) {
            return time.split(" ")[1].split(":")[0]+":"+time.split(" ")[1].split(":")[1];
        } else {
            return time.split(" ")[1].split(":")[0]+":"+time.split(" ")[1].split(":")[1];
        }
    }

    // Free media, or paid media that has already been bought
    private boolean isAccessible(int status, String price) {
        // Price '0' gives true whatever the status. Price '30' with status 1 gives true. Price
        // '30' with status 0 gives false, which makes a tap show the purchase dialog.
        if (price.equals("0")) {
            return true;
        } else if (!price.equals("0") && status == 1) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        DetailViewHolder detailViewHolder = null;

        final MessageDetail message = (MessageDetail) this.getItem(i);

        // Role '1' rows use the plain cell, whose holder has message, time and gift views only.
        if (message.getSend_role().equals("1")) {
            view = inflater.inflate(R.layout.cell_message, null);
            detailViewHolder = new DetailViewHolder(
                    (TextView) view.findViewById(R.id.messageContent),
                    (TextView) view.findViewById(R.id.messageTime),
                    (TextView) view.findViewById(R.id.giftPointText)
            );
            view.setTag(detailViewHolder);
        }

        if (message.getSend_role().equals("0")) {
            view = inflater.inflate(R.layout.cell_streamer_message, null);
            detailViewHolder = new DetailViewHolder(
                    (TextView) view.findViewById(R.id.messageContent),
                    (TextView) view.findViewById(R.id.messageTime),
                    (CircleImageView) view.findViewById(R.id.avatar),
                    (ImageView) view.findViewById(R.id.mediaImage),
                    (ImageView) view.findViewById(R.id.playIcon),
                    (TextView) view.findViewById(R.id.priceText),
                    (TextView) view.findViewById(R.id.giftPointText)
            );
            view.setTag(detailViewHolder);
            // Every role-0 row loads the same adapter-wide avatar URL.
            Glide.with(context)
                    .load(this.avatarUrl)
                    .into(detailViewHolder.avatar);
        }

        // Time-mark rows show the message's date string as their only text and return before the
        // media, gift and time steps below.
        if (message.getSend_role().equals("99")) {
            view = inflater.inflate(R.layout.cell_message_time_mark, null);
            detailViewHolder = new DetailViewHolder(
                (TextView) view.findViewById(R.id.timeMarkMessageContent),
                (TextView) view.findViewById(R.id.giftPointText)
            );
            view.setTag(detailViewHolder);
            detailViewHolder.messageText.setText(message.getAdate());
            return view;
        }

        // Only the role-0 holder has mediaImage, playIcon and priceText, which this branch uses.
        if (message.getMedia() != null) {
            detailViewHolder.mediaImage.setVisibility(View.VISIBLE);
            GlideUrl glideUrl = null;
            // Media requests carry the session cookie
            Headers headers = new Headers() {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    // The cookie is read from ServerApi each time Glide asks for the headers, so
                    // requests carry its value at that moment.
                    headers.put("cookie", network.ServerApi.cookie);
                    return headers;
                }
            };
            try {
                // ext 0 marks an image. For any other value the same file is loaded into the image
                // view and the play icon is shown over it.
                if (message.getMedia().getJSONObject("src").getInt("ext") == 0) {
                    glideUrl = new GlideUrl(message.getMedia().getJSONObject("src").getString("file"), headers);
                    Glide.with(context)
                            .load(glideUrl)
                            .into(detailViewHolder.mediaImage);
                    detailViewHolder.playIcon.setVisibility(View.GONE);
                } else {
                    glideUrl = new GlideUrl(message.getMedia().getJSONObject("src").getString("file") , headers);
                    Glide
                            .with(context)
                            .load(glideUrl)
                            .into(detailViewHolder.mediaImage);
                    detailViewHolder.playIcon.setVisibility(View.VISIBLE);
                }
                detailViewHolder.priceText.setVisibility(View.VISIBLE);

                // isPay 0 with a nonzero price shows the formatted price tag, isPay 0 with price
                // '0' hides the tag, and any other isPay shows the accessible tag.
                if (message.getMedia().getJSONObject("src").getInt("isPay") == 0) {
                    if (!message.getMedia().getJSONObject("src").getString("price").equals("0")) {
                        detailViewHolder.priceText.setText(
                                String.format(
                                        context.getResources().getString(R.string.tag_price),
                                        message.getMedia().getJSONObject("src").getString("price")
                                )
                        );
                    } else {
                        detailViewHolder.priceText.setText("");
                        detailViewHolder.priceText.setVisibility(View.GONE);
                    }
                } else {
                    detailViewHolder.priceText.setText(context.getResources().getString(R.string.tag_accessible));
                }
            } catch (JSONException e) {
                // A missing or mistyped key ends the setup here: views already set keep that
                // state, and the rest keep their layout defaults.
                e.printStackTrace();
            }

            // The click handler reads the media JSON again at tap time rather than reusing values
            // from the setup above.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (isAccessible(
                                message.getMedia().getJSONObject("src").getInt("isPay"),
                                message.getMedia().getJSONObject("src").getString("price")
                                )
                        ) {
                            if (message.getMedia().getJSONObject("src").getInt("ext") == 0) {
                                Intent intent = new Intent(context, MessageDetailImageFragment.class);
                                intent.putExtra("url", message.getMedia().getJSONObject("src").getString("file"));
                                context.startActivity(intent);
                            } else {
                                // Non-image media whose URL contains '.mp4' plays in the in-app
                                // player. Other media is requested by id through
                                // ServerApi.playVideo, with the payPicUrl prefix.
                                if (message.getMedia().getJSONObject("src").getString("file").contains(".mp4")) {
                                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                                    intent.putExtra("url", message.getMedia().getJSONObject("src").getString("file"));
                                    context.startActivity(intent);
                                } else {
                                    String url = StreamersActivity.payPicUrl + message.getMedia().getString("id");
                                    network.ServerApi.playVideo(context,url);
                                }
                            }
                        } else {
                            // The row position and media type go into the dialog and are passed on
                            // to ServerApi.showMediaDialog if the user confirms.
                            showPurchaseDialog(
                                    message.getMedia().getJSONObject("src").getString("price"),
                                            message.getMedia().getString("id"),
                                            i,
                                            message.getMedia().getJSONObject("src").getInt("ext"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            // Role-0 rows without media hide the media image; role-1 holders have no media view to
            // hide.
            if (message.getSend_role().equals("0")) {
                detailViewHolder.mediaImage.setVisibility(View.GONE);
            }
        }

        // Gift messages get the '+points' label and the marker-stripped text set as plain text,
        // while other messages are rendered as HTML.
        if (message.getMsg().contains("*-Gift-Msg-")) {
            detailViewHolder.giftText.setVisibility(View.VISIBLE);
            // The label's existing text is kept and the points are appended to it. Because the row
            // is freshly inflated, that existing text is whatever the layout gives giftPointText.
            detailViewHolder.giftText.setText(detailViewHolder.giftText.getText() + formatGiftPoints(message.getMsg()));
            detailViewHolder.messageText.setText(removeGiftTag(message.getMsg()));
        } else {
            detailViewHolder.giftText.setVisibility(View.GONE);
            detailViewHolder.messageText.setText(Html.fromHtml(message.getMsg()));
        }

        // This parse only checks the format. If it fails, the time view keeps its layout text and
        // formatMessageTime is not called.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            formatter.parse(message.getAdate());
            detailViewHolder.timeText.setText(formatMessageTime(message.getAdate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Not cancelable, so the user must pick OK or Cancel. OK hands the media id, row position and
     * media type to ServerApi.showMediaDialog, which is not awaited here.
     */
    public void showPurchaseDialog(String price, String mediaId, int position, int ext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(String.format(context.getResources().getString(R.string.tag_dialog_purchase_single), price))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        network.ServerApi.showMediaDialog(context, mediaId, position, ext);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void updateMessages(List msgs) {

        // Scrolling depends on the count only: going from 10 to 11 messages scrolls to the end,
        // while a list of the same size with changed content redraws without scrolling.
        boolean shouldScroll = msgs.size() != this.messages.size();

        this.messages = msgs;
        this.notifyDataSetChanged();

        if (shouldScroll) { this.scrollToBottom(); }
    }

    private void scrollToBottom() {
        // Posting delays the selection until the ListView has handled the data change. getCount is
        // read at that point, so the selection targets the last row of the new list.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(getCount() - 1);
            }
        });
    }
}
