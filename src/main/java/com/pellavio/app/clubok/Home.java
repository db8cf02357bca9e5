/*
 * Main screen that shows a profile header, a caption image slider, a promotional credit figure and
 * the five newest stored notifications, with a navigation drawer for the other screens. onCreate
 * reads the slider and profile values from the session and builds the feed from the local
 * notification_details table. It also starts two background web requests, for the city and for the
 * credit; each reply is a string that starts with "success", with its fields split on "#param#".
 * onResume reloads the profile, feed and credit so that changes made in other screens show on
 * return. Menu, drawer and button handlers that need server data build a map with a RequestId and
 * the User_id and pass it with the intent to My.startActivity.
 */
package com.pellavio.app.clubok;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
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

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private SliderLayout mDemoSlider;
    TextView txt_name_nav, txt_profile_name;
    CircleImageView img_profile_nav;
    ProgressBar pb;
    CircleImageView profile_image;
    private Context mContext = this;
    private LinearLayout line_offer, line_rewards, line_refer;
    TextView prm_credit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.app_name));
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
        // The toggle connects the toolbar's drawer icon to the drawer, and syncState makes the
        // icon match the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View hView = navigationView.getHeaderView(0);
        line_offer = (LinearLayout) findViewById(R.id.line_offer);
        line_rewards = (LinearLayout) findViewById(R.id.line_rewards);
        line_refer = (LinearLayout) findViewById(R.id.line_refer);
        txt_name_nav = (TextView) hView.findViewById(R.id.txt_user_name);
        img_profile_nav = (CircleImageView) hView.findViewById(R.id.img_profile);

        ImageView img_edit = (ImageView) hView.findViewById(R.id.img_edit);

        img_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Home.this, Profile_Setup.class));
            }
        });

        try {
            // slider_images and slider_caption hold parallel lists joined by "#param#", so index i
            // pairs image i with caption i. For example, "a.jpg#param#b.jpg" with "One#param#Two"
            // gives two slides. A caption list shorter than the image list makes captions.get
            // throw, and the catch leaves the slider without slides.
            List<String> images = new ArrayList<>(Arrays.asList(My.get_session("slider_images").split("#param#")));
            List<String> captions = new ArrayList<>(Arrays.asList(My.get_session("slider_caption").split("#param#")));
            HashMap<String, String> url_maps = new LinkedHashMap<String, String>();

            // Images are the map keys and captions the values, so slides that share a caption all
            // stay, in stored order.
            for (int i = 0; i < images.size(); i++) {
                // Because images are the keys, a repeated image URL keeps only one slide, carrying
                // the caption of its last occurrence.
                url_maps.put(images.get(i), captions.get(i));
            }
            mDemoSlider = (SliderLayout) findViewById(R.id.slider);
            for (String name : url_maps.keySet()) {
                DefaultSliderView textSliderView = new DefaultSliderView(this);
                textSliderView
                        .description(url_maps.get(name))
                        .image(name)
                        .setScaleType(BaseSliderView.ScaleType.Fit);
                // The caption is also stored in a bundle under "extra" on each slide view.
                textSliderView.bundle(new Bundle());
                textSliderView.getBundle()
                        .putString("extra", url_maps.get(name));

                mDemoSlider.addSlider(textSliderView);
            }
            mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
            mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mDemoSlider.setCustomAnimation(new DescriptionAnimation());
            // Each slide stays on screen for 4000 ms before the accordion transition moves to the
            // next one.
            mDemoSlider.setDuration(4000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // load profile
        txt_profile_name = (TextView) findViewById(R.id.txt_profile_name);
        pb = (ProgressBar) findViewById(R.id.pb);
        profile_image = (CircleImageView) findViewById(R.id.profile_image);
        AQuery aQuery = new AQuery(this);
        // User_details must be a Map holding Profile_Image and Name. If either is missing, the
        // toString call throws outside any try block and onCreate fails. The progress bar pb shows
        // while the image loads.
        aQuery.id(profile_image).progress(pb).image(((Map) My.Session("User_details")).get("Profile_Image").toString());
        aQuery.id(img_profile_nav).image(((Map) My.Session("User_details")).get("Profile_Image").toString());
        txt_name_nav.setText(((Map) My.Session("User_details")).get("Name").toString());
        txt_profile_name.setText(((Map) My.Session("User_details")).get("Name").toString());
        navigationView.setNavigationItemSelectedListener(this);


        // fetch_city and calculate_PromotionalAmt each run their request on a new thread, so
        // onCreate does not wait for the network. feed_loading reads the local database on the
        // main thread.
        fetch_city();// fetch city//

        feed_loading();

        calculate_PromotionalAmt();


        line_offer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Home.this, ViewAllOffer.class);
                intent.putExtra("title", getString(R.string.new_booking));
                startActivity(intent);
            }
        });

        line_rewards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        line_refer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appShare();
            }
        });


    }

    /**
     * Shares a plain-text store link for this package through the system chooser. Any failure,
     * such as no app that can handle the share, is silently ignored.
     */
    private void appShare() {
        try {
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    "Let me recommend you this application" + "\n\n" + "https://play.google.com/store/apps/details?id=" + "com.pellavio.app.clubok" + "&referrer=example_referral_code_here");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.app_name) + " app share to choose one"));
        } catch (Exception e) {
        }
    }

    /**
     * The one-element array gives the anonymous Runnables a slot they can write to, since a local
     * captured by an inner class must be effectively final.
     */
    private void calculate_PromotionalAmt() {
        final String[] status = new String[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> map = new HashMap<>();
                    map.put("RequestId", "8325106PA");
                    map.put("User_id", My.Session("User_id"));
                    status[0] = My.webMathod(map);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String data[] = status[0].split("#param#");
                                // The reply's second field is the amount. For example,
                                // "success#param#150" shows "Rs 150". Both "success" and
                                // "success#param#" show "Rs 0.0": split without a limit drops
                                // trailing empty fields, so the array has length 1. A reply that
                                // does not start with "success" leaves the text as it was.
                                if (data.length < 2 || data[1].equals("")) {
                                    prm_credit = (TextView) findViewById(R.id.prm_credit);
                                    prm_credit.setText("Rs 0.0");
                                } else {
                                    prm_credit = (TextView) findViewById(R.id.prm_credit);
                                    prm_credit.setText("Rs " + data[1]);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void feed_loading() {
        // These are the rows FcmMessage's task writes, one per received message, limited here to
        // the current user's five newest by id.
        ArrayList<RequestList> list = My.raw_list("select * from notification_details where User_id='" + My.Session("User_id") + "' order by id desc limit 5");
        TextView txt_tit = (TextView) findViewById(R.id.txt_tit);
        if (list.size() == 0) {
            txt_tit.setVisibility(View.GONE);
        }
        LinearLayout ll_layout = (LinearLayout) findViewById(R.id.layout_panl);
        // Clearing the layout first keeps repeat calls from onResume from stacking duplicate rows.
        ll_layout.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(this);
        for (RequestList row : list) {
            View view;
            view = mInflater.inflate(R.layout.feed_template, ll_layout, false);
            TextView txt_heading = (TextView) view.findViewById(R.id.txt_heading);
            TextView txt_details = (TextView) view.findViewById(R.id.txt_details);
            TextView txt_details_date = (TextView) view.findViewById(R.id.txt_date);
            // notification_data was written with My.mapToString, and My.stringToMap turns it back
            // into the payload map that the title, message and url lookups below read.
            Map<String, String> map = My.stringToMap(row.hasmap.get("notification_data"));
            ImageView imageView=(ImageView)view.findViewById(R.id.img_feed);
            // The row is kept as the view's tag so the shared click listener can tell which feed
            // item was tapped and store it in the session as feed_details.
            view.setTag(row);
            txt_heading.setText(map.get("title"));
            txt_details.setText(map.get("message"));
            txt_details_date.setText(row.hasmap.get("date"));
            AQuery aQuery=new AQuery(this);
            // Rows from notification-only messages carry an empty url, so no image URL is
            // available for them.
            aQuery.id(imageView).image(map.get("url"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    My.Session("feed_details", v.getTag());
                }
            });
            ll_layout.addView(view);
        }

    }

    private void fetch_city() {
        final String[] status = new String[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("RequestId", "8325111");
                    status[0] = My.webMathod(map);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The -1 limit keeps trailing empty fields, so "success#param#"
                                // stores an empty City instead of leaving data[1] out of bounds.
                                String data[] = status[0].split("#param#", -1);
                                My.add_session("City", data[1]);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Back closes an open drawer first, and only leaves the screen when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * onResume also runs right after onCreate, so on first display the feed is built and the
     * credit request is sent a second time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // load profile
        AQuery aQuery = new AQuery(this);
        aQuery.id(profile_image).progress(pb).image(((Map) My.Session("User_details")).get("Profile_Image").toString());
        aQuery.id(img_profile_nav).image(((Map) My.Session("User_details")).get("Profile_Image").toString());
        txt_name_nav.setText(((Map) My.Session("User_details")).get("Name").toString());
        txt_profile_name.setText(((Map) My.Session("User_details")).get("Name").toString());
        feed_loading();
        calculate_PromotionalAmt();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The favourite action sends the same request and extras as the drawer's favourite item,
        // so both open NewBooking in its favourite-list mode.
        if (id == R.id.action_favourite) {
            Intent intent = new Intent(this, NewBooking.class);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("RequestId", "8325108");
            intent.putExtra("title", getString(R.string.favorite_list));
            intent.putExtra("from","fav");
            map.put("User_id", My.Session("User_id"));
            My.startActivity(this, intent, map);
            return true;
        } else if (id == R.id.action_logout) {
            log_out();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true marks the tapped item as selected. The drawer is closed after every item,
     * including logout, which has already finished this activity.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_booking) {
            Intent intent = new Intent(this, NewBooking.class);
            intent.putExtra("title", getString(R.string.new_booking));
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("RequestId", "8325104");
            map.put("User_id", My.Session("User_id"));
            My.startActivity(this, intent, map);
        } else if (id == R.id.nav_favourite) {
            Intent intent = new Intent(this, NewBooking.class);
            Map<String, Object> map = new HashMap<String, Object>();
            intent.putExtra("title", getString(R.string.favorite_list));
            intent.putExtra("from","fav");
            map.put("RequestId", "8325108");
            map.put("User_id", My.Session("User_id"));
            My.startActivity(this, intent, map);
        } else if (id == R.id.nav_history) {
            Intent intent = new Intent(this, BookedHistory.class);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("RequestId", "8325110");
            map.put("User_id", My.Session("User_id"));
            My.startActivity(this, intent, map);
        } else if (id == R.id.nav_logout) {
            log_out();
        } else if (id == R.id.nav_about_developer) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("title", "About Developer");
            intent.putExtra("url", "http://studio.example/");
            startActivity(intent);

        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutUs.class));
        } else if (id == R.id.nav_notification) {
            startActivity(new Intent(this, Notification.class));
        } else if (id == R.id.nav_profile) {
            startActivity(new Intent(this, Profile_Setup.class));
        } else if (id == R.id.nav_joinus) {
            startActivity(new Intent(this, Joinus_details.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Public methods with a single View parameter match the signature that a layout's
     * android:onClick attribute calls.
     */
    public void new_booking_click(View view) {
        Intent intent = new Intent(this, NewBooking.class);
        intent.putExtra("title", getString(R.string.new_booking));
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("RequestId", "8325104");
        map.put("User_id", My.Session("User_id"));
        My.startActivity(this, intent, map);
    }

    public void new_logout_click(View view) {
        log_out();
    }

    public void history_click(View view) {
        Intent intent = new Intent(this, BookedHistory.class);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("RequestId", "8325110");
        map.put("User_id", My.Session("User_id"));
        My.startActivity(this, intent, map);
    }

    /**
     * Clears the user details, status, login details and id through both My.add_session and
     * My.Session, since this class reads values back through both get_session and Session.
     * finish() takes Home off the back stack, so Back from Verify_Number does not return here.
     */
    private void log_out() {
        My.add_session("User_details", "");
        My.add_session("User_Status", "");
        My.Session("User_details", "");
        My.Session("Login_details", "");
        My.Session("User_id", "");
        My.add_session("Login_details", "");
        startActivity(new Intent(Home.this, Verify_Number.class));
        finish();
    }

    public void btn_profile_click(View view) {
        startActivity(new Intent(Home.this, Profile_Setup.class));
    }


    /**
     * The link is opened with ACTION_VIEW. When no installed app can handle it,
     * ActivityNotFoundException is caught and a long toast asks the user to install the messaging
     * app.
     */
    public void opn_msngr(View view) {
        String appId = "ExampleClinicPage";
        Uri uri = Uri.parse("http://m.me/" + appId);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Please Install Facebook Messenger", Toast.LENGTH_LONG).show();
        }
    }

}
