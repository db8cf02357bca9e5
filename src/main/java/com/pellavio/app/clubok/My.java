/*
 * Keeps the login session in two stores and talks to the app server for the screens. One store is
 * a SQLite table, read by get_session and written by add_session through Local_data. The other is
 * an in-memory map behind Session, which is lost when the process ends, so onCreate copies a
 * stored login back into it. webMathod posts form fields to URL and returns the reply text, and
 * startActivity wraps that call with a progress dialog, a worker thread and the opening of the
 * next screen. Every static helper that touches the database, files or mycontext needs onCreate to
 * have run first.
 */
package com.pellavio.app.clubok;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The application: the stored session, the in-memory session, the server calls and the helpers the
 * screens share.
 */
public class My extends Application {
    /**
     * Set once in onCreate; handleCrop uses it to reach the content resolver without an activity.
     */
    public static Context mycontext;
    /**
     * Ends with "/", so "images/..." can be joined to it directly, as handleCrop does.
     */
    public static String dir_path;
    // the app server's address; runs and tests point it at their server with -Dclubok.url
    public static String URL = System.getProperty("clubok.url", "http://127.0.0.1:8080/Service.aspx");
    /**
     * Set when the camera option of pick_image is chosen; the camera writes the photo to this URI,
     * so it must be read after the camera returns and before another camera pick replaces it.
     */
    public static Uri imageUri;
    public static final List<String> image_list = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Synchronized because worker threads, such as the one in Profile_Setup, write to it while the
     * UI thread reads it.
     */
    private static final Map<String, Object> session = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Created in onCreate; get_session, add_session, raw_list and execSQL all fail until then.
     */
    private static Local_data local_data;
    /**
     * Set by beginCrop; handleCrop falls back to it when the crop result carries no data URI.
     */
    private static Uri cropUri;
    /**
     * One shared client for every webMathod call.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    @Override
    public void onCreate() {
        super.onCreate();
        mycontext = this;
        local_data = new Local_data(this);
        dir_path = getFilesDir().getPath() + "/";
        // handleCrop saves into this folder; mkdirs returns false when it already exists, which
        // does no harm.
        new File(dir_path + "images").mkdirs();
        // a new process (a push, a token refresh, a notification tap) finds the stored login, as Landing fills it
        if (get_session("User_Status").equals("Login")) {
            // jsontohasmap gives an empty map for "" or bad JSON, so a missing stored value does
            // not throw here.
            Map<String, String> userDetails = jsontohasmap(get_session("User_details"));
            Session("User_details", userDetails);
            Map<String, String> loginDetails = jsontohasmap(get_session("Login_details"));
            Session("Login_details", loginDetails);
            // If the stored login lacks User_Id, this stores null; register_server and
            // Profile_Setup then send "".
            Session("User_id", loginDetails.get("User_Id"));
        }
    }

    // ---------------------------------------------------------------- session

    public static Object Session(String key) {
        // Gives null for a key never set; callers cast the value to the type they stored.
        return session.get(key);
    }

    public static void Session(String key, Object value) {
        session.put(key, value);
    }

    /**
     * Takes the row with the highest id for the key. A missing key or a null value gives "", so
     * callers can call equals on the result without a null check.
     */
    public static String get_session(String key) {
        Cursor cursor = local_data.getReadableDatabase().rawQuery(
                "select session_value from session_details where session_name=? order by id desc limit 1", new String[]{key});
        try {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

    /**
     * Updates the existing rows first and inserts only when none matched, so a key normally has
     * one row.
     */
    public static void add_session(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("session_name", key);
        values.put("session_value", value);
        if (local_data.getWritableDatabase().update("session_details", values, "session_name=?", new String[]{key}) == 0) {
            local_data.getWritableDatabase().insert("session_details", null, values);
        }
    }

    /**
     * Runs the SQL as given, with no arguments, and returns each row as a RequestList holding
     * every column as text under its column name.
     */
    public static ArrayList<RequestList> raw_list(String sql) {
        ArrayList<RequestList> list = new ArrayList<>();
        Cursor cursor = local_data.getReadableDatabase().rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                RequestList row = new RequestList();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.hasmap.put(cursor.getColumnName(i), cursor.getString(i));
                }
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public static void execSQL(String sql) {
        local_data.getWritableDatabase().execSQL(sql);
    }

    // ---------------------------------------------------------------- server

    public static String webMathod(Map<String, ?> map) {
        return webMathod(map, "");
    }

    /** Posts the map as multipart/form-data to URL, the image file as one more part, and returns the reply. */
    public static String webMathod(Map<String, ?> map, String image_path) {
        HttpPost httpPost = new HttpPost(URL);
        Iterator<? extends Map.Entry<String, ?>> it = map.entrySet().iterator();
        MultipartEntity multipartEntity = new MultipartEntity();
        try {
            while (it.hasNext()) {
                Map.Entry<String, ?> pair = it.next();
                multipartEntity.addPart(pair.getKey(), new StringBody(String.valueOf(pair.getValue()), Charset.forName("UTF-8")));
            }
            // A null or empty path adds no image part.
            if (image_path != null && !image_path.isEmpty()) {
                multipartEntity.addPart("image", new FileBody(new File(image_path)));
            }
            httpPost.setEntity(multipartEntity);
            return EntityUtils.toString(httpClient.execute(httpPost).getEntity(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Because this text does not start with "success", startActivity shows it to the user in
        // an alert.
        return "Unable to reach the server, please try again.";
    }

    /**
     * Stores the reply data under "fetching_data".
     */
    public static void startActivity(Context context, Intent intent, Map<String, Object> map) {
        startActivity(context, intent, map, "fetching_data");
    }

    /** Posts the map off the UI thread, stores the reply's data under key, then opens the intent. */
    public static void startActivity(final Context context, final Intent intent, final Map<String, Object> map, final String key) {
        final Activity activity = (Activity) context;
        final ProgressDialog prog = new ProgressDialog(context);
        prog.setMessage(context.getString(R.string.please_wai));
        prog.setCanceledOnTouchOutside(false);
        prog.show();
        new Thread(new Runnable() {
            public void run() {
                final String status = webMathod(map);
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Dismissed on the UI thread before the alert or the next screen, in both
                        // outcomes.
                        prog.dismiss();
                        if (status.startsWith("success")) {
                            // The limit of 2 keeps any further "#param#" inside the stored data.
                            String[] split = status.split("#param#", 2);
                            add_session(key, split.length > 1 ? split[1] : "");
                            context.startActivity(intent);
                        } else {
                            alert(context, status);
                        }
                    }
                });
            }
        }).start();
    }

    /** Sends this installation's push token for the logged-in user to the server, off the UI thread. */
    public static void register_server() {
        // Read on the calling thread, so the value sent is the one current when the call was made.
        final Object user_id = Session("User_id");
        new Thread(new Runnable() {
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("RequestId", "8325113");
                map.put("token", FirebaseInstanceId.getInstance().getToken());
                map.put("User_id", user_id == null ? "" : user_id);
                // The reply is ignored; a failed send is not retried.
                webMathod(map);
            }
        }).start();
    }

    // ---------------------------------------------------------------- messages

    public static void alert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static void msg(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------------------------- JSON

    public static ArrayList<RequestList> jsontoList(String json) {
        ArrayList<RequestList> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                RequestList row = new RequestList();
                row.hasmap.putAll(toMap(array.getJSONObject(i)));
                list.add(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * "" returns an empty map without trying to parse; invalid JSON also gives an empty map.
     */
    public static Map<String, String> jsontohasmap(String json) {
        try {
            return json.isEmpty() ? new HashMap<String, String>() : toMap(new JSONObject(json));
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    /**
     * Returns each array element as text; invalid input keeps the elements read before the error,
     * or gives an empty list.
     */
    public static ArrayList<String> jsontoarrylist(String json) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Flattens one level: optString turns numbers, booleans and nested objects or arrays into
     * their text.
     */
    private static Map<String, String> toMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.optString(key));
        }
        return map;
    }

    public static Map<String, String> stringToMap(String text) {
        return jsontohasmap(text);
    }

    /**
     * For a flat map this gives JSON that jsontohasmap reads back into the same map.
     */
    public static String mapToString(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    // ---------------------------------------------------------------- views

    public static ArrayAdapter<String> adapter(Context context, ArrayList<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** An adapter over a comma list, such as the male_female string. */
    public static ArrayAdapter<String> adapter(Context context, String comma_list) {
        return adapter(context, new ArrayList<>(Arrays.asList(comma_list.split(","))));
    }

    /** Lets the user pick a date and writes it into the view in the given format. */
    public static void datePicker(Context context, final TextView view, final String format) {
        final Calendar calendar = Calendar.getInstance();
        Date shown = todate(view.getText().toString(), format);
        if (shown != null) calendar.setTime(shown);
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                calendar.set(year, month, day);
                view.setText(date(calendar.getTime(), format));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    // ---------------------------------------------------------------- dates

    public static String date(String format) {
        return date(new Date(), format);
    }

    public static String date(Date date, String format) {
        // Locale.ENGLISH keeps month and day names and digits the same on every device language.
        return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
    }

    /** The date the text gives in that format, or null where it gives none. */
    public static Date todate(String text, String format) {
        try {
            return new SimpleDateFormat(format, Locale.ENGLISH).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calendar carries over months and years, so adding 1 day to 31 January gives 1 February; a
     * negative count moves backwards.
     */
    public static Date add_day(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    // ---------------------------------------------------------------- permissions and images

    public static void checkPermission(Activity activity) {
        String[] permissions = {Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        }
    }

    /** Offers camera or gallery; a camera photo is written to imageUri. */
    public static void pick_image(final Activity activity, final int pick_code, final int camera_code) {
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        activity.startActivityForResult(intent, camera_code);
                    }
                })
                .setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        activity.startActivityForResult(intent, pick_code);
                    }
                })
                .show();
    }

    /** Starts the crop screen on the image; its result comes back with request code 203. */
    public static void beginCrop(Activity activity, Uri source) {
        cropUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 203);
    }

    /** Saves the cropped image under the images folder, shows it, and gives its path ("" where there is none). */
    public static String handleCrop(int resultCode, Intent result, ImageView imageView) {
        if (resultCode != Activity.RESULT_OK) {
            return "";
        }
        Uri uri = result != null && result.getData() != null ? result.getData() : cropUri;
        try {
            InputStream in = mycontext.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            String path = dir_path + "images/profile_" + System.currentTimeMillis() + ".png";
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            imageView.setImageBitmap(bitmap);
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
