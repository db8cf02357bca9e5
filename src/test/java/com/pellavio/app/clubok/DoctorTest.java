/*
 * Drives the doctor's and the hospital's screens end to end under Robolectric: each test logs in
 * with one of two accounts, presses buttons by their label, follows each screen that opens and
 * checks what it shows against the server's seeded data. Some tests first add bookings through
 * My.webMathod and later read a booking back by patient id, to prove that check-in stored its
 * remarks and status. Waits are needed wherever a screen fills itself after a server reply.
 * Helpers at the end open the queue, check in patients in order, open the drawer, find started
 * intents and read rows and text.
 */
package com.pellavio.app.clubok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The PIN, the doctor's and the hospital's screens. */
public class DoctorTest extends AppTestBase {
    /**
     * The two logins' phone numbers. The PIN screen takes each account's login password as its
     * PIN, so "doc123" unlocks the doctor's session and the hospital's "hosp123" does not.
     */
    static final String DOCTOR = "9000000001", HOSPITAL = "9000000002";

    // ------------------------------------------------------------ PIN

    @Test
    public void logoutThenTheRightPinReturnsToEachHome() {
        DoctorHome doctor = login(DOCTOR, "doc123");
        // Logging out opens the PIN screen and clears User_Status to an empty string, which is
        // checked before unlocking.
        press(doctor, "Logout");
        VerifyPin pin = follow(doctor);
        assertEquals("", My.get_session("User_Status"));
        type(pin, R.id.txt_pin, "doc123");
        press(pin, "Unlock");
        // The right PIN leads back to the home for that kind of account: the doctor lands on
        // DoctorHome here, and the hospital below lands on HospitalHome.
        assertEquals(DoctorHome.class, follow(pin).getClass());

        // The hospital's half repeats the same steps, so one test covers both homes the PIN screen
        // can lead to.
        HospitalHome hospital = login(HOSPITAL, "hosp123");
        press(hospital, "Logout");
        pin = follow(hospital);
        type(pin, R.id.txt_pin, "hosp123");
        press(pin, "Unlock");
        assertEquals(HospitalHome.class, follow(pin).getClass());
    }

    @Test
    public void emptyOrWrongPinIsRefused() {
        DoctorHome doctor = login(DOCTOR, "doc123");
        press(doctor, "Logout");
        VerifyPin pin = follow(doctor);
        // Unlock is pressed first with nothing typed and then with a wrong PIN, because each case
        // gives its own alert.
        press(pin, "Unlock");
        assertEquals("Please Enter Your PIN", alertMessage());
        // The hospital's PIN counts as wrong for the doctor's session, and the refusal leaves
        // User_Status empty.
        type(pin, R.id.txt_pin, "hosp123");
        press(pin, "Unlock");
        assertEquals("Wrong PIN", alertMessage());
        assertEquals("", My.get_session("User_Status"));
    }

    // ------------------------------------------------------------ doctor's dashboard

    @Test
    public void doctorHomeShowsProfileCountsRedeemAmountAndDrawer() {
        DoctorHome home = login(DOCTOR, "doc123");
        assertEquals("Dr. Arun Kumar", text(home, R.id.txt_profile_name));
        // The total arrives after a server reply, so the test waits for it. The current and
        // previous counts are read straight after, which relies on them being filled together with
        // the total.
        assertEquals("1", waitForText((TextView) home.findViewById(R.id.txt_total_no_of_patient)));
        assertEquals("1", text(home, R.id.txt_total_no_of_patient_current));
        assertEquals("1", text(home, R.id.txt_total_no_of_patient_previous));
        // The label reads "Reedem Amount : " followed by the amount, here 300, spelled exactly as
        // the screen shows it.
        assertEquals("Reedem Amount : 300", waitForText((TextView) home.findViewById(R.id.txt_reedem_amount)));
        // The drawer must be open before its "About us" row can be pressed.
        openDrawer(home);
        press(home, "About us");
        assertEquals(AboutUs.class, follow(home).getClass());
    }

    // ------------------------------------------------------------ patient lists and details

    @Test
    public void patientListsOpenTheTappedPatient() {
        DoctorHome home = login(DOCTOR, "doc123");
        // Today and Month both list Ramesh Kumar first. Each press starts a new PatientList, so
        // follow is called inside the loop.
        for (String button : new String[]{"Today", "Month"}) {
            press(home, button);
            assertEquals("Ramesh Kumar", text(row(follow(home), 0), R.id.txt_name));
        }
        // Previous lists a different patient, Geeta Kumari, whose booking is paid, so her details
        // screen reads "Paid".
        press(home, "Previous");
        PatientList list = follow(home);
        View row = row(list, 0);
        assertEquals("Geeta Kumari", text(row, R.id.txt_name));
        row.performClick();
        Patient_Details details = follow(list);
        assertEquals("Geeta Kumari", text(details, R.id.txt_name));
        assertEquals("Paid", text(details, R.id.txt_payment_status));
    }

    @Test
    public void patientDetailsShowEveryFieldOfTheBooking() {
        DoctorHome home = login(DOCTOR, "doc123");
        press(home, "Today");
        PatientList list = follow(home);
        row(list, 0).performClick();
        Patient_Details details = follow(list);
        assertEquals("Dr. Arun Kumar", text(details, R.id.txt_doctor_name));
        assertEquals("Arun Clinic", text(details, R.id.txt_clinic));
        // The booking is for today, so the expected date is built with My.date in the same
        // dd/MM/yyyy pattern instead of being written out.
        assertEquals(My.date("dd/MM/yyyy"), text(details, R.id.txt_date));
        assertEquals("10:00 AM - 02:00 PM", text(details, R.id.txt_timing));
        assertEquals("Ramesh Kumar", text(details, R.id.txt_name));
        assertEquals("Mohan Kumar", text(details, R.id.txt_father_name));
        assertEquals("Male", text(details, R.id.txt_gender));
        assertEquals("40 Year", text(details, R.id.txt_age));
        assertEquals("12 Gandhi Nagar Patna", text(details, R.id.txt_address));
        assertEquals("PATNA", text(details, R.id.txt_district));
        assertEquals("800001", text(details, R.id.txt_pin));
        assertEquals("9000000003", text(details, R.id.txt_contact));
        assertEquals("123412341234", text(details, R.id.txt_aadhar_no));
        // The fee is shown with the rupee sign and a space before the amount.
        assertEquals("₹ 300", text(details, R.id.txt_fees));
        assertEquals("1001", text(details, R.id.txt_patient_id));
        assertEquals("1", text(details, R.id.txt_patient_no));
        // An unpaid pay-at-clinic booking reads "Not Paid(Pay at clinic)", compared with "Paid"
        // for the previous patient in the test above.
        assertEquals("Not Paid(Pay at clinic)", text(details, R.id.txt_payment_status));
    }

    // ------------------------------------------------------------ checkup queue

    @Test
    public void checkupQueueChecksInWithRemarks() {
        Patient_Checking queue = queue();
        // The queue fills after a server reply, so the name is waited for before anything is
        // typed.
        assertEquals("Ramesh Kumar", waitForText((TextView) queue.findViewById(R.id.txt_name)));
        type(queue, R.id.txt_reply, "Rest for two days");
        press(queue, "Check in");
        // Only one patient is booked today, so checking in empties the queue and shows no_patient.
        // That panel is the sign that the server call has finished.
        waitFor(() -> queue.findViewById(R.id.no_patient).getVisibility() == View.VISIBLE);
        // booking reads the stored booking back from the server, proving the remarks and status
        // were saved and not only shown.
        assertEquals("Rest for two days", booking("1001").get("Remarks_By_Dr"));
        assertEquals("Checked In", booking("1001").get("Check_In_Status"));
    }

    @Test
    public void queueMovesOnAndStopsAtItsEnd() {
        // Adds a second patient for today, giving a queue of Ramesh Kumar and then Anil Yadav.
        bookToday("Anil Yadav");
        Patient_Checking queue = queue();
        assertEquals("Ramesh Kumar", waitForText((TextView) queue.findViewById(R.id.txt_name)));
        press(queue, "Next");
        assertEquals("Anil Yadav", text(queue, R.id.txt_name));
        // At the end of the queue, Skip alerts "No More Patient" and keeps showing the last
        // patient. A second Skip does the same.
        press(queue, "Skip");
        assertEquals("No More Patient", alertMessage());
        assertEquals("Anil Yadav", text(queue, R.id.txt_name));
        press(queue, "Skip");
        assertEquals("No More Patient", alertMessage());
        // After Anil Yadav is checked in, the queue goes back to Ramesh Kumar, who was passed
        // over, and only then shows the empty panel.
        checkInEach(queue, "Anil Yadav", "Ramesh Kumar");
    }

    @Test
    public void checkInAfterASkipActsOnThePatientShownUntilTheQueueIsEmpty() {
        bookToday("Anil Yadav");
        bookToday("Mohan Lal");
        Patient_Checking queue = queue();
        assertEquals("Ramesh Kumar", waitForText((TextView) queue.findViewById(R.id.txt_name)));
        // Skipping the first of three patients moves to Anil Yadav. Check-in then acts on whoever
        // is shown, so the skipped Ramesh Kumar comes last.
        press(queue, "Skip");
        checkInEach(queue, "Anil Yadav", "Mohan Lal", "Ramesh Kumar");
    }

    @Test
    public void checkInWithoutRemarksAsksFirst() {
        Patient_Checking queue = queue();
        waitForText((TextView) queue.findViewById(R.id.txt_name));
        // No remarks are typed, so Check in asks for confirmation with the R.string.Check message
        // instead of saving at once.
        press(queue, "Check in");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(queue.getString(R.string.Check), shadowOf(confirm).getMessage().toString());
        // Confirming goes ahead with the check-in even though no remarks were given.
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> queue.findViewById(R.id.no_patient).getVisibility() == View.VISIBLE);
        assertEquals("Checked In", booking("1001").get("Check_In_Status"));
    }

    @Test
    public void callNeedsThePhonePermission() {
        Patient_Checking queue = queue();
        waitForText((TextView) queue.findViewById(R.id.txt_name));
        // Without the CALL_PHONE permission, the first press only requests it and nothing is
        // dialled.
        press(queue, "Call");
        ShadowActivity.PermissionsRequest request = shadowOf(queue).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Once the permission is granted, the second press dials the shown patient's contact
        // number as a tel: URI.
        shadowOf(queue.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        press(queue, "Call");
        Intent call = started(queue, Intent.ACTION_CALL).intent;
        assertEquals("tel:9000000003", call.getDataString());
    }

    // ------------------------------------------------------------ search history

    @Test
    public void searchHistoryFiltersByWhatIsTyped() {
        // A booking in the previous month adds a second patient to the history, so the list starts
        // with 2 rows.
        bookPreviousMonth("Anil Yadav");
        DoctorHome home = login(DOCTOR, "doc123");
        openDrawer(home);
        press(home, "Patient history");
        SearchPatient search = follow(home);
        ListView list = search.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // The filter ignores case: typing "anil" keeps the row that starts with "Anil Yadav".
        type(search, R.id.txt_search, "anil");
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("Anil Yadav"));
    }

    // ------------------------------------------------------------ earnings

    @Test
    public void earningsBetweenTwoDates() {
        DoctorHome home = login(DOCTOR, "doc123");
        openDrawer(home);
        press(home, "My earning");
        MyEarning earning = follow(home);
        // The default date range gives a total of 300.
        assertEquals("300", waitForText((TextView) earning.findViewById(R.id.txt_total)));
        ((TextView) earning.findViewById(R.id.txt_start_date)).setText(My.date(My.add_day(new java.util.Date(), -40), "dd/MM/yyyy"));
        // The start date typed above lies 40 days back. Find then recounts, giving 600, split into
        // 300 online and 300 offline.
        press(earning, "Find");
        waitFor(() -> text(earning, R.id.txt_total).equals("600"));
        assertEquals("300", text(earning, R.id.txt_online));
        assertEquals("300", text(earning, R.id.txt_ofline));
    }

    // ------------------------------------------------------------ edit profile

    @Test
    public void profileEditTakesACroppedPhotoAndSaves() throws Exception {
        DoctorHome home = login(DOCTOR, "doc123");
        openDrawer(home);
        press(home, "Profile");
        DoctorProfileEdit edit = follow(home);
        // Photo shows a choice dialog. The positive button takes a picture and the negative one is
        // labelled "Gallery".
        press(edit, "Photo");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Gallery", choice.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(choice.getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult camera = started(edit, MediaStore.ACTION_IMAGE_CAPTURE);
        assertEquals(1888, camera.requestCode);
        // The camera is told to write into My.imageUri, a content URI. Its result therefore
        // arrives with no data intent, which is why receiveResult is given null.
        assertEquals(My.imageUri, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(ContentResolver.SCHEME_CONTENT, My.imageUri.getScheme());
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A successful camera result makes the screen start a crop of that same URI.
        ShadowActivity.IntentForResult crop = started(edit, "com.android.camera.action.CROP");
        assertEquals(My.imageUri, crop.intent.getData());
        assertEquals(203, crop.requestCode);
        Uri cropped = Uri.parse("content://media/external/images/media/77");
        // The cropped URI is registered with a 4×4 PNG's bytes, so the content resolver can open
        // it when the crop result comes back.
        shadowOf(edit.getContentResolver()).registerInputStream(cropped, new ByteArrayInputStream(png()));
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(cropped));
        Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.img_profile)).getDrawable()).getBitmap();
        // A width of 4 shows that the displayed bitmap was decoded from the cropped PNG.
        assertEquals(4, shown.getWidth());
        // The crop is also written into the images folder under My.dir_path, with a name starting
        // "profile_". Only the folder's first entry is checked.
        assertTrue(new File(My.dir_path + "images").list()[0].startsWith("profile_"));
        type(edit, R.id.txt_degree, "MBBS, MD");
        press(edit, "Save");
        assertEquals(edit.getString(R.string.profile_updated), alertMessage());
        // After Save, the session's User_details map holds the typed degree and an image URL under
        // the server's /images/upload_ path.
        Map<?, ?> details = (Map<?, ?>) My.Session("User_details");
        assertEquals("MBBS, MD", details.get("Degree"));
        assertTrue(details.get("Profile_Image").toString().startsWith(server.url().replace("/Service.aspx", "/images/upload_")));
    }

    @Test
    public void refusedProfileIsAlertedWordForWord() {
        DoctorHome home = login(DOCTOR, "doc123");
        // Opens the edit screen from the img_edit view in the navigation header, instead of from
        // the drawer's Profile row.
        click(((android.support.design.widget.NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.img_edit));
        DoctorProfileEdit edit = follow(home);
        // With the name cleared, the refusal text is checked exactly: "Please enter your name".
        type(edit, R.id.txt_name, "");
        press(edit, "Save");
        assertEquals("Please enter your name", alertMessage());
    }

    // ------------------------------------------------------------ hospital's dashboard and doctor list

    @Test
    public void hospitalHomeShowsItsCountsAndButtons() {
        HospitalHome home = login(HOSPITAL, "hosp123");
        // The hospital's name is shown as the activity title, not in a text view.
        assertEquals("City Care Hospital", home.getTitle().toString());
        assertEquals("1", waitForText((TextView) home.findViewById(R.id.txt_total_no_of_patient)));
        assertEquals("1", text(home, R.id.txt_total_no_of_patient_current));
        // The hospital has no previous patients, so Previous below shows an empty grid.
        assertEquals("0", text(home, R.id.txt_total_no_of_patient_previous));
        // The slide checked is whichever one is current when the screen opens.
        BaseSliderView slide = ((SliderLayout) home.findViewById(R.id.slider)).getCurrentSlider();
        assertEquals("Manage your hospital's patients", slide.getDescription());
        assertTrue(slide.getUrl().endsWith("/images/hospital_slider1.png"));
        press(home, "Today");
        assertEquals("Sita Devi", text(row(follow(home), 0), R.id.txt_name));
        press(home, "Month");
        assertEquals("Sita Devi", text(row(follow(home), 0), R.id.txt_name));
        press(home, "Previous");
        // An empty grid has no rows to wait for, so its count is read from the adapter view
        // directly.
        assertEquals(0, ((AdapterView<?>) follow(home).findViewById(R.id.grid_view)).getCount());
    }

    @Test
    public void doctorListOpensThatDoctorsQueue() {
        HospitalHome home = login(HOSPITAL, "hosp123");
        press(home, "Check");
        DoctorList doctors = follow(home);
        View ravi = row(doctors, 0);
        assertEquals("Dr. Ravi Verma", text(ravi, R.id.txt_doctor_name));
        // In the doctor list, the clinic field holds the patient count, with two spaces on each
        // side of the colon.
        assertEquals("Total Patient  :  1", text(ravi, R.id.txt_clinic));
        ravi.performClick();
        Patient_Checking queue = follow(doctors);
        // A queue opened from the hospital is titled with that doctor's name and shows that
        // doctor's patients.
        assertEquals("Dr. Ravi Verma", queue.getTitle().toString());
        assertEquals("Sita Devi", waitForText((TextView) queue.findViewById(R.id.txt_name)));
    }

    @Test
    public void doctorWithNoPatientTodayShowsTheEmptyPanel() {
        HospitalHome home = login(HOSPITAL, "hosp123");
        press(home, "Check");
        DoctorList doctors = follow(home);
        // The second doctor in the list has no patient today.
        row(doctors, 1).performClick();
        Patient_Checking queue = follow(doctors);
        waitFor(() -> queue.findViewById(R.id.no_patient).getVisibility() == View.VISIBLE);
        // While no_patient shows, the data panel is GONE rather than only hidden.
        assertEquals(View.GONE, queue.findViewById(R.id.data).getVisibility());
    }

    // ------------------------------------------------------------ helpers

    private Patient_Checking queue() {
        // Opens the doctor's checkup queue through the home's Check button.
        DoctorHome home = login(DOCTOR, "doc123");
        press(home, "Check");
        return follow(home);
    }

    /** Checks in each patient in turn, as the queue shows them, until the empty panel shows. */
    private void checkInEach(Patient_Checking queue, String... names) {
        for (String name : names) {
            assertEquals(name, text(queue, R.id.txt_name));
            // The patient id is taken before check-in, because afterwards the queue shows the next
            // patient and obj changes.
            String id = queue.obj.get("Patient_Id");
            type(queue, R.id.txt_reply, "Seen");
            press(queue, "Check in");
            // Waits until the shown name changes or, for the last patient, until the empty panel
            // shows. This relies on consecutive names being different.
            waitFor(() -> !name.equals(text(queue, R.id.txt_name)) || queue.findViewById(R.id.no_patient).getVisibility() == View.VISIBLE);
            assertEquals("Checked In", booking(id).get("Check_In_Status"));
        }
        // Once every given name has been checked in, the empty panel must be showing.
        assertEquals(View.VISIBLE, queue.findViewById(R.id.no_patient).getVisibility());
    }

    /** Opens the drawer with the toolbar's navigation button. */
    private void openDrawer(Activity home) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the toolbar's navigation button by its content description, the
        // navigation_drawer_open string.
        home.findViewById(R.id.toolbar).findViewsWithText(found, home.getString(R.string.navigation_drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(found.get(0));
        // Fails at once if the click did not open the drawer on the start side.
        assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    /** The next screen the activity started for a result with this action, passing over the others. */
    private ShadowActivity.IntentForResult started(Activity activity, String action) {
        // Each call takes the next started-for-result entry, so any entries with other actions are
        // consumed and lost.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        while (next != null && !action.equals(next.intent.getAction())) next = shadowOf(activity).getNextStartedActivityForResult();
        // If nothing matched, next is null and the failure message names the action.
        assertNotNull("nothing started for " + action, next);
        return next;
    }

    /** The row the grid shows at that position. */
    private View row(Activity activity, int position) {
        AdapterView<?> grid = activity.findViewById(R.id.grid_view);
        // Rows appear only once the adapter is filled and laid out. The test waits for more
        // children than the position, so position 0 needs one row.
        waitFor(() -> grid.getChildCount() > position);
        return grid.getChildAt(position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same as the overload above, but searches within a row view instead of the whole screen.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Map<String, String> booking(String patientId) {
        // The reply has the form status#param#payload, and the payload after the separator is
        // parsed into the booking's fields. A reply without the separator makes index 1 throw.
        Map<String, Object> map = new HashMap<>();
        map.put("RequestId", "8325123");
        map.put("Patient_id", patientId);
        return My.jsontohasmap(My.webMathod(map).split("#param#")[1]);
    }

    private void bookToday(String name) {
        // Today's date in dd/MM/yyyy, the pattern the bookings use.
        book(name, My.date("dd/MM/yyyy"));
    }

    private void bookPreviousMonth(String name) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Calendar keeps the day within a shorter month, so the 31st of March gives the last day
        // of February.
        c.add(java.util.Calendar.MONTH, -1);
        book(name, My.date(c.getTime(), "dd/MM/yyyy"));
    }

    private void book(String name, String date) {
        // Books with doctor id 101, the doctor whose queue and history the DOCTOR login shows in
        // the tests above.
        Map<String, Object> map = new HashMap<>();
        map.put("RequestId", "8325106");
        map.put("name", name);
        map.put("Doctor_id", "101");
        map.put("contact_no", "9111111111");
        map.put("date", date);
        // Any reply that does not start with "success" fails the test at once.
        assertTrue(My.webMathod(map).startsWith("success"));
    }

    private static byte[] png() {
        // A 4×4 bitmap compressed as a lossless PNG. The profile test checks for its width of 4.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
