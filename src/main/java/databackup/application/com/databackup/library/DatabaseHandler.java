/*
 * SQLite store of the logged-in user, one table "login" in user.db. Login resets it and adds the
 * new user; MyAccount resets it at logout; getUserDetails reads the first row.
 */
package databackup.application.com.databackup.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

//Holds the logged-in user's row
public class DatabaseHandler extends SQLiteOpenHelper
{
    private static final String TABLE_LOGIN = "login";

    public DatabaseHandler(Context context)
    {
        // Database version 1; onUpgrade has no steps, so a change to the table in onCreate reaches
        // only fresh installs.
        super(context, "user.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs once, the first time the database is opened.
        db.execSQL("CREATE TABLE " + TABLE_LOGIN + "(id INTEGER PRIMARY KEY, uid TEXT, email TEXT, created_at TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void addUser(String uid, String email, String created_at)
    {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("email", email);
        values.put("created_at", created_at);
        // insert always adds a row, so callers reset the table first to keep one user.
        getWritableDatabase().insert(TABLE_LOGIN, null, values);
    }

    //The user's uid, email and created_at; empty when nobody is logged in
    public HashMap<String, String> getUserDetails()
    {
        HashMap<String, String> user = new HashMap<>();
        Cursor cursor = getReadableDatabase().query(TABLE_LOGIN, null, null, null, null, null, null);
        // moveToFirst is false on an empty table, which leaves the map empty.
        if(cursor.moveToFirst())
        {
            for(String column : new String[]{"uid", "email", "created_at"})
                user.put(column, cursor.getString(cursor.getColumnIndex(column)));
        }
        cursor.close();
        return user;
    }

    //Empties the user table at logout
    public void resetTables()
    {
        getWritableDatabase().delete(TABLE_LOGIN, null, null);
    }
}
