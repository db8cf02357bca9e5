/*
 * Takes the OTP the user entered and confirms it with the server, using the User_Status and Mobile
 * that Verify_Number left in the session. On success, Otp_Status becomes Verified. A need_verified
 * user then goes to Profile_Setup, while any other user's reply is unpacked into session values
 * and opens Home or DoctorHome by user type. Reopening this screen after verification skips
 * straight to Profile_Setup. The network call runs on a worker thread behind a progress dialog,
 * and the new-user button clears the status so Verify_Number will accept another number.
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

public class Verify_Otp extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify__otp);
        setTitle(getString(R.string.verify_otp));
        // This matches only the exact value Verified, written after a successful check. The
        // need_verified value written by Verify_Number does not match.
        if (My.get_session("Otp_Status").equals("Verified")){
            startActivity(new Intent(Verify_Otp.this,Profile_Setup.class));
            finish();
        }
    }
    public void btn_next_click(View v){
        execute();
    }
    private void execute() {
        final EditText txt_otp=(EditText)findViewById(R.id.txt_number);
        // Only an empty field is rejected here; length and content are left to the server.
        if (txt_otp.getText().toString().isEmpty()){
            My.alert(Verify_Otp.this,"Please Enter OTP No.");
        }
        else{
            final ProgressDialog prog=new ProgressDialog(Verify_Otp.this);
            prog.setMessage(getString(R.string.please_wai));
            final String[] status = new String[1];
            prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prog.setIndeterminate(true);
            prog.setCanceledOnTouchOutside(false);
            prog.show();
            final Context context= Verify_Otp.this;
            new Thread(new Runnable(){

                public void run() {
                    try {
                        Map<String,Object> map=new HashMap<String,Object>();
                        map.put("RequestId","8325102");
                        // User_Status and Mobile come from the session as stored by
                        // Verify_Number's successful request.
                        map.put("User_Status",My.get_session("User_Status"));
                        map.put("Mobile",My.get_session("Mobile"));
                        map.put("Otp",txt_otp.getText().toString());

                        status[0]= My.webMathod(map);
                        if (status[0].startsWith("success")) {
                            My.add_session("Otp_Status", "Verified");
                          // A user still marked need_verified goes to profile setup without any
                          // further reply fields being read.
                          if (My.get_session("User_Status").equals("need_verified")){
                              startActivity(new Intent(context,Profile_Setup.class));
                              finish();
                          }else {
                              // For other users the reply needs four fields. For example,
                              // success#param#U#param#L#param#User gives user-details JSON U at
                              // split[1], login-details JSON L at split[2] and the type at
                              // split[3]. A reply with fewer fields throws and reaches the catch.
                              String split[] = status[0].split("#param#");
                              My.add_session("User_details", split[1]);
                              My.add_session("User_Type", split[3]);
                              My.add_session("User_Status", "Login");
                              // Each JSON part is kept twice: as raw text through add_session and
                              // as a parsed map through Session. User_id is then copied from the
                              // login map's User_Id entry.
                              Map User_details = My.jsontohasmap(split[1]);
                              My.Session("User_details", User_details);
                              final Map login_details = My.jsontohasmap(split[2]);
                              My.Session("Login_details", login_details);
                              My.Session("User_id", login_details.get("User_Id"));
                              My.add_session("Login_details", split[2]);
                              // Only the exact type User goes to Home, and any other type takes
                              // the doctor path. That path needs Doctor_id in the user details and
                              // Password in the login details; if either is absent, toString
                              // throws and the catch shows the generic error.
                              if (My.get_session("User_Type").equals("User")) {
                                  startActivity(new Intent(context, Home.class));
                                  finish();
                              }else {
                                  My.Session("Doctor_id", User_details.get("Doctor_id"));
                                  My.add_session("Pin", login_details.get("Password").toString());
                                  My.add_session("Doctor_id", User_details.get("Doctor_id").toString());
                                  startActivity(new Intent(context, DoctorHome.class));
                                  finish();
                              }
                          }
                        }else{
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    My.alert(context,status[0]);
                                }
                            });
                        }
                    }
                    catch (Exception e) {
                        // Exceptions, including short replies, are logged and reported with a
                        // generic message, and finally still closes the dialog.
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
     * Clearing User_Status to empty stops Verify_Number's onCreate from redirecting back here, so
     * a different number can be entered.
     */
    public void btn_new_user_click(View v){
        My.add_session("User_Status","");
        My.add_session("User_Type","Not Define");

        startActivity(new Intent(Verify_Otp.this,Verify_Number.class));
        finish();
    }
}
