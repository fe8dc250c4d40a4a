/*
 * Shows chat messages as bubbles, one row per Chatroom, with the content parsed as HTML and the
 * style picked by role: 0 and 1 green, 100 blue with white text. Rows of any other role get the
 * text with no style set here. Row views are recycled through a holder kept in the view tag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.domain.Chatroom;

import java.util.List;

public class ChatroomAdapter extends BaseAdapter {
  private List<Chatroom> items;
  private LayoutInflater inflater;

  public ChatroomAdapter(Context context, List<Chatroom> items) {
    inflater = LayoutInflater.from(context);
    this.items = items;
  }

  public void setItems(List<Chatroom> items) {
    this.items = items;

    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public boolean isEnabled(int position) {
    // Rows cannot be clicked or selected through the list itself.
    return false;
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // For equal items this returns the first match's index.
    return items.indexOf(getItem(position));
  }

  /**
   * Covers the single-argument Html.fromHtml, deprecated in newer Android versions.
   */
  @SuppressWarnings("deprecation")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ChatViewHolder chatViewHolder = null;

    TextView content = null;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_chatroom, null);

      content = (TextView) convertView.findViewById(R.id.tv_content);
      chatViewHolder = new ChatViewHolder(content);

      convertView.setTag(chatViewHolder);
    } else {
      chatViewHolder = (ChatViewHolder) convertView.getTag();
    }

    Chatroom item = (Chatroom) getItem(position);
    chatViewHolder.content.setText(Html.fromHtml(item.getContent()));
    if (item.getRole() == 0) {
      // The width is changed on the existing layout params in place, so requestLayout is needed
      // for the bubble to shrink to its text.
      chatViewHolder.content.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
      chatViewHolder.content.requestLayout();

      chatViewHolder.content.setBackgroundResource(R.drawable.bubble_green);
    }
    if (item.getRole() == 1) {
      chatViewHolder.content.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
      chatViewHolder.content.requestLayout();

      // Role 1 differs from role 0 only in setting the text alignment to start.
      chatViewHolder.content.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
      chatViewHolder.content.setBackgroundResource(R.drawable.bubble_green);
    }
    // Role 100 is the only role here that sets a text color.
    if (item.getRole() == 100) {
      chatViewHolder.content.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
      chatViewHolder.content.requestLayout();

      chatViewHolder.content.setTextColor(Color.WHITE);
      chatViewHolder.content.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
      chatViewHolder.content.setBackgroundResource(R.drawable.bubble_blue);
    }
    return convertView;
  }

  private class ChatViewHolder {
    TextView content;

    public ChatViewHolder(TextView content) {
      this.content = content;
    }
  }

}
