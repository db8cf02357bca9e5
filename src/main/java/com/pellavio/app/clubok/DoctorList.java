/*
 * Shows doctors from the "doctor_list" value, passed through My.jsontoList, in a grid. Adapter
 * fills each cell and keeps the row's RequestList on the cell's ViewHolder. The click listener
 * reads it back through the cell's tag, stores that doctor's id and name, and opens
 * Patient_Checking.
 */
package com.pellavio.app.clubok;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DoctorList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_list);

        // An empty list just leaves the grid empty; this screen has no empty-state layout.
        ArrayList<RequestList> list = My.jsontoList(My.get_session("doctor_list"));
        Adapter adapter = new Adapter(this, list);
        GridView grid_view = (GridView) findViewById(R.id.grid_view);
        grid_view.setAdapter(adapter);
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.template_doctor1, null);
                holder = new ViewHolder();
                holder.txt_doctor_name = (TextView) convertView.findViewById(R.id.txt_doctor_name);
                holder.txt_specialization = (TextView) convertView.findViewById(R.id.txt_specialization);
                holder.txt_clinic = (TextView) convertView.findViewById(R.id.txt_clinic);
                holder.txt_address = (TextView) convertView.findViewById(R.id.txt_address);
                holder.txt_fees = (TextView) convertView.findViewById(R.id.txt_fees);
                holder.txt_slot = (TextView) convertView.findViewById(R.id.txt_slot);
                holder.txt_rating = (RatingBar) convertView.findViewById(R.id.txt_rating);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final RequestList obj = requestList.get(position);
            // The holder carries the row now shown, so the click listener below, which reads the
            // holder from the view's tag, acts on that row even after recycling.
            holder.obj = obj;

            holder.txt_doctor_name.setText(obj.hasmap.get("Name"));
            holder.txt_doctor_name.setTag(obj);
            holder.txt_specialization.setText(obj.hasmap.get("specialization"));
            // The clinic line shows the patient count, for example "Total Patient  :  4".
            holder.txt_clinic.setText("Total Patient  :  " + obj.hasmap.get("count"));
            holder.txt_address.setText(obj.hasmap.get("Address"));
            // Prefixes the rupee sign, so a "Fees" of "500" shows as "₹ 500".
            holder.txt_fees.setText("\u20B9 " + obj.hasmap.get("Fees"));
            holder.txt_slot.setText(obj.hasmap.get("Timings"));
            holder.txt_rating.setRating(Float.parseFloat(obj.hasmap.get("rating")));
            // A new listener replaces the old one on each bind; it depends on the cell's tag being
            // the ViewHolder set above.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder1 = (ViewHolder) v.getTag();
                    RequestList obj = holder1.obj;
                    // Stores the "Doctor_id" and "patient_check_up_title" values before
                    // Patient_Checking starts; DoctorHome reads and sets the same keys.
                    My.add_session("Doctor_id", obj.hasmap.get("Doctor_id"));
                    My.add_session("patient_check_up_title", obj.hasmap.get("Name"));
                    // context is the activity handed to Adapter, so startActivity runs from that
                    // activity.
                    context.startActivity(new Intent(context, Patient_Checking.class));
                }
            });
            return convertView;
        }

        static class ViewHolder {
            TextView txt_doctor_name, txt_specialization, txt_clinic, txt_address, txt_fees, txt_slot;
            RatingBar txt_rating;
            RequestList obj;
        }
    }
}
