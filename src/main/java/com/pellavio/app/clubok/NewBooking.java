/*
 * Shows a grid of doctors and lets the user pick one to book. When the intent carries a "from"
 * extra, the grid is filled at once from a list kept in session. Otherwise a background web
 * request fills it for the city chosen in a spinner. A specialisation filter dialog can replace
 * the grid with the results of a second request. Each request runs on its own thread, posts its
 * results back through runOnUiThread, and treats only replies starting with "success" as data.
 * Tapping a cell stores the row's record and the current date in session, then starts ViewDoctor.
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

public class NewBooking extends AppCompatActivity {
    GridView gridView;
    Spinner ddl_city,specialisation;
    private Context context;
    /**
     * Set from Calendar at the end of onCreate. month is zero-based as Calendar returns it, so
     * every formatting step adds one.
     */
    int yr, month, day;
    /**
     * date is dd/MM/yyyy and idate is yyyyMMdd. For day 5 and Calendar month 2, they get "05" and
     * "03" in their day and month places.
     */
    String date;
    Menu mMenu;
    /**
     * Kept as a field so the Find button's listener can dismiss the dialog that holds it.
     */
    AlertDialog alert;
    String idate;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_booking);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Needs the toolbar installed on the line above, or getSupportActionBar would have no bar
        // to return; the up arrow is handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context=this;
        setTitle(getIntent().getStringExtra("title"));
        gridView=(GridView)findViewById(R.id.grid_view);
        // A "from" extra means the list was prepared earlier, so no request is made, the bottom
        // layout is hidden and ddl_city is left unassigned.
        if(getIntent().getStringExtra("from")!=null){
            ArrayList<RequestList> list= My.jsontoList(My.get_session("fetching_data"));
            LinearLayout bottom_layout=(LinearLayout) findViewById(R.id.bottom_layout);
            bottom_layout.setVisibility(View.GONE);
            Adapter adapter=new Adapter(NewBooking.this,list);
            gridView.setAdapter(adapter);
        }
        else{
            ddl_city=(Spinner)findViewById(R.id.ddl_city);
            // City names come from session under "City", so they must be stored before this screen
            // opens.
            ArrayList<String> city=My.jsontoarrylist(My.get_session("City"));
            ArrayAdapter<String> adapter=My.adapter(context,city);
            ddl_city.setAdapter(adapter);
            // Preselects "PATNA" by looking up its position in the adapter.
            ddl_city.setSelection(adapter.getPosition("PATNA"));
            ddl_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // This is the only caller of bind_grid_view, so in the city branch the grid is
                    // loaded only in response to spinner selections.
                    bind_grid_view();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }
        // Registered in both branches, since every cell layout carries the same tagged name view.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name view's tag is the row's RequestList, set in Adapter.getView, so the
                // whole record is stored under "Doctor_details".
                My.Session("Doctor_details",((TextView)view.findViewById(R.id.txt_doctor_name)).getTag());

                // Built from the fields set at the end of onCreate, so a cell tap always records
                // the current date in both formats.
                date=String.format(new Locale("en"),"%02d", day) + "/" + String.format(new Locale("en"),"%02d", (month+1)) + "/" + yr;
                idate=yr+String.format(new Locale("en"),"%02d",(month+1))+String.format(new Locale("en"),"%02d", day);
                My.add_session("date",date);
                My.add_session("idate",idate);

                Intent intent=new Intent(NewBooking.this,ViewDoctor.class);
                startActivity(intent);

            }
        });

        // The date is captured after the listeners are wired; this is fine because they only read
        // it when a cell is tapped, after onCreate returns.
        Calendar calendar = Calendar.getInstance();
        yr = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

    }
    /**
     * When true, the next showDate call also opens ViewDoctor and then clears the flag, so one
     * date pick leads to at most one navigation.
     */
    boolean call=false;
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker picker,
                              int year, int monthOfYear, int dayOfMonth) {
            // DatePicker reports a zero-based month, which is increased by one before it is passed
            // on.
            showDate(year, monthOfYear+1, dayOfMonth);
        }
    };

    /**
     * Writes date and idate in the same two formats the cell tap uses and stores both in session.
     * If call is set, it then opens ViewDoctor.
     */
    private void showDate(int year, int month, int day) {
        date=String.format(new Locale("en"),"%02d", day) + "/" + String.format(new Locale("en"),"%02d", month+1) + "/" + year;
        idate = year+String.format(new Locale("en"),"%02d", month+1)+String.format(new Locale("en"),"%02d", day);
        My.add_session("date",date);
        My.add_session("idate",idate);
        if(call){
            Intent intent=new Intent(NewBooking.this,ViewDoctor.class);
            startActivity(intent);
            call=false;
        }
    }

    /**
     * Shows a blocking spinner dialog, then asks the server for doctors in the selected city on a
     * worker thread and swaps a new Adapter into the grid on the UI thread.
     */
    private void bind_grid_view(){
        final ProgressDialog prog=new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));

        // A one-element array lets the nested Runnables, which may only capture effectively final
        // locals, read the reply string written on the worker thread.
        final String[] STATUS = new String[1];
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();

        final Context context=this;
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Map<String,Object> parm=new HashMap<String,Object>();
                    parm.put("RequestId","8325112");
                    // The spinner's selection is read on the worker thread at request time, so a
                    // quick reselection can start overlapping requests.
                    parm.put("City",ddl_city.getSelectedItem().toString());
                    STATUS[0]= My.webMathod(parm);

                    // A good reply looks like "success#param#<json>". Splitting on "#param#" puts
                    // the JSON list at index 1.
                    if(STATUS[0].startsWith("success")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<RequestList> list= My.jsontoList(STATUS[0].split("#param#")[1]);
                                Adapter adapter=new Adapter(context,list);
                                gridView.setAdapter(adapter);
                            }
                        });

                    }
                    else{
                        // Any reply that does not start with "success" is shown to the user as an
                        // alert with the raw text.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context,STATUS[0]);
                            }
                        });
                    }

                }
                catch (Exception ex){
                    // Exceptions are only logged, so the grid keeps whatever it showed before.
                    ex.printStackTrace();
                }
                finally {
                    // The finally block closes the progress dialog on every path, success, error
                    // reply or exception.
                    prog.dismiss();
                }

            }
        });
        thread.start();
    }

    /**
     * Requests the city list and replaces the spinner's adapter with it on the UI thread. Unlike
     * the other requests, it shows no progress dialog.
     */
    private void fetch_city(){
        final Context context=this;
        final String[] STATUS = new String[1];

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Map<String,Object> parm=new HashMap<String,Object>();
                    parm.put("RequestId","8325111");
                    STATUS[0]= My.webMathod(parm);

                    if(STATUS[0].startsWith("success")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<String> array_list= My.jsontoarrylist(STATUS[0].split("#param#")[1]);
                                ddl_city.setAdapter(My.adapter(NewBooking.this,array_list));
                            }
                        });

                    }
                    else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context,STATUS[0]);
                            }
                        });
                    }

                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        });
        thread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_booking, menu);
        // The inflated menu is kept in mMenu.
        this.mMenu=menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement

        if(id==android.R.id.home){
            // Has no return, so after finishing, the home event still goes through to the super
            // call.
            finish();
        }

        if (id == R.id.action_search) {
            filterSpecilation();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the filter dialog from a template and starts loading specialisations on a worker
     * thread while a progress dialog shows. The filter dialog itself is shown straight away, and
     * its spinner fills in when the thread posts the adapter.
     */
    private void filterSpecilation(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view=inflater.inflate(R.layout.template_filterdoctor,null);
        builder.setView(view);
        alert=builder.create();
        // Stored in a field because fetchdetails reads its selection after the dialog is gone.
        specialisation=(Spinner)view.findViewById(R.id.ddl_selectspecialisation);
        Button find=(Button)view.findViewById(R.id.button_find);
        final ProgressDialog prog=new ProgressDialog(this);
        prog.setMessage("Please Wait ...");
        prog.setTitle("Loading ...");
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        Thread thread = new Thread(){
            @Override
            public void run() {
                try
                {
                    HashMap<String,Object> item = new HashMap<String,Object>();
                    item.put("RequestId","854171");
                    String result = My.webMathod(item);
                    // A reply that does not start with "success" is dropped without a message,
                    // which leaves the spinner empty.
                    if(result.startsWith("success")){
                        // The payload is taken after the "#pram#" separator in this reply.
                        ArrayList<String> list=My.jsontoarrylist(result.split("#pram#")[1]);
                        // The adapter is built on the worker thread; only setAdapter is posted to
                        // the UI thread.
                        final ArrayAdapter<String> spinnerArrayAdapter=new ArrayAdapter<String>(NewBooking.this,android.R.layout.simple_spinner_item,list);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                specialisation.setAdapter(spinnerArrayAdapter);
                            }
                        });
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                finally {
                    prog.dismiss();
                }

            }
        };
        thread.start();

        find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty spinner, getSelectedItem is null. Find then only shows a prompt
                // and keeps the dialog open.
                if (specialisation.getSelectedItem() == null) {
                    My.alert(NewBooking.this, "Please Select Specialisation");
                    return;
                }
                // The request starts before the dialog closes; fetchdetails reads the chosen
                // specialisation later, on its own thread.
                fetchdetails();
                alert.dismiss();
            }
        });

        alert.show();

    }

    /**
     * Works like bind_grid_view, but the request is keyed on the chosen specialisation instead of
     * the city, and the results replace the current grid.
     */
    private void fetchdetails(){
        final ProgressDialog prog=new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));

        final String[] STATUS = new String[1];
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();

        final Context context=this;
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Map<String,Object> parm=new HashMap<String,Object>();
                    parm.put("RequestId","854172");
                    parm.put("specialisation",specialisation.getSelectedItem().toString());
                    STATUS[0]= My.webMathod(parm);

                    if(STATUS[0].startsWith("success")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<RequestList> list= My.jsontoList(STATUS[0].split("#param#")[1]);
                                Adapter adapter=new Adapter(context,list);
                                gridView.setAdapter(adapter);
                            }
                        });

                    }
                    else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context,STATUS[0]);
                            }
                        });
                    }

                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                finally {
                    prog.dismiss();
                }

            }
        });
        thread.start();

    }

    /**
     * A static nested class holds no reference to the activity; it inflates with whatever context
     * it is given.
     */
    static class Adapter extends BaseAdapter{
        private Context context;
        private List<RequestList> requestList;

        public Adapter(Context context,ArrayList<RequestList> requestList){
            this.context=context;
            this.requestList=requestList;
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
            // The row position doubles as its id, so ids are not stable when the list is replaced.
            return position;
        }

        /**
         * Caches one cell's views so a recycled cell skips the findViewById lookups.
         */
        static class ViewHolder{
            TextView txt_doctor_name,txt_specialization,txt_clinic,txt_address,txt_fees,txt_slot;
            RatingBar txt_rating;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when the grid has no recycled view to hand over. Otherwise the holder
            // saved in the view's tag is reused.
            if(convertView==null){
                LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView=inflater.inflate(R.layout.template_doctor,null);
                holder=new ViewHolder();

                holder.txt_doctor_name=convertView.findViewById(R.id.txt_doctor_name);
                holder.txt_specialization=convertView.findViewById(R.id.txt_specialization);
                holder.txt_clinic=convertView.findViewById(R.id.txt_clinic);
                holder.txt_address=convertView.findViewById(R.id.txt_address);
                holder.txt_fees=convertView.findViewById(R.id.txt_fees);
                holder.txt_slot=convertView.findViewById(R.id.txt_slot);
                holder.txt_rating=convertView.findViewById(R.id.txt_rating);
                convertView.setTag(holder);
            }
            else{
                holder=(ViewHolder)convertView.getTag();
            }

            final RequestList list=getItem(position);

            holder.txt_doctor_name.setText(list.hasmap.get("Name"));
            // Tagging the name view with the record is what lets the grid's click listener get the
            // row's data back.
            holder.txt_doctor_name.setTag(list);
            holder.txt_specialization.setText(list.hasmap.get("specialization"));
            holder.txt_clinic.setText(list.hasmap.get("Clinic_Name"));
            holder.txt_address.setText(list.hasmap.get("Address"));
            // The fee is shown after a currency sign and a space.
            holder.txt_fees.setText("\u20B9 "+list.hasmap.get("Fees"));
            holder.txt_slot.setText(list.hasmap.get("Timings"));
            // A missing or non-numeric "rating" makes parseFloat throw while the cell is being
            // drawn.
            holder.txt_rating.setRating(Float.parseFloat(list.hasmap.get("rating")));


            return convertView;
        }
    }
}
