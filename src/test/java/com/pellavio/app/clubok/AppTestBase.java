package com.pellavio.app.clubok;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import server.AppServer;

/** Starts the server stand-in and the app as a phone does, and follows the app from screen to screen. */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    protected AppServer server;

    @Before
    public void startServer() throws IOException {
        // Each test gets a fresh server. My.URL is static, so every test points it at its own
        // server.
        server = AppServer.start();
        My.URL = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The launcher activity that the manifest names, started from the launcher's intent. */
    protected Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setPackage limits the match to this app, and the first activity the manifest names for
        // the launcher is taken.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(main);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        try {
            // Only explicit intents work here: the class comes from the intent's component.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs the activity through create, start and resume, as a phone would.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Waits for the screen that the activity opens next, and starts it. */
    protected <T extends Activity> T follow(Activity from) {
        return start(nextIntent(from));
    }

    /** Waits for the intent of the app's screen that opens next (system screens, such as the permission request, are passed over). */
    protected Intent nextIntent(Activity from) {
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            while (next[0] != null && next[0].getComponent() == null) next[0] = shadowOf(from).getNextStartedActivity();
            return next[0] != null;
        });
        return next[0];
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the server. */
    protected void waitFor(BooleanSupplier condition) {
        // The limit is 15 seconds, polled every 20 ms. Idling the main looper runs the work that
        // app threads post with runOnUiThread.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the text view shows text. */
    protected String waitForText(TextView view) {
        waitFor(() -> view.getText().length() > 0);
        return view.getText().toString();
    }

    /** The message of the alert that the app shows next (one with a message, as My.alert shows). */
    protected String alertMessage() {
        final CharSequence[] message = new CharSequence[1];
        waitFor(() -> {
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            // The wait dialog is excluded so that only an alert with a message is taken.
            if (dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing()) {
                message[0] = shadowOf((AlertDialog) dialog).getMessage();
            }
            return message[0] != null;
        });
        // Dismissing the alert makes the next call wait for a new one instead of reading this one
        // again.
        ShadowDialog.getLatestDialog().dismiss();
        return message[0].toString();
    }

    /** Clicks the view of the activity that shows this text, such as a button. */
    protected void press(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        click(view);
    }

    private View find(View view, String text) {
        // Matches the exact text, and takes the first match in depth-first order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(View view) {
        view.performClick();
        // Idling runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app (so that it loads its cities and sliders), logs in through the Login screen and gives the home screen it opens. */
    protected <T extends Activity> T login(String mobile, String password) {
        // Following the launch screen waits until it opens its next screen, by which time the app
        // has loaded its startup data.
        follow(launch());
        Login login = start(Login.class);
        type(login, R.id.txt_number, mobile);
        type(login, R.id.txt_passwird, password);
        press(login, "Login");
        return follow(login);
    }
}
