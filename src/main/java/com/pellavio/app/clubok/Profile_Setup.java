/*
 * Fills the name and e-mail fields from the stored User_details JSON; for a new user the map is
 * empty and the fields stay blank. Saving posts the stored mobile, the typed name and e-mail and
 * the user id on a worker thread. On success it writes the reply's user, login and type data to
 * both session stores, marks the user logged in and opens Home; any other reply is shown in an
 * alert.
 */
package com.pellavio.app.clubok;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

/**
 * A new user's name and e-mail after the OTP, or the stored profile to edit; saving logs the user in.
 */
public class Profile_Setup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setup);
        Map<String, String> user_details = My.jsontohasmap(My.get_session("User_details"));
        ((EditText) findViewById(R.id.txt_name)).setText(user_details.get("Name"));
        ((EditText) findViewById(R.id.txt_email)).setText(user_details.get("Email_id"));
    }

    public void btn_save_click(View v) {
        final EditText txt_name = (EditText) findViewById(R.id.txt_name);
        final EditText txt_email = (EditText) findViewById(R.id.txt_email);
        // Null for a new user, which is sent as "" below.
        final Object user_id = My.Session("User_id");
        final ProgressDialog prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        // A one-element array, because the inner Runnables can only use effectively final locals
        // yet the reply must be set inside them.
        final String[] status = new String[1];
        final Context context = this;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Map<String, Object> map = new HashMap<>();
                    map.put("RequestId", "8325103");
                    map.put("Mobile", My.get_session("Mobile"));
                    map.put("Name", txt_name.getText().toString());
                    map.put("Email_id", txt_email.getText().toString());
                    map.put("User_id", user_id == null ? "" : user_id);
                    status[0] = My.webMathod(map);
                    if (status[0].startsWith("success")) {
                        // The reply is read as "success#param#<user JSON>#param#<login
                        // JSON>#param#<user type>". A success reply with fewer parts throws here,
                        // which the catch below absorbs, so no alert is shown and no screen opens.
                        String split[] = status[0].split("#param#");
                        My.add_session("User_details", split[1]);
                        My.add_session("User_Type", split[3]);
                        // "Login" is the value My.onCreate checks to rebuild the in-memory session
                        // when a new process starts.
                        My.add_session("User_Status", "Login");
                        Map User_details = My.jsontohasmap(split[1]);
                        My.Session("User_details", User_details);
                        Map login_details = My.jsontohasmap(split[2]);
                        My.Session("Login_details", login_details);
                        My.Session("User_id", login_details.get("User_Id"));
                        My.add_session("Login_details", split[2]);
                        // Runs from the worker thread, after both session stores hold the login
                        // that Home reads.
                        startActivity(new Intent(context, Home.class));
                        finish();
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                My.alert(context, status[0]);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // In finally, so the dialog closes after success, an error reply or an
                    // exception.
                    prog.dismiss();
                }
            }
        }).start();
    }
}
