/*
 * Checks the typed PIN against the stored "Pin". On a match it marks the user logged in, copies
 * the stored user and login JSON into the in-memory session, and opens the hospital or doctor home
 * by the stored user type.
 */
package com.pellavio.app.clubok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

/**
 * Unlocks a doctor's or hospital's stored login again with its PIN.
 */
public class VerifyPin extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_pin);
    }

    public void btn_next_click(View v) {
        String pin = ((EditText) findViewById(R.id.txt_pin)).getText().toString();
        // Checked first because get_session gives "" when no PIN is stored, so an empty entry
        // would otherwise match.
        if (pin.isEmpty()) {
            My.alert(this, "Please Enter Your PIN");
        } else if (!pin.equals(My.get_session("Pin"))) {
            My.alert(this, "Wrong PIN");
        } else {
            My.add_session("User_Status", "Login");
            Map<String, String> userDetails = My.jsontohasmap(My.get_session("User_details"));
            My.Session("User_details", userDetails);
            Map<String, String> loginDetails = My.jsontohasmap(My.get_session("Login_details"));
            My.Session("Login_details", loginDetails);
            My.Session("User_id", loginDetails.get("User_Id"));
            // Any type other than "Hospital", including a missing one, opens DoctorHome.
            if (My.get_session("User_Type").equals("Hospital")) {
                startActivity(new Intent(this, HospitalHome.class));
            } else {
                startActivity(new Intent(this, DoctorHome.class));
            }
            // Closing this screen keeps Back from returning to the PIN entry.
            finish();
        }
    }
}
