/*
 * Takes a doctor through the fetched patients one at a time. fetch_patient_list loads the list on
 * a worker thread using the session Doctor_id. call_next then shows one entry's fields in the data
 * panel, or the no_patient message when nothing is left to show. position holds the index on
 * screen, max the list size, and checked_in the indexes already checked in, which call_next skips
 * by stepping backwards. The call button dials the shown entry, and check-in sends the reply text
 * for it, then moves on to another index.
 */
package com.pellavio.app.clubok;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Patient_Checking extends AppCompatActivity {
    RelativeLayout data;
    ArrayList<RequestList> list;
    Map<String, String> obj;
    /**
     * Holds list indexes, not patient ids, and an index is added only after a check-in call
     * replies with success.
     */
    ArrayList<Integer> checked_in;
    TextView no_patient;
    /**
     * position is the index call_next last displayed; max is list.size(), set when a fetch
     * succeeds and 0 until then.
     */
    int position = 0;
    int max = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient__checking);
        data = (RelativeLayout) findViewById(R.id.data);
        no_patient = (TextView) findViewById(R.id.no_patient);
        // Both panels start hidden, so nothing shows until the fetch chooses between the data
        // panel and the no-patient message.
        data.setVisibility(View.GONE);
        no_patient.setVisibility(View.GONE);
        Patient_Checking.this.setTitle(My.get_session("patient_check_up_title"));
        checked_in = new ArrayList<>();
        fetch_patient_list();
    }

    private void fetch_patient_list() {
        final ProgressDialog prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        // A one-element array lets the Runnable assign the reply, because locals captured by an
        // inner class must be final.
        final String[] status = new String[1];
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();

        new Thread(new Runnable() {
            public void run() {
                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("RequestId", "8325114");
                    map.put("Doctor_id", My.get_session("Doctor_id"));
                    // The call runs on the worker thread, and views are touched only inside
                    // runOnUiThread.
                    status[0] = My.webMathod(map);
                    if (status[0].startsWith("success")) {
                        // A success reply carries the JSON list after the "#param#" separator, and
                        // split[1] is the second piece; a success reply with no separator throws
                        // and ends in the catch alert.
                        String[] split = status[0].split("#param#");
                        list = My.jsontoList(split[1]);
                        max = list.size();
                        position = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty list shows the no-patient message instead of calling
                                // call_next, so index 0 is never read from an empty list.
                                if (list.size() == 0) {
                                    data.setVisibility(View.GONE);
                                    no_patient.setVisibility(View.VISIBLE);
                                } else {
                                    call_next(0);
                                }
                            }
                        });
                    } else {
                        // Any reply that does not start with "success" is shown as "no patients"
                        // rather than as an error.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                data.setVisibility(View.GONE);
                                no_patient.setVisibility(View.VISIBLE);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            My.alert(Patient_Checking.this, "Something went wrong, please try again.");
                        }
                    });
                } finally {
                    // Runs after success, failure and exceptions alike, so the spinner always
                    // closes.
                    prog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Chooses the entry to show for index v. A checked-in index is skipped by trying v - 1, and
     * stepping below 0 shows the no-patient message. An index at or past max raises an alert and
     * retries v - 1. Example with max 3 and checked_in {2}: call_next(3) alerts, tries 2, finds it
     * checked in, and shows index 1. With checked_in {0, 1, 2}, the walk ends at -1 and shows the
     * message.
     */
    private void call_next(int v) {
        if (checked_in.contains(v)) {
            call_next(v - 1);
        } else if (v < 0) {
            data.setVisibility(View.GONE);
            no_patient.setVisibility(View.VISIBLE);
        } else if (v < max) {
            // position changes only when an entry is actually shown, so after a backward walk it
            // points at the shown index, not the one requested.
            position = v;
            // obj is shared with call_to_patient_click and checkuping_patient, which both act on
            // the entry shown last.
            obj = list.get(v).hasmap;
            TextView txt_serial = (TextView) findViewById(R.id.txt_serial);
            txt_serial.setText(obj.get("patient_no"));
            txt_serial = (TextView) findViewById(R.id.txt_name);
            txt_serial.setText(obj.get("P_Name"));
            txt_serial = (TextView) findViewById(R.id.txt_father_name);
            txt_serial.setText(obj.get("Fathers_Name"));
            txt_serial = (TextView) findViewById(R.id.txt_gender);
            txt_serial.setText(obj.get("Gender"));
            txt_serial = (TextView) findViewById(R.id.txt_age);
            txt_serial.setText(obj.get("age"));
            txt_serial = (TextView) findViewById(R.id.txt_address);
            txt_serial.setText(obj.get("Address"));
            txt_serial = (TextView) findViewById(R.id.txt_remarks);
            txt_serial.setText(obj.get("Remarks_By_Patient"));
            txt_serial = (TextView) findViewById(R.id.txt_contact);
            txt_serial.setText(obj.get("Contact_No"));
            // Clears the reply box so the text typed for the previous patient is not carried over.
            txt_serial = (TextView) findViewById(R.id.txt_reply);
            txt_serial.setText("");


            data.setVisibility(View.VISIBLE);
            no_patient.setVisibility(View.GONE);
        } else if (v >= max) {
            My.alert(this, "No More Patient");
            call_next(v - 1);
        } else {
            data.setVisibility(View.VISIBLE);
            no_patient.setVisibility(View.GONE);
        }
    }

    /**
     * call_next_click and skip_patient_click do the same thing: they advance one index and leave
     * checked-in entries and the end of the list to call_next.
     */
    public void call_next_click(View v) {
        position = position + 1;
        call_next(position);
    }

    public void skip_patient_click(View v) {
        position = position + 1;
        call_next(position);
    }

    public void call_to_patient_click(View v) {
        String phone = obj.get("Contact_No");
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
        // Without the CALL_PHONE grant, this tap only asks for it with request code 1 and does not
        // start the call; a tap after the grant places it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            startActivity(intent);
        }
    }

    public void check_in_patient_click(View v) {
        EditText txt_reply = (EditText) findViewById(R.id.txt_reply);
        // An empty reply asks for confirmation first; only the positive button goes on to
        // checkuping_patient, and the negative one just closes the dialog.
        if (txt_reply.getText().toString().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.information));
            builder.setMessage(getString(R.string.Check));
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    checkuping_patient();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            checkuping_patient();
        }
    }

    /**
     * Sends the reply text, the shown patient's Patient_Id and the session Doctor_id from a worker
     * thread, which reads the EditText when it runs.
     */
    private void checkuping_patient() {
        final EditText txt_reply = (EditText) findViewById(R.id.txt_reply);
        final ProgressDialog prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        final String[] status = new String[1];
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        final Context context = this;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("RequestId", "8325115");
                    map.put("Remarks_By_Dr", txt_reply.getText().toString());
                    map.put("Patient_Id", obj.get("Patient_Id"));
                    map.put("Doctor_id", My.get_session("Doctor_id"));
                    status[0] = My.webMathod(map);
                    if (status[0].startsWith("success")) {
                        // The index is recorded before the UI step below moves on, so call_next
                        // skips it from now on.
                        checked_in.add(position);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Moves off the index just checked in: from the last index it
                                // steps back one, otherwise forward one. Example with max 3: at
                                // position 2, position becomes 1 and call_next(1) shows it unless
                                // it is checked in too; at position 0 it shows index 1.
                                if (position + 1 == max) {
                                    call_next(--position);
                                } else if (position + 1 > max) {
                                    call_next(0);
                                } else {
                                    call_next(++position);
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A reply without "success" is shown to the user unchanged.
                                My.alert(context, status[0]);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            My.alert(context, "Something went wrong, please try again.");
                        }
                    });
                } finally {
                    prog.dismiss();
                }
            }

        }).start();
    }

    @Override
    public void onBackPressed() {
        // Opens DoctorHome explicitly before the default back handling finishes this activity.
        Intent intent = new Intent(this, DoctorHome.class);
        startActivity(intent);
        super.onBackPressed();
    }
}
