/*
 * Turns each incoming push message into a system notification and records it locally.
 * onMessageReceived picks the screen to open on tap from the payload's message type, or from the
 * stored user type when the message has no data payload. generate_notification then starts an
 * AsyncTask: its constructor writes the payload into the notification_details table,
 * doInBackground fetches a picture off the main thread, and onPostExecute posts a big-picture
 * notification. Messages of the command type, and data messages whose dispatch throws, are neither
 * stored nor shown.
 */
package com.pellavio.app.clubok;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class FcmMessage extends FirebaseMessagingService {
    private static final String TAG = "FcmMessage";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();
        // A message with only a notification part arrives with an empty data map, so its title and
        // body are copied into a new map along with an empty url entry, letting the same
        // notification path handle it.
        if (data.size() == 0) {
            Map<String,String> clubok_msg=new HashMap<>();
            clubok_msg.put("title",remoteMessage.getNotification().getTitle());
            clubok_msg.put("message",remoteMessage.getNotification().getBody());
            clubok_msg.put("url","");
            clubok_msg.put("","");
            // The session's user type picks the screen opened on tap: user opens Home, doctor
            // opens DoctorHome, and any other value, including an unset one, opens Landing.
            if (My.get_session(getString(R.string.user_type)).equals(getString(R.string.user))) {
                generate_notification(clubok_msg, new Intent(FcmMessage.this, Home.class));
            } else if (My.get_session(getString(R.string.user_type)).equals(getString(R.string.doctor))) {
                generate_notification(clubok_msg, new Intent(FcmMessage.this, DoctorHome.class));
            } else {
                generate_notification(clubok_msg, new Intent(FcmMessage.this, Landing.class));
            }
        } else {
            try {
                // A missing messagetype entry makes this equals call throw a NullPointerException,
                // which the catch below swallows, so no notification is posted and no row is
                // stored.
                if (data.get(getString(R.string.messagetype)).equals(getString(R.string.update))) {
                    // Update and link messages both open the link_url value with ACTION_VIEW, so
                    // whichever installed app handles that URI scheme receives the tap.
                    generate_notification(data, new Intent(Intent.ACTION_VIEW, Uri.parse(data.get(getString(R.string.link_url)))));
                } else if (data.get(getString(R.string.messagetype)).equals(getString(R.string.command))) {
                } else if (data.get(getString(R.string.messagetype)).equals(getString(R.string.link))) {
                    generate_notification(data, new Intent(Intent.ACTION_VIEW, Uri.parse(data.get(getString(R.string.link_url)))));
                } else if (data.get(getString(R.string.messagetype)).equals(getString(R.string.image))) {
                    // The whole payload becomes a one-element JSON array string under the extra
                    // "data_"; for example, a title of A and a url of u gives
                    // [{"title":"A","url":"u"}]. News messages below build the same extra.
                    generate_notification(data, new Intent(FcmMessage.this, NewsDetails.class).putExtra("data_", new JSONArray().put(new JSONObject(data)).toString()));
                } else if (data.get(getString(R.string.messagetype)).equals(getString(R.string.news))) {
                    generate_notification(data, new Intent(FcmMessage.this, NewsDetails.class).putExtra("data_", new JSONArray().put(new JSONObject(data)).toString()));
                } else if (data.get(getString(R.string.messagetype)).equals(getString(R.string.message))) {
                    if (My.get_session(getString(R.string.user_type)).equals(getString(R.string.user))) {
                        generate_notification(data, new Intent(FcmMessage.this, Home.class));
                    } else if (My.get_session(getString(R.string.user_type)).equals(getString(R.string.doctor))) {
                        generate_notification(data, new Intent(FcmMessage.this, DoctorHome.class));
                    } else {
                        generate_notification(data, new Intent(FcmMessage.this, Landing.class));
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void generate_notification(Map<String, String> data, Intent intent) {
        // execute() passes no parameters, and doInBackground reads only the fields set in the
        // constructor.
        new generatePictureStyleNotification(this, data, intent).execute();
    }

    protected class generatePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        private Context mContext;
        Intent intent;
        Map<String, String> data;

        /**
         * Runs on the caller's thread before the task starts, so the row is written even if the
         * image download or the notification fails afterwards. The date pattern uses a 12-hour
         * clock with an AM/PM marker, as in 05/03/2024 02:15:09 PM.
         */
        public generatePictureStyleNotification(Context context, Map<String, String> data, Intent intent1) {
            super();
            this.mContext = context;
            this.data = data;
            this.intent = intent1;
            // quotes in the payload are doubled so they stay inside the SQL string literal
            My.execSQL("insert into notification_details (notification_data,date,User_id) values ('" + My.mapToString(data).replace("'", "''") + "','" + My.date("dd/MM/yyyy hh:mm:ss a") + "','" + My.Session("User_id") + "')");
        }


        /**
         * A non-empty url value is downloaded and decoded. An empty one uses the bundled noti_bg
         * drawable instead. Any exception, including the NullPointerException thrown when the url
         * key is absent, is printed and the method returns null, which then reaches
         * BigPictureStyle as the picture.
         */
        @Override
        protected Bitmap doInBackground(String... params) {

            InputStream in;
            Bitmap myBitmap = null;
            try {
                if (!data.get(getString(R.string.url)).equals("")) {
                    URL url = new URL(data.get(getString(R.string.url)));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    in = connection.getInputStream();
                    myBitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    connection.disconnect();
                } else {
                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noti_bg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return myBitmap;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // nextInt(8999) returns 0 to 8998, so the id falls between 1000 and 9998. The same
            // number is the PendingIntent request code, which keeps each notification's intent
            // separate; a repeated number replaces the earlier notification.
            int notificationId = new Random().nextInt(8999) + 1000;
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            android.app.Notification notification = new android.app.Notification.Builder(mContext)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(data.get(getString(R.string.title)))
                    .setContentText(Html.fromHtml(data.get(getString(R.string.message))))
                    .setSmallIcon(R.drawable.ic_noti_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_noti_icon))
                    .setStyle(new android.app.Notification.BigPictureStyle().bigPicture(result).setSummaryText(Html.fromHtml(data.get(getString(R.string.message)))))
                    .build();
            // FLAG_AUTO_CANCEL removes the notification once it is tapped. Together with
            // FLAG_ONE_SHOT on the pending intent, each notification opens its target only once.
            notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(notificationId, notification);
        }
    }
}
