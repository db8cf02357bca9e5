/*
 * Shows doctors with offers in a grid and lets the user narrow them by city or specialisation
 * before opening a doctor's page. When started with a from extra, the grid is filled once from
 * JSON saved in the session under fetching_data and the bottom bar is hidden. Otherwise a city
 * spinner drives server requests. Each request runs on a worker thread, splits the reply on a
 * marker and hands the JSON list part to the nested Adapter on the UI thread. Tapping a cell
 * stores that row and today's date in the session for ViewDoctor, and the search menu item opens a
 * specialisation filter that replaces the grid.
 */
package com.pellavio.app.clubok;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * These fields are shared between onCreate, listeners and worker threads. ddl_city and
 * specialisation are assigned only in their own setup paths, so code reading them must run after
 * that setup.
 */
public class ViewAllOffer extends AppCompatActivity {
    private Context context;
    GridView gridView;
    /**
     * When true, the next showDate call opens ViewDoctor and then resets this flag to false.
     */
    boolean call=false;
    /**
     * date holds the day, month and year as dd/MM/yyyy, and idate holds the same date as yyyyMMdd
     * digits for ordering.
     */
    String date,idate;
    Menu mMenu;
    AlertDialog alert;
    Spinner ddl_city,specialisation;
    /**
     * These are set from the calendar at the end of onCreate; month keeps Calendar's zero-based
     * value.
     */
    int yr,month,day;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_all_offer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        context=this;
        // The screen title comes from the launching intent's title extra.
        setTitle(getIntent().getStringExtra("title"));
        gridView = (GridView) findViewById(R.id.grid_view);


        // Any non-null from extra selects the cached mode; its value is never read.
        if (getIntent().getStringExtra("from")!=null){
            ((LinearLayout) findViewById(R.id.bottom_layout)).setVisibility(View.GONE);
            // No request is made in this mode; the stored JSON is parsed straight into rows.
            ArrayList<RequestList> requestLists=My.jsontoList(My.get_session("fetching_data"));
            Adapter adapter=new Adapter(ViewAllOffer.this,requestLists);
            gridView.setAdapter(adapter);
        }else{
            ddl_city=(Spinner)findViewById(R.id.ddl_city);
            // City names come from JSON stored earlier in the session under City.
            ArrayList<String> city= My.jsontoarrylist(My.get_session("City"));
            ArrayAdapter<String> Cityadp=My.adapter(ViewAllOffer.this,city);

            ddl_city.setAdapter(Cityadp);
            // PATNA is preselected. The spinner reports its starting selection once laid out, so
            // the grid loads for that city without a tap.
            ddl_city.setSelection(Cityadp.getPosition("PATNA"));
            ddl_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each reported selection starts a new request whose result replaces the
                    // grid's adapter.
                    bind_grid_view();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter tags the doctor-name view with the row's RequestList, so the tapped
                // item is read from the view rather than by position.
                TextView txt_doctor_name=(TextView)view.findViewById(R.id.txt_doctor_name);
                My.Session("Doctor_details",txt_doctor_name.getTag());

                // Day and month are padded to two digits, and month is shifted up from Calendar's
                // zero base. For example, day 5 with month index 0 gives 05/01/ followed by the
                // year, and idate becomes the year followed by 0105.
                date=String.format(new Locale("en"),"%02d",day)+"/"+ String.format(new Locale("en"),"%02d",month+1)+"/"+yr;
                idate=yr+ String.format(new Locale("en"),"%02d",month+1)
                        +String.format(new Locale("en"),"%02d",day);

                My.add_session("date",date);
                My.add_session("idate",idate);

                Intent goTo=new Intent(context, ViewDoctor.class);
                // This launch sets isOffer to 1, while the launch in showDate sends no extras.
                goTo.putExtra("isOffer",1);
                startActivity(goTo);
            }
        });
        // This runs after the listeners are attached but before any tap can be handled, so clicks
        // always see today's date.
        Calendar cal =Calendar.getInstance();
        yr = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);


    }
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
            showDate(year, monthOfYear+1, dayOfMonth);
        }
    };
    /**
     * Stores both date forms in the session and, only when call is set, opens ViewDoctor once.
     */
    private void showDate(int year, int month, int day) {
        date=String.format(new Locale("en"),"%02d",day)+"/"+ String.format(new Locale("en"),"%02d",month+1)+"/"+year;
        idate=year+ String.format(new Locale("en"),"%02d",month+1)
                +String.format(new Locale("en"),"%02d",day);

        My.add_session("date",date);
        My.add_session("idate",idate);
        if (call){
            startActivity(new Intent(ViewAllOffer.this,ViewDoctor.class));
            call=false;
        }
    }
    /**
     * Requests the offer list for the chosen city, reading the spinner on the worker thread. The
     * non-cancelable progress dialog stays up until finally dismisses it.
     */
    private void bind_grid_view() {
        final ProgressDialog prog=new ProgressDialog(ViewAllOffer.this);
        prog.setMessage(getString(R.string.please_wai));
        final String[] status = new String[1];
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();

        final Context context= ViewAllOffer.this;
        new Thread(new Runnable(){

            public void run() {
                try {
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("RequestId","8325127");
                    map.put("City",ddl_city.getSelectedItem().toString());

                    status[0]= My.webMathod(map);
                    // A success reply carries the JSON list after #param#. Splitting and parsing
                    // happen later on the UI thread, so a malformed list throws there rather than
                    // inside this try block.
                    if (status[0].startsWith("success")) {

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    String split[]=status[0].split("#param#");
                                    ArrayList<RequestList> requestLists=My.jsontoList(split[1]);

                                    Adapter adapter=new Adapter(context,requestLists);
                                    gridView.setAdapter(adapter);
                                }
                            });

                    }else{
                        // Other replies are shown as they are. Exceptions in this thread are only
                        // logged, though the dialog is still dismissed.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                My.alert(context,status[0]);
                            }
                        });
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
                finally { prog.dismiss(); }
            }
        }).start();

    }
    /**
     * Reloads the city list from the server and swaps in a new spinner adapter without the PATNA
     * preselection made in onCreate. No progress dialog is shown, and exceptions are only logged.
     */
    private void fetch_city(){
        final String status[]=new String[1];final Context context=ViewAllOffer.this;

        new Thread(new Runnable() {
            public void run() {
                try{
                    Map<String,Object> map=new HashMap<String, Object>();
                    map.put("RequestId", "8325111");
                    status[0]=My.webMathod(map);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ArrayList<String> city= My.jsontoarrylist(status[0].split("#param#")[1]);
                                ddl_city.setAdapter(My.adapter(ViewAllOffer.this,city));
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            public void run() {
                                My.alert(context,status[0]);
                            }
                        });
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        }).start();

    }
    //Menu items methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_booking,menu);
        // The inflated menu is kept in mMenu.
        mMenu=menu;

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes the activity, then falls through to the superclass call because this
        // branch does not return.
        if (id == android.R.id.home){
            this.finish();
        }
        if (id == R.id.action_search) {
            filterSpecilation();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds the filter dialog, starts loading specialisations on a worker thread and shows the
     * dialog at once, while a progress dialog runs until the load ends.
     */
    private void filterSpecilation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewAllOffer.this);
        View dialogView = getLayoutInflater().inflate(R.layout.template_filterdoctor, null);
        builder.setView(dialogView);
        // alert is kept in a field so the find button can dismiss it.
        alert= builder.create();

        // specialisation is assigned before both the loader thread and the button listener read
        // it.
        specialisation = (Spinner) dialogView.findViewById(R.id.ddl_selectspecialisation);
        Button button_find=(Button)dialogView.findViewById(R.id.button_find);

        final ProgressDialog prog=new ProgressDialog(ViewAllOffer.this);
        prog.setMessage("Please Wait ...");
        prog.setTitle("Loading ...");
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        new Thread(){
            public void run() {
                try {
                    HashMap<String,Object> mp=new HashMap<String, Object>();
                    mp.put("RequestId","854171");
                    String pack=My.webMathod(mp);
                    // A non-success reply leaves the specialisation spinner empty with no message.
                    if (pack.startsWith("success")){
                        // This reply is split on #pram#, and the list is taken from the field
                        // after that marker.
                        String [] param=pack.split("#pram#");
                        ArrayList<String> list=My.jsontoarrylist(param[1]);
                        // The adapter is built on the worker thread but attached to the spinner on
                        // the UI thread.
                        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ViewAllOffer.this,
                                android.R.layout.simple_spinner_item,list );
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Apply the adapter to the spinner
                        runOnUiThread(new Runnable() {
                            public void run() {
                                specialisation.setAdapter(adapter);
                            }
                        });
                    }
                }catch (Exception e){e.printStackTrace();}
                finally {prog.dismiss();}
            }
        }.start();

        button_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no list loaded the spinner has no selected item, so the alert fires and the
                // filter dialog stays open.
                if (specialisation.getSelectedItem() == null) {
                    My.alert(ViewAllOffer.this, "Please Select Specialisation");
                    return;
                }
                // The query starts before the dialog closes. fetchdetails reads the spinner value
                // later on its worker thread, after the dismissal.
                fetchdetails();
                alert.dismiss();
            }
        });
        alert.show();
    }
    /**
     * Follows the same request pattern as bind_grid_view but is keyed by specialisation instead of
     * city. Its result replaces whatever city list the grid showed.
     */
    private void fetchdetails() {
        final ProgressDialog prog=new ProgressDialog(ViewAllOffer.this);
        prog.setMessage(getString(R.string.please_wai));
        final String[] status = new String[1];
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();

        final Context context= ViewAllOffer.this;
        new Thread(new Runnable(){

            public void run() {
                try {
                    Map<String,Object> map=new HashMap<String,Object>();
                    map.put("RequestId","8325128");
                    map.put("specialisation",specialisation.getSelectedItem().toString());

                    status[0]= My.webMathod(map);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                String split[]=status[0].split("#param#");
                                ArrayList<RequestList> requestLists=My.jsontoList(split[1]);

                                Adapter adapter=new Adapter(context,requestLists);
                                gridView.setAdapter(adapter);
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            public void run() {
                                My.alert(context,status[0]);
                            }
                        });
                    }
                }
                catch (Exception e) { e.printStackTrace(); }
                finally { prog.dismiss(); }
            }
        }).start();
    }
//doctor shows adapter
    static class Adapter extends BaseAdapter{
        /**
         * The context is used only to get the layout inflater in getView.
         */
        private Context context;
        /**
         * These rows back the grid. The list passed in is kept by reference, so count and
         * positions follow it.
         */
        private List<RequestList>requestList;

        @Override
        public int getCount() { return requestList.size(); }

        @Override
        public RequestList getItem(int position) { return requestList.get(position); }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public Adapter(Context context,ArrayList<RequestList> requestList){
            this.context=context;
            this.requestList=requestList;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.template_doctor, null);

                holder = new ViewHolder();
                holder.line_offer=(LinearLayout)convertView.findViewById(R.id.line_offer);
                holder.txt_offer_text=(TextView)convertView.findViewById(R.id.txt_offer_text);
                holder.txt_doctor_name=(TextView)convertView.findViewById(R.id.txt_doctor_name);
                holder.txt_specialization=(TextView)convertView.findViewById(R.id.txt_specialization);
                holder.txt_clinic=(TextView)convertView.findViewById(R.id.txt_clinic);
                holder.txt_address=(TextView)convertView.findViewById(R.id.txt_address);
                holder.txt_fees=(TextView)convertView.findViewById(R.id.txt_fees);
                holder.txt_slot=(TextView)convertView.findViewById(R.id.txt_slot);
                holder.txt_rating=(RatingBar)convertView.findViewById(R.id.txt_rating);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Fields are read from the row's hasmap by fixed keys. rating must parse as a float
            // and offer_text must be non-null, or the calls below throw.
            final RequestList lst = requestList.get(position);

            holder. txt_doctor_name.setText(lst.hasmap.get("Name"));
            // The tag lets the grid's click listener recover this row.
            holder. txt_doctor_name.setTag(lst);
            holder. txt_specialization. setText(lst.hasmap.get("specialization"));
            holder. txt_clinic. setText(lst.hasmap.get("Clinic_Name"));
            holder. txt_address. setText(lst.hasmap.get("Address"));
            // Fees are shown after a rupee sign and a space.
            holder. txt_fees. setText("\u20B9 "+lst.hasmap.get("Fees"));
            holder. txt_slot. setText(lst.hasmap.get("Timings"));
            holder. txt_rating. setRating(Float.parseFloat(lst.hasmap.get("rating")));

            // An empty offer_text, or the literal text null, hides the offer strip.
            if (lst.hasmap.get("offer_text").equals("")||
                    lst.hasmap.get("offer_text").equals("null")||
                    lst.hasmap.get("offer_text").isEmpty()){
                // Visibility is set in both branches because a recycled cell keeps the previous
                // row's state.
                holder. line_offer.setVisibility(View.GONE);
            }else{
                holder. line_offer. setVisibility(View.VISIBLE);
                holder.txt_offer_text.setText(lst.hasmap.get("offer_text"));
            }

            return convertView;
        }
        /**
         * Holds the child views found once per inflated cell, so rebinding skips findViewById.
         */
        static class  ViewHolder {
            LinearLayout line_offer;
            TextView txt_offer_text,txt_doctor_name,txt_specialization,txt_clinic,txt_address,txt_fees,txt_slot;
            RatingBar txt_rating;
        }
    }

}
