/*
 * Shows a member's application status from intent extras: pending (Status 0), or approved (Status
 * 1) with the membership id. Agents (is_agent "1") also get a panel to check another user by name
 * and mobile, plus a count of the users they sponsored. Both server calls are Volley POSTs with
 * the query in the URL, no caching and no retries, sent through the shared MySingleton queue. Each
 * call shows a blocking progress dialog until its response or error arrives. A user that is found
 * is passed to Joinus_details along with the agent id.
 */
package com.pellavio.app.clubok;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

public class MemberShipStatus extends AppCompatActivity {

    private Context mContext = this;
    /**
     * Application state from the launching intent. 0, which is also the default when the extra is
     * missing, means pending and 1 means approved; any other value leaves both panels as the
     * layout sets them.
     */
    int Status;
    String membership_id;
    String userId ="";
    /**
     * The launching intent must supply this, because onCreate calls equals on it. "1" marks an
     * agent.
     */
    String is_agent = "";
    private LinearLayout line_application_pending;
    private LinearLayout line_application_approved;
    private LinearLayout line_verify_user;
    private LinearLayout line_no_of_sponsored;
    private TextView txt_membership_id;
    private EditText edt_mobile_no;
    private EditText edt_name;
    private TextView txt_search;
    private TextView txt_no_of_sponsored_user;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_ship_status);

        line_application_pending = (LinearLayout)findViewById(R.id.line_application_pending);
        line_application_approved = (LinearLayout)findViewById(R.id.line_application_approved);
        line_verify_user = (LinearLayout)findViewById(R.id.line_verify_user);
        line_no_of_sponsored = (LinearLayout)findViewById(R.id.line_no_of_sponsored);
        txt_membership_id = (TextView)findViewById(R.id.txt_membership_id);

        edt_mobile_no = (EditText)findViewById(R.id.edt_mobile_no);
        edt_name = (EditText)findViewById(R.id.edt_name);
        txt_search = (TextView)findViewById(R.id.txt_search);
        txt_no_of_sponsored_user = (TextView)findViewById(R.id.txt_no_of_sponsored_user);

        Status = getIntent().getIntExtra("Status", 0);
        membership_id = getIntent().getStringExtra("membership_id");
        userId = getIntent().getStringExtra("userId");
        is_agent = getIntent().getStringExtra("is_agent");
        if(Status == 0)
        {
            line_application_pending.setVisibility(View.VISIBLE);
            line_application_approved.setVisibility(View.GONE);
        }
        else if(Status == 1)
        {
            line_application_pending.setVisibility(View.GONE);
            line_application_approved.setVisibility(View.VISIBLE);
            txt_membership_id.setText("Your membership id is : "+membership_id);
            // The agent-only panels are switched only in the approved branch; in the pending
            // branch they keep their layout visibility.
            if(is_agent.equals("1"))
            {
                line_verify_user.setVisibility(View.VISIBLE);
                line_no_of_sponsored.setVisibility(View.VISIBLE);
            }
            else
            {
                line_verify_user.setVisibility(View.GONE);
                line_no_of_sponsored.setVisibility(View.GONE);
            }

        }
        txt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileNumber = edt_mobile_no.getText().toString();
                String name = edt_name.getText().toString();
                // Checks run in order: name, then empty mobile, then length. Only a minimum of 10
                // characters is enforced, so longer input also passes.
                if(name.isEmpty()){
                    My.alert(mContext,"please enter name");
                }
                else if(mobileNumber.isEmpty()){
                    My.alert(mContext,"please enter mobile no.");
                }
                else if(mobileNumber.length()<10)
                {
                    My.alert(mContext,"please enter 10 digits mobile no.");
                }
                else
                {
                    checkMemberMobileno(mobileNumber,name);
                }
            }
        });
        // The sponsored count is fetched for every agent, whatever the Status.
        if(is_agent.equals("1"))
        {
            check_no_of_sponsored(userId);
        }
    }
    /**
     * Looks up mobileNo and name on the server for this agent. A reply containing 'allready' means
     * the user is already a member. A reply containing 'user' carries a JSON list after '#', and
     * its first entry supplies User_Id, Name and Mobile for Joinus_details. Any other reply is
     * reported as not found.
     */
    private void checkMemberMobileno(String mobileNo,String name){
        final ProgressDialog progressDialog;
        progressDialog = ProgressDialog.show(mContext, "", "please wait...", false, false);
        // Mobile and name are URL-encoded with Uri.encode; userId is appended as it is.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, My.URL + "?RequestId=8325132&mobile_no="+Uri.encode(mobileNo)+"&name="+Uri.encode(name)+"&userid="+userId,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // Checked before 'user', so a reply that contains both words counts as
                        // already a member.
                        if (response.contains("allready")) {
                            My.alert(mContext,"allready member");
                        } else if(response.contains("user")){
                            // Example: 'user#[{...},{...}]' puts the JSON list at split index 1,
                            // and only its first entry is used.
                            ArrayList<RequestList> incomming_list = My.jsontoList(response.split("#")[1]);

                                String user_id = incomming_list.get(0).hasmap.get("User_Id");
                                String name = incomming_list.get(0).hasmap.get("Name");
                                String mobile_no = incomming_list.get(0).hasmap.get("Mobile");

                            Intent i = new Intent(mContext,Joinus_details.class);
                            i.putExtra("agentId",userId);
                            i.putExtra("User_Id",user_id);
                            i.putExtra("Name",name);
                            i.putExtra("Mobile",mobile_no);
                            startActivity(i);
                            // Finishes so the status screen does not stay under the details
                            // screen.
                            finish();
                        }
                        else {
                            My.alert(mContext, "mobile no not found.");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(mContext, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                });

        stringRequest.setShouldCache(false);
        // 30-second timeout with 0 retries, so a slow request fails once and shows the error toast
        // instead of being sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }
    /**
     * Counts sponsored users by parsing the whole response as a JSON list and showing its size; a
     * three-entry list displays "3".
     */
    private void check_no_of_sponsored(String userId){
        final ProgressDialog progressDialog;
        progressDialog = ProgressDialog.show(mContext, "", "please wait...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, My.URL + "?RequestId=8325131&userid="+userId,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        ArrayList<RequestList> incomming_list = My.jsontoList(response);
                        // Concatenating with "" turns the int into text, so setText does not treat
                        // the number as a resource id.
                        txt_no_of_sponsored_user.setText(""+incomming_list.size());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        Toast.makeText(mContext, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                });

        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }
}
