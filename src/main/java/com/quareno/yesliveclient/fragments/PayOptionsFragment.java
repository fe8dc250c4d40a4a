/*
 * Dialog that lists payment options from a JSON array as buttons and routes each tap to a payment
 * path. Each entry supplies pay_title for the label, plus pay_id and pay_uid for the request. A
 * tap pays directly when ServerApi.phoneVerify is "1" or payType is 1 or 4. Otherwise it opens
 * ChargePhoneFragment with the ids and a progress dialog. Direct payment runs checkPaymentAgain
 * for the option with the fixed title literal, calls openPaymentQr for pay_id "20", and otherwise
 * opens ChargeWebActivity on a built URL. setPayOptions must run before the view is created.
 */
package com.quareno.yesliveclient.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quareno.yesliveclient.R;
import com.quareno.yesliveclient.StreamersActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayOptionsFragment extends DialogFragment {
    private JSONArray payOptions;
    private Context context;
    private ImageView closeImage;
    /**
     * Read only inside the tap handler; 1 and 4 are the values that skip phone verification.
     */
    private int payType;
    private LinearLayout optionContainer;
    /**
     * Lets the close listener remove this dialog, since inside it this is the listener.
     */
    private PayOptionsFragment self = this;

    public void setPayType(int payType){
        this.payType = payType;
    }
    public void setPayOptions(JSONArray options){
        this.payOptions = options;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payoptions,container);
        // Captured once here. getHostContext returns it for the progress dialogs, intents and
        // fragment manager used in the tap handler, where it is cast to Activity.
        context = getActivity();
        closeImage = v.findViewById(R.id.close_button);
        optionContainer = v.findViewById(R.id.options_container);
        List<TextView> optionViews = new ArrayList<>();

        // With no options set, the dialog shows only the close button.
        if(payOptions != null){
            for(int i = 0;payOptions.length() > i;i++){
                try {
                    // An entry that is not a JSON object throws here and is skipped, so no button
                    // is added for it.
                    final JSONObject option = payOptions.getJSONObject(i);
                    TextView view = new TextView(getActivity());
                    view.setBackgroundResource(R.drawable.themered_btn_selector);
                    try {
                        // A missing pay_title only leaves the button blank. A tap that later reads
                        // that key throws and is caught, so nothing further happens.
                        view.setText(payOptions.getJSONObject(i).getString("pay_title"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    view.setGravity(Gravity.CENTER_HORIZONTAL);
                    view.setTextColor(Color.WHITE);
                    LinearLayout.LayoutParams param =
                            new LinearLayout.LayoutParams(480, ViewGroup.LayoutParams.WRAP_CONTENT);
                    param.setMargins(0,0,0,18);
                    view.setLayoutParams(param);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the exact string "1" counts as already verified; any other
                            // value takes this first branch.
                            try {
                                if(!network.ServerApi.phoneVerify.equals("1")){
                                    // Pay types 1 and 4 go straight to payment; the others require phone verification first
                                    if(payType == 1 || payType == 4){
                                        // Options whose title equals this literal skip the web
                                        // page and go to checkPaymentAgain with a progress dialog.
                                        // The last argument of ProgressDialog.show is the
                                        // indeterminate flag, not cancelable.
                                        if(option.getString("pay_title").equals("信用卡")){
                                            final ProgressDialog processIndicator = ProgressDialog.show(getHostContext(),getResources().getString(R.string.dialog_processing),getResources().getString(R.string.loading_message),false);
                                            network.ServerApi.checkPaymentAgain(getHostContext(),option.getString("pay_id"),option.getString("pay_uid"),processIndicator);
                                        }else{
                                            // The trailing ? gives an empty query that the builder
                                            // replaces. With pay_id 5 and pay_uid 7, the result is
                                            // the base URL followed by ?pay_id=5&pay_uid=7, with
                                            // values percent-encoded.
                                            String payUrl = Uri.parse(StreamersActivity.payUrl + "?").buildUpon()
                                                    .appendQueryParameter("pay_id",option.getString("pay_id"))
                                                    .appendQueryParameter("pay_uid",option.getString("pay_uid"))
                                                    .build().toString();
                                            // pay_id "20" goes to openPaymentQr instead of the web
                                            // activity, and the handler returns after closing this
                                            // dialog.
                                            if (option.getString("pay_id").equals("20")){
                                                network.ServerApi.openPaymentQr(getHostContext(), payUrl);
                                                dismiss();
                                                return;
                                            }
                                            ProgressDialog processIndicator = ProgressDialog.show(getHostContext(), getResources().getString(R.string.dialog_processing), getResources().getString(R.string.loading_message), false);
                                            processIndicator.dismiss();
                                            Intent intent = new Intent(getHostContext(), ChargeWebActivity.class);
                                            intent.putExtra("url", payUrl);
                                            intent.putExtra("credit", "0");
                                            startActivity(intent);
                                        }
                                        dismiss();
                                        return;
                                    }
                                    // Built but not shown here; ChargePhoneFragment.startRequest
                                    // shows it and passes it to checkPayment.
                                    final ProgressDialog progressDialog = new ProgressDialog(getHostContext());
                                    progressDialog.setTitle(R.string.dialog_processing);
                                    progressDialog.setMessage(getResources().getString(R.string.loading_message));
                                    progressDialog.setIndeterminate(false);

                                    // The ids must be set before show, because the verification
                                    // dialog reads them when startRequest runs.
                                    ChargePhoneFragment chargePhoneFragment = new ChargePhoneFragment();
                                    chargePhoneFragment.setPayId(option.getString("pay_id"));
                                    chargePhoneFragment.setProgressDialog(progressDialog);
                                    chargePhoneFragment.setContext(getHostContext());
                                    chargePhoneFragment.setPayUid(option.getString("pay_uid"));
                                    chargePhoneFragment.show(((Activity)getHostContext()).getFragmentManager(),"chargePhoneReqFragment");
                                }else{
                                    // Once the phone is verified, every payType takes the same
                                    // direct path as types 1 and 4 above.
                                    if(option.getString("pay_title").equals("信用卡")){
                                        final ProgressDialog processIndicator = ProgressDialog.show(getHostContext(),getResources().getString(R.string.dialog_processing),getResources().getString(R.string.loading_message),false);
                                        network.ServerApi.checkPaymentAgain(getHostContext(),option.getString("pay_id"),option.getString("pay_uid"),processIndicator);
                                    }else{
                                        String payUrl = Uri.parse(StreamersActivity.payUrl + "?").buildUpon()
                                                .appendQueryParameter("pay_id",option.getString("pay_id"))
                                                .appendQueryParameter("pay_uid",option.getString("pay_uid"))
                                                .build().toString();
                                        if (option.getString("pay_id").equals("20")){
                                            network.ServerApi.openPaymentQr(getHostContext(), payUrl);
                                            dismiss();
                                            return;
                                        }
                                        ProgressDialog processIndicator = ProgressDialog.show(getHostContext(), getResources().getString(R.string.dialog_processing), getResources().getString(R.string.loading_message), false);
                                        processIndicator.dismiss();
                                        Intent intent = new Intent(getHostContext(), ChargeWebActivity.class);
                                        intent.putExtra("url", payUrl);
                                        intent.putExtra("credit", "0");
                                        startActivity(intent);
                                    }
                                }

                                // Reached on every branch except the early returns; those close the
                                // dialog themselves.
                                dismiss();
                            } catch (JSONException e) {
                                // A JSONException from a missing pay_id, pay_uid or pay_title ends
                                // the tap here. dismiss is skipped, so the dialog stays open.
                                e.printStackTrace();
                            }
                        }
                    });
                    optionViews.add(view);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        int j = 0;
        // Buttons are added in array order after all entries have been processed.
        while(optionViews.size() > j){
            optionContainer.addView(optionViews.get(j));
            j++;
        }
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });

        return v;
    }

    /**
     * Returns the activity captured in onCreateView, or null before the view exists.
     */
    private Context getHostContext(){
        return this.context;
    }
}
