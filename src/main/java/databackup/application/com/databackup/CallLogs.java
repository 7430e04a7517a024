/*
 * Backs up the call log as JSON through Contacts.readRows and restores it by inserting the entries
 * the phone lacks, checking RestoreService's stop flag per entry.
 */
package databackup.application.com.databackup;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies the call log between the phone and the JSON backup file, an array of objects with the
 * keys number, type, date and duration.
 */
public class CallLogs
{
    /**
     * Used both as the provider columns and as the JSON keys, so each file key is the provider's
     * column name and restore can put the values back under the same names.
     */
    private static final String[] COLUMNS = {CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};
    private Context context;

    public CallLogs(Context context)
    {
        this.context = context;
    }

    public boolean backupCallLogs()
    {
        JSONArray calls = readCallLogs();
        // A null read counts as failure and writes no file.
        return calls != null && FileManager.createFile(calls.toString(), FileManager.CALL_LOGS_BKUP_FILE);
    }

    //Every call on the phone, or null when they can't be read
    private JSONArray readCallLogs()
    {
        return Contacts.readRows(context, CallLog.Calls.CONTENT_URI, COLUMNS, COLUMNS);
    }

    /**
     * Adds each call of the backup file that the phone does not hold yet with the same number,
     * type, date and duration. False when the file can't be read.
     */
    public boolean restoreCallLogs()
    {
        try
        {
            // An unreadable file or malformed JSON ends up in the catch, which returns false.
            JSONArray calls = new JSONArray(FileManager.readFile(FileManager.CALL_LOGS_BKUP_FILE));
            // Read once before the loop, so calls inserted during this loop are not in it and
            // repeated entries within the file are each inserted; a null result is treated as
            // empty by contains.
            JSONArray existing = readCallLogs();
            // A stop ends the loop early, but the method still returns true.
            for(int y = 0; y < calls.length() && !RestoreService.stopthread; y++)
            {
                Components.setNotifText("Restoring Call logs... " + (y + 1) + " of " + calls.length());
                JSONObject call = calls.getJSONObject(y);
                // Compares whole JSON text, so a call is skipped only when all four values match
                // one already on the phone.
                if(Contacts.contains(existing, call))
                    continue;
                ContentValues values = new ContentValues();
                for(String column : COLUMNS)
                    values.put(column, call.getString(column));
                context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        Log.d("BKUP", "CALL LOG RESTORE COMPLETE");
        return true;
    }
}
