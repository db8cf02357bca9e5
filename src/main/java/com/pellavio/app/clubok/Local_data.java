/*
 * Defines the app's local SQLite schema through SQLiteOpenHelper. onCreate builds all seven tables
 * for a fresh install and seeds one session row. onUpgrade adds only the tables that came after
 * versions 1 and 2, so existing rows are kept.
 */
package com.pellavio.app.clubok;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Local_data extends SQLiteOpenHelper {
    public static final String db_name = "club_local_db";
    /**
     * Raising this number makes the helper call onUpgrade with the stored version on the next
     * open. Each new table must be added to both onCreate and onUpgrade.
     */
    public static final int version = 3;
    Context context;
    public Local_data(Context context) {
        super(context.getApplicationContext(),db_name,null,version);
        this.context =context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table registration ([name] text,[LastName] text,[Mobile] text,[Village] text,[Address] text,[RegisterAs] text,Dehaat_code text,Image text,dehaat_details text,farmer_details text);");
        db.execSQL("Create Table session_details (id INTEGER PRIMARY KEY AUTOINCREMENT, session_name Text,session_value Text)");
        db.execSQL("Create Table offline_images (id INTEGER PRIMARY KEY AUTOINCREMENT, url Text,local_path Text)");
        db.execSQL("Create Table submit_status (id INTEGER PRIMARY KEY AUTOINCREMENT, data Text,image_path Text,type Text,satatus Text)");
        db.execSQL("Create Table favorite_doctor (id INTEGER PRIMARY KEY AUTOINCREMENT, clinic_id Text,cl_data text)");
        // Seeds the 'firstsync' row with an empty value at creation time only; onUpgrade never
        // inserts it into an upgraded database.
        db.execSQL("insert into session_details (session_name,session_value) values('firstsync','')");
        db.execSQL("Create Table notification_details (id INTEGER PRIMARY KEY AUTOINCREMENT, notification_data Text, date Text,User_id Text)");


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 1) {
            db.execSQL("Create Table favorite_doctor (id INTEGER PRIMARY KEY AUTOINCREMENT, clinic_id Text,cl_data text)");
        }
        // Uses <= rather than == so one pass covers both cases. From version 1 both branches run,
        // and from version 2 only this one.
        if(oldVersion <= 2) {
            db.execSQL("Create Table notification_details (id INTEGER PRIMARY KEY AUTOINCREMENT, notification_data Text, date Text,User_id Text)");
        }
    }
}
