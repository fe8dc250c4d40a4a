/*
 * Lets the user change their password after three local checks: all fields filled, new and
 * confirmation equal, and the new password not too close to the old one. Closeness comes from
 * similarity, which scales the edit distance by the longer length; a score of 0.8 or more is
 * refused. Only when every check passes does changePassword receive both passwords and the host
 * activity, which setHostActivity must have provided.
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

public class PasswordChangeFragment extends Fragment {
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button  submitButton;
    private ModifyUserActivity hostActivity;

    // Case-insensitive Levenshtein edit distance using a single row of costs
    public int distance(String c1, String c2){
        c1 = c1.toLowerCase();
        c2 = c2.toLowerCase();
        // This is a single row of the edit-distance table. After row x, costs[y] is the distance
        // between the first x chars of c1 and the first y chars of c2.
        int[] costs = new int[c2.length() + 1];

        for(int x = 0 ; x <= c1.length() ; x++){
            // lastValue holds the current row's entry at y-1. It starts at x, the cost of deleting
            // x chars.
            int lastValue = x;
            for(int y = 0 ; y <= c2.length() ; y++){
                if(x == 0){
                    costs[y] = y;
                    continue;
                }else if(y == 0){
                    continue;
                }

                // Here costs[y-1] still holds the previous row's diagonal entry, which is kept
                // unchanged on a character match.
                int newValue = costs[y-1];

                if(c1.charAt(x-1) != c2.charAt(y-1)){
                    newValue = Math.min(Math.min(newValue , lastValue) , costs[y]) + 1;
                }

                // The slot is overwritten only after it has been read as the diagonal; writing it
                // earlier would lose that value.
                costs[y-1] = lastValue;
                lastValue = newValue;
            }
            if(x > 0){
                // The inner loop leaves the last column in lastValue, so it is stored here. For
                // example, abc vs abd ends at 1.
                costs[c2.length()] = lastValue;
            }
        }
        return costs[c2.length()];
    }

    public void setHostActivity(ModifyUserActivity hostActivity){
        this.hostActivity = hostActivity;
    }

    // Similarity ratio in [0, 1] based on the edit distance relative to the longer string
    public double similarity(String c1, String c2){
        if(c1.length() < c2.length()){
            String temp;
            temp = c1;c1 = c2;c2 = temp;
        }

        int length = c1.length();
        if(length == 0){
            // Two empty strings count as identical.
            return 1.0;
        }else{
            // For example, password vs password1 gives (9 - 1) / 9 ≈ 0.89, while abc vs abd gives
            // (3 - 1) / 3 ≈ 0.67.
            return (double)(length - distance(c1,c2)) / length;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_password,container,false);
        oldPassword = v.findViewById(R.id.input_field);
        newPassword = v.findViewById(R.id.new_password_field);
        confirmPassword = v.findViewById(R.id.confirm_password_field);
        submitButton = v.findViewById(R.id.submit_button);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(oldPassword.getText().length() == 0 || newPassword.getText().length() == 0 || confirmPassword.getText().length() == 0){
                    hostActivity.showMessage(getResources().getString(R.string.input_error));
                }else{
                    if(!newPassword.getText().toString().equals(confirmPassword.getText().toString())){
                        hostActivity.showMessage(getResources().getString(R.string.different_password));
                    }else{
                        // Because distance lowercases both strings, a new password that differs
                        // only in case scores 1.0 and is rejected.
                        if(similarity(oldPassword.getText().toString(),newPassword.getText().toString()) >= 0.8){
                            hostActivity.showMessage(getResources().getString(R.string.password_diff));
                        }else{
                            network.ServerApi.changePassword(getContext(),oldPassword.getText().toString(),newPassword.getText().toString(),hostActivity);
                        }
                    }
                }
            }
        });
        return v;
    }
}
