/*
 * Login screen that sends the entered mobile number and PIN to the server on a background thread,
 * then stores the reply in session storage and opens the home screen for the user type. A good
 * reply is a '#param#'-separated string that starts with 'success'. Parts 1 and 2 are JSON for
 * user and login details, and part 3 is the user type. Failures and exceptions show an alert on
 * the UI thread, and the progress dialog is dismissed in every case.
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

public class Login extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    public void btn_next_click(View view) {
        execute();
    }

    private void execute() {
        // The views are looked up before the thread starts and kept final so the worker Runnable
        // can read their text.
        final EditText txt_number = (EditText)findViewById(R.id.txt_number);
        final EditText txt_pin = (EditText)findViewById(R.id.txt_passwird);

        final ProgressDialog prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        // A one-element array lets the anonymous Runnables write and read the reply, because
        // captured locals must be effectively final.
        final String[] status = new String[1];
        final Context context = this;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Map<String, Object> map = new HashMap<>();
                    map.put("RequestId","8325102A");
                    map.put("Password",txt_pin.getText().toString());
                    map.put("Mobile",txt_number.getText().toString());
                    // Blocking network call, which is why this work runs on a separate thread
                    // rather than the UI thread.
                    status[0] = My.webMathod(map);
                    if (status[0].startsWith("success")) {
                        My.add_session("Otp_Status", "Verified");
                        // Example: 'success#param#{user}#param#{login}#param#Doctor' gives four
                        // parts: status, user JSON, login JSON and user type. A reply with fewer
                        // parts throws here and lands in the catch block.
                        String split[] =status[0].split("#param#");
                        My.add_session("User_details", split[1]);
                        My.add_session("User_Type",split[3]);
                        My.add_session("User_Status", "Login");
                        My.add_session("Mobile", txt_number.getText().toString());
                        // User and login details are stored twice: as raw JSON strings through
                        // add_session and as parsed maps through Session.
                        Map User_details = My.jsontohasmap(split[1]);
                        My.Session("User_details",User_details);
                        Map login_details = My.jsontohasmap(split[2]);
                        My.Session("Login_details",login_details);
                        My.Session("User_id", login_details.get("User_Id"));
                        My.add_session("Login_details", split[2]);
                        // Routes on the stored type. 'User' and 'Doctor' each get their own home
                        // screen, and any other value falls through to the hospital branch, which
                        // reads hospital_id from the user details.
                        if (My.get_session("User_Type").equals("User")) {
                            startActivity(new Intent(context, Home.class));
                        } else if (My.get_session("User_Type").equals("Doctor")) {
                            My.Session("Doctor_id",User_details.get("Doctor_id"));
                            // The doctor and hospital branches also store the password and their
                            // id as strings. If a key is missing, toString throws and the catch
                            // block shows the generic error.
                            My.add_session("Pin",login_details.get("Password").toString());
                            My.add_session("Doctor_id", User_details.get("Doctor_id").toString());
                            startActivity(new Intent(context, DoctorHome.class));
                        }
                        else {
                            My.Session("hospital_id",User_details.get("hospital_id"));
                            My.add_session("Pin",login_details.get("Password").toString());
                            My.add_session("hospital_id", User_details.get("hospital_id").toString());
                            startActivity(new Intent(context, HospitalHome.class));
                        }
                        // Closes the login screen so back navigation does not return to it.
                        finish();
                    } else {
                        // A reply that is not 'success' is shown as the alert text unchanged. The
                        // alert is posted to the UI thread because the worker cannot show dialogs.
                        Login.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                My.alert(context, status[0]);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Login.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            My.alert(context, "Something went wrong, please try again.");
                        }
                    });
                }finally {
                    // Runs after success, failure and exception alike, so the spinner is always
                    // removed.
                    prog.dismiss();
                }
            }
        }).start();
    }
}
