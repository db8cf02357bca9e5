/*
 * Earnings screen for a doctor. Both date fields default to today, and date pickers change them.
 * Each search sends the range and the stored Doctor_id to the server on a background thread. Dates
 * are shown as dd/MM/yyyy but sent as yyyyMMdd. A 'success' reply split on '#param#' fills the
 * online, offline and total fields; other replies and exceptions show an alert, and the spinner is
 * dismissed in every case.
 */
package com.pellavio.app.clubok;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class MyEarning extends AppCompatActivity {
    TextView txt_start_date;
    TextView txt_end_date;
    TextView txt_online;
    TextView txt_ofline;
    TextView txt_total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_earning);
        // Shows the up arrow. Pressing it arrives as android.R.id.home in onOptionsItemSelected,
        // which finishes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        txt_start_date = (TextView) findViewById(R.id.txt_start_date);
        txt_end_date = (TextView) findViewById(R.id.txt_end_date);
        txt_online = (TextView) findViewById(R.id.txt_online);
        txt_ofline = (TextView) findViewById(R.id.txt_ofline);
        txt_total = (TextView) findViewById(R.id.txt_total);

        txt_start_date.setText(My.date("dd/MM/yyyy"));
        txt_end_date.setText(My.date("dd/MM/yyyy"));
        // Runs one query at startup, with both ends of the range set to today.
        execute();
    }

    /**
     * Each picker writes only its own field in dd/MM/yyyy, the format that execute parses back.
     */
    public void btn_date_click(View view) {My.datePicker(this,txt_start_date, "dd/MM/yyyy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void btn_enddate_click(View view) {My.datePicker(this,txt_end_date, "dd/MM/yyyy");}

    public void find_click(View view) {
        execute();
    }

    private void execute() {

        final ProgressDialog prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        final String[] status = new String[1];
        final Context context = this;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Map<String, Object> map = new HashMap<>();
                    map.put("RequestId","8325122");
                    // Parses the displayed dd/MM/yyyy text and rewrites it as yyyyMMdd, putting
                    // year, month and day in that order with no separators.
                    map.put("Start_Date",My.date(My.todate(txt_start_date.getText().toString(),"dd/MM/yyyy"),"yyyyMMdd"));
                    map.put("End_Date",My.date(My.todate(txt_end_date.getText().toString(),"dd/MM/yyyy"),"yyyyMMdd"));
                    // Doctor_id is read from session storage, which the doctor branch of Login
                    // writes with add_session.
                    map.put("Doctor_id",My.get_session("Doctor_id"));
                    status[0] = My.webMathod(map);
                    if (status[0].startsWith("success")) {

                        MyEarning.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Part 0 is the status, and parts 1 to 3 are the online, offline
                                // and total amounts in that order.
                                String split[] =status[0].split("#param#");
                                txt_online.setText(split[1]);
                                txt_ofline.setText(split[2]);
                                txt_total.setText(split[3]);

                            }
                        });
                    }
                    else {
                        MyEarning.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                My.alert(context,status[0]);
                            }
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MyEarning.this.runOnUiThread(new Runnable() {
                        public void run() {
                            My.alert(context, "Something went wrong, please try again.");
                        }
                    });
                }finally {
                    // Dismissed whether the call succeeded, returned an error message or threw.
                    prog.dismiss();
                }
            }
        }).start();
    }
}
