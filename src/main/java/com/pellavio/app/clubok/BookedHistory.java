/*
 * Shows a grid of past bookings built by passing the "fetching_data" value from My.get_session
 * through My.jsontoList, and shows an empty-state layout when the list is empty. onCreate builds
 * the list once, counts it, toggles the empty-state layout and attaches Adapter to the grid.
 * Adapter fills each cell from the RequestList's hasmap and tags the name view with that
 * RequestList. A tap reads that tag back, hands it to My.Session under "Patient_data" and opens
 * Thanku with "from" set to "history", so the tag set in getView is what the next screen gets.
 */
package com.pellavio.app.clubok;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BookedHistory extends AppCompatActivity {

    /**
     * Number of bookings, set in onCreate to the list's size; it is read only to choose whether
     * the empty-state layout shows.
     */
    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booked_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.booking_history));

        // The same list instance goes to Adapter, so the grid and count always describe the same
        // bookings.
        ArrayList<RequestList> list = My.jsontoList(My.get_session("fetching_data"));

        // Leaves count equal to list.size(); for example, three bookings give 3, and the
        // empty-state layout is hidden.
        for (int i = 0; i < list.size(); i++) {
            count++;
        }

        Adapter adapter = new Adapter(this, list);

        // onCreate already runs on the UI thread, so runOnUiThread runs this Runnable at once,
        // before the grid below is set up.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (count == 0) {
                    RelativeLayout layout_no_product = (RelativeLayout) findViewById(R.id.layout_no_product);
                    layout_no_product.setVisibility(View.VISIBLE);
                } else {
                    RelativeLayout layout_no_product = (RelativeLayout) findViewById(R.id.layout_no_product);
                    layout_no_product.setVisibility(View.GONE);
                }
            }
        });

        GridView grid_view = (GridView) findViewById(R.id.grid_view);
        grid_view.setAdapter(adapter);
        grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag read here is the RequestList that Adapter.getView set on this cell's
                // name view, so a click refers to the booking the cell shows now, even after the
                // cell was recycled.
                TextView txt_doctor_name = (TextView) view.findViewById(R.id.txt_doctor_name);
                Object object = txt_doctor_name.getTag();
                My.Session("Patient_data", object);
                Intent intent = new Intent(BookedHistory.this, Thanku.class);
                intent.putExtra("from", "history");
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    static class Adapter extends BaseAdapter {
        private Context context;
        private List<RequestList> requestList;

        public Adapter(Context context, ArrayList<RequestList> requestList) {
            this.context = context;
            this.requestList = requestList;
        }

        @Override
        public int getCount() {
            return requestList.size();
        }

        @Override
        public RequestList getItem(int position) {
            return requestList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The first inflation looks up the eight child views once and stores them in a ViewHolder
         * on the cell's tag; a recycled convertView gets them back from that tag instead of
         * searching again.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.template_booked_doctor, null);
                holder = new ViewHolder();
                holder.txt_doctor_name = (TextView) convertView.findViewById(R.id.txt_doctor_name);
                holder.txt_specialization = (TextView) convertView.findViewById(R.id.txt_specialization);
                holder.txt_clinic = (TextView) convertView.findViewById(R.id.txt_clinic);
                holder.txt_address = (TextView) convertView.findViewById(R.id.txt_address);
                holder.txt_date = (TextView) convertView.findViewById(R.id.txt_date);
                holder.txt_timing = (TextView) convertView.findViewById(R.id.txt_timing);
                holder.txt_status = (TextView) convertView.findViewById(R.id.txt_status);
                holder.txt_rating = (RatingBar) convertView.findViewById(R.id.txt_rating);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final RequestList obj = requestList.get(position);

            holder.txt_doctor_name.setText(obj.hasmap.get("Name"));
            // The whole booking rides on the name view's tag so the grid's click listener in
            // onCreate can pass it on.
            holder.txt_doctor_name.setTag(obj);
            holder.txt_specialization.setText(obj.hasmap.get("specialization"));
            holder.txt_clinic.setText(obj.hasmap.get("Clinic_Name"));
            holder.txt_address.setText(obj.hasmap.get("Addresss"));
            holder.txt_status.setText(obj.hasmap.get("Check_In_Status"));
            // For example, a "Timings" value of "10:00-12:00" shows as "Timing : 10:00-12:00".
            holder.txt_timing.setText("Timing : " + obj.hasmap.get("Timings"));
            holder.txt_date.setText(obj.hasmap.get("booking_date"));
            // A missing or non-numeric "rating" (a booking not rated yet) shows no stars.
            try {
                holder.txt_rating.setRating(Float.parseFloat(obj.hasmap.get("rating")));
            } catch (NullPointerException | NumberFormatException e) {
                // Setting 0 explicitly also clears stars left on a recycled cell by the booking it
                // showed before.
                holder.txt_rating.setRating(0);
            }
            return convertView;
        }

        /**
         * Holds one cell's view references so getView avoids repeated findViewById calls on reuse.
         */
        static class ViewHolder {
            TextView txt_doctor_name, txt_specialization, txt_clinic, txt_address, txt_timing, txt_date, txt_status;
            RatingBar txt_rating;
        }
    }
}
