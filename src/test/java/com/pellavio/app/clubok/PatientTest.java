/*
 * Drives the patient's side of the app under Robolectric, along with the web pages and the about
 * screen, checking each screen against the server's seeded data for three logins. Tests start from
 * a login or the launch screen, press buttons by label, follow each screen that opens, and wait
 * wherever a list or count arrives after a server reply. Some tests seed data first: notifications
 * go straight into the local table and bookings go through My.webMathod. Several tests read the
 * server afterwards through server, list and doctorRow, to prove that a booking, rating or wallet
 * change was stored. Helpers at the end walk from Home to a doctor, then to the date sheet and a
 * filled booking form.
 */
package com.pellavio.app.clubok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Web pages, about, and the patient's screens from Home to booking and membership. */
public class PatientTest extends AppTestBase {
    /**
     * Three logins: a patient, user 3, with two bookings and 100 in the wallet; an agent with no
     * bookings; and a member with too little in the wallet.
     */
    static final String PATIENT = "9000000003", AGENT = "9000000004", MEMBER = "9000000005";
    /**
     * The alert expected whenever an online payment is chosen. Those bookings are not stored.
     */
    static final String UNPAID = "Oops! something goes wrong, Please try later.";

    // ---------------------------------------------------------------- web pages, about

    @Test
    public void termsLinkOpensTheWebPageWhoseLinksAndBackStepThroughHistory() {
        // The launch screen leads to Verify_Number, which holds the links to the web pages.
        Verify_Number screen = follow(launch());
        press(screen, "Terms & Conditions");
        WebActivity web = follow(screen);
        assertEquals("Terms & Conditions", web.getTitle().toString());
        WebView view = web.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(view);
        // The linked pages are served from the same folder as the server's service URL.
        String first = shadow.getLastLoadedUrl(), two = page("two.html"), three = page("three.html");
        assertEquals("http://clinic-portal.example/Terms_Conditions.aspx#doctor", first);
        // Each link goes through the WebViewClient, which loads it, so the last loaded URL is the
        // newest page.
        shadow.getWebViewClient().shouldOverrideUrlLoading(view, two);
        shadow.getWebViewClient().shouldOverrideUrlLoading(view, three);
        assertEquals(three, shadow.getLastLoadedUrl());
        // Back steps through the pages in reverse order and, once past the first page, finishes
        // the activity.
        web.onBackPressed();
        assertEquals(two, shadow.getLastLoadedUrl());
        web.onBackPressed();
        assertEquals(first, shadow.getLastLoadedUrl());
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void backAfterAFollowedLinkReturnsToThePageItCameFrom() {
        Verify_Number screen = follow(launch());
        press(screen, "Privacy Policy");
        WebActivity web = follow(screen);
        WebView view = web.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(view);
        String first = shadow.getLastLoadedUrl();
        // After one link and Back, a second link and Back must still end on the first page, so a
        // page left by Back is not kept in the history.
        shadow.getWebViewClient().shouldOverrideUrlLoading(view, page("a.html"));
        web.onBackPressed();
        assertEquals(first, shadow.getLastLoadedUrl());
        shadow.getWebViewClient().shouldOverrideUrlLoading(view, page("c.html"));
        web.onBackPressed();
        assertEquals(first, shadow.getLastLoadedUrl());
    }

    @Test
    public void aboutRowOfTheDrawerShowsTheAboutText() {
        Home home = login(PATIENT, "pat123");
        press(home, "About us");
        AboutUs about = follow(home);
        // Only the start of the about text is checked.
        assertTrue(text(about, R.id.txt_about).startsWith("ClubOk helps patients find doctors"));
    }

    // ---------------------------------------------------------------- home

    @Test
    public void homeShowsProfileSliderNewestNotesAndWalletSharesAndLogsOut() {
        // Six notes for user 3, the PATIENT, and one for user 4 that must not show.
        for (int i = 1; i <= 6; i++) note("3", "News " + i);
        note("4", "Not mine");
        Home home = login(PATIENT, "pat123");
        assertEquals("Ramesh Kumar", text(home, R.id.txt_profile_name));
        assertTrue(((SliderLayout) home.findViewById(R.id.slider)).getCurrentSlider().getUrl().contains("/images/slider"));
        LinearLayout panel = home.findViewById(R.id.layout_panl);
        // The home panel holds the five newest notes, from News 6 at the top down to News 2. News
        // 1 is left out.
        assertEquals(5, panel.getChildCount());
        assertEquals("News 6", text(panel.getChildAt(0), R.id.txt_heading));
        assertEquals("News 2", text(panel.getChildAt(4), R.id.txt_heading));
        // The wallet credit comes after a server reply and reads "Rs " followed by the amount.
        waitFor(() -> text(home, R.id.prm_credit).equals("Rs 100"));
        click(home.findViewById(R.id.line_refer));
        Intent chooser;
        // Skips any other activities started before the share chooser. If no chooser was started,
        // chooser ends up null and getAction throws.
        do chooser = shadowOf(home).getNextStartedActivity(); while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text carries the app's store link for its package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=com.pellavio.app.clubok"));
        press(home, "Logout");
        assertEquals(Verify_Number.class, follow(home).getClass());
        // Logout from the patient's Home goes to Verify_Number, not to the PIN screen, and clears
        // User_Status.
        assertEquals("", My.get_session("User_Status"));
    }

    @Test
    public void emptyCityAndWalletRepliesAreReadAsEmptyByHomeAndJoinUs() throws IOException {
        login(PATIENT, "pat123");
        // Port 0 lets the system pick a free port, which is read back for My.URL.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers "success#param#" with nothing after the separator. Passing a length
        // of 0 to sendResponseHeaders sends the body chunked.
        empty.createContext("/", x -> { x.sendResponseHeaders(200, 0); x.getResponseBody().write("success#param#".getBytes()); x.close(); });
        empty.start();
        // Points the app at this server, so every reply from here on has an empty payload.
        My.URL = "http://127.0.0.1:" + empty.getAddress().getPort() + "/Service.aspx";
        Home home = start(Home.class);
        // An empty city reply is stored as an empty City session value.
        waitFor(() -> My.get_session("City").isEmpty());
        joinUs(home);
        // An empty wallet reply is read as too little, which gives the Rs.30 toast.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("atleast Rs.30/-"));
        empty.stop(0);
    }

    // ---------------------------------------------------------------- find a doctor, favourites, offers, doctor details

    @Test
    public void bookButtonListsTheCityThenSearchesBySpecialisationAndOpensTheDoctorForToday() {
        Home home = login(PATIENT, "pat123");
        press(home, "Book");
        NewBooking booking = follow(home);
        GridView grid = booking.findViewById(R.id.grid_view);
        // Without a search, the grid lists the city's four doctors in this order.
        waitFor(() -> names(grid).equals(Arrays.asList("Dr. Arun Kumar", "Dr. Neha Singh", "Dr. Ravi Verma", "Dr. Priya Sharma")));
        // Searching for Cardiologist narrows the list to Dr. Ravi Verma alone.
        search(booking, "Cardiologist");
        waitFor(() -> names(grid).equals(Arrays.asList("Dr. Ravi Verma")));
        ViewDoctor doctor = tap(booking, grid, 0);
        assertEquals("Dr. Ravi Verma", text(doctor, R.id.txt_doctor_name));
        // Opening a doctor from the list sets the session date to today.
        assertEquals(My.date("dd/MM/yyyy"), My.get_session("date"));
    }

    @Test
    public void bookButtonLoadsTheListAsTheMenuDoesAndFindWithNoSpecialisationAsksForOne() {
        Home home = login(PATIENT, "pat123");
        // Clears the cached list first, so its content afterwards proves that pressing Book
        // fetched and stored the list.
        My.add_session("fetching_data", "");
        press(home, "Book");
        NewBooking booking = follow(home);
        assertTrue(My.get_session("fetching_data").contains("Dr. Priya Sharma"));
        waitFor(() -> names(booking.findViewById(R.id.grid_view)).size() == 4);
        // With the server stopped, the Find check below cannot depend on any reply: a search with
        // no specialisation is refused on the screen.
        server.stop();
        shadowOf(booking).clickMenuItem(R.id.action_search);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_find));
        assertEquals("Please Select Specialisation", alertMessage());
    }

    @Test
    public void favouriteAddedOnTheDoctorPageShowsInFavouritesWithoutTheCityBar() {
        Home home = login(PATIENT, "pat123");
        ViewDoctor doctor = doctor(home, "PATNA", "Dr. Neha Singh");
        press(doctor, "Favourite");
        assertEquals("Added to your favourites.", alertMessage());
        press(home, "Favourites");
        NewBooking favourites = follow(home);
        // Favourites reuses NewBooking with the city bar hidden, and lists only the doctor just
        // added.
        assertEquals(View.GONE, favourites.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals(Arrays.asList("Dr. Neha Singh"), names(favourites.findViewById(R.id.grid_view)));
    }

    @Test
    public void offersPanelListsOfferDoctorsBySearchTooAndOpensOneAsAnOffer() {
        Home home = login(PATIENT, "pat123");
        click(home.findViewById(R.id.line_offer));
        ViewAllOffer offers = follow(home);
        GridView grid = offers.findViewById(R.id.grid_view);
        waitFor(() -> names(grid).equals(Arrays.asList("Dr. Neha Singh")));
        // A fresh row view is built in order to read the offer line.
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Rs 50 cashback on online booking", text(row, R.id.txt_offer_text));
        // Searching for Dentist returns the same single doctor. The wait therefore also requires a
        // new adapter, to tell the search result apart from the city list.
        Object cityList = grid.getAdapter();
        search(offers, "Dentist");
        waitFor(() -> grid.getAdapter() != cityList && names(grid).equals(Arrays.asList("Dr. Neha Singh")));
        ViewDoctor doctor = tap(offers, grid, 0);
        // A doctor opened from the offers screen carries isOffer 1. The default of 0 would mean
        // the extra was lost.
        assertEquals(1, doctor.getIntent().getIntExtra("isOffer", 0));
    }

    @Test
    public void doctorPageShowsFreeSlotsTakesARatingAndOpensThePatientForm() {
        Home home = login(PATIENT, "pat123");
        ViewDoctor doctor = doctor(home, "PATNA", "Dr. Arun Kumar");
        assertEquals("Arun Clinic", text(doctor, R.id.txt_clinic));
        press(doctor, "Rate");
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.txt_rating)).setRating(1);
        // Submits a rating of 1, and the dialog closes once it is saved.
        click(rate.findViewById(R.id.txt_rate_now));
        waitFor(() -> !rate.isShowing());
        // The server's stored rating for doctor 101 then reads 2.5.
        assertEquals("2.5", doctorRow("101").get("rating"));
        Dialog sheet = sheet(doctor);
        // Today shows 19 free slots.
        assertEquals("19", text(sheet.findViewById(R.id.txt_no_of_slot)));
        // Tomorrow's count arrives later: booking_slot turning "20" shows it has loaded, and the
        // sheet's date field shows tomorrow.
        Calendar tomorrow = pick(sheet, 1);
        waitFor(() -> doctor.booking_slot.equals("20"));
        assertEquals(My.date(tomorrow.getTime(), "dd/MM/yyyy"), text(sheet.findViewById(R.id.txt_date)));
        click(sheet.findViewById(R.id.txt_ok));
        assertEquals(Add_Patient_Details.class, follow(doctor).getClass());
        // Accepting the sheet carries the picked date into the session for the form.
        assertEquals(My.date(tomorrow.getTime(), "dd/MM/yyyy"), My.get_session("date"));
    }

    @Test
    public void dateSheetShowsTheCountOfTheDatePickedAndOkChecksIt() {
        // Books one patient with doctor 104 for tomorrow before logging in. The sheet for Dr.
        // Sunita Devi then shows 0 free slots for tomorrow and 1 for today.
        My.webMathod(map("RequestId", "8325106", "Doctor_id", "104", "name", "Asha Devi", "date", My.date(My.add_day(new Date(), 1), "dd/MM/yyyy")));
        ViewDoctor doctor = doctor(login(PATIENT, "pat123"), "GAYA", "Dr. Sunita Devi");
        Dialog sheet = sheet(doctor);
        pick(sheet, 1);
        waitFor(() -> text(sheet.findViewById(R.id.txt_no_of_slot)).equals("0"));
        // OK on a date with no free slot shows a toast and opens nothing.
        click(sheet.findViewById(R.id.txt_ok));
        assertEquals("No free slot on this date. Please choose another date.", ShadowToast.getTextOfLatestToast());
        // A new sheet is opened, because the toast case keeps the user on the doctor page.
        Dialog full = sheet(doctor);
        pick(full, 0);
        waitFor(() -> text(full.findViewById(R.id.txt_no_of_slot)).equals("1"));
        click(full.findViewById(R.id.txt_ok));
        assertEquals(Add_Patient_Details.class, follow(doctor).getClass());
    }

    // ---------------------------------------------------------------- book

    @Test
    public void payAtClinicBooksAtOnceThenTheFullDayHasNoFreeSlot() {
        Home home = login(PATIENT, "pat123");
        Add_Patient_Details form = filledForm(home, "GAYA", "Dr. Sunita Devi");
        press(form, "Pay");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.txt_book_now));
        assertEquals(Thanku.class, follow(form).getClass());
        // A pay-at-clinic booking stores Payement_status "0". The wallet path further down stores
        // "2".
        assertEquals("0", booking().get("Payement_status"));
        // The booking just made takes today's only free slot, so the sheet now reads 0 and OK is
        // refused.
        Dialog sheet = sheet(doctor(home, "GAYA", "Dr. Sunita Devi"));
        assertEquals("0", text(sheet.findViewById(R.id.txt_no_of_slot)));
        click(sheet.findViewById(R.id.txt_ok));
        assertEquals("No free slot on this date. Please choose another date.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void walletPaymentOnADayTheDoctorIsAwayLeavesTheWalletWhole() {
        Add_Patient_Details form = filledForm(login(PATIENT, "pat123"), "PATNA", "Dr. Ravi Verma");
        // Replaces the picked date after the form is filled, so the payment runs for a day when
        // the doctor is not available.
        My.add_session("date", "15/01/2030");
        press(form, "Pay");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_payonly_service_charge));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rb_promotional_credit));
        assertEquals("The doctor is not available on this date.", alertMessage());
        // The wallet still reads 100 for user 3, so the refused booking took nothing.
        assertEquals("success#param#100", server("8325107q", "3"));
    }

    @Test
    public void patientFormChecksItsFields() {
        Add_Patient_Details form = form(doctor(login(PATIENT, "pat123"), "PATNA", "Dr. Arun Kumar"));
        // Each Pay shows the first unmet check, in this order: name, age, mobile present, mobile
        // valid, gender.
        press(form, "Pay");
        assertEquals("Please Enter Patient Name", alertMessage());
        type(form, R.id.txt_name, "Asha Devi");
        press(form, "Pay");
        assertEquals("Enter Patient Age", alertMessage());
        type(form, R.id.txt_age, "30");
        press(form, "Pay");
        assertEquals("Enter Patient Mobile No", alertMessage());
        // A five-digit number is refused as invalid. The ten-digit number below passes.
        type(form, R.id.txt_contact, "91234");
        press(form, "Pay");
        assertEquals("Enter a valid Mobile No", alertMessage());
        type(form, R.id.txt_contact, "9123456789");
        press(form, "Pay");
        assertEquals("Please Select Gender", alertMessage());
    }

    @Test
    public void onlineFeeAndOnlineServiceChargeGetTheUnpaidAnswerAndBookNothing() {
        Home home = login(PATIENT, "pat123");
        Add_Patient_Details form = filledForm(home, "PATNA", "Dr. Neha Singh");
        press(form, "Pay");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_payat_clinic));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rb_paytm));
        // Both payment paths end on the Paytm choice, and each gets the UNPAID alert.
        assertEquals(UNPAID, alertMessage());
        form = filledForm(home, "PATNA", "Dr. Ravi Verma");
        press(form, "Pay");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_payonly_service_charge));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rb_paytm));
        assertEquals(UNPAID, alertMessage());
        // User 3 still has only its two seeded bookings, so neither attempt stored a booking.
        assertEquals(2, list(map("RequestId", "8325110", "User_id", "3")).size());
    }

    @Test
    public void serviceChargeFromTheWalletBooksWithPaymentModeTwoOrSaysTheWalletIsShort() {
        Add_Patient_Details form = walletPayment(login(PATIENT, "pat123"));
        assertEquals(Thanku.class, follow(form).getClass());
        // Paying the service charge from the wallet stores payment status "2".
        assertEquals("2", booking().get("Payement_status"));
        // The wallet drops from 100 to 75.
        waitFor(() -> server("8325107q", "3").equals("success#param#75"));
        // The same payment by MEMBER is refused for lack of balance.
        walletPayment(login(MEMBER, "mem123"));
        assertEquals("Ooops, insuficiant balance in your wallet.", alertMessage());
    }

    // ---------------------------------------------------------------- confirmation, history, notifications

    @Test
    public void tappingABookingInHistoryShowsItsConfirmation() {
        BookedHistory history = history(login(PATIENT, "pat123"));
        GridView grid = history.findViewById(R.id.grid_view);
        // Tapping the first row opens Thanku, filled from that booking.
        Thanku thanks = tap(history, grid, 0);
        assertEquals("Dr. Arun Kumar", text(thanks, R.id.txt_doctor_name));
        assertEquals("Arun Clinic", text(thanks, R.id.txt_clinic));
        assertEquals(My.date("dd/MM/yyyy"), text(thanks, R.id.txt_date));
        assertEquals("10:00 AM - 02:00 PM", text(thanks, R.id.txt_timing));
        assertEquals("Ramesh Kumar", text(thanks, R.id.txt_name));
        assertEquals("1", text(thanks, R.id.txt_patient_no));
    }

    @Test
    public void historyListsTheUsersBookingsOrShowsTheEmptyPanel() {
        BookedHistory history = history(login(PATIENT, "pat123"));
        GridView grid = history.findViewById(R.id.grid_view);
        assertEquals(Arrays.asList("Dr. Arun Kumar", "Dr. Arun Kumar"), names(grid));
        // The address is read from a freshly built row view.
        assertEquals("12 Gandhi Nagar Patna", text(grid.getAdapter().getView(0, null, grid), R.id.txt_address));
        assertEquals(View.GONE, history.findViewById(R.id.layout_no_product).getVisibility());
        // The agent has no bookings, so the empty panel shows.
        history = history(login(AGENT, "agent123"));
        assertEquals(View.VISIBLE, history.findViewById(R.id.layout_no_product).getVisibility());
    }

    @Test
    public void historyDrawsABookingNotRatedYet() {
        // Feeds a cached list holding only a Name, with no rating, straight to BookedHistory.
        My.add_session("fetching_data", "[{\"Name\":\"Dr. Arun Kumar\"}]");
        GridView grid = start(BookedHistory.class).findViewById(R.id.grid_view);
        // The missing rating is drawn as 0 stars. The delta of 0 requires exactly 0.
        assertEquals(0, ((RatingBar) grid.getAdapter().getView(0, null, grid).findViewById(R.id.txt_rating)).getRating(), 0);
    }

    @Test
    public void notificationsRowListsAllTheUsersNotesNewestFirst() {
        for (int i = 1; i <= 6; i++) note("3", "News " + i);
        note("4", "Not mine");
        Home home = login(PATIENT, "pat123");
        press(home, "Notifications");
        Notification screen = follow(home);
        LinearLayout panel = screen.findViewById(R.id.layout_panl);
        // The Notifications screen lists all six notes, with News 6 first and News 1 last. User
        // 4's note is not among them.
        assertEquals(6, panel.getChildCount());
        assertEquals("News 6", text(panel.getChildAt(0), R.id.txt_heading));
        assertEquals("News 1", text(panel.getChildAt(5), R.id.txt_heading));
    }

    // ---------------------------------------------------------------- join us, membership status

    @Test
    public void joinUsSubmitsTheFormAndTheNewMembershipIsPending() {
        Home home = login(PATIENT, "pat123");
        Joinus_details join = joinUs(home);
        // The re-typed account number matches the account number, so the form passes its checks.
        fillJoin(join, "12345");
        press(join, "Pay");
        // The toast ends with the new membership id, M1002.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("M1002"));
        // A second Join us goes to MemberShipStatus, which shows the application as pending.
        MemberShipStatus status = follow(joinUs(home));
        assertEquals(View.VISIBLE, status.findViewById(R.id.line_application_pending).getVisibility());
    }

    @Test
    public void joinUsFormChecksItsFields() {
        Joinus_details join = joinUs(login(PATIENT, "pat123"));
        press(join, "Pay");
        // Each Pay reports the first missing field: age, then gender, then the radio buttons, then
        // education.
        assertEquals("Enter Patient Age", alertMessage());
        type(join, R.id.txt_age, "30");
        press(join, "Pay");
        assertEquals("Please Select Gender", alertMessage());
        ((Spinner) join.findViewById(R.id.ddl_gender)).setSelection(1);
        press(join, "Pay");
        // Both radio groups must be answered before the education check is reached.
        assertEquals("Please Enable Radio Button", alertMessage());
        join.findViewById(R.id.rb_medicalshop_no).performClick();
        join.findViewById(R.id.rb_practioner_yes).performClick();
        press(join, "Pay");
        assertEquals("Please write your education qualification", alertMessage());
        // fillJoin fills every field but types 99999 as the re-typed account number, against
        // 12345.
        fillJoin(join, "99999");
        press(join, "Pay");
        assertEquals("not match to re type account number. please write same re type account number", alertMessage());
    }

    @Test
    public void joinUsForAMemberWithAnEmptyWalletWarnsAndShowsTheApprovedMembership() {
        MemberShipStatus status = follow(joinUs(login(MEMBER, "mem123")));
        // A member with an empty wallet is warned by toast, while the approved membership still
        // shows.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("atleast Rs.30/- in your wallet"));
        assertEquals("Your membership id is : M1001", text(status, R.id.txt_membership_id));
        // The verify-user line is hidden for an approved member.
        assertEquals(View.GONE, status.findViewById(R.id.line_verify_user).getVisibility());
    }

    @Test
    public void agentSeesTheSponsoredCountAndSignsUpAUserByNumber() {
        MemberShipStatus status = follow(joinUs(login(AGENT, "agent123")));
        assertEquals("Your membership id is : M1000", text(status, R.id.txt_membership_id));
        // The sponsored count arrives after a server reply.
        waitFor(() -> text(status, R.id.txt_no_of_sponsored_user).equals("1"));
        type(status, R.id.edt_name, "Ramesh");
        type(status, R.id.edt_mobile_no, PATIENT);
        // Searching by name and mobile finds Ramesh Kumar and opens the join form filled with his
        // name and number.
        press(status, "Search");
        Joinus_details join = follow(status);
        assertEquals("Ramesh Kumar", text(join, R.id.txt_name));
        assertEquals(PATIENT, text(join, R.id.txt_contact));
    }

    // ---------------------------------------------------------------- helpers

    private String page(String name) {
        // Swaps the service file name in the server URL for the page's name.
        return server.url().replace("Service.aspx", name);
    }

    private void note(String user, String title) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("message", "About " + title);
        data.put("url", "");
        // notification_data holds the map serialised by My.mapToString. Rows for other users let
        // the tests check filtering.
        My.execSQL("insert into notification_details (notification_data,date,User_id) values ('" + My.mapToString(data) + "','01/01/2030','" + user + "')");
    }

    private static String text(Activity activity, int id) {
        // Three overloads cast the found view to TextView. Any other view type throws
        // ClassCastException.
        return text(activity.findViewById(id));
    }

    private static String text(View view, int id) {
        return text(view.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        // Returns an empty list while the grid has no adapter, so waitFor can poll before the data
        // arrives.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
            names.add(((RequestList) grid.getAdapter().getItem(i)).hasmap.get("Name"));
        return names;
    }

    private <T extends Activity> T tap(Activity from, GridView grid, int position) {
        // Builds a fresh row view for the click and passes the position as the id as well.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return follow(from);
    }

    private void search(Activity screen, String specialisation) {
        shadowOf(screen).clickMenuItem(R.id.action_search);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.ddl_selectspecialisation);
        // The specialisation spinner is filled after a reply, so the test waits for its adapter.
        waitFor(() -> spinner.getAdapter() != null);
        // Selects the specialisation by its label, which must be in the list.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(specialisation));
        click(dialog.findViewById(R.id.button_find));
    }

    private ViewDoctor doctor(Home home, String city, String name) {
        press(home, "New booking");
        NewBooking booking = follow(home);
        Spinner cities = booking.findViewById(R.id.ddl_city);
        // Choosing the city starts the doctor list loading for that city.
        cities.setSelection(((ArrayAdapter<String>) cities.getAdapter()).getPosition(city));
        GridView grid = booking.findViewById(R.id.grid_view);
        waitFor(() -> names(grid).contains(name));
        // Taps the doctor at the name's index in the grid.
        return tap(booking, grid, names(grid).indexOf(name));
    }

    private Dialog sheet(ViewDoctor doctor) {
        // Book needs the doctor's slot count, and booking_slot stays empty until it is loaded.
        waitFor(() -> !doctor.booking_slot.isEmpty());
        press(doctor, "Book");
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the date that many days from today in the sheet's date picker, and gives it. */
    private Calendar pick(Dialog sheet, int days) {
        click(sheet.findViewById(R.id.btn_date_click));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over, so the last day of a month plus 1 gives the first day of the
        // next month.
        day.add(Calendar.DAY_OF_MONTH, days);
        // Calendar months start at 0, as DatePickerDialog's months do.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        return day;
    }

    private Add_Patient_Details form(ViewDoctor doctor) {
        click(sheet(doctor).findViewById(R.id.txt_ok));
        return follow(doctor);
    }

    private Add_Patient_Details filledForm(Home home, String city, String name) {
        Add_Patient_Details form = form(doctor(home, city, name));
        type(form, R.id.txt_name, "Asha Devi");
        type(form, R.id.txt_age, "30");
        // The gender spinner is set below by position, not by label.
        type(form, R.id.txt_contact, "9123456789");
        ((Spinner) form.findViewById(R.id.ddl_gender)).setSelection(2);
        return form;
    }

    private Add_Patient_Details walletPayment(Home home) {
        Add_Patient_Details form = filledForm(home, "PATNA", "Dr. Ravi Verma");
        press(form, "Pay");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_payonly_service_charge));
        // Pays the service charge from the promotional wallet credit. The form is returned so the
        // caller can follow to Thanku or read the alert.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.rb_promotional_credit));
        return form;
    }

    private static Map<String, String> booking() {
        // The most recent booking is kept in the Patient_data session as a RequestList.
        return ((RequestList) My.Session("Patient_data")).hasmap;
    }

    private BookedHistory history(Home home) {
        press(home, "History");
        return follow(home);
    }

    private Joinus_details joinUs(Home home) {
        press(home, "Join us");
        return follow(home);
    }

    private void fillJoin(Joinus_details join, String reAccount) {
        type(join, R.id.txt_age, "30");
        ((Spinner) join.findViewById(R.id.ddl_gender)).setSelection(1);
        join.findViewById(R.id.rb_medicalshop_no).performClick();
        join.findViewById(R.id.rb_practioner_yes).performClick();
        type(join, R.id.txt_educational_qualification, "B.Sc.");
        type(join, R.id.txt_aadhar_no, "123412341234");
        type(join, R.id.txt_pan_number, "ABCDE1234F");
        type(join, R.id.txt_bank_name, "State Bank");
        type(join, R.id.txt_account_number, "12345");
        type(join, R.id.txt_re_account_number, reAccount);
        type(join, R.id.txt_ifsc_code, "SBIN0000001");
    }

    private static Map<String, Object> map(String... kv) {
        Map<String, Object> map = new HashMap<>();
        // Reads the arguments as key, value pairs. An odd count makes kv[i + 1] throw.
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    /** A server reply to a request for this user, read the way the app reads it. */
    private static String server(String request, String user) {
        // Returns the raw reply, for example "success#param#100".
        return My.webMathod(map("RequestId", request, "User_id", user));
    }

    private static ArrayList<RequestList> list(Map<String, Object> request) {
        // Parses only the payload after the separator.
        return My.jsontoList(My.webMathod(request).split("#param#")[1]);
    }

    private static Map<String, String> doctorRow(String id) {
        // Scans the full doctor list for that id and returns null if no row matches.
        for (RequestList row : list(map("RequestId", "8325104"))) if (row.hasmap.get("Doctor_id").equals(id)) return row.hasmap;
        return null;
    }
}
