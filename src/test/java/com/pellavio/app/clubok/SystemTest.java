/*
 * Exercises the app's background parts under Robolectric: FcmMessage turns push payloads into
 * stored rows and posted notifications, FcmInstance sends a refreshed token, a broadcast carries
 * the install referrer, and Image_Service downloads into offline_images. deliver() is the hub: it
 * clears posted notifications and starts FcmMessage with key-value extras. It then waits for a
 * notification and returns the intent held by that notification's content PendingIntent, which the
 * tests check or start. stored() reads notification_details for the session's current User_id, so
 * its result depends on who is logged in at that moment.
 */
package com.pellavio.app.clubok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import server.AppServer;

/** Push message, news, push token, install referrer, image download. */
public class SystemTest extends AppTestBase {
    static final String PATIENT = "9000000003", DOCTOR = "9000000001";

    @Test
    public void pushMessageIsStoredAndItsNotificationOpensHome() {
        login(PATIENT, "pat123");
        // A logged-in patient's message push must open Home, store exactly one row whose JSON
        // notification_data keeps the title, and post a notification with that title.
        Intent opens = deliver("messagetype", "message", "title", "Camp on Sunday", "message", "Free <b>checkup</b>", "url", "");
        assertEquals(Home.class.getName(), opens.getComponent().getClassName());
        List<RequestList> rows = stored();
        assertEquals(1, rows.size());
        assertEquals("Camp on Sunday", My.jsontohasmap(rows.get(0).hasmap.get("notification_data")).get("title"));
        android.app.Notification posted = notifications().get(0);
        assertEquals("Camp on Sunday", posted.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aNewProcessFindsTheStoredLoginForAPushAndItsNotification() {
        login(PATIENT, "pat123");
        // Only the in-memory session values are cleared here; the persisted login stays for
        // onCreate to read.
        for (String key : new String[]{"User_details", "Login_details", "User_id"}) My.Session(key, null);
        RuntimeEnvironment.getApplication().onCreate(); // a new process: the application starts on the stored login alone
        Intent opens = deliver("messagetype", "message", "title", "Camp on Sunday", "message", "Free checkup", "url", "");
        Home home = start(opens);
        assertEquals("Ramesh Kumar", ((TextView) home.findViewById(R.id.txt_profile_name)).getText().toString());
        press(home, "Notifications");
        Notification screen = follow(home);
        // The first row of the notification list panel must carry the pushed title.
        TextView heading = ((LinearLayout) screen.findViewById(R.id.layout_panl)).getChildAt(0).findViewById(R.id.txt_heading);
        assertEquals("Camp on Sunday", heading.getText().toString());
    }

    @Test
    public void aVersion1DatabaseUpgradedStoresPushMessages() {
        // Flag 0 opens the database read-write; dropping the two later tables and setting version
        // 1 makes the next start look like a version 1 install, so the test passes only if the
        // upgrade path creates notification_details again.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(Local_data.db_name).getPath(), null, 0);
        db.execSQL("drop table favorite_doctor");
        db.execSQL("drop table notification_details");
        db.setVersion(1);
        db.close();
        RuntimeEnvironment.getApplication().onCreate(); // the app updated over a version 1 install
        deliver("messagetype", "message", "title", "Camp on Sunday", "message", "Free checkup", "url", "");
        assertEquals(1, stored().size());
    }

    @Test
    public void newsNotificationOpensNewsDetailsWithTheItem() {
        // A news push carries its body as HTML plus two image URLs; the screen must show heading
        // and type and load that HTML into the WebView.
        Intent opens = deliver("messagetype", "news", "title", "Monsoon care", "type", "Health",
                "message", "<p>Boil water</p>", "url", image("slider1.png"), "images_path", image("slider2.png"));
        NewsDetails news = start(opens);
        assertEquals("Monsoon care", ((TextView) news.findViewById(R.id.txt_heading)).getText().toString());
        assertEquals("Health", ((TextView) news.findViewById(R.id.txt_type)).getText().toString());
        WebView web = news.findViewById(R.id.web_view);
        assertEquals("<p>Boil water</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        ImageView img = news.findViewById(R.id.img_feed);
        // The feed image loads asynchronously, so the test polls until a bitmap drawable is set.
        waitFor(() -> img.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void eachMessageTypeOpensItsScreen() {
        // no data: the notification part, for nobody logged in
        Intent opens = deliver("gcm.notification.title", "Welcome", "gcm.notification.body", "Book a doctor");
        // Even a notification-only message is stored, with its title in notification_data.
        assertEquals(Landing.class.getName(), opens.getComponent().getClassName());
        assertEquals("Welcome", My.jsontohasmap(stored().get(0).hasmap.get("notification_data")).get("title"));
        assertEquals(Landing.class.getName(), deliver("messagetype", "message", "title", "t", "message", "m").getComponent().getClassName());
        // The link and update types both open link_url as an ACTION_VIEW intent, whether it is a
        // web or a market address.
        opens = deliver("messagetype", "link", "title", "t", "message", "m", "link_url", "http://example.com/camp");
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        assertEquals("http://example.com/camp", opens.getDataString());
        assertEquals("market://details?id=x", deliver("messagetype", "update", "title", "t", "message", "m", "link_url", "market://details?id=x").getDataString());
        opens = deliver("messagetype", "image", "title", "Poster", "type", "Event", "message", "m", "url", image("slider1.png"));
        assertEquals("Poster", ((TextView) start(opens).findViewById(R.id.txt_heading)).getText().toString());
        // A command message must neither add a row nor post a notification; deliver() would wait
        // for a notification that never comes, so the service is started directly and the main
        // looper is idled instead.
        int rows = stored().size();
        notificationManager().cancelAll();
        startService(FcmMessage.class, new Intent().putExtra("messagetype", "command").putExtra("title", "t"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rows, stored().size());
        assertTrue(notifications().isEmpty());
        // a logged-in doctor's message and a notification-only message open DoctorHome
        login(DOCTOR, "doc123");
        // Once a doctor is logged in, both a message and a notification-only push open DoctorHome
        // instead of Landing.
        assertEquals(DoctorHome.class.getName(), deliver("messagetype", "message", "title", "t", "message", "m").getComponent().getClassName());
        assertEquals(DoctorHome.class.getName(), deliver("gcm.notification.title", "t", "gcm.notification.body", "b").getComponent().getClassName());
    }

    @Test
    public void refreshedTokenIsSentToTheServer() throws Exception {
        login(PATIENT, "pat123");
        waitFor(() -> server.token("3") != null);
        server.stop(); // Home has sent the token: a fresh server has none until the refresh sends it
        server = AppServer.start();
        // My.URL must point at the new server's address, or the refresh would post to the stopped
        // one.
        My.URL = server.url();
        startService(FcmInstance.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        // The token the server holds for user id 3 must come to equal the one Firebase reports.
        waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(server.token("3")));
    }

    @Test
    public void installReferrerIsStoredInTheSession() {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app, and idling the main looper delivers it
        // before the session is read.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=friend"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=friend", My.get_session("referrer"));
    }

    @Test
    public void imageServiceSavesTheImageAsANewRow() {
        String url = image("doctor1.png");
        startService(Image_Service.class, new Intent().putExtra("image_path", url));
        // The download does not finish within startService, so the test waits for the row before
        // reading it.
        waitFor(() -> !My.raw_list("select * from offline_images").isEmpty());
        RequestList row = My.raw_list("select * from offline_images").get(0);
        assertEquals(url, row.hasmap.get("url"));
        // The file must be saved under the app directory's images folder and must not be empty.
        assertTrue(row.hasmap.get("local_path").startsWith(My.dir_path + "images/"));
        assertTrue(new File(row.hasmap.get("local_path")).length() > 0);
    }

    @Test
    public void imageServiceWithAnIdUpdatesThatRow() {
        // A row holding only a url goes in first; passing its id makes the service fill local_path
        // in that row, and the count of one shows that no new row was added.
        My.execSQL("insert into offline_images (url) values ('x')");
        String id = My.raw_list("select id from offline_images").get(0).hasmap.get("id");
        startService(Image_Service.class, new Intent().putExtra("image_path", image("doctor2.png")).putExtra("id", id));
        waitFor(() -> My.raw_list("select * from offline_images").get(0).hasmap.get("local_path") != null);
        RequestList row = My.raw_list("select * from offline_images").get(0);
        assertEquals(1, My.raw_list("select * from offline_images").size());
        assertTrue(new File(row.hasmap.get("local_path")).exists());
    }

    private String image(String name) {
        // The server address ends in /Service.aspx, and its images are served from /images/ beside
        // it.
        return server.url().replace("/Service.aspx", "/images/" + name);
    }

    private void startService(Class<? extends android.app.Service> type, Intent intent) {
        // Creates the service and sends it one start command with flags 0 and start id 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Delivers a message (key, value pairs) to FcmMessage and gives the intent its notification opens. */
    private Intent deliver(String... extras) {
        // Earlier notifications are cleared, so index 0 is the one this message posts.
        notificationManager().cancelAll();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // The arguments must come in key, value pairs, an even count.
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        startService(FcmMessage.class, message);
        waitFor(() -> !notifications().isEmpty());
        // Robolectric's shadow of the PendingIntent exposes the intent it wraps, so tests see
        // where a tap would go without tapping.
        return shadowOf(notifications().get(0).contentIntent).getSavedIntent();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<android.app.Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /** The stored notifications as Home and Notification read them. */
    private List<RequestList> stored() {
        // Ordered newest first, so row 0 is the latest stored push for the current user.
        return My.raw_list("select * from notification_details where User_id='" + My.Session("User_id") + "' order by id desc");
    }
}
