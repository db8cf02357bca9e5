/*
 * Edits the doctor's name, degree, experience and picture. onCreate fills the fields from the
 * "User_details" map. pick_image and onActivityResult go through camera or gallery, then a crop
 * step, which leaves the cropped file's path in image_path. Saving sends the fields and image_path
 * through My.webMathod on a worker thread. On a "success" reply, the JSON after "#param#" replaces
 * the stored user details, and DoctorHome.onResume then shows them.
 */
package com.pellavio.app.clubok;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.Map;

public class DoctorProfileEdit extends AppCompatActivity {

    ImageView img_profile;
    /**
     * The profile map, read once in onCreate only to prefill the fields and picture.
     */
    Map hasmap;
    /**
     * Request codes 1888 and 1 tell a camera result from a gallery result in onActivityResult.
     */
    private static final int CAMERA_REQUEST1 = 1888;
    /**
     * Stays empty until a crop completes; it is sent as it stands, both in the map and as
     * webMathod's second argument.
     */
    String image_path = "";
    private static final int PICK_IMAGE1 = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_profile_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        img_profile = (ImageView) findViewById(R.id.img_profile);
        hasmap = (Map) My.Session("User_details");
        EditText txt_name = (EditText) findViewById(R.id.txt_name);
        EditText txt_degree = (EditText) findViewById(R.id.txt_degree);
        EditText txt_experience = (EditText) findViewById(R.id.txt_experience);
        txt_name.setText(hasmap.get("Name").toString());
        txt_degree.setText(hasmap.get("Degree").toString());
        txt_experience.setText(hasmap.get("Experience").toString());
        EditText txt_number = (EditText) findViewById(R.id.txt_number);
        // The mobile number is shown here, but execute sends the "Mobile" value from
        // My.get_session, not this field.
        txt_number.setText(hasmap.get("Mobile").toString());

        AQuery aQuery = new AQuery(this);
        aQuery.id(img_profile).image(hasmap.get("Profile_Image").toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void btn_save_click(View view) {
        execute();
    }

    private void execute() {
        // Declared final so the worker thread can read their text when it builds the request.
        final EditText txt_name = (EditText) findViewById(R.id.txt_name);
        final EditText txt_degree = (EditText) findViewById(R.id.txt_degree);
        final EditText txt_experience = (EditText) findViewById(R.id.txt_experience);

        final AlertDialog.Builder builder = new AlertDialog.Builder(DoctorProfileEdit.this);

        final ProgressDialog prog = new ProgressDialog(DoctorProfileEdit.this);
        prog.setMessage(DoctorProfileEdit.this.getString(R.string.please_wai));
        final String[] status = new String[1];
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        // The spinner ignores taps outside it until the finally block dismisses it.
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        final DoctorProfileEdit context = DoctorProfileEdit.this;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> maps = new HashMap<>();
                    maps.put("RequestId", "8325120");
                    maps.put("Name", txt_name.getText().toString());
                    maps.put("Mobile", My.get_session("Mobile"));
                    maps.put("Degree", txt_degree.getText().toString());
                    maps.put("Experience", txt_experience.getText().toString());
                    maps.put("Image_Path", image_path);
                    status[0] = My.webMathod(maps, image_path);
                    if (status[0].startsWith("success")) {
                        // For "success#param#{...}", split[1] is the JSON. It is stored raw
                        // through My.add_session, and the map parsed from it goes to both
                        // "User_details" and "Login_details".
                        String[] split = status[0].split("#param#");
                        My.add_session("User_details", split[1]);
                        Map<String, String> hasmap = My.jsontohasmap(split[1]);
                        My.Session("User_details", hasmap);
                        My.Session("Login_details", hasmap);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                builder.setTitle(getString(R.string.success));
                                builder.setMessage(getString(R.string.profile_updated));
                                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Closing returns to the calling screen, which reads the
                                        // updated details on resume.
                                        finish();
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A reply without "success" is shown to the user word for word.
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
                    // Runs on every path, including exceptions, so the spinner never stays up
                    // after the request ends.
                    prog.dismiss();
                }
            }
        });
        thread.start();
    }


    public void pick_image(View view) {
        My.pick_image(this, PICK_IMAGE1, CAMERA_REQUEST1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        // A camera result is cropped from My.imageUri, not from intentData; a gallery result
        // carries the picked image's uri in intentData.
        if (requestCode == CAMERA_REQUEST1 && resultCode == RESULT_OK) {
            My.beginCrop(this, My.imageUri);
        } else if (requestCode == PICK_IMAGE1 && resultCode == RESULT_OK && intentData != null) {
            My.beginCrop(this, intentData.getData());
        } else if (requestCode == 203) {
            // result of the crop screen
            image_path = My.handleCrop(resultCode, intentData, img_profile);
        }
    }
}
