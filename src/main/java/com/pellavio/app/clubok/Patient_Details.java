/*
 * Shows one patient's booking record read from the session entry "patient_data", the key
 * PatientList passes to My.startActivity. onCreate parses the stored string into a map and copies
 * each field into its TextView by field name. Fees are prefixed with a rupee sign, and the payment
 * status is turned into readable text. The up arrow closes the screen.
 */
package com.pellavio.app.clubok;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Map;

public class Patient_Details extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient__details);
        // Enables the up arrow, which onOptionsItemSelected handles by finishing this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Patient_Details.this.setTitle(getString(R.string.patient_history));
        // The session string must parse into a map; an absent key yields null, which goes straight
        // to setText.
        Map<String, String> obj = My.jsontohasmap(My.get_session("patient_data"));
        ((TextView) findViewById(R.id.txt_doctor_name)).setText(obj.get("Name"));
        ((TextView) findViewById(R.id.txt_clinic)).setText(obj.get("Clinic_Name"));
        ((TextView) findViewById(R.id.txt_date)).setText(obj.get("booking_date"));
        ((TextView) findViewById(R.id.txt_timing)).setText(obj.get("Timings"));
        ((TextView) findViewById(R.id.txt_name)).setText(obj.get("P_Name"));
        ((TextView) findViewById(R.id.txt_father_name)).setText(obj.get("Fathers_Name"));
        ((TextView) findViewById(R.id.txt_gender)).setText(obj.get("Gender"));
        ((TextView) findViewById(R.id.txt_age)).setText(obj.get("age"));
        ((TextView) findViewById(R.id.txt_address)).setText(obj.get("Address"));
        ((TextView) findViewById(R.id.txt_district)).setText(obj.get("p_District"));
        ((TextView) findViewById(R.id.txt_pin)).setText(obj.get("P_Pin"));
        ((TextView) findViewById(R.id.txt_contact)).setText(obj.get("Contact_No"));
        ((TextView) findViewById(R.id.txt_aadhar_no)).setText(obj.get("Adhar_No"));
        ((TextView) findViewById(R.id.txt_remarks)).setText(obj.get("Remarks_By_Dr"));
        ((TextView) findViewById(R.id.txt_fees)).setText("₹ " + obj.get("Fees"));
        ((TextView) findViewById(R.id.txt_patient_id)).setText(obj.get("Patient_Id"));
        ((TextView) findViewById(R.id.txt_patient_no)).setText(obj.get("patient_no"));
        // A payment status of "0" reads as unpaid with payment at the clinic and "1" as paid; any
        // other value is shown as stored.
        if (obj.get("Payement_status").equals("0")) {
            ((TextView) findViewById(R.id.txt_payment_status)).setText("Not Paid(Pay at clinic)");
        } else if (obj.get("Payement_status").equals("1")) {
            ((TextView) findViewById(R.id.txt_payment_status)).setText("Paid");
        } else {
            ((TextView) findViewById(R.id.txt_payment_status)).setText(obj.get("Payement_status"));
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
