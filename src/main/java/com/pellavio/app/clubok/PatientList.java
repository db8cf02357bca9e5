/*
 * Shows a grid of patient entries built from a JSON string kept in session under "fetching_data",
 * with one template_patient card per entry. onCreate parses that string into RequestList objects
 * and hands them to the nested Adapter. The Adapter fills each card from the entry's hasmap by
 * field name and reuses inflated cards through a ViewHolder stored as the view's tag. Tapping a
 * card puts that entry's Patient_Id into a request map. The map goes to My.startActivity with an
 * intent for Patient_Details and the key "patient_data", which is the session key Patient_Details
 * reads its fields from.
 */
package com.pellavio.app.clubok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PatientList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_list);
        // Shows the up arrow, which onOptionsItemSelected handles by finishing this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The session string must be JSON that My.jsontoList turns into a list, and the grid shows
        // one card per list entry, so an empty list gives an empty grid.
        ArrayList<RequestList> list = My.jsontoList(My.get_session("fetching_data"));
        Adapter adapter = new Adapter(this, list);
        GridView grid_view = (GridView) findViewById(R.id.grid_view);
        grid_view.setAdapter(adapter);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the list it is given by reference, so getCount and getItem read that same list object.
     */
    static class Adapter extends BaseAdapter {
        private Activity context;
        private List<RequestList> requestList;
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
            // The position doubles as the id, so an id stays tied to an entry only while the list
            // order does not change.
            return position;
        }

        public Adapter(Activity context, ArrayList<RequestList> requestList) {
            this.context = context;
            this.requestList = requestList;
        }

        /**
         * Caches the eight TextViews of one card so a recycled view skips the findViewById
         * lookups; obj is the entry the card currently shows and is overwritten on every bind.
         */
        static class ViewHolder {
            TextView txt_name, txt_father_name, txt_remarks, txt_address, txt_date, txt_timing, txt_status, txt_srl_no;
            RequestList obj;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A null view means there is no card to recycle, so one is inflated and its holder
            // built; otherwise the holder saved in the tag is reused.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.template_patient, null);
                holder = new ViewHolder();
                holder.txt_name = (TextView) view.findViewById(R.id.txt_name);
                holder.txt_father_name = (TextView) view.findViewById(R.id.txt_father_name);
                holder.txt_remarks = (TextView) view.findViewById(R.id.txt_remarks);
                holder.txt_address = (TextView) view.findViewById(R.id.txt_address);
                holder.txt_date = (TextView) view.findViewById(R.id.txt_date);
                holder.txt_timing = (TextView) view.findViewById(R.id.txt_timing);
                holder.txt_status = (TextView) view.findViewById(R.id.txt_status);
                holder.txt_srl_no = (TextView) view.findViewById(R.id.txt_srl_no);
                // The tag set here is what both the recycle branch and the click listener cast
                // back to ViewHolder.
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final RequestList obj = requestList.get(i);
            holder.obj = obj;
            holder.txt_name.setText(obj.hasmap.get("P_Name"));
            holder.txt_name.setTag(obj);
            holder.txt_father_name.setText(obj.hasmap.get("Fathers_Name"));
            // A fixed label is joined with the value, and Java string concatenation renders a
            // missing key's null as the text null after the label.
            holder.txt_srl_no.setText("रोगी जांच संख्या :" + obj.hasmap.get("patient_no"));
            holder.txt_remarks.setText("Remarks : " + obj.hasmap.get("Remarks_By_Patient"));
            holder.txt_address.setText(obj.hasmap.get("Address"));
            holder.txt_status.setText(obj.hasmap.get("Check_In_Status"));
            holder.txt_timing.setText("Timing : " + obj.hasmap.get("Timings"));
            holder.txt_date.setText(obj.hasmap.get("booking_date"));

            // A new listener is attached on every bind. It reads the holder from the clicked
            // view's tag at click time, so it uses whichever entry the card shows then, not the
            // obj captured on this bind.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Adapter.ViewHolder holder = (Adapter.ViewHolder) v.getTag();
                    Intent intent = new Intent(context, Patient_Details.class);
                    Map<String, Object> map = new HashMap<String, Object>();
                    // Only RequestId and Patient_id go into the map; none of the entry's other
                    // fields are added.
                    map.put("RequestId", "8325123");
                    map.put("Patient_id", holder.obj.hasmap.get("Patient_Id"));
                    My.startActivity(context, intent, map, "patient_data");
                }
            });
            return view;
        }
    }
}
