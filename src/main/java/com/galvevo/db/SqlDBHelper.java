/*
 * Creates all of galvevo.db's tables the first time the database is opened: sign records, two word
 * tables, downloaded papers, and one progress table for each name in PART_TABLES.
 */
package com.galvevo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's tables. Callers read columns by index, so the column order is fixed.
 */
public class SqlDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "galvevo.db";
    /**
     * onUpgrade does nothing, so raising this number alone leaves existing tables unchanged.
     */
    private static final int VERSION = 1;
    /**
     * Each name gets the same schema in onCreate. A name added here appears only in databases
     * created from scratch.
     */
    private static final String[] PART_TABLES = {"partpInfo", "partsInfo", "partaInfo", "partbInfo", "partcInfo"};

    public SqlDBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table sign (id integer primary key autoincrement, date integer, flag integer)");
        db.execSQL("create table words_list (id integer primary key autoincrement, word text, flag text, content text)");
        db.execSQL("create table words (id integer primary key autoincrement, word text, content text)");
        // The key is named _id, the column Android's CursorAdapter expects, unlike the id column
        // of the first three tables.
        db.execSQL("create table downloaded (_id integer primary key autoincrement, kaoti_id text, kaoti_name text,"
                + " kaoti_type text, kaoti_image text, kaoti_flag text, kaoti_urls text, kaoti_date text, kaoti_size text,"
                + " kaoti_state integer, kaoti_tojson text, kaoti_position integer, kaoti_grade text)");
        // One table per name, five in all, each with position, status, progress and flag columns.
        for (String table : PART_TABLES) {
            db.execSQL("create table " + table + " (_id integer primary key autoincrement, position integer,"
                    + " status integer, progress integer, flag integer)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
