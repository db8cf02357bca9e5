/*
 * Runs the home screen for a hospital user. onCreate builds an image carousel from two session
 * strings joined with #param#, titles the screen with Clinic_Name from the User_details session
 * map, and starts a worker thread that fetches three patient counts and posts them to the main
 * thread for display. Drawer items and on-screen buttons open other screens, several of them
 * handing My.startActivity a map with a RequestId and an id read from the session. Logging out
 * clears only User_Status and opens the PIN screen. A failure to start the count fetch clears the
 * stored login data and returns to number verification.
 */
package com.pellavio.app.clubok;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HospitalHome extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    TextView txt_profile_name,txt_name_nav;
    CircleImageView profile_image,img_profile_nav;
    ProgressBar pb;
    /**
     * Carousel view, assigned inside the slider try block; it stays null if that block throws
     * before findViewById.
     */
    private SliderLayout mDemoSlider;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hospital_home);
        My.checkPermission(HospitalHome.this);
        My.register_server();
        try {

            // Images and captions pair up by position after splitting on #param#, and extra
            // captions are ignored. Any failure in this block goes to the catch below, and the
            // rest of onCreate still runs with no slides added. One such failure is fewer captions
            // than images, which makes captions.get(i) throw.
            List<String> images = new ArrayList<String>(Arrays.asList(My.get_session("slider_imag").split("#param#")));
            List<String> captions = new ArrayList<String>(Arrays.asList(My.get_session("slider_captions").split("#param#")));
            // A LinkedHashMap keeps insertion order, but a repeated image URL keeps its first
            // position and takes the later caption. For example, images a#param#b#param#a with
            // captions x#param#y#param#z give two slides: a with z, then b with y.
            HashMap<String, String> file_maps = new LinkedHashMap<String, String>();
            for (int i = 0; i < images.size(); i++) {
                // Images are the map keys and captions the values, so slides that share a caption
                // all stay, in stored order.
                file_maps.put(images.get(i), captions.get(i));
            }
            mDemoSlider = (SliderLayout) findViewById(R.id.slider);
            for (String name : file_maps.keySet()) {
                DefaultSliderView textSliderView = new DefaultSliderView(HospitalHome.this);
                textSliderView
                        .description(file_maps.get(name))
                        .image(name)
                        .setScaleType(BaseSliderView.ScaleType.Fit);
                textSliderView.bundle(new Bundle());
                textSliderView.getBundle()
                        .putString("extra", file_maps.get(name));
                mDemoSlider.addSlider(textSliderView);
            }

            mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
            mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mDemoSlider.setCustomAnimation(new DescriptionAnimation());
            // Slides advance automatically every 4000 ms.
            mDemoSlider.setDuration(4000);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // This line sits outside both try blocks, so it needs the User_details session entry to be
        // a Map holding Clinic_Name, or the cast or toString throws out of onCreate.
        setTitle(((Map<String,Object>) My.Session("User_details")).get("Clinic_Name").toString());
        txt_profile_name=(TextView)findViewById(R.id.txt_profile_name);
        profile_image=(CircleImageView)findViewById(R.id.profile_image);
        try {
            // fetch_patients only creates and starts a thread, so this catch handles failures in
            // starting it; errors from the request itself are caught inside the thread. Recovery
            // blanks the user and login entries through both add_session and Session, then
            // replaces this screen with Verify_Number.
            fetch_patients();
        } catch (Exception e) {
            e.printStackTrace();
            My.add_session("User_details","");
            My.add_session("User_Status","");

            My.Session("User_details","");
            My.Session("Login_details","");
            My.Session("User_id","");
            My.add_session("Login_details","");
            startActivity(new Intent(HospitalHome.this, Verify_Number.class));
            finish();
        }
    }
    private void fetch_patients(){
        // One-element array so the anonymous Runnables can write and read the reply, since a
        // captured local must be effectively final.
        final String[] response = new String[1];
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    Map<String, Object> data = new HashMap<>();
                    data.put("RequestId", "8325116");
                    data.put("Doctor_id", My.get_session("hospital_id"));
                    // Doctor_id is filled from the hospital_id session value, as in the button
                    // handlers below.
                    data.put("User_Type", My.get_session("User_Type"));
                    // The network call runs off the main thread; a null response makes
                    // startsWith throw, and the catch only logs it.
                    response[0] = My.webMathod(data);
                    if (response[0].startsWith("success")) {
                        // Views may only be changed on the main thread, so the reply is split and
                        // shown there. This Runnable is outside the worker's try, so a success
                        // reply needs at least four #param# parts or the index access throws on
                        // the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // response: success#param#total#param#current#param#previous
                                String[] param = response[0].split("#param#");
                                ((TextView) findViewById(R.id.txt_total_no_of_patient)).setText(param[1]);
                                ((TextView) findViewById(R.id.txt_total_no_of_patient_current)).setText(param[2]);
                                ((TextView) findViewById(R.id.txt_total_no_of_patient_previous)).setText(param[3]);
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failed request is only logged, and the three count views keep whatever
                    // text they had.
                    e.printStackTrace();
                }
            }
        }).start();


    }

    @Override
    public void onBackPressed() {
        // Closes this activity directly instead of running the default back handling.
        finish();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.doctor_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is reported as handled but does nothing.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // An id with no matching branch falls through to closing the drawer.
        if (id == R.id.nav_logout) {
            log_out();
        }else if (id == R.id.nav_about_developer) {
            Intent i=new Intent(HospitalHome.this,WebActivity.class);
            i.putExtra("title","About Developer");
            i.putExtra("url","http://developer.example/");
            startActivity(i);
        }
        else if (id == R.id.nav_todays_patient) {
            Intent i=new Intent(HospitalHome.this,PatientList.class);
            Map<String,Object> param = new HashMap<String, Object>();
            param.put("RequestId","8325117");
            // Drawer entries read Doctor_id from the Doctor_id session key, while the on-screen
            // buttons read hospital_id.
            param.put("Doctor_id", My.get_session("Doctor_id"));
            My.startActivity(HospitalHome.this,i,param);
        } else if (id == R.id.nav_check_patient) {

            Intent i=new Intent(HospitalHome.this,Patient_Checking.class);
            startActivity(i);
        }

        else if (id == R.id.nav_history) {
            Intent i=new Intent(HospitalHome.this,SearchPatient.class);
            Map<String,Object> param = new HashMap<String, Object>();
            // 8325119A is also the RequestId that prev_month_patient sends to PatientList.
            param.put("RequestId","8325119A");
            param.put("Doctor_id", My.get_session("Doctor_id"));

            My.startActivity(HospitalHome.this,i,param,"search_data");
        }
        else if (id == R.id.nav_profile) {
            Intent i=new Intent(HospitalHome.this,DoctorProfileEdit.class);
            startActivity(i);
        }
        else if (id == R.id.nav_about) {
            Intent i=new Intent(HospitalHome.this,AboutUs.class);
            startActivity(i);
        }
        else if (id == R.id.nav_profile) {
            Intent i=new Intent(HospitalHome.this,DoctorProfileEdit.class);
            startActivity(i);
        }
        else if (id == R.id.nav_earning) {
            Intent i=new Intent(HospitalHome.this,MyEarning.class);
            startActivity(i);
        }

        // Reached for every item, matched or not, so the drawer closes even after log_out has
        // already finished this activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Leaves the other login entries that the onCreate failure path blanks, then replaces this
     * screen with VerifyPin.
     */
    private void log_out() {
        My.add_session("User_Status", "");

        Intent intent = new Intent(HospitalHome.this, VerifyPin.class);

        startActivity(intent);

        finish();
    }

    /**
     * Takes a View so a layout onClick attribute can call it, and shares log_out with the drawer
     * item.
     */
    public void new_logout_click(View view) {
        log_out();

    }

    /**
     * Opens DoctorList with a request keyed by the hospital_id session value and passes
     * doctor_list as a fourth argument to My.startActivity.
     */
    public void btn_patient_checup_click(View view) {
        Intent i=new Intent(HospitalHome.this,DoctorList.class);
        Map<String,Object> param = new HashMap<String, Object>();
        param.put("RequestId","8325104A");
        param.put("Doctor_id", My.get_session("hospital_id"));
       My.startActivity(HospitalHome.this,i,param,"doctor_list");
    }

    /**
     * The three patient-list handlers differ only in RequestId (8325117A, 8325118A, 8325119A),
     * each sent with the hospital_id session value.
     */
    public void todays_patient(View view) {
    Intent i=new Intent(HospitalHome.this,PatientList.class);
        Map<String,Object> param = new HashMap<String, Object>();
        param.put("RequestId","8325117A");
        param.put("Doctor_id", My.get_session("hospital_id"));
        My.startActivity(HospitalHome.this,i,param);
    }

    public void this_month_patient(View view) {
        Intent i=new Intent(HospitalHome.this,PatientList.class);
        Map<String,Object> param = new HashMap<String, Object>();
        param.put("RequestId","8325118A");
        param.put("Doctor_id", My.get_session("hospital_id"));
        My.startActivity(HospitalHome.this,i,param);
    }

    public void prev_month_patient(View view) {
        Intent i=new Intent(HospitalHome.this,PatientList.class);
        Map<String,Object> param = new HashMap<String, Object>();
        param.put("RequestId","8325119A");
        param.put("Doctor_id", My.get_session("hospital_id"));
        My.startActivity(HospitalHome.this,i,param);
    }
}
