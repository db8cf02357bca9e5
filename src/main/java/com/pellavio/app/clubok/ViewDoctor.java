/*
 * Shows one doctor's clinic record, read from the object stored under "Doctor_details" through
 * My.Session, and lets the user rate the doctor, add the clinic to favorites, and pick a visit
 * date before moving on to Add_Patient_Details. Each remote action builds a parameter map on a
 * worker thread and passes it to My.webMathod. A reply starting with "success" counts as success,
 * and any other reply is passed to My.alert on the UI thread. The chosen date is written to
 * session keys "date" and "idate", which the slot query reads back. booking_slot holds the second
 * "#param#" field of the latest slot reply, so the date sheet can show it.
 */
package com.pellavio.app.clubok;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ViewDoctor extends AppCompatActivity {
    AlertDialog Payment_alert;
    private Context mContext = this;
    /**
     * Doctor record set in onCreate; every label and every request map below reads its hasmap, so
     * it must be assigned before find_availity runs.
     */
    RequestList obj;
    /**
     * Both views live inside the date bottom sheet and stay null until pay_now_click inflates it,
     * which is why the slot callback checks bookslot for null.
     */
    TextView txt_date;
    TextView bookslot;
    /**
     * Picker state with a zero-based month, as Calendar and DatePicker use it; showDate is
     * therefore called with month + 1.
     */
    int yr;
    int month;
    int day;
    /**
     * date is dd/MM/yyyy for display and idate is yyyyMMdd; showDate writes both to the session.
     */
    String date;
    String idate;
    /**
     * Slot text from the last success reply; it stays empty until one arrives, and pay_now_click
     * copies it into the sheet.
     */
    String booking_slot = "";
    /**
     * Set when the picker is opened, so the next showDate re-runs the slot query once and then
     * clears it.
     */
    boolean call = false;

    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            yr = year;
            month = monthOfYear;
            day = dayOfMonth;
            // Example: picking the third month gives monthOfYear 2, which is passed on as 3.
            showDate(yr, month + 1, day);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_doctor);
        setTitle(getString(R.string.clinic_details));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The cast needs a RequestList under this key, and "rating" must parse as a float, or
        // Float.parseFloat throws before the screen finishes.
        obj = (RequestList) My.Session("Doctor_details");
        ((TextView) findViewById(R.id.txt_doctor_name)).setText(obj.hasmap.get("Name"));
        ((TextView) findViewById(R.id.txt_specialization)).setText(obj.hasmap.get("specialization"));
        ((TextView) findViewById(R.id.txt_clinic)).setText(obj.hasmap.get("Clinic_Name"));
        ((TextView) findViewById(R.id.txt_address)).setText(obj.hasmap.get("Address"));
        ((TextView) findViewById(R.id.txt_degree)).setText(obj.hasmap.get("Degree"));
        ((TextView) findViewById(R.id.txt_experience)).setText(obj.hasmap.get("Experience"));
        ((TextView) findViewById(R.id.txt_fees)).setText("₹ " + obj.hasmap.get("Fees"));

        ((TextView) findViewById(R.id.txt_booking_charge)).setText("Booking Charge : ₹ " + obj.hasmap.get("Fee_with_sc"));
        ((TextView) findViewById(R.id.txt_status)).setText(obj.hasmap.get("Timings"));
        ((TextView) findViewById(R.id.txt_otherInfo)).setText(obj.hasmap.get("doctor_info"));
        ((RatingBar) findViewById(R.id.txt_rating)).setRating(Float.parseFloat(obj.hasmap.get("rating")));
        CircleImageView profile_view = (CircleImageView) findViewById(R.id.img_profile);
        AQuery aq = new AQuery(this);
        // AQuery loads the Profile_Image URL into the circular view.
        aq.id(profile_view).image(obj.hasmap.get("Profile_Image"));
        // The query runs before yr, month and day are set below; it does not use them and reads
        // the date from the session instead.
        find_availity();
        // The picker opens on today until the user chooses a date.
        Calendar calendar = Calendar.getInstance();
        yr = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Shows a spinner that touches outside cannot cancel, asks for the clinic's slots for the
     * session date on a worker thread, and closes the spinner in finally on success, failure or
     * exception.
     */
    private void find_availity() {
        final ProgressDialog prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        // A one-element array lets the anonymous runnables share the reply, since captured locals
        // must be effectively final.
        final String[] status = new String[1];
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        final Context context = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Map<String, Object> param = new HashMap();
                    param.put("RequestId", "8325109");
                    param.put("Clininc_Id", obj.hasmap.get("clinici_id"));
                    param.put("User_id", My.Session("User_id"));
                    param.put("date", My.get_session("date"));
                    param.put("idate", My.get_session("idate"));
                    // The reply drives both branches below; any exception here or in building the
                    // map ends in the catch.
                    status[0] = My.webMathod(param);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: "success#param#4" splits into ["success", "4"], so
                                // booking_slot becomes "4"; a success reply needs at least one
                                // "#param#" separator.
                                String get_status[] = status[0].split("#param#");
                                booking_slot = get_status[1];
                                // Updates the open sheet at once when it exists, so a new date
                                // shows its slot count without reopening.
                                if (bookslot != null) bookslot.setText(booking_slot);
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context, status[0]);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    prog.dismiss();

                }
            }
        });
        t.start();
    }

    /**
     * Runs the same slot query each time the activity resumes, so on first launch it runs
     * alongside the one started in onCreate. No spinner is shown, and only booking_slot is
     * refreshed.
     */
    @Override
    public void onResume() {

        final String[] status = new String[1];
        final Context context = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> param = new HashMap();
                    param.put("RequestId", "8325109");
                    param.put("Clininc_Id", obj.hasmap.get("clinici_id"));
                    param.put("User_id", My.Session("User_id"));
                    param.put("date", My.get_session("date"));
                    param.put("idate", My.get_session("idate"));
                    status[0] = My.webMathod(param);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String get_status[] = status[0].split("#param#");
                                // Only the field changes here; an open sheet keeps its old text
                                // until pay_now_click sets it again.
                                booking_slot = get_status[1];

                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context, status[0]);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
        t.start();
        super.onResume();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a rating dialog preset to the rating last saved for this doctor; "rate now" sends the
     * bar's value and "later" just closes it.
     */
    public void rate_click(View v) {
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.template_rate_doctor, null);

        alertDialogBuilderUserInput.setView(mView);
        final android.support.v7.app.AlertDialog rate_dialog = alertDialogBuilderUserInput.create();

        TextView txt_rate_now = (TextView) mView.findViewById(R.id.txt_rate_now);
        TextView txt_later = (TextView) mView.findViewById(R.id.txt_later);
        final RatingBar txt_rating = (RatingBar) mView.findViewById(R.id.txt_rating);
        LayerDrawable stars = (LayerDrawable) txt_rating.getProgressDrawable();
        // Layer 2 of a RatingBar's LayerDrawable is the filled-star progress layer, so only the
        // selected stars turn yellow.
        stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
        // Ratings are kept per doctor under the key "rating_" plus Doctor_id; a stored value is
        // parsed as a float, otherwise the bar starts at 0.
        String saved_rating = My.get_session("rating_" + obj.hasmap.get("Doctor_id"));
        txt_rating.setRating(!saved_rating.equals("") ? Float.parseFloat(saved_rating) : 0.0f);

        txt_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rate_dialog.dismiss();
            }
        });
        txt_rate_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Float rating = txt_rating.getRating();
                rate_doctor(rating, rate_dialog);
            }
        });
        rate_dialog.show();
    }

    /**
     * Sends the rating with the user's mobile and id. On success it stores the value under the
     * per-doctor key that rate_click reads, so the next dialog opens on it.
     */
    private void rate_doctor(final Float rating, final android.support.v7.app.AlertDialog rate_dialog) {
        final ProgressDialog prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        final String[] status = new String[1];
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        final Context context = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Map<String, Object> param = new HashMap();
                    param.put("RequestId", "8325105");
                    param.put("Mobile", My.get_session("Mobile"));
                    param.put("Rating", rating);
                    param.put("Doctor_id", obj.hasmap.get("Doctor_id"));
                    param.put("User_id", My.Session("User_id"));
                    status[0] = My.webMathod(param);
                    if (status[0].startsWith("success")) {
                        // A Float concatenated to text gives its decimal form, for example 4.0
                        // becomes "4.0", which Float.parseFloat reads back in rate_click.
                        My.add_session("rating_" + obj.hasmap.get("Doctor_id"), rating + "");
                        // The dialog closes only on success, so after a failure it stays open and
                        // the user can retry.
                        rate_dialog.dismiss();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context, status[0]);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    prog.dismiss();
                }
            }
        });
        t.start();
    }

    /**
     * Opens a bottom sheet showing the session date and the current slot count. The user can
     * change the date there or confirm and continue to patient details.
     */
    public void pay_now_click(View v) {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mContext);
        View bottomSheet = getLayoutInflater().inflate(R.layout.template_selectdate, null);
        mBottomSheetDialog.setContentView(bottomSheet);
        mBottomSheetDialog.show();

        txt_date = (TextView) bottomSheet.findViewById(R.id.txt_date);
        txt_date.setText(My.get_session("date"));
        LinearLayout btn_date_click = (LinearLayout) bottomSheet.findViewById(R.id.btn_date_click);
        // Stored in the field so that find_availity can refresh this label once a new date's reply
        // arrives.
        bookslot = (TextView) bottomSheet.findViewById(R.id.txt_no_of_slot);
        bookslot.setText(booking_slot);

        TextView txt_cancel = (TextView) bottomSheet.findViewById(R.id.txt_cancel);
        TextView txt_ok = (TextView) bottomSheet.findViewById(R.id.txt_ok);
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
            }
        });
        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact text "0" blocks booking; any other slot text continues.
                if (bookslot.getText().toString().equals("0")) {
                    Toast.makeText(ViewDoctor.this, R.string.select_next_date, Toast.LENGTH_LONG).show();
                } else {
                    Intent in = new Intent(ViewDoctor.this, Add_Patient_Details.class);
                    // Passes the launching intent's isOffer flag on, with 0 when it is absent.
                    in.putExtra("isOffer", getIntent().getIntExtra("isOffer", 0));
                    startActivity(in);
                }
                // The sheet closes in both branches.
                mBottomSheetDialog.dismiss();
            }
        });
        btn_date_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                @SuppressWarnings("deprecation")
                DatePickerDialog datepick = new DatePickerDialog(ViewDoctor.this, myDateListener, yr, month, day);
                // Subtracting one second keeps today selectable while blocking earlier days.
                datepick.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datepick.getDatePicker().setMaxDate(My.add_day(new Date(), 90).getTime());
                datepick.show();
                // Marks that the next date set should re-query slots. If the picker is cancelled,
                // the flag stays set until a later date is chosen.
                call = true;
            }
        });
    }


    //********************************************************************** Add to favorite *******************************************************

    public void add_to_favorite(View v) {
        // Follows the same spinner and worker pattern as find_availity, sending the clinic id,
        // mobile and user id; success shows a fixed confirmation message.
        final ProgressDialog prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        final String[] status = new String[1];
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        final Context context = this;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Map<String, Object> param = new HashMap();
                    param.put("RequestId", "8325107");
                    param.put("Mobile", My.get_session("Mobile"));
                    param.put("clinic_id", obj.hasmap.get("clinici_id"));
                    param.put("User_id", My.Session("User_id"));
                    status[0] = My.webMathod(param);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context, getString(R.string.successfully_added_in_favorite));
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context, status[0]);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    prog.dismiss();

                }
            }
        });
        t.start();
    }

    /**
     * Example: d 7 and m 3 give date "07/03/" plus the year, and idate the year followed by
     * "0307". The "en" locale keeps ASCII digits on devices set to other numbering systems.
     */
    private void showDate(int y, int m, int d) {
        date = String.format(new Locale("en"), "%02d", d) + "/" + String.format(new Locale("en"), "%02d", m) + "/" + y;
        idate = y + String.format(new Locale("en"), "%02d", m) + String.format(new Locale("en"), "%02d", d);
        txt_date.setText(date);
        // Saving before the query matters, because find_availity reads "date" and "idate" from the
        // session, not from these fields.
        My.add_session("date", date);
        My.add_session("idate", idate);
        if (call) {
            find_availity();
            call = false;
        }
    }
}
