/*
 * Shows one list row per charge package held as a JSONObject, with its point count, a discount
 * label when the discount is non-zero, and a price made of the "dollar" text and the "money"
 * number. Tapping a row opens a non-cancelable pay-options dialog loaded with that package's
 * "pay_kind" array and the pay type last given to setPayType. Rows are inflated once and then
 * recycled, with their three text views kept in a holder stored in the view tag.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.fragments.PayOptionsFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeAdapter extends BaseAdapter {
  private List items;

  private LayoutInflater inflater;
  private Context context;

  /**
   * Read when a row is tapped, not when it is bound, so a later setPayType call also applies to
   * rows already on screen.
   */
  private int payType;

  public ChargeAdapter(Context context, List items) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.items = items;
  }

  public void setItems(List items) {
    this.items = items;
    notifyDataSetChanged();
  }

  public void setPayType(int payType) {
    this.payType = payType;
  }


  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public boolean isEnabled(int position) {
    // Turning off list-level item clicks leaves taps to the listener each row sets on itself in
    // getView.
    return false;
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // With equal items in the list this gives the index of the first one, which may differ from
    // the position.
    return items.indexOf(getItem(position));
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ChargeViewHolder viewHolder = null;
    TextView point = null;
    TextView discount = null;
    TextView dollar = null;

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_charge, null);
      point = (TextView) convertView.findViewById(R.id.tv_point);
      discount = (TextView) convertView
        .findViewById(R.id.tv_discount);
      dollar = (TextView) convertView.findViewById(R.id.tv_dollar);

      viewHolder = new ChargeViewHolder(point, discount, dollar);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ChargeViewHolder) convertView.getTag();
    }

    final JSONObject item = (JSONObject) items.get(position);
    try {
      viewHolder.point.setText(item.getString("point"));
      // Both branches set visibility because a recycled row may carry the other state; INVISIBLE
      // keeps the label's space in the row.
      if (item.getInt("discount") == 0) {
        viewHolder.discount.setVisibility(View.INVISIBLE);
      } else {
        viewHolder.discount.setVisibility(View.VISIBLE);
        viewHolder.discount.setText(String.format(context.getResources()
          .getString(R.string.discount_off), item
                                                              .getInt("discount") + ""));
      }
      // For "dollar" "USD" and "money" 30 the price reads "USD 30".
      viewHolder.dollar.setText(item.getString("dollar") + " "
                                  + item.getInt("money"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PayOptionsFragment payOptionsDialog = new PayOptionsFragment();
        payOptionsDialog.setPayType(payType);
        try {
          // If "pay_kind" is missing, the dialog is still shown, with no options set on it.
          payOptionsDialog.setPayOptions(item.getJSONArray("pay_kind"));
        } catch (JSONException e) {
        }
        payOptionsDialog.setCancelable(false);
        // The context given to the constructor must be an Activity for this cast.
        payOptionsDialog.show(
          ((Activity) context).getFragmentManager(),
          "ChargeWayFragment");
      }
    });

    return convertView;
  }

  private class ChargeViewHolder {
    TextView point;
    TextView discount;
    TextView dollar;

    public ChargeViewHolder(TextView point, TextView discount,
                            TextView dollar) {
      this.point = point;
      this.discount = discount;
      this.dollar = dollar;
    }
  }
}
