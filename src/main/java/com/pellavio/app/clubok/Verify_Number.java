/*
 * Collects a mobile number, checks it and the terms box, and sends it to the server to begin OTP
 * verification. Session values drive the flow: on start, a stored User_Status of need_verified or
 * verified skips straight to Verify_Otp, and a successful reply stores Mobile, User_Status and
 * Otp_Status before moving on. The request runs on a worker thread behind a progress dialog, and
 * replies and errors are shown as alerts on the UI thread. The two text links open WebActivity
 * with a title and an address, and login_click switches to Login.
 */
package com.pellavio.app.clubok;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class Verify_Number extends AppCompatActivity {
    private TextView txt_term_condition,txt_privacy_policy;
    private CheckBox checkbox;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify__number);
        setTitle(getString(R.string.app_name));
        // Either known status sends the user on to OTP entry and closes this screen. Any other
        // value keeps this screen shown, including the empty string that Verify_Otp's new-user
        // button stores.
        if (My.get_session("User_Status").equals("need_verified")){
            startActivity(new Intent(Verify_Number.this,Verify_Otp.class));
            finish();
        }else if (My.get_session("User_Status").equals("verified")){
            startActivity(new Intent(Verify_Number.this,Verify_Otp.class));
            finish();
        }
        txt_term_condition = (TextView) findViewById(R.id.txt_term_condition);
        txt_privacy_policy = (TextView) findViewById(R.id.txt_privacy_policy);
        checkbox = (CheckBox) findViewById(R.id.checkbox);
        txt_term_condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToWebViewActivity(getString(R.string.term_condition),
                        "http://clinic-portal.example/Terms_Conditions.aspx#doctor");
            }
        });
        txt_privacy_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToWebViewActivity(getString(R.string.privacy_policy),
                        "http://clinic-portal.example/Privacy_Policy.aspx#doctor");
            }
        });
    }

    /**
     * The title and address travel as extras named title and url for WebActivity to read.
     */
    private void sendToWebViewActivity(String title, String url) {
        Intent intent = new Intent(this,WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void btn_next_click(View v){
        execute();
    }
    /**
     * Checks run in order (empty, then length, then the terms box), and the first failure shows
     * its alert and stops. Only input shorter than ten characters fails the length check; longer
     * input passes it.
     */
    private void execute() {
        final EditText txt_mobile=(EditText)findViewById(R.id.txt_number);
        if (txt_mobile.getText().toString().isEmpty()){
            My.alert(Verify_Number.this,"Please Enter Your Mobile No.");
        }else if (txt_mobile.getText().toString().length()<10){
            My.alert(Verify_Number.this,"Mobile No. must be 10 digit only");
        }else if(!checkbox.isChecked()){
            My.alert(Verify_Number.this,"select term and conditions");
        }
        else{
            final ProgressDialog prog=new ProgressDialog(Verify_Number.this);
            prog.setMessage(getString(R.string.please_wai));
            // A single-element array lets the worker Runnable and the nested UI Runnable share the
            // reply, because captured locals must be final and cannot be reassigned.
            final String[] status = new String[1];
            prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prog.setIndeterminate(true);
            prog.setCanceledOnTouchOutside(false);
            prog.show();

            final Context context= Verify_Number.this;
            new Thread(new Runnable(){

                public void run() {
                    try {
                        Map<String,Object> map=new HashMap<String,Object>();
                        map.put("RequestId","8325101");
                        map.put("Mobile",txt_mobile.getText().toString());

                        status[0]= My.webMathod(map);
                        // A success reply carries the status after the #param# marker. For
                        // example, success#param#need_verified splits to [success, need_verified],
                        // and split[1] becomes User_Status. Otp_Status is set to need_verified so
                        // Verify_Otp does not skip ahead to Profile_Setup.
                        if (status[0].startsWith("success")) {
                            My.add_session("Otp_Status","need_verified");
                            String split[]=status[0].split("#param#");
                            My.add_session("Mobile",txt_mobile.getText().toString());
                            My.add_session("User_Status",split[1]);
                            // This is the same routing as in onCreate, now using the status just
                            // stored. Any other status leaves this screen open with no message.
                            if (My.get_session("User_Status").equals("need_verified")){
                                startActivity(new Intent(context,Verify_Otp.class));
                                finish();
                            }else if (My.get_session("User_Status").equals("verified")){
                                startActivity(new Intent(context,Verify_Otp.class));
                                finish();
                            }
                        }else{
                            // Non-success replies are shown as they are, and the alert must run on
                            // the UI thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    My.alert(context,status[0]);
                                }
                            });
                        }
                    }
                    catch (Exception e) {
                        // Any exception ends here and shows a generic retry message, including a
                        // success reply with no #param# part, where split[1] is out of range. The
                        // finally block still dismisses the dialog.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                My.alert(context, "Something went wrong, please try again.");
                            }
                        });
                    }
                    finally { prog.dismiss(); }
                }
            }).start();
        }
    }
    /**
     * Switches to the login screen and finishes this one, so Back does not return here.
     */
    public void login_click(View v){
        startActivity(new Intent(Verify_Number.this,Login.class));
        finish();
    }
}
