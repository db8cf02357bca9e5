/*
 * Shows one news item: its type, title, HTML body in a WebView and an image fetched by AQuery. The
 * record comes from the "data_" intent extra, parsed as a JSON list of which only the first entry
 * is used. If that extra is absent, it comes from the session object stored under "data".
 */
package com.pellavio.app.clubok;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;

public class NewsDetails extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home arrow closes the screen.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView txt_heading=(TextView)findViewById(R.id.txt_heading);
        TextView txt_type=(TextView)findViewById(R.id.txt_type);

        WebView web_view=(WebView)findViewById(R.id.web_view);

        ImageView img_feed=(ImageView)findViewById(R.id.img_feed);

        RequestList list;

        // A "data_" extra takes priority over the session copy.
        if(getIntent().getStringExtra("data_")!=null){
            ArrayList<RequestList> array_list=My.jsontoList(getIntent().getStringExtra("data_"));
            list=array_list.get(0);
        }
        else{
            list=(RequestList)My.Session("data");
        }
        txt_type.setText(list.hasmap.get("type"));
        txt_heading.setText(list.hasmap.get("title"));
        // A null base URL loads the message string directly as the page's HTML.
        web_view.loadDataWithBaseURL(null, list.hasmap.get("message"),"text/html","utf-8",null);

        AQuery aQuery=new AQuery(this);
        aQuery.id(img_feed).image(list.hasmap.get("images_path"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }
}
