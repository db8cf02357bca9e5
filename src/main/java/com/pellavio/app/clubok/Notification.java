/*
 * Builds the notification list for the current user from a local table, newest first. Each row is
 * inflated from a feed template and added to a vertical panel. The row's notification_data string
 * is turned into a map that supplies the title, message and image url, while the date comes from
 * the row itself.
 */
package com.pellavio.app.clubok;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Map;

public class Notification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.notification));
        setContentView(R.layout.activity_notification);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        feed_loading();
    }

    private void feed_loading(){
        // quotes in the id are doubled so they stay inside the SQL literal
        ArrayList<RequestList> list_record=My.raw_list("select * from notification_details where User_id='" + String.valueOf(My.Session("User_id")).replace("'", "''") + "' order by id desc");

        LinearLayout layout_panel=(LinearLayout)findViewById(R.id.layout_panl);

        // Clears the panel first, so calling this again rebuilds the list without repeating rows.
        layout_panel.removeAllViews();
        LayoutInflater inflater=LayoutInflater.from(this);
        Map<String, String> map_list;
        for(RequestList list : list_record){
            // Passing the panel with attach false gives the row its layout params; addView at the
            // end of the loop does the attaching.
            View view=inflater.inflate(R.layout.feed_template,layout_panel,false);
            TextView txt_heading=(TextView)view.findViewById(R.id.txt_heading);
            TextView txt_details=(TextView)view.findViewById(R.id.txt_details);
            TextView txt_date=(TextView)view.findViewById(R.id.txt_date);
            // The title, message and image url are read from this map, not from the row's own
            // columns.
            map_list= My.stringToMap(list.hasmap.get("notification_data"));
            ImageView img_feed=(ImageView)view.findViewById(R.id.img_feed);
            // The row record rides on the view's tag so the click handler can find it without
            // capturing the loop variable.
            view.setTag(list);

            txt_heading.setText(map_list.get("title"));
            txt_details.setText(map_list.get("message"));
            txt_date.setText(list.hasmap.get("date"));
            AQuery aQuery=new AQuery(this);
            aQuery.id(img_feed).image(map_list.get("url"));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only stores the record in session under "feed_details"; nothing on
                    // this screen opens another activity.
                    My.Session("feed_details",v.getTag());
                }
            });
            layout_panel.addView(view);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Closes the screen; the event still goes on to the super call afterwards.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
