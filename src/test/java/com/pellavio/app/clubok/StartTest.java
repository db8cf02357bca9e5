/*
 * Drives the app's start-up flow against the test server: it launches the app, follows each screen
 * it moves to, and checks where a fresh install, a stored login or a logged-out doctor lands.
 * Other tests type into Verify_Number, Verify_Otp, Profile_Setup and Login, press buttons by their
 * text, then read the alert or the session values the screens leave. verify() holds the shared
 * path from launch, through the terms checkbox, to the OTP screen.
 */
package com.pellavio.app.clubok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import org.junit.Test;

/** Start, verify a number, OTP, profile, login. */
public class StartTest extends AppTestBase {
    /**
     * Each number is logged in with its own password in the tests below.
     */
    static final String PATIENT = "9000000003", DOCTOR = "9000000001", HOSPITAL = "9000000002";

    @Test
    public void freshInstallLoadsCitiesAndReachesVerifyNumber() {
        Activity next = follow(launch());
        assertEquals(Verify_Number.class, next.getClass());
        // Before reaching Verify_Number, a fresh launch must have put the city list and the slider
        // image paths into the session.
        assertTrue(My.get_session("City").contains("PATNA"));
        assertTrue(My.get_session("slider_images").contains("/images/"));
    }

    @Test
    public void storedLoginOfEachTypeOpensItsHome() {
        // Each login replaces the stored one, so each launch opens the home screen of the latest
        // user type.
        login(PATIENT, "pat123");
        assertEquals(Home.class, follow(launch()).getClass());
        login(DOCTOR, "doc123");
        assertEquals(DoctorHome.class, follow(launch()).getClass());
        login(HOSPITAL, "hosp123");
        HospitalHome home = follow(launch());
        assertEquals("City Care Hospital", home.getTitle().toString());
    }

    @Test
    public void loggedOutDoctorIsAskedForThePin() {
        DoctorHome home = login(DOCTOR, "doc123");
        // The click handler is called directly with no view; after it, the next launch must ask
        // for the PIN rather than open DoctorHome.
        home.new_logout_click(null);
        assertEquals(VerifyPin.class, follow(launch()).getClass());
    }

    @Test
    public void verifyNumberChecksItsFields() {
        Verify_Number screen = start(Verify_Number.class);
        // The three presses meet the checks in order: an empty number, then a number of fewer than
        // 10 digits (here 5), then a valid number with the terms box unchecked.
        press(screen, "Next");
        assertEquals("Please Enter Your Mobile No.", alertMessage());
        type(screen, R.id.txt_number, "90000");
        press(screen, "Next");
        assertEquals("Mobile No. must be 10 digit only", alertMessage());
        type(screen, R.id.txt_number, "9123456789");
        press(screen, "Next");
        assertEquals("select term and conditions", alertMessage());
    }

    @Test
    public void newNumberGetsOtpThenProfileThenHome() {
        Verify_Otp otp = verify("9123456789");
        press(otp, "Verify");
        assertEquals("Please Enter OTP No.", alertMessage());
        // A wrong seven-digit OTP only has its alert dismissed; the message is not asserted, and
        // the same screen takes the right code next.
        type(otp, R.id.txt_number, "0000000");
        press(otp, "Verify");
        alertMessage();
        // The right code is read from the test server for this number.
        type(otp, R.id.txt_number, server.otp("9123456789"));
        press(otp, "Verify");
        Profile_Setup profile = follow(otp);
        type(profile, R.id.txt_name, "Asha Devi");
        type(profile, R.id.txt_email, "asha@mail.example");
        press(profile, "Save");
        Home home = follow(profile);
        assertEquals("Asha Devi", ((android.widget.TextView) home.findViewById(R.id.txt_profile_name)).getText().toString());
        // A new number's saved profile is an ordinary user.
        assertEquals("User", My.get_session("User_Type"));
    }

    @Test
    public void knownNumberWithRightOtpOpensHome() {
        Verify_Otp otp = verify(PATIENT);
        type(otp, R.id.txt_number, server.otp(PATIENT));
        press(otp, "Verify");
        assertEquals(Home.class, follow(otp).getClass());
        assertEquals("3", My.Session("User_id"));
        // The in-memory login map must equal the parsed JSON that the session stored for it.
        assertEquals(My.jsontohasmap(My.get_session("Login_details")), My.Session("Login_details"));
    }

    @Test
    public void knownNumberAwaitingItsOtpReopensTheOtpScreen() {
        verify(PATIENT);
        // Two follows are needed: the launcher's first screen moves on once more, to Verify_Otp,
        // because this number's OTP was already requested.
        assertEquals(Verify_Otp.class, follow(follow(launch())).getClass());
    }

    @Test
    public void profileFromHomeShowsAndSavesTheStoredProfile() {
        Home home = login(PATIENT, "pat123");
        press(home, "Profile");
        Profile_Setup profile = follow(home);
        // Opening the profile from Home keeps the logged-in number in the session.
        assertEquals(PATIENT, My.get_session("Mobile"));
        type(profile, R.id.txt_name, "Ravi Kumar");
        press(profile, "Save");
        follow(profile);
        assertEquals("Ravi Kumar", My.jsontohasmap(My.get_session("User_details")).get("Name"));
    }

    @Test
    public void loginWithAWrongPasswordIsRefused() {
        Login login = start(Login.class);
        type(login, R.id.txt_number, PATIENT);
        type(login, R.id.txt_passwird, "wrong");
        press(login, "Login");
        alertMessage();
        // A refused login leaves User_Status empty.
        assertEquals("", My.get_session("User_Status"));
    }

    /**
     * Launches to Verify_Number, enters the number and ticks the terms box, which Next otherwise
     * rejects, then returns the OTP screen that Next opens.
     */
    private Verify_Otp verify(String mobile) {
        Verify_Number screen = follow(launch());
        type(screen, R.id.txt_number, mobile);
        ((CheckBox) screen.findViewById(R.id.checkbox)).setChecked(true);
        press(screen, "Next");
        return follow(screen);
    }
}
