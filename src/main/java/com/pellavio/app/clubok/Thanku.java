/*
 * Shows one booking's doctor, clinic, date, timings, patient name and patient number. The booking
 * is read from the in-memory session, and the up arrow closes the screen.
 */
package com.pellavio.app.clubok;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Map;

/**
 * Shows the booking stored in the session under "Patient_data".
 */
public class Thanku extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thanku);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Session("Patient_data") must hold a RequestList before this screen starts; it lives only
        // in memory and is not reloaded from the database, so if it is absent this line throws.
        Map<String, String> obj = ((RequestList) My.Session("Patient_data")).hasmap;
        ((TextView) findViewById(R.id.txt_doctor_name)).setText(obj.get("Name"));
        ((TextView) findViewById(R.id.txt_clinic)).setText(obj.get("Clinic_Name"));
        ((TextView) findViewById(R.id.txt_date)).setText(obj.get("booking_date"));
        ((TextView) findViewById(R.id.txt_timing)).setText(obj.get("Timings"));
        ((TextView) findViewById(R.id.txt_name)).setText(obj.get("P_Name"));
        ((TextView) findViewById(R.id.txt_patient_no)).setText(obj.get("patient_no"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
