/*
 * Runs the doctor's home screen: a navigation drawer, a header and card showing the name and
 * picture from the "User_details" map returned by My.Session, three patient totals fetched on a
 * worker thread, and a redeem amount fetched with a Volley request. If reading the profile throws
 * in onCreate, the stored user and login values are cleared and the user is sent to Verify_Number.
 * onResume reloads the profile and totals, so changes saved in DoctorProfileEdit show on return.
 * Drawer items and view click handlers start other screens, several through My.startActivity with
 * a map holding a fixed RequestId and the stored "Doctor_id".
 */
package com.pellavio.app.clubok;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.androidquery.AQuery;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DoctorHome extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Filled in onCreate and reused by onResume; pb is the spinner attached to the profile_image
     * load in onResume.
     */
    CircleImageView img_profile_nav, profile_image;
    TextView txt_name_nav, txt_profile_name;
    ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        My.checkPermission(this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        My.register_server();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);

        pb = (ProgressBar) findViewById(R.id.pb);
        ImageView img_edit = (ImageView) header.findViewById(R.id.img_edit);
        img_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DoctorHome.this, DoctorProfileEdit.class));
            }
        });
        txt_name_nav = (TextView) header.findViewById(R.id.txt_user_name);
        img_profile_nav = (CircleImageView) header.findViewById(R.id.img_profile);
        txt_profile_name = (TextView) findViewById(R.id.txt_profile_name);
        profile_image = (CircleImageView) findViewById(R.id.profile_image);
        AQuery aQuery = new AQuery(this);
        // Any exception in this block, such as a missing "User_details" map or a null
        // "Profile_Image" or "Name", lands in the catch. The navigation listener and the totals
        // request are set up only when the profile loads.
        try {
            aQuery.id(profile_image).image(((Map) My.Session("User_details")).get("Profile_Image").toString());
            aQuery.id(img_profile_nav).image(((Map) My.Session("User_details")).get("Profile_Image").toString());
            txt_name_nav.setText(((Map) My.Session("User_details")).get("Name").toString());
            txt_profile_name.setText(((Map) My.Session("User_details")).get("Name").toString());
            navigationView.setNavigationItemSelectedListener(this);
            fetch_patient_totals();
        } catch (Exception e) {
            e.printStackTrace();
            // Clears the user and login values through both My.add_session and My.Session before
            // opening Verify_Number; finish() takes this screen off the back stack.
            My.add_session("User_details", "");
            My.add_session("User_Status", "");
            My.Session("User_details", "");
            My.Session("Login_details", "");
            My.Session("User_id", "");
            My.add_session("Login_details", "");
            startActivity(new Intent(this, Verify_Number.class));
            finish();
        }
        // Runs whether or not the profile loaded.
        getReedemAmount();
    }

    /**
     * Calls My.webMathod on a new thread and touches the views only inside runOnUiThread; the
     * reply is a "#param#"-separated string whose first part starts with "success".
     */
    private void fetch_patient_totals() {
        // A one-element array lets the worker and the UI Runnable share and reassign the reply,
        // since anonymous classes can only capture final locals.
        final String[] status = new String[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> maps = new HashMap<>();
                    maps.put("RequestId", "12344444");
                    maps.put("Doctor_id", My.get_session("Doctor_id"));

                    status[0] = My.webMathod(maps);

                    // Needs a "success" status followed by at least three more parts; a shorter or
                    // failed reply leaves the totals as they were.
                    if (status[0].startsWith("success") && status[0].split("#param#").length >= 4) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the status part: "success#param#12#param#5#param#7"
                                // becomes "12#param#5#param#7", so indexes 0, 1 and 2 below give
                                // 12, 5 and 7.
                                status[0] = status[0].split("#param#")[1] + "#param#" + status[0].split("#param#")[2] + "#param#" + status[0].split("#param#")[3];
                                TextView txt_total_no_of_patient = (TextView) findViewById(R.id.txt_total_no_of_patient);
                                TextView txt_total_no_of_patient_current = (TextView) findViewById(R.id.txt_total_no_of_patient_current);
                                TextView txt_total_no_of_patient_previous = (TextView) findViewById(R.id.txt_total_no_of_patient_previous);

                                txt_total_no_of_patient.setText(status[0].split("#param#")[0]);
                                txt_total_no_of_patient_current.setText(status[0].split("#param#")[1]);
                                txt_total_no_of_patient_previous.setText(status[0].split("#param#")[2]);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Errors are only logged; the screen keeps the totals it already shows.
                    e.printStackTrace();

                }
            }
        });
        thread.start();
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity at once instead of running the default back handling.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        AQuery aQuery = new AQuery(this);
        // Runs after onCreate and on every return to this screen; only this load of profile_image
        // uses the pb spinner.
        aQuery.id(profile_image).progress(pb).image(((Map) My.Session("User_details")).get("Profile_Image").toString());
        aQuery.id(img_profile_nav).image(((Map) My.Session("User_details")).get("Profile_Image").toString());
        txt_name_nav.setText(((Map) My.Session("User_details")).get("Name").toString());
        txt_profile_name.setText(((Map) My.Session("User_details")).get("Name").toString());
        // On first launch this adds a second totals request after the one started in onCreate.
        fetch_patient_totals();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.doctor_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // After whichever branch runs, the drawer closes and true marks the item as handled.
        if (id == R.id.nav_logout) {
            log_out();
        } else if (id == R.id.nav_about_developer) {
            Intent intent = new Intent(DoctorHome.this, WebActivity.class);
            intent.putExtra("title", "About Developer");
            intent.putExtra("url", "http://developer.example/");
            startActivity(intent);
        } else if (id == R.id.nav_todays_patient) {
            Intent intent = new Intent(this, PatientList.class);
            // Builds the same RequestId and Doctor_id map as todays_patient, so the drawer item
            // and that handler open PatientList the same way.
            Map<String, Object> map = new HashMap<>();
            map.put("RequestId", "8325117");
            map.put("Doctor_id", My.get_session("Doctor_id"));
            My.startActivity(this, intent, map);

        } else if (id == R.id.nav_check_patient) {
            // Sets the "patient_check_up_title" value through My.add_session before
            // Patient_Checking starts; DoctorList sets the same key to a doctor's name.
            My.add_session("patient_check_up_title", "Patient Checkup");
            startActivity(new Intent(this, Patient_Checking.class));
        } else if (id == R.id.nav_history) {
            Intent intent = new Intent(this, SearchPatient.class);
            Map<String, Object> map = new HashMap<>();
            map.put("RequestId", "8325119A");
            map.put("Doctor_id", My.get_session("Doctor_id"));
            // The same My.startActivity call with a fourth argument, "search_data", and
            // SearchPatient as the target.
            My.startActivity(this, intent, map, "search_data");
        } else if (id == R.id.nav_profile) {
            startActivity(new Intent(this, DoctorProfileEdit.class));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutUs.class));
        } else if (id == R.id.nav_profile) {
            startActivity(new Intent(this, DoctorProfileEdit.class));
        } else if (id == R.id.nav_earning) {
            startActivity(new Intent(this, MyEarning.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Clears only "User_Status" and moves to VerifyPin; unlike the catch in onCreate, the other
     * stored user values stay.
     */
    private void log_out() {
        My.add_session("User_Status", "");
        startActivity(new Intent(this, VerifyPin.class));
        finish();
    }

    /**
     * Takes a View and does the same as the drawer's logout item.
     */
    public void new_logout_click(View view) {
        log_out();
    }

    /**
     * Unlike the drawer's nav_check_patient branch, this also finishes DoctorHome.
     */
    public void btn_patient_checup_click(View view) {
        startActivity(new Intent(this, Patient_Checking.class));
        finish();
    }

    /**
     * This handler and the next two differ only in the fixed RequestId they send to PatientList.
     */
    public void todays_patient(View view) {
        Intent intent = new Intent(this, PatientList.class);
        Map<String, Object> map = new HashMap<>();
        map.put("RequestId", "8325117");
        map.put("Doctor_id", My.get_session("Doctor_id"));
        My.startActivity(this, intent, map);
    }

    public void this_month_patient(View view) {
        Intent intent = new Intent(this, PatientList.class);
        Map<String, Object> map = new HashMap<>();
        map.put("RequestId", "8325118");
        map.put("Doctor_id", My.get_session("Doctor_id"));
        My.startActivity(this, intent, map);
    }

    public void prev_month_patient(View view) {
        Intent intent = new Intent(this, PatientList.class);
        Map<String, Object> map = new HashMap<>();
        map.put("RequestId", "8325119");
        map.put("Doctor_id", My.get_session("Doctor_id"));
        My.startActivity(this, intent, map);

    }

    /**
     * POSTs with RequestId and drId in the query string; Volley delivers the response on the main
     * thread, so the listener can update the view directly.
     */
    private void getReedemAmount() {
        String id = My.get_session("Doctor_id");
        StringRequest request = new StringRequest(Request.Method.POST, My.URL + "?RequestId=8325129&drId=" + id, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ArrayList<RequestList> requestLists = My.jsontoList(response);
                // Reads only the first item; an empty reply leaves the amount as it is.
                if (requestLists.isEmpty()) return;
                String reedem_amount = requestLists.get(0).hasmap.get("reedem_amount");
                TextView txt_reedem_amount = (TextView) findViewById(R.id.txt_reedem_amount);
                txt_reedem_amount.setText("Reedem Amount : " + reedem_amount);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DoctorHome.this, error.toString(), Toast.LENGTH_SHORT).show();

            }
        });

        // Caching is off, so the amount is always fetched again. The retry policy sets a 30-second
        // timeout with zero retries, so a slow server gives one error toast instead of repeated
        // requests.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); // set timeout
        MySingleton.getInstance(this).addToRequestQueue(request);
    }
}
