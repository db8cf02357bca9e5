/*
 * Collects a membership application for the session user, or for the user named in the launching
 * intent when it carries an agentId extra, and sends it to the server. onCreate fills the form
 * from the session or the intent and starts two lookups. One is a wallet balance check that only
 * warns when the balance is below 30. The other is a status query that replaces this screen with
 * MemberShipStatus when the server returns a record. make_payment checks each field in order and
 * then submits through booking_now. A Paytm path builds paramMap in onStartTransaction, fetches a
 * checksum off the UI thread and runs start_service, whose success callback submits with
 * paymentmode and the transaction id.
 */
package com.pellavio.app.clubok;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Joinus_details extends AppCompatActivity {

    Spinner ddl_month;
    EditText txt_account_number;
    EditText txt_re_account_number;
    String EducationalQualification;
    String AadharNo;
    String PanNumber;
    String BankName;
    String AccountNumber;
    String ReAccountNumber;
    String IFSC_CODE;
    EditText txt_bank_name;
    EditText txt_pan_number;
    EditText txt_aadhar_no;
    EditText txt_educational_qualification;
    RadioGroup rgp_is_medicalshop;
    RadioGroup rgp_is_practioner;
    EditText txt_name;
    EditText txt_ifsc_code;
    String Name;
    String EmailId;
    String Phone;
    /**
     * Session copy of the user's details; onCreate reads its Name, Email_id and Mobile_No keys, so
     * all three must be present or toString throws.
     */
    Map hasmap;
    EditText txt_email;
    private Context mContext = this;
    private String TAG = "JoinUs Details";
    /**
     * Sent as the MedicalShop and Practioner fields; both start as "No" and follow the radio
     * groups through the listeners set in onCreate.
     */
    private String MedicalShop = "No";
    private String Practioner = "No";
    /**
     * Payment mode passed to booking_now after a successful Paytm transaction; make_payment passes
     * 0 instead.
     */
    int paymentmode = 1;
    /**
     * Both are sent with the application; agentId stays empty unless the intent has an agentId
     * extra, and in that case UserId is replaced by the intent's User_Id.
     */
    String agentId = "";
    String UserId = "";
    /**
     * Sent to Paytm as TXN_AMOUNT and to the server as fee; String.valueOf renders 30.0 as "30.0".
     */
    Double Amount = 0.0;
    /**
     * The session values are filled in before the agent override, so intent values win, and
     * checkSubmitForm runs after the override so it queries the possibly replaced UserId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joinus_details);
        final Spinner ddl_gender = (Spinner) findViewById(R.id.ddl_gender);
        ddl_gender.setAdapter(My.adapter(this,getString(R.string.male_female)));
        ddl_month = (Spinner) findViewById(R.id.ddl_month);
        ddl_month.setAdapter(My.adapter(this,getString(R.string.month_year)));

        rgp_is_medicalshop = (RadioGroup) findViewById(R.id.rgp_is_medicalshop);
        rgp_is_practioner = (RadioGroup) findViewById(R.id.rgp_is_practioner);

        txt_name = (EditText) findViewById(R.id.txt_name);
        txt_email = (EditText) findViewById(R.id.txt_email);
        txt_educational_qualification = (EditText) findViewById(R.id.txt_educational_qualification);
        txt_aadhar_no = (EditText) findViewById(R.id.txt_aadhar_no);
        txt_pan_number = (EditText) findViewById(R.id.txt_pan_number);
        txt_bank_name = (EditText) findViewById(R.id.txt_bank_name);
        txt_account_number = (EditText) findViewById(R.id.txt_account_number);
        txt_re_account_number = (EditText) findViewById(R.id.txt_re_account_number);
        txt_ifsc_code = (EditText) findViewById(R.id.txt_ifsc_code);

        hasmap = (Map) My.Session("User_details");
        txt_name.setText(hasmap.get("Name").toString());
        txt_email.setText(hasmap.get("Email_id").toString());
        final EditText txt_contact = (EditText) findViewById(R.id.txt_contact);
        txt_contact.setText(hasmap.get("Mobile_No").toString());
        UserId = My.Session("User_id").toString();
        if(getIntent().hasExtra("agentId") ){
            agentId = getIntent().getStringExtra("agentId");
            UserId = getIntent().getStringExtra("User_Id");
            txt_name.setText(getIntent().getStringExtra("Name"));
            // The email box is cleared rather than keeping the session user's address, so
            // make_payment stops at the email check until one is typed in.
            txt_email.setText("");
            txt_contact.setText(getIntent().getStringExtra("Mobile"));
        }
        rgp_is_medicalshop.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if(checkedId==R.id.rb_medicalshop_yes)
                {
                    MedicalShop = "Yes";
                }
                else if(checkedId==R.id.rb_medicalshop_no)
                {

                    MedicalShop = "No";
                }

            }

        });

        rgp_is_practioner.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if(checkedId==R.id.rb_practioner_yes)
                {
                    Practioner = "Yes";
                }
                else if(checkedId==R.id.rb_practioner_no)
                {

                    Practioner = "No";
                }

            }

        });

        // The balance check reads User_id from the session, not UserId, so with an agentId it
        // checks the session user's wallet while checkSubmitForm queries the intent's user.
        calculate_PromotionalAmt();

        checkSubmitForm(UserId);

    }

    /**
     * Runs the balance request on a plain thread and posts any warning back to the UI thread. A
     * reply of "success#param#25" parses to 25, which is below 30, so the warning shows;
     * "success#param#45" shows nothing. A reply that does not start with "success", or any
     * exception, is only printed.
     */
    private void calculate_PromotionalAmt() {
        // A one-element array lets the worker thread hand the reply to the inner UI runnable,
        // which can only capture final locals.
        final String[] status = new String[1];
        final Joinus_details context = this;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Map map = new HashMap();
                    map.put("RequestId", "8325106PA");
                    map.put("User_id", My.Session("User_id"));
                    status[0] = My.webMathod(map);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The -1 limit keeps trailing empty fields, so "success#param#"
                                // gives an empty second field and reaches the isEmpty branch
                                // instead of an index error.
                                String[] Response = status[0].split("#param#", -1);
                                if (Response[1].isEmpty()) {
                                    My.msg(context,"you are not eligible for join, due to insufficiant balance. atleast Rs.30/- in your wallet amount.");
                                } else if (30 > Integer.parseInt(Response[1])) {
                                    My.msg(context,"you are not eligible for join, due to insufficiant balance. atleast Rs.30/- in your wallet amount.");
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }//End Method
    /**
     * Asks the server whether this user already has a membership record, with a blocking progress
     * dialog until Volley answers. Any returned row sends the user to MemberShipStatus with that
     * row's istatus, membership_id and is_agent, and this activity finishes. An empty list leaves
     * the form open. An error dismisses the dialog and toasts the VolleyError text.
     */
    private void checkSubmitForm(final String userId) {
        ProgressDialog progressDialog = ProgressDialog.show(mContext, "", "please wait...", false, false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                My.URL + "?RequestId=" + "8325126" + "&userid=" + userId , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                ArrayList<RequestList> list = My.jsontoList(response);
                if (list.size() == 0 || list.size() < 0) {
                    return;
                }
                RequestList rl = list.get(0);
                // istatus must be numeric text for Integer.parseInt; it is passed on as an int
                // extra.
                int istatus= Integer.parseInt(rl.hasmap.get("istatus"));
                String membershipId= rl.hasmap.get("membership_id");
                String isAgent= rl.hasmap.get("is_agent");

                    Intent intent = new Intent(mContext, MemberShipStatus.class);
                    intent.putExtra("Status", istatus);
                    intent.putExtra("membership_id", membershipId);
                    intent.putExtra("userId", userId);
                    intent.putExtra("is_agent", isAgent);
                    startActivity(intent);
                    finish();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //displaying the error in toast if occurrs
                        progressDialog.dismiss();
                        Toast.makeText(mContext, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                });

        // Caching is off so each launch asks the server again. The policy allows 30000 ms with
        // zero retries, so a slow server gives one error toast and no repeated POST.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //adding the string request to the app's request queue
        MySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }
    /**
     * View click handler that copies each field into the member strings that booking_now later
     * sends. It then checks them one at a time and alerts only the first failure. Only when every
     * check passes does it create an order id and submit with payment mode 0.
     */
    public void make_payment(View view) {
        Spinner ddl_gender = (Spinner) findViewById(R.id.ddl_gender);
        String Gender = ddl_gender.getSelectedItem().toString();
        EducationalQualification = txt_educational_qualification.getText().toString();
        AadharNo = txt_aadhar_no.getText().toString();
        PanNumber = txt_pan_number.getText().toString();
        BankName = txt_bank_name.getText().toString();
        AccountNumber = txt_account_number.getText().toString();
        ReAccountNumber = txt_re_account_number.getText().toString();
        IFSC_CODE = txt_ifsc_code.getText().toString();
        EmailId = txt_email.getText().toString();

        if (((TextView) findViewById(R.id.txt_name)).getText().toString().equals("")) {
            My.alert(this, "Please Enter Patient Name");
        } else if (((TextView) findViewById(R.id.txt_age)).getText().toString().equals("")) {
            My.alert(this, "Enter Patient Age");
        } else if (((TextView) findViewById(R.id.txt_contact)).getText().toString().equals("")) {
            My.alert(this, "Enter Patient Mobile No");
        } else if (((TextView) findViewById(R.id.txt_contact)).getText().toString().length() < 10) {
            My.alert(this, "Enter a valid Mobile No");
        } else if (Gender.equals("Select") || Gender.equals("सलेक्ट")) {
            My.alert(this, "Please Select Gender");
        } else if (rgp_is_medicalshop.getCheckedRadioButtonId() == View.NO_ID) {
            My.alert(this, "Please Enable Radio Button");
        } else if (rgp_is_practioner.getCheckedRadioButtonId() == View.NO_ID) {
            My.alert(this, "Please Enable Radio Button");
        } else if (EmailId.isEmpty()) {
            My.alert(this, "please write your Email id");
        } else if (EducationalQualification.isEmpty()) {
            My.alert(mContext, "Please write your education qualification");
        } else if (AadharNo.isEmpty()) {
            My.alert(mContext, "Please write your adhar no.");
        } else if (PanNumber.isEmpty()) {
            My.alert(mContext, "please write your pan number.");
        } else if (BankName.isEmpty()) {
            My.alert(mContext, "please write bank name.");
        } else if (AccountNumber.isEmpty()) {
            My.alert(mContext, "please write your account number");
        } else if (ReAccountNumber.isEmpty()) {
            My.alert(mContext, "please re type your enter account number.");
        } else if (IFSC_CODE.isEmpty()) {
            My.alert(mContext, "please write ifsc code.");
        } else if (!AccountNumber.equals(ReAccountNumber)) {
            My.alert(mContext, "not match to re type account number. please write same re type account number");
        }
        else{
            initOrderId();
            booking_now(0, orderId);
        }
    }

    String orderId;
    Map<String,String> paramMap;
    /**
     * Builds "MDSO", then a random 0 to 98, then the 12-digit yyMMddHHmmss stamp. Because the
     * random part has one or two digits, the id is 17 or 18 characters long.
     */
    private void initOrderId() {
        Random r = new Random( System.currentTimeMillis() );
        orderId = "MDSO"+ ( r.nextInt(99) + "" +  My.date("yyMMddHHmmss"));
    }
    /**
     * Fills paramMap from the current form and orderId, so initOrderId must run first, and uses
     * the typed email as CUST_ID. The checksum is fetched on a worker thread. CHECKSUMHASH is
     * added on the UI thread, and start_service follows, because PaytmOrder is built from paramMap
     * and needs the hash in it.
     */
    public void onStartTransaction() {
        try {

            Name = ((TextView) findViewById(R.id.txt_name)).getText().toString();
            EmailId = ((TextView) findViewById(R.id.txt_email)).getText().toString();
            Phone = ((TextView) findViewById(R.id.txt_contact)).getText().toString();

            paramMap = new HashMap<String, String>();
            paramMap.put( "MID" , "YOUR_PAYTM_MID"); // MID provided by paytm
            paramMap.put( "ORDER_ID" , orderId);
            paramMap.put( "CUST_ID" , EmailId);
            paramMap.put( "CHANNEL_ID" , "WAP");
            paramMap.put( "INDUSTRY_TYPE_ID" , "Retail109");
            paramMap.put( "WEBSITE", "YOUR_PAYTM_WEBSITE");
            paramMap.put("TXN_AMOUNT", String.valueOf(Amount));

            paramMap.put( "CALLBACK_URL" , "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID=" + orderId);

            // the checksum is fetched off the UI thread, then the payment starts
            new Thread(new Runnable() {
                public void run() {
                    // Add_Patient_Details.webMathod gets paramMap before CHECKSUMHASH is in it,
                    // and its result is used as the hash.
                    String checksum = Add_Patient_Details.webMathod( paramMap );
                    runOnUiThread(new Runnable() {
                        public void run() {
                            paramMap.put( "CHECKSUMHASH" , checksum );
                            start_service();
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//End Method
    /**
     * Shows a dialog titled with TAG whose only button closes it; used for payment outcomes.
     */
    private void showDialogMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(TAG);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Uses the production gateway and starts the transaction with this activity as host; the
     * callback below decides whether the application is submitted.
     */
    private void start_service() {
        PaytmPGService Service = PaytmPGService.getProductionService();
        PaytmOrder Order = new PaytmOrder( paramMap );
        Service.initialize( Order , null );

        Service.startPaymentTransaction( this, true, true,
                new PaytmPaymentTransactionCallback() {

                    @Override
                    public void someUIErrorOccurred(String s) {


                    }

                    @Override
                    public void onTransactionResponse(Bundle bundle) {

                        Log.d( "LOG", "Payment Transaction : " + bundle );
                        // Only TXN_SUCCESS submits the application; TXN_FAILURE and any other
                        // status show the same retry message, and the empty callbacks take no
                        // action.
                        if ( bundle.get( "STATUS" ).equals( "TXN_FAILURE" ) ) {
                            showDialogMessage( "Oops! something goes wrong, Please try later." );
                        } else if( bundle.get( "STATUS" ).equals( "TXN_SUCCESS" ) ) {
                            // The gateway's TXNID replaces the locally made orderId as the id sent
                            // with the application.
                            String orderId = (String) bundle.get( "TXNID" );
                            booking_now(paymentmode, orderId);
                        } else {
                            showDialogMessage( "Oops! something goes wrong, Please try later." );
                        }

                    }

                    @Override
                    public void networkNotAvailable() {

                    }

                    @Override
                    public void clientAuthenticationFailed(String s) {

                    }

                    @Override
                    public void onErrorLoadingWebPage(int i, String s, String s1) {

                    }

                    @Override
                    public void onBackPressedCancelTransaction() {

                    }

                    // A cancelled payment only logs and toasts, and nothing is submitted.
                    @Override
                    public void onTransactionCancel(String s, Bundle bundle) {

                        Log.d( "LOG", "Payment Transaction Failed " + s );
                        Toast.makeText(getBaseContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();

                    }

                });
    }
    AlertDialog Payment_alert;

    /**
     * Sends the application on a worker thread while a spinner shows that a touch outside it does
     * not close. Name, gender, address, contact and age are read from views here, and the rest
     * from fields that make_payment filled. A reply like "success#pram#M12" shows a confirmation
     * ending in M12, the membership id; any other reply is shown as-is in an alert. The finally
     * block closes the spinner on success, failure or exception.
     */
    private void booking_now(final int paymentMode, final String orderId) {
        final TextView txt_name = (TextView) findViewById(R.id.txt_name);
        final Spinner ddl_gender = (Spinner) findViewById(R.id.ddl_gender);
        final TextView txt_address_line_1 = (TextView) findViewById(R.id.txt_address_line_1);
        final TextView txt_contact = (TextView) findViewById(R.id.txt_contact);
        final TextView txt_age = (TextView) findViewById(R.id.txt_age);

        final ProgressDialog prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        final String[] status = new String[1];
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside( false );
        prog.show();
        final Joinus_details context = this;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Map map = new HashMap();
                    map.put("RequestId", "5685265");
                    map.put("name", txt_name.getText().toString() );
                    map.put("gender", ddl_gender.getSelectedItem().toString());
                    map.put("address_1", txt_address_line_1.getText().toString());
                    map.put( "contact_no" , txt_contact.getText().toString() );
                    map.put( "age" , txt_age.getText().toString() );
                    // UserId is sent rather than the session id, so with an agentId the
                    // application goes under the intent's user, with agentId set.
                    map.put("User_id", UserId);
                    map.put("Mobile", My.get_session("Mobile"));
                    map.put("fee", Amount);
                    map.put("emailid",EmailId);
                    map.put("fee", Amount);
                    map.put("full_date", My.date("dd-MMM-yyyy"));
                    map.put("date", My.date("dd/MM/yyyy"));
                    map.put("idate", My.date("yyyyMMdd"));
                    map.put("Type", "Membership");
                    map.put("EducationalQualification",EducationalQualification);
                    map.put("AadharNo",AadharNo);
                    map.put("PanNumber",PanNumber);
                    map.put("BankName",BankName);
                    map.put("AccountNumber",AccountNumber);
                    map.put("ReAccountNumber",ReAccountNumber);
                    map.put("IFSC_CODE",IFSC_CODE);
                    map.put("MedicalShop",MedicalShop);
                    map.put("Practioner",Practioner);
                    map.put("agentId",agentId);
                    status[0] = My.webMathod(map);

                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                String[] Response = status[0].split("#pram#");
                                My.msg(mContext, "आपका अनुरोध सफलता पूर्वक प्राप्त हुआ | आपको हमारी ओर से शीघ्र सम्पर्क किया जायेगा | आपका मेंबरशिप  आईडी : " + Response[1]);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                My.alert(context, status[0]);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    prog.dismiss();
                }
            }
        }).start();

    }//End Method
}
