/*
 * Shows a single nickname field with a submit button and checks the entry before handing it to the
 * server call. The host activity and the current nickname come from the setters and are read only
 * inside the click handler, so both must be set before the user taps submit. The host activity
 * both shows the validation messages and is passed on to the server call.
 */
package com.quareno.yesliveclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quareno.yesliveclient.R;

public class ChangeNicknameFragment extends Fragment {
    private EditText input;
    private Button submitButton;
    private ModifyUserActivity hostActivity;
    private String currentValue;

    public void setHostActivity(ModifyUserActivity hostActivity){
        this.hostActivity = hostActivity;
    }

    public void setCurrentValue(String currentValue){
        this.currentValue = currentValue;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_nick,container,false);
        input = v.findViewById(R.id.input_field);
        submitButton = v.findViewById(R.id.submit_button);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input stops here with a message, and no request is made.
                if(input.getText().length() == 0){
                    hostActivity.showMessage(getResources().getString(R.string.input_error));
                }else if(input.getText().toString().equals(currentValue)){
                    hostActivity.showMessage(getResources().getString(R.string.nickname_eq));
                }else{
                    network.ServerApi.changeNick(getContext(),input.getText().toString(),hostActivity);
                }
            }
        });
        return v;
    }
}
