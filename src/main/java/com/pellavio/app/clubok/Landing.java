/*
 * Splash screen that waits 2000 ms on a Timer thread, loads slider data into the session, then
 * opens the screen that matches the stored login state and user type. fetch_city runs alongside on
 * its own thread and stores the city list under "City". Cancelling the timer in onDestroy stops
 * the routing if the screen goes away before the delay ends.
 */
package com.pellavio.app.clubok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Landing extends AppCompatActivity {

    /**
     * Delay in milliseconds before the timer task runs.
     */
    private static final long DELAY = 2000;
    private boolean scheduled = false;
    private Timer splashTimer;

    @Override
    protected void onStop() {

       super.onStop();

    }

    /**
     * splashTimer is set in onCreate. Cancelling it drops the pending task, so a destroyed
     * activity starts no later screen.
     */
    @Override
    protected void onDestroy() {
        splashTimer.cancel();
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        splashTimer = new Timer();
        fetch_city();
        // The task runs on the Timer's own thread, so the blocking My.webMathod call stays off the
        // UI thread, and the startActivity calls below also run from there.
        splashTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                List<String> slider_images = new ArrayList();
                List<String> slider_caption = new ArrayList();


                List<String> slider_imag = new ArrayList();
                List<String> slider_captions = new ArrayList();
                try {
                    HashMap map = new HashMap();
                    map.put("RequestId", "854151");
                    String status = My.webMathod(map);

                    // The reply is expected as "success#pram#<list>#pram#<list>", each part a JSON
                    // list. Rows give image and caption for the first list, and hospitalimage_path
                    // and hospital_caption for the second.
                    if (status.startsWith("success")) {
                        String[] Response =  status.split("#pram#");
                        ArrayList<RequestList> images_from_net =  My.jsontoList(Response[1]);
                        ArrayList<RequestList> hospital_images =  My.jsontoList(Response[2]);

                        for( int index = 0;  index < images_from_net.size() ; index++){
                            RequestList netObject = images_from_net.get(index);
                            slider_images.add(netObject.hasmap.get("image"));
                            slider_caption.add(netObject.hasmap.get("caption"));
                        }//end for
                        for( int index = 0;  index < hospital_images.size() ; index++){
                            RequestList hospital_net = hospital_images.get(index);
                            slider_imag.add(hospital_net.hasmap.get("hospitalimage_path"));
                            slider_captions.add(hospital_net.hasmap.get("hospital_caption"));
                        }//end for
                    }
                    // Each list is joined by "#param#", so three images become
                    // "a#param#b#param#c". A non-success reply stores empty values, while an
                    // exception earlier in the try skips all four writes.
                    My.add_session("slider_images", TextUtils.join("#param#", slider_images));
                    My.add_session("slider_caption",TextUtils.join("#param#",slider_caption));
                    My.add_session("slider_imag", TextUtils.join("#param#", slider_imag));
                    My.add_session("slider_captions",TextUtils.join("#param#",slider_captions));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A logged-in User goes to Home, a Doctor to DoctorHome and any other type to
                // HospitalHome. Each branch first parses the saved User_details and Login_details
                // JSON back into in-memory session maps and takes User_id from Login_details'
                // User_Id.
                if (My.get_session("User_Status").equals("Login")) {
                    if (My.get_session("User_Type").equals("User")) {
                        Map<String, String> userDetails = My.jsontohasmap(My.get_session("User_details"));
                        My.Session("User_details", userDetails);
                        Map<String, String> loginDetails = My.jsontohasmap(My.get_session("Login_details"));
                        My.Session("Login_details", loginDetails);
                        My.Session("User_id", loginDetails.get("User_Id"));
                        My.add_session("slider_images", TextUtils.join("#param#", slider_images));
                        My.add_session("slider_caption",TextUtils.join("#param#",slider_caption));

                        startActivity(new Intent(Landing.this, Home.class));
                    }
                    else if (My.get_session("User_Type").equals("Doctor")){
                        Map<String, String> userDetails = My.jsontohasmap(My.get_session("User_details"));

                        My.Session("User_details", userDetails);
                        Map<String, String> loginDetails = My.jsontohasmap(My.get_session("Login_details"));
                        My.Session("Login_details", loginDetails);
                        My.Session("User_id", loginDetails.get("User_Id"));
                        My.add_session("slider_images", TextUtils.join("#param#", slider_images));
                        My.add_session("slider_caption",TextUtils.join("#param#",slider_caption));
                        startActivity(new Intent(Landing.this, DoctorHome.class));
                    }

                    else {
                        Map<String, String> userDetails = My.jsontohasmap(My.get_session("User_details"));
                        My.Session("User_details", userDetails);
                        My.add_session("slider_imag", TextUtils.join("#param#", slider_imag));
                        My.add_session("slider_captions",TextUtils.join("#param#",slider_captions));
                        Map<String, String> loginDetails = My.jsontohasmap(My.get_session("Login_details"));
                        My.Session("Login_details", loginDetails);
                        My.Session("User_id", loginDetails.get("User_Id"));
                        My.add_session("slider_imag", TextUtils.join("#param#", slider_imag));
                        My.add_session("slider_captions",TextUtils.join("#param#",slider_captions));
                        startActivity(new Intent(Landing.this, HospitalHome.class));
                    }
                    finish();
                } else {
                    if (My.get_session("User_Type").equals("Doctor")){
                        startActivity(new Intent(Landing.this, VerifyPin.class));
                        finish();
                    }
                    else if (My.get_session("User_Type").equals("Hospital")){
                        startActivity(new Intent(Landing.this, VerifyPin.class));
                        finish();
                    }
                    else{
                        startActivity(new Intent(Landing.this, Verify_Number.class));
                        finish();
                    }
                }
            }
        }, DELAY);
        scheduled = true;
    }//End method
    /**
     * Fetches the city list on its own thread and writes the second "#param#" field to the session
     * under "City" on the UI thread. A non-success reply or an exception leaves City unchanged.
     */
    private void fetch_city() {
        final String[] status = new String[1];
        new Thread(new Runnable() {
            public void run() {
                try {
                    Map map = new HashMap();
                    map.put("RequestId", "8325111");
                    status[0] = My.webMathod(map);

                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                String[] Response = status[0].split("#param#");
                                My.add_session("City",Response[1]);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }//End Method
    /**
     * Runs its request on the calling thread, then opens Home and finishes whatever the reply was.
     * A success reply is split on "#param#" into projects, news and info_list, fields 1 to 3. If
     * the reply has fewer fields, the fields before the missing one are still stored, the error is
     * logged, and Home still opens.
     */
    private void check_data(){
                HashMap map = new HashMap();
                map.put("RequestId", "8521111");
                String status = My.webMathod(map);

                if (status.startsWith("success")) {
                    try {
                        String[] Response = status.split("#param#");

                        My.add_session("projects", Response[1]);
                        My.add_session("news",Response[2]);
                        My.add_session("info_list",Response[3]);


                    } catch (Exception e) {
                        Log.e("Error : " + this.getClass().toString(), e.toString());
                        e.printStackTrace();
                    }
                }
                startActivity(new Intent(Landing.this, Home.class));
                finish();

    }
}
