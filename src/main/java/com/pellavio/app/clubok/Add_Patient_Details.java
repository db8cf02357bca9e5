/*
 * Collects a patient's details for a booking with the doctor record kept in session under
 * "Doctor_details", checks the form, and then takes a payment route picked by that record's
 * Payment_mode: book at once for "1", pay consultation fee plus service charge through Paytm for
 * "0", or pay only the service charge by Paytm or wallet credit for "3". The Paytm routes first
 * send a request through My.webMathod, and a reply whose second part is "No" stops them with a
 * not-available alert. Otherwise they fetch a checksum through the local webMathod and hand the
 * order to the Paytm SDK, whose success callback books the visit. The wallet route checks the
 * balance, then the same availability reply, then deducts the charge and books. Fields shared
 * across these steps are obj, orderId, Amount, paymentmode, paramMap and isOffer, and initOrderId
 * plus Amount must be set before onStartTransaction runs. Each server exchange runs on its own new
 * thread and posts UI work back with runOnUiThread.
 */
package com.pellavio.app.clubok;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Add_Patient_Details extends AppCompatActivity {
    /**
     * Kept as a field because booking_now reads its selection and appends it to the age number
     * when the booking is sent.
     */
    Spinner ddl_month;
    /**
     * Doctor record whose hasmap supplies Name, Clinic_Name, Payment_mode, Fees, Fee_with_sc,
     * Doctor_id, clinici_id and offer_amount. Several methods reload it from session before
     * starting their background thread.
     */
    RequestList obj;
    AlertDialog Payment_alert;
    AlertDialog alertDialog;
    Double val;
    private Context mContext = this;
    private String TAG = "Payment Status";
    /**
     * Amount to charge through Paytm. The dialog handlers set it just before onStartTransaction,
     * which copies it into TXN_AMOUNT, so it must be assigned first.
     */
    Double Amount;
    String EmailId;
    String Phone;
    String Name;
    /**
     * Built by initOrderId and used both as ORDER_ID and inside CALLBACK_URL, so the same value
     * reaches Paytm in both places.
     */
    String orderId;
    /**
     * Paytm order parameters. onStartTransaction builds the map, the checksum is added once it
     * arrives, and start_service then wraps it in a PaytmOrder.
     */
    Map<String, String> paramMap;
    /**
     * Offer flag from the launching intent, defaulting to 0. addWailet sends it, start_service
     * uses it to choose between 0.00 and Fee_with_sc, and booking_now clears it to 0 after a
     * successful booking.
     */
    private int isOffer=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add__patient__details);
        setTitle(getString(R.string.add_patient_details));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Spinner ddl_district = (Spinner) findViewById(R.id.ddl_district);
        Spinner ddl_gender = (Spinner) findViewById(R.id.ddl_gender);
        ddl_month = (Spinner) findViewById(R.id.ddl_month);

        // The record must be in session before this screen opens, because the two text views below
        // dereference obj.hasmap at once and a null record would throw.
        obj = (RequestList) My.Session("Doctor_details");
        ddl_gender.setAdapter(My.adapter(Add_Patient_Details.this, getString(R.string.male_female)));
        ddl_month.setAdapter(My.adapter(Add_Patient_Details.this, getString(R.string.month_year)));
        ddl_district.setAdapter(My.adapter(Add_Patient_Details.this, getString(R.string.districts)));
        ((TextView)findViewById(R.id.txt_doctor_name)).setText(obj.hasmap.get("Name"));
        ((TextView)findViewById(R.id.txt_clinic)).setText(obj.hasmap.get("Clinic_Name"));

        // A missing "isOffer" extra yields the default 0, so an ordinary launch is treated as no
        // offer.
        if (getIntent() != null) {
            isOffer = getIntent().getIntExtra("isOffer", 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes this screen. The item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handler for the book button; the View argument is not used. Checks run in order and the
     * first one that fails shows its alert and stops. For example, contact "98765" has length 5,
     * which is below 10, so it gets "Enter a valid Mobile No". Only a lower bound on length is
     * checked.
     */
    public void make_payment(View v) {
        Spinner ddl_gender = (Spinner) findViewById(R.id.ddl_gender);
        String gender = ddl_gender.getSelectedItem().toString();
        if (((TextView) findViewById(R.id.txt_name)).getText().toString().equals("")) {
            My.alert(this, "Please Enter Patient Name");
        } else if (((TextView) findViewById(R.id.txt_age)).getText().toString().equals("")) {
            My.alert(this, "Enter Patient Age");
        } else if (((TextView) findViewById(R.id.txt_contact)).getText().toString().equals("")) {
            My.alert(this, "Enter Patient Mobile No");
        } else if (((TextView) findViewById(R.id.txt_contact)).getText().toString().length() < 10) {
            My.alert(this, "Enter a valid Mobile No");
        } else if (gender.equals("Select") || gender.equals("सलेक्ट")) {
            My.alert(this, "Please Select Gender");
        } else if (obj.hasmap.get("Payment_mode").equals("0")) {
            String Email = ((TextView) findViewById(R.id.txt_email)).getText().toString();
            // An empty email is replaced by a default address, so the later CUST_ID value is never
            // an empty string.
            if (Email.equals("")) {
                ((TextView) findViewById(R.id.txt_email)).setText("patient@mail.example");
            }
            final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mContext);
            View sheetView = getLayoutInflater().inflate(R.layout.layout_payment_method, null);
            mBottomSheetDialog.setContentView(sheetView);
            mBottomSheetDialog.show();
            TextView payAtClinicButton = sheetView.findViewById(R.id.button_payat_clinic);
            TextView payOnlyServiceChargeButton = sheetView.findViewById(R.id.button_payonly_service_charge);
            ImageView closeIcon = sheetView.findViewById(R.id.iv_close);
            // Hides the service-charge-only option, leaving pay-at-clinic as the one choice on
            // this sheet.
            payOnlyServiceChargeButton.setVisibility(View.GONE);

            payAtClinicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomSheetDialog.dismiss();
                    PaymentOnlineDialog();
                }
            });
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomSheetDialog.dismiss();
                }
            });
        } else if (obj.hasmap.get("Payment_mode").equals("1")) {
            String Email = ((TextView) findViewById(R.id.txt_email)).getText().toString();
            if (Email.equals("")) {
                ((TextView) findViewById(R.id.txt_email)).setText("patient@mail.example");
            }
            final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mContext);
            View sheetView = getLayoutInflater().inflate(R.layout.layout_pay_at_clinic_bottom_sheet, null);
            mBottomSheetDialog.setContentView(sheetView);
            mBottomSheetDialog.show();
            TextView txt_consultation_fee = sheetView.findViewById(R.id.txt_consultation_fee);
            TextView txt_service_charge = sheetView.findViewById(R.id.txt_service_charge);
            TextView txt_book_now = sheetView.findViewById(R.id.txt_book_now);
            ImageView closeIcon = sheetView.findViewById(R.id.iv_close);

            // String concatenation of a double prints a decimal point, so a fee of "300" shows as
            // "300.0".
            txt_consultation_fee.setText("" + (Double.parseDouble(obj.hasmap.get("Fees"))));
            txt_service_charge.setText("" + (Double.parseDouble(obj.hasmap.get("Fee_with_sc"))));

            txt_book_now.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomSheetDialog.dismiss();
                    booking_now(0, "");
                }
            });
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomSheetDialog.dismiss();
                }
            });
        } else if (obj.hasmap.get("Payment_mode").equals("3")) {
            String Email = ((TextView) findViewById(R.id.txt_email)).getText().toString();
            if (Email.equals("")) {
                ((TextView) findViewById(R.id.txt_email)).setText("patient@mail.example");
            }
            final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mContext);
            View sheetView = getLayoutInflater().inflate(R.layout.layout_payment_method, null);
            mBottomSheetDialog.setContentView(sheetView);
            mBottomSheetDialog.show();
            TextView payAtClinicButton = sheetView.findViewById(R.id.button_payat_clinic);
            TextView payOnlyServiceChargeButton = sheetView.findViewById(R.id.button_payonly_service_charge);
            ImageView closeIcon = sheetView.findViewById(R.id.iv_close);
            payAtClinicButton.setVisibility(View.GONE);

            payOnlyServiceChargeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomSheetDialog.dismiss();
                    payServiceChargeDialog();
                }
            });
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBottomSheetDialog.dismiss();
                }
            });
        }
    }

    /**
     * Context used by addWailet when it alerts with a failed reply.
     */
    final Context context = this;
    /**
     * Booking payment mode for the Paytm route. Handlers set it to 1 before onStartTransaction,
     * and start_service passes it to booking_now on TXN_SUCCESS.
     */
    int paymentmode = 0;

    /**
     * Shows the fee and the service charge, with the payable amount equal to the service charge
     * alone. Picking a radio button closes the sheet and starts either the wallet check or a Paytm
     * payment.
     */
    private void payServiceChargeDialog() {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mContext);
        View sheetView = getLayoutInflater().inflate(R.layout.layout_service_charge_payment, null);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.show();
        TextView txt_consultation_fee = sheetView.findViewById(R.id.txt_consultation_fee);
        TextView txt_service_charge = sheetView.findViewById(R.id.txt_service_charge);
        TextView txt_current_payble_amount = sheetView.findViewById(R.id.txt_current_payble_amount);
        ImageView closeIcon = sheetView.findViewById(R.id.iv_close);
        RadioGroup radio_gr = sheetView.findViewById(R.id.radio_gr);

        // Declared final so the radio listener below can capture it and pass it to the wallet
        // check.
        final Double serviceCharge = Double.parseDouble(obj.hasmap.get("Fee_with_sc"));
        txt_consultation_fee.setText(""+(Double.parseDouble(obj.hasmap.get("Fees"))));
        txt_service_charge.setText(""+serviceCharge);
        txt_current_payble_amount.setText(""+(serviceCharge));
        radio_gr.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Promotional credit is checked against the service charge only, through
                // checkWalletAmtSunny.
                if (R.id.rb_promotional_credit == checkedId) {
                    mBottomSheetDialog.dismiss();
                    checkWalletAmtSunny(serviceCharge);
                } else if (R.id.rb_paytm == checkedId) {
                    mBottomSheetDialog.dismiss();
                    initOrderId();
                    paymentmode = 1;
                    Amount = Double.parseDouble(obj.hasmap.get("Fee_with_sc"));
                    onStartTransaction();
                }
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Full online payment sheet. The payable total is Fee_with_sc plus Fees; for example, 50 and
     * 300 give 350.0. Promotional credit is refused here.
     */
    private void PaymentOnlineDialog() {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(mContext);
        View sheetView = getLayoutInflater().inflate(R.layout.layout_consultation_fee_payment, null);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.show();
        TextView txt_consultation_fee = sheetView.findViewById(R.id.txt_consultation_fee);
        TextView txt_service_charge = sheetView.findViewById(R.id.txt_service_charge);
        TextView txt_current_payble_amount = sheetView.findViewById(R.id.txt_current_payble_amount);
        ImageView closeIcon = sheetView.findViewById(R.id.iv_close);
        RadioGroup radio_gr = sheetView.findViewById(R.id.radio_gr);

        Double totalAmount = Double.parseDouble(obj.hasmap.get("Fee_with_sc")) + Double.parseDouble(obj.hasmap.get("Fees"));
        txt_consultation_fee.setText("" + (Double.parseDouble(obj.hasmap.get("Fees"))));
        txt_service_charge.setText("" + (Double.parseDouble(obj.hasmap.get("Fee_with_sc"))));
        txt_current_payble_amount.setText("" + (totalAmount));
        radio_gr.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.rb_promotional_credit == checkedId) {
                    mBottomSheetDialog.dismiss();
                    // On this route the wallet choice only informs the user; no booking or payment
                    // follows.
                    My.alert(mContext, "currently unavailable of booking through promotional credit. only online payment authorised.");
                } else if (R.id.rb_paytm == checkedId) {
                    mBottomSheetDialog.dismiss();
                    initOrderId();
                    paymentmode = 1;
                    // Recomputes the same sum shown as totalAmount, so the charged amount matches
                    // the displayed payable amount.
                    Amount = Double.parseDouble(obj.hasmap.get("Fee_with_sc")) + Double.parseDouble(obj.hasmap.get("Fees"));
                    onStartTransaction();
                }
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
    }

    /**
     * Holds the second part of the availability reply, written by validateClinicTiming and by
     * onStartTransaction.
     */
    String clinicStatus = "";

    private String validateClinicTiming() {
        final String Userdate = My.get_session("date");
        obj = (RequestList) My.Session("Doctor_details");
        final String[] status = new String[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> parms = new HashMap<String, String>();
                    parms.put("RequestId", "989898999");
                    parms.put("Doctor_id", obj.hasmap.get("Doctor_id"));
                    parms.put("Userdate", Userdate);
                    status[0] = My.webMathod(parms);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String[] string_data = status[0].split("#param#");
                                String ClinicStatus = string_data[1];
                                if (ClinicStatus.equals("No")) {
                                    clinicStatus = ClinicStatus;
                                    My.alert(Add_Patient_Details.this, getString(R.string.Notavailable));
                                } else {
                                    clinicStatus = ClinicStatus;
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return clinicStatus;
    }

    private Double checkWallet(final Double serviceCharge) {
        final String[] status = new String[1];
        final ProgressDialog prog;
        prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        final Context context = Add_Patient_Details.this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("RequestId", "8325107q");
                    parms.put("User_id", My.Session("User_id"));
                    status[0] = My.webMathod(parms);
                    if (status[0].startsWith("success")) {
                        String[] string_data = status[0].split("#param#");
                        String amount = string_data[1];
                        // A balance equal to the charge counts as enough; for example, a balance
                        // of 50.0 against a charge of 50.0 opens the option dialog.
                        if (Double.valueOf(amount) >= serviceCharge) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                        View alertPopupView = getLayoutInflater().inflate(R.layout.template_select_option, null);
                                        dialogBuilder.setView(alertPopupView);
                                        final AlertDialog alert = dialogBuilder.create();
                                        TextView onlineButton = alertPopupView.findViewById(R.id.button_online);
                                        TextView walletButton = alertPopupView.findViewById(R.id.button_wallet);
                                        TextView cancelButton = alertPopupView.findViewById(R.id.txt_cancel);

                                        cancelButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                alert.dismiss();
                                            }
                                        });
                                        onlineButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                initOrderId();
                                                Amount = Double.parseDouble(obj.hasmap.get("Fee_with_sc")) - Double.parseDouble(obj.hasmap.get("Fees"));
                                                onStartTransaction();
                                            }
                                        });
                                        walletButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                checkDoctorAvailability(serviceCharge);
                                                alert.dismiss();
                                            }
                                        });
                                        alert.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        My.alert(mContext, "Ooops, insuficiant balance in your wallet.");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context, status[0]);
                            }
                        });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    prog.dismiss();
                }
            }
        }).start();
        return val;
    }

    /**
     * Sends twice the given amount together with the user, mobile, doctor, clinic, offer_amount
     * and isOffer values; for example, 50.0 is sent as 100.0. A success reply triggers nothing
     * more, while any other reply text is shown in an alert.
     */
    private void addWailet(final Double amount) {


        final Double doubledAmount = amount * 2;
        final String[] status = new String[1];
        new Thread(new Runnable() {
            @Override
            public void run() {


                try {
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("RequestId", "8325106W");
                    parms.put("Amount", doubledAmount);
                    parms.put("User_id", My.Session("User_id"));
                    parms.put("Mobile", My.get_session("Mobile"));
                    parms.put("Doctor_id", obj.hasmap.get("Doctor_id"));
                    parms.put("clininc_id", obj.hasmap.get("clinici_id"));
                    parms.put("offer_amount", obj.hasmap.get("offer_amount"));
                    parms.put("isOffer", isOffer);
                    status[0] = My.webMathod(parms);
                    if (status[0].startsWith("success")) {
                        String[] string_data = status[0].split("#param#");
                    } else
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context, status[0]);
                            }
                        });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the amount to deduct for the session user. Only a reply starting with "success" goes
     * on to booking_now with payment_mode 2 and no transaction id, run on the UI thread; any other
     * reply is shown as an alert.
     */
    private void deductWailetAmt(final Double amt) {

        final String[] status = new String[1];
        final ProgressDialog prog;
        prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        final Context context = Add_Patient_Details.this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("RequestId", "8325106DE");
                    parms.put("Amount", amt);
                    parms.put("User_id", My.Session("User_id"));
                    status[0] = My.webMathod(parms);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                booking_now(2, "");
                            }
                        });
                    } else
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context, status[0]);
                            }
                        });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    prog.dismiss();
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 257 is handled here. RESULT_OK books with payment_mode 1 and the
        // "Transaction_id" extra, while RESULT_CANCELED shows the "status" extra.
        if (requestCode == 257) {
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "Success -  : " + data.getStringExtra("status"));
                String transactionId = data.getStringExtra("Transaction_id");
                showDialogMessage("Payment Success Id : " + transactionId);
                booking_now(1, transactionId);
            } else if (resultCode == RESULT_CANCELED) {
                Log.i(TAG, "failure");
                showDialogMessage(data.getStringExtra("status"));
            }
        }
    }

    /**
     * Single-button alert titled with TAG, used for payment outcomes and errors.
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
     * Final step of every route. payment_mode is 0 from the pay-at-clinic sheet, 1 from Paytm and
     * 2 from the wallet. It gathers the form, the doctor record and session date values into one
     * request. On a success reply it stores the first returned record, opens the thank-you screen
     * and closes this one.
     */
    private void booking_now(final int payment_mode, final String transaction_id) {
        final TextView txt_name = (TextView) findViewById(R.id.txt_name);
        final TextView txt_father_name = (TextView) findViewById(R.id.txt_father_name);
        final Spinner ddl_gender = (Spinner) findViewById(R.id.ddl_gender);
        final TextView txt_address_line_1 = (TextView) findViewById(R.id.txt_address_line_1);
        final TextView txt_address_line_2 = (TextView) findViewById(R.id.txt_address_line_2);
        final Spinner ddl_district = (Spinner) findViewById(R.id.ddl_district);
        final TextView txt_pin = (TextView) findViewById(R.id.txt_pin);
        final TextView txt_contact = (TextView) findViewById(R.id.txt_contact);
        final TextView txt_aadhar_no = (TextView) findViewById(R.id.txt_aadhar_no);
        final TextView txt_age = (TextView) findViewById(R.id.txt_age);
        final TextView txt_remark = (TextView) findViewById(R.id.txt_remarks);

        final ProgressDialog prog;
        prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        final Context context = Add_Patient_Details.this;
        final String[] status = new String[1];
        // The progress dialog is indeterminate and cannot be dismissed by touching outside it. The
        // finally block below closes it on every outcome.
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setIndeterminate(true);
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("RequestId", "8325106");
                    parms.put("name", txt_name.getText().toString());
                    parms.put("fathers_name", txt_father_name.getText().toString());
                    parms.put("gender", ddl_gender.getSelectedItem().toString());
                    parms.put("address_1", txt_address_line_1.getText().toString());
                    parms.put("address_2", txt_address_line_2.getText().toString());
                    parms.put("district", ddl_district.getSelectedItem().toString());
                    parms.put("pin", txt_pin.getText().toString());
                    parms.put("contact_no", txt_contact.getText().toString());
                    parms.put("adhar_no", txt_aadhar_no.getText().toString());
                    parms.put("Remark", txt_remark.getText().toString());
                    // Joins the age number and the unit chosen in ddl_month with a space, for
                    // example "5" followed by the selected unit text.
                    parms.put("age", txt_age.getText().toString() + " " + ddl_month.getSelectedItem().toString());
                    parms.put("User_id", My.Session("User_id"));
                    parms.put("Mobile", My.get_session("Mobile"));
                    parms.put("Doctor_id", obj.hasmap.get("Doctor_id"));
                    parms.put("clininc_id", obj.hasmap.get("clinici_id"));
                    parms.put("fee", obj.hasmap.get("Fees"));
                    parms.put("payment_mode", payment_mode);
                    parms.put("transaction_id", transaction_id);
                    // The session date is parsed with the pattern dd/MM/yyyy and sent again in
                    // dd-MMM-yyyy form, alongside the raw "date" and "idate" session values.
                    parms.put("full_date", My.date(My.todate(My.get_session("date"), "dd/MM/yyyy"), "dd-MMM-yyyy"));
                    parms.put("date", My.get_session("date"));
                    parms.put("idate", My.get_session("idate"));
                    parms.put("Type", "Booking");
                    status[0] = My.webMathod(parms);
                    if (status[0].startsWith("success")) {
                        // Replies have the form "success#param#<data>", so index 1 holds the list
                        // text passed to My.jsontoList.
                        String[] string_data = status[0].split("#param#");
                        if (Payment_alert != null) {
                            Payment_alert.dismiss();
                        }
                        ArrayList<RequestList> list = My.jsontoList(string_data[1]);
                        if (list.size() > 0) {
                            RequestList patient = list.get(0);
                            // Starts a separate request that later writes the patient number into
                            // session; it runs on its own and is not waited for here.
                            fetch_patient_no();
                            My.Session("Patient_data", patient);
                            // Clears the offer flag once a booking succeeds, so it is 0 for any
                            // later read in this activity.
                            isOffer = 0;
                            addWailet(0.0);
                            Intent i = new Intent(Add_Patient_Details.this, Thanku.class);
                            i.putExtra("from", "booking");
                            startActivity(i);
                        }
                        // Runs for every success reply, even when the returned list is empty and
                        // the thank-you screen was not opened.
                        finish();

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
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
    }

    /**
     * Requests a value for the doctor and stores the second part of a success reply in session as
     * "patientNo". Failed replies are ignored.
     */
    private void fetch_patient_no() {
        obj = (RequestList) My.Session("Doctor_details");
        final String[] status = new String[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> parms = new HashMap<String, String>();
                    parms.put("RequestId", "12344444");
                    parms.put("Doctor_id", obj.hasmap.get("Doctor_id"));
                    status[0] = My.webMathod(parms);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String[] string_data = status[0].split("#param#");
                                My.add_session("patientNo", string_data[1]);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Initialize order Id method
    private void initOrderId() {
        // Builds "MDSO", then a number from 0 to 98 drawn from a Random seeded with the current
        // millis, then a 12-digit yyMMddHHmmss stamp. A random part of 7 gives an 17-character id
        // and 42 gives an 18-character id.
        orderId = "MDSO" + new Random(System.currentTimeMillis()).nextInt(99) + My.date("yyMMddHHmmss");
    }

    // This method is to genrate checksum on paytm server
    public static String webMathod(Map<String, String> parms) {

        // Each map entry becomes a UTF-8 text part of a multipart POST, and the response body
        // comes back as a string. A new client is made per call and its connection manager is shut
        // down in finally. Any exception leads to the fixed string "Parameter Incorrect", which
        // start_service would then receive as CHECKSUMHASH.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://app-server.example/PayTm/chksum.aspx");
        Iterator it = parms.entrySet().iterator();
        MultipartEntity multipartEntity = new MultipartEntity();
        try {
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                multipartEntity.addPart(pair.getKey().toString(), new StringBody(pair.getValue().toString(), Charset.forName("UTF-8")));
            }
            httpPost.setEntity(multipartEntity);
            return EntityUtils.toString(httpClient.execute(httpPost).getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return "Parameter Incorrect";
    }

    String OnLeave = "No";

    /**
     * Sends the clinic, doctor and formatted session date. A success reply whose second part is
     * "No" shows the not-available alert; any other value goes on to deductWailetAmt with the
     * service charge. A reply that does not start with "success" produces no message.
     */
    public String checkDoctorAvailability(final Double serviceCharge) {
        obj = (RequestList) My.Session("Doctor_details");
        final String[] status = new String[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> parms = new HashMap<String, String>();
                    parms.put("RequestId", "989898999");
                    parms.put("Clinici_id", obj.hasmap.get("clinici_id"));
                    parms.put("Doctor_id", obj.hasmap.get("Doctor_id"));
                    parms.put("full_date", My.date(My.todate(My.get_session("date"), "dd/MM/yyyy"), "dd-MMM-yyyy"));
                    status[0] = My.webMathod(parms);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String[] string_data = status[0].split("#param#");
                                String ClinicStatus = string_data[1];
                                if (ClinicStatus.equals("No")) {
                                    My.alert(Add_Patient_Details.this, getString(R.string.Notavailable));
                                } else {
                                    deductWailetAmt(serviceCharge);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return OnLeave;
    }

    /**
     * Needs orderId and Amount set beforehand. It first runs the same availability request as
     * checkDoctorAvailability; when the doctor is available it builds the Paytm parameters from
     * the form and shared fields, fetches the checksum off the UI thread, and then launches
     * start_service.
     */
    public void onStartTransaction() {
        obj = (RequestList) My.Session("Doctor_details");
        final String[] status = new String[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> parms = new HashMap<String, String>();
                    parms.put("RequestId", "989898999");
                    parms.put("Clinici_id", obj.hasmap.get("clinici_id"));
                    parms.put("Doctor_id", obj.hasmap.get("Doctor_id"));
                    parms.put("full_date", My.date(My.todate(My.get_session("date"), "dd/MM/yyyy"), "dd-MMM-yyyy"));
                    status[0] = My.webMathod(parms);
                    if (status[0].startsWith("success")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String[] string_data = status[0].split("#param#");
                                String ClinicStatus = string_data[1];
                                if (ClinicStatus.equals("No")) {
                                    My.alert(Add_Patient_Details.this, getString(R.string.Notavailable));
                                } else {
                                    // Name, email and phone are read on the UI thread inside
                                    // runOnUiThread, after make_payment has already filled a
                                    // default email when the field was empty.
                                    Name = ((TextView) findViewById(R.id.txt_name)).getText().toString();
                                    EmailId = ((TextView) findViewById(R.id.txt_email)).getText().toString();
                                    Phone = ((TextView) findViewById(R.id.txt_contact)).getText().toString();
                                    paramMap = new HashMap<String, String>();
                                    paramMap.put("MID", "YOUR_MERCHANT_ID");
                                    paramMap.put("ORDER_ID", orderId);
                                    paramMap.put("CUST_ID", EmailId);
                                    paramMap.put("CHANNEL_ID", "WAP");
                                    paramMap.put("INDUSTRY_TYPE_ID", "Retail109");
                                    paramMap.put("WEBSITE", "YOUR_WEBSITE_NAME");
                                    // String.valueOf on the Double gives text such as "350.0" for
                                    // a total of 350.
                                    paramMap.put("TXN_AMOUNT", String.valueOf(Amount));
                                    paramMap.put("CALLBACK_URL", "https://securegw.paytm.in/theia/paytmCallback?ORDER_ID=" + orderId);

                                    // A second thread is needed because webMathod performs network
                                    // I/O, which Android does not allow on the UI thread where
                                    // this callback runs.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final String checksum = webMathod(paramMap);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The checksum is added on the UI thread just before
                                                    // start_service, which reads paramMap as it stands
                                                    // at that moment.
                                                    paramMap.put("CHECKSUMHASH", checksum);
                                                    start_service();
                                                }
                                            });
                                        }
                                    }).start();
                                    clinicStatus = ClinicStatus;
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

    private void start_service() {
        // Uses the Paytm production service with the prepared order and no client certificate, and
        // starts the payment from this activity.
        PaytmPGService Service = PaytmPGService.getProductionService();
        Service.initialize(new PaytmOrder(paramMap), null);
        Service.startPaymentTransaction(this, true, true, new PaytmPaymentTransactionCallback() {
            @Override
            public void onTransactionResponse(Bundle bundle) {
                Log.d("LOG", "Payment Transaction : " + bundle);
                // TXN_FAILURE and any status other than TXN_SUCCESS both show the same generic
                // message, and no booking is made.
                if ((bundle.get("STATUS").equals("TXN_FAILURE"))) {
                    showDialogMessage("Oops! something goes wrong, Please try later.");

                } else if ((bundle.get("STATUS").equals("TXN_SUCCESS"))) {
                    // On success the Paytm TXNID becomes the booking's transaction id, and
                    // paymentmode, set to 1 by the dialog handlers, becomes its payment mode.
                    String txnId = (String) bundle.get("TXNID");
                    booking_now(paymentmode, txnId);
                    Double finalFeeWithSc = Double.parseDouble(obj.hasmap.get("Fee_with_sc"));
                    // With an offer, addWailet is given 0.00, which is still doubled to 0.0.
                    // Otherwise it is given Fee_with_sc; for example, 50 is sent as 100.0.
                    if (isOffer == 1) {
                        addWailet(0.00);
                    }else{
                        addWailet(finalFeeWithSc);
                    }
                } else {
                    showDialogMessage("Oops! something goes wrong, Please try later.");
                }
            }

            @Override
            public void networkNotAvailable() {
            }

            @Override
            public void onTransactionCancel(String s, Bundle bundle) {
                // A cancelled transaction is only logged and shown as a toast; nothing is booked.
                Log.d("LOG", "Payment Transaction Failed " + s);
                Toast.makeText(getBaseContext(), "Payment Transaction Failed ", Toast.LENGTH_LONG).show();
            }

            @Override
            public void clientAuthenticationFailed(String s) {
            }

            @Override
            public void someUIErrorOccurred(String s) {
            }

            @Override
            public void onErrorLoadingWebPage(int i, String s, String s1) {
            }

            @Override
            public void onBackPressedCancelTransaction() {
            }
        });
    }

    /**
     * Wallet route for the service charge. A success reply's second part is read as the balance; a
     * balance at or above the charge moves on to checkDoctorAvailability, so for a charge of 50.0
     * a balance of 60.0 proceeds and 40.0 gets the insufficient-balance alert. Any other reply
     * text is shown as an alert.
     */
    private Double checkWalletAmtSunny ( final Double serviceCharge){
        final String[] status = new String[1];
        final ProgressDialog prog;
        prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        final Context context = Add_Patient_Details.this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> parms = new HashMap<String, Object>();
                    parms.put("RequestId", "8325107q");
                    parms.put("User_id", My.Session("User_id"));
                    status[0] = My.webMathod(parms);
                    if (status[0].startsWith("success")) {
                        String[] string_data = status[0].split("#param#");
                        String amount = string_data[1];
                        if (Double.valueOf(amount) >= serviceCharge) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Availability is checked on the UI thread, and
                                    // checkDoctorAvailability starts its own request thread from
                                    // there.
                                    checkDoctorAvailability(serviceCharge);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        My.alert(mContext, "Ooops, insuficiant balance in your wallet.");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                My.alert(context, status[0]);
                            }
                        });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    prog.dismiss();
                }
            }
        }).start();
        return val;
    }
}
