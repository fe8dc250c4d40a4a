/*
 * Binds ChatroomHougong messages to chat rows styled by role: up to 100 HTML text, 101 a dice
 * roll, 102 plain blue text on a red bubble, 103 a fixed label with a sticker image fetched by
 * URL. Every bind parses the user id, so setUserId must come first; setActivity is needed before a
 * role 103 row or any tap, and setInput before a text tap. Tapping the text of a row whose uuid
 * equals the user id writes an @mention into the input and highlights it, the speak button reads
 * the item's speech text through the activity's TextToSpeech, and a tap elsewhere on the row
 * clicks the activity's input root.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamRoomActivityHougong;
import com.quareno.yesliveclient.domain.ChatroomHougong;

import java.util.Arrays;
import java.util.List;

import span.MentionSpan;

/**
 * Chat adapter that adds dice rolls, stickers, mentions and text to speech by role.
 */
public class ChatroomHougongAdapter extends BaseAdapter {
  private List<ChatroomHougong> items;
  private LayoutInflater inflater;
  /**
   * Host activity, used as Glide's context and for its textToSpeech and inputRoot fields.
   */
  private StreamRoomActivityHougong activity;
  private EditText input;
  /**
   * Numeric id held as a string; compared with each item's uuid and placed in the sticker URL.
   */
  private String userId;

  public ChatroomHougongAdapter(Context context, List<ChatroomHougong> items) {
    inflater = LayoutInflater.from(context);
    this.items = items;
  }

  public void setItems(List<ChatroomHougong> items) {
    this.items = items;

    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public boolean isEnabled(int position) {
    return false;
  }

  public void setInput(EditText input) {
    this.input = input;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    return items.indexOf(getItem(position));
  }

  @SuppressWarnings("deprecation")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ChatroomHougongViewHolder chatViewHolder = null;

    TextView content = null;
    ImageView sticker = null;
    ImageView speakButton = null;

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_chatroom, null);

      content = (TextView) convertView.findViewById(R.id.tv_content);
      sticker = (ImageView) convertView.findViewById(R.id.sticker);
      speakButton = (ImageView) convertView.findViewById(R.id.speak);
      chatViewHolder = new ChatroomHougongViewHolder(content, speakButton, sticker);

      convertView.setTag(chatViewHolder);
    } else {
      chatViewHolder = (ChatroomHougongViewHolder) convertView.getTag();
    }

    final ChatroomHougong item = (ChatroomHougong) getItem(position);
    // The sticker is hidden and the text set back to the row's white first, so that after
    // recycling only role 103 rows show a sticker and only role 102 rows blue text.
    chatViewHolder.sticker.setVisibility(View.GONE);
    chatViewHolder.content.setTextColor(Color.WHITE);
    if (item.getRole() <= 100) {
      // The trailing space is part of the HTML text; roles above 100 set their own text in their
      // branches below.
      chatViewHolder.content.setText(Html.fromHtml(item.getMsg() + " "));
    }

    if (item.getRole() == 0) {
      // Width is changed in place on the layout params, so requestLayout makes the bubble resize
      // to its text.
      chatViewHolder.content.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
      chatViewHolder.content.requestLayout();

      chatViewHolder.content.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
      chatViewHolder.content.setBackgroundResource(R.drawable.bubble_green);
    }
    if (item.getRole() == 1) {
      chatViewHolder.content.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
      chatViewHolder.content.requestLayout();

      chatViewHolder.content.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
      chatViewHolder.content.setBackgroundResource(R.drawable.bubble_green);
    }
    if (item.getRole() == 100) {
      chatViewHolder.content.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
      chatViewHolder.content.requestLayout();

      chatViewHolder.content.setTextColor(Color.WHITE);
      chatViewHolder.content.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
      chatViewHolder.content.setBackgroundResource(R.drawable.bubble_blue);
    }
    if (item.getRole() == 101) {
      chatViewHolder.content.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
      chatViewHolder.content.requestLayout();
      chatViewHolder.content.setTextColor(Color.WHITE);
      chatViewHolder.content.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

      chatViewHolder.content
        .setBackgroundResource(R.drawable.bubble_black);

      // Role 101 messages are a label followed by comma-separated die values, and renderDice
      // overwrites the text set above.
      renderDice(chatViewHolder.content, item.getMsg());
    }
    if (item.getRole() == 102) {
      chatViewHolder.content.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
      chatViewHolder.content.requestLayout();
      chatViewHolder.content.setTextColor(Color.BLUE);
      chatViewHolder.content.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

      chatViewHolder.content.setBackgroundResource(R.drawable.bubble_red);

      // Set without Html parsing, so markup characters in the message show as typed.
      chatViewHolder.content.setText(item.getMsg());

    }
    if (item.getRole() == 103) {
      chatViewHolder.content.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
      chatViewHolder.content.requestLayout();
      chatViewHolder.content.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

      chatViewHolder.content.setBackgroundResource(R.drawable.bubble_green);
      chatViewHolder.content.setText("主播");
      chatViewHolder.sticker.setVisibility(View.VISIBLE);
      // The message forms the file name under the userId folder; Glide's into drops any earlier
      // load for this recycled view, and needs setActivity to have run.
      Glide
        .with(activity)
        .load("https://files.example/sticker_" + userId + "/" + item.getMsg() + ".webp")
        .into(chatViewHolder.sticker);
    }
    // parseInt throws NumberFormatException when userId is null or not numeric. The listener is
    // cleared on other rows so a recycled row does not keep a previous item's mention action.
    if (item.getUuid() == Integer.parseInt(userId)) {
      chatViewHolder.content.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            // Any exception from writing or highlighting the mention leaves the input empty;
            // either way the cursor then moves to the end.
            input.setText("@" + item.getNick() + " ");
            highlightMentions();
          } catch (Exception e) {
            input.setText("");
          }
          input.setSelection(input.getText().length());
        }
      });
    } else {
      chatViewHolder.content.setOnClickListener(null);
    }
    chatViewHolder.speakButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // QUEUE_FLUSH drops anything still being spoken before reading this item.
        activity.textToSpeech.speak(item.getSpeechTxt(), TextToSpeech.QUEUE_FLUSH, null);
      }
    });
    // Only roles below 100 offer speech, so role 100 and the special roles hide the button.
    if (item.getRole() < 100) {
      chatViewHolder.speakButton.setVisibility(View.VISIBLE);
    } else {
      chatViewHolder.speakButton.setVisibility(View.GONE);
    }
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.inputRoot.performClick();
      }
    });
    return convertView;
  }

  private void highlightMentions() {

    String text = input.getText().toString();
    SpannableString spannable = new SpannableString(text);

    // Text not starting with @ is left without a span.
    if (!text.startsWith("@")) {
      return;
    }

    String[] arrText = text.split(" ");
    int start = 0;
    for (String word : arrText) {
      if (StreamRoomActivityHougong.pendingWords.size() == 0) {
        int end = start + word.length();
        MentionSpan mentionSpan = new MentionSpan(Color.BLUE, Color.WHITE, 30);
        mentionSpan.setLevel(1);
        mentionSpan.setWeight(3);
        // INCLUSIVE_EXCLUSIVE lets text typed at the word's start join the span, but not text
        // typed right after it.
        spannable.setSpan(mentionSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        input.setText(spannable);
        input.setSelection(spannable.length());
        StreamRoomActivityHougong.pendingWords.add(word);
        // The +1 steps over the single space that the split removed.
        start = end + 1;
      }
    }
  }

  /**
   * For example "Score,3,5" gives "Score " plus two die-face glyphs and then "[3, 5]".
   */
  public void renderDice(TextView tv, String msg) {
    // msg is split on commas: the first part is a label and each later part must parse as an int,
    // or NumberFormatException is thrown. A msg with no comma gives just the label and "[]".
    int partCount = msg.split(",").length;
    int[] dice = new int[msg.split(",").length-1];
    String text = "";
    for (int i = 0; i < partCount; i++) {
      if(i == 0){
        text += msg.split(",")[i] + " ";
      }else {
        text += getDieFaceHtml(Integer.parseInt(msg.split(",")[i]));
        dice[i-1] = Integer.parseInt(msg.split(",")[i]);
      }
    }
    tv.setText(Html.fromHtml(text + " " + Arrays.toString(dice)));
  }

  /**
   * Values 1 to 5 map to their own die face; anything else gets the six.
   */
  public String getDieFaceHtml(int face) {
    switch (face) {
      case 1:
        // Faces 1 and 4 are drawn in red, the rest in black.
        return "<font color=\"#ff0000\">\u2680</font>";
      case 2:
        return "<font color=\"#000000\">\u2681</font>";
      case 3:
        return "<font color=\"#000000\">\u2682</font>";
      case 4:
        return "<font color=\"#ff0000\">\u2683</font>";
      case 5:
        return "<font color=\"#000000\">\u2684</font>";
      default:
        return "<font color=\"#000000\">\u2685</font>";
    }
  }

  public void setActivity(StreamRoomActivityHougong activity) {
    this.activity = activity;
  }

  private class ChatroomHougongViewHolder {
    TextView content;
    ImageView sticker;
    ImageView speakButton;

    /**
     * The parameters take the speak button before the sticker, unlike the field order, and getView
     * passes them in that order.
     */
    public ChatroomHougongViewHolder(
      TextView content, ImageView speakButton, ImageView sticker) {
      this.content = content;
      this.sticker = sticker;
      this.speakButton = speakButton;
    }
  }


}
