/*
 * Copies contacts between the phone and the backup file. readRows and contains are shared with
 * CallLogs, which uses the same read, compare and insert pattern. restoreContacts reads the file,
 * reads the phone's current rows once, and inserts each missing contact as a new raw contact with
 * a name row and a phone row.
 */
package databackup.application.com.databackup;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies contacts (name and number) between the phone and the JSON backup file, an array of
 * objects with the keys name and number.
 */
public class Contacts
{
    private Context context;

    public Contacts(Context context)
    {
        this.context = context;
    }

    public boolean backupContacts()
    {
        JSONArray contacts = readContacts();
        return contacts != null && FileManager.createFile(contacts.toString(), FileManager.CONTACT_BKUP_FILE);
    }

    //Every phone number on the phone with its contact's name, or null when they can't be read
    private JSONArray readContacts()
    {
        // Reads phone-number data rows, so a contact with two numbers becomes two objects with the
        // same name.
        return readRows(context, Phone.CONTENT_URI, new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, new String[]{"name", "number"});
    }

    /**
     * The rows of uri as JSON objects, each column under its key and null as "", or null when they
     * can't be read.
     */
    public static JSONArray readRows(Context context, Uri uri, String[] columns, String[] keys)
    {
        JSONArray rows = new JSONArray();
        // The query returns null when the provider can't be reached, which becomes a null result.
        Cursor cur = context.getContentResolver().query(uri, columns, null, null, null);
        if(cur == null)
            return null;
        try
        {
            while(cur.moveToNext())
            {
                JSONObject row = new JSONObject();
                for(int i = 0; i < columns.length; i++)
                    row.put(keys[i], cur.getString(i) == null ? "" : cur.getString(i));
                rows.put(row);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // The finally block still closes the cursor after this return.
            return null;
        }
        finally
        {
            cur.close();
        }
        return rows;
    }

    /**
     * Adds each contact of the backup file that the phone does not hold yet with the same name and
     * number. False when the file can't be read.
     */
    public boolean restoreContacts()
    {
        try
        {
            JSONArray contacts = new JSONArray(FileManager.readFile(FileManager.CONTACT_BKUP_FILE));
            JSONArray existing = readContacts();
            // A stop ends the loop early and the method still returns true.
            for(int y = 0; y < contacts.length() && !RestoreService.stopthread; y++)
            {
                Components.setNotifText("Restoring Contacts... " + (y + 1) + " of " + contacts.length());
                JSONObject contact = contacts.getJSONObject(y);
                // existing is read once before the loop, so duplicates inside the file are each
                // inserted.
                if(!contains(existing, contact))
                    insertContact(contact.getString("name"), contact.getString("number"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        Log.d("BKUP", "CONTACT RESTORE COMPLETE");
        return true;
    }

    /**
     * Linear scan comparing JSON text; a null rows array gives false. With 500 entries in the file
     * and 1000 on the phone, a restore makes up to 500,000 comparisons.
     */
    public static boolean contains(JSONArray rows, JSONObject row) throws org.json.JSONException
    {
        for(int i = 0; rows != null && i < rows.length(); i++)
            if(rows.getJSONObject(i).toString().equals(row.toString()))
                return true;
        return false;
    }

    private void insertContact(String name, String number)
    {
        ContentValues values = new ContentValues();
        // Null account type and name make a local raw contact not tied to any sync account.
        values.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
        values.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        Uri raw = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        // Takes the new row's id from the end of the returned URI; a null URI throws, which
        // restoreContacts catches and turns into false.
        long id = ContentUris.parseId(raw);

        values = new ContentValues();
        // The name row and the phone row both point at the same raw contact id, which joins them
        // into one contact.
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, number);
        // The file keeps no number type, so every restored number is stored as mobile.
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
