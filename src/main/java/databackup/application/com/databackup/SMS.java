/*
 * Converts the device's text messages to and from JSON. Backup queries the inbox, sent and draft
 * folders of the SMS content provider. It turns each row into an object of address, date, subject,
 * body and read strings and writes an object with inbox, sent and draft arrays through
 * FileManager. Restore reads that file back and inserts each inbox and sent message into its
 * folder only when searchSMS finds no row with the same address, date, subject and body. The
 * backup loop watches BackupService.stopthread and the restore loops watch
 * RestoreService.stopthread.
 */
package databackup.application.com.databackup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class SMS {
    private Context context;

    public SMS(Context context){
        this.context=context;
    }

    public boolean backupSMS(){
        String contents=fetchSMS();

        // Returns FileManager.createFile's result; fetchSMS always returns JSON text, even when
        // every array is empty.
        if(FileManager.createFile(contents,FileManager.SMS_BKUP_FILE))
            return true;
        return false;
    }

    private String fetchSMS(){
        //fetch sms into a json
        JSONObject Obj=new JSONObject();
        // Each folder is queried and converted separately. A null array, from a missing cursor or
        // a read error, is replaced by an empty one so all three keys are written.
        JSONArray inboxcontents=getSmsComponents(getSmsByType(Uri.parse("content://sms/inbox")));
        JSONArray sentcontents=getSmsComponents(getSmsByType(Uri.parse("content://sms/sent")));
        JSONArray draftcontents=getSmsComponents(getSmsByType(Uri.parse("content://sms/draft")));
        try {
            if(inboxcontents!=null)
                Obj.put("inbox", inboxcontents); // append the sub array
            else
                Obj.put("inbox",new JSONArray()); // append the sub array

            if(sentcontents!=null)
                Obj.put("sent",sentcontents);
            else
                Obj.put("sent",new JSONArray());

            if(draftcontents!=null)
                Obj.put("draft", draftcontents);
            else
                Obj.put("draft",new JSONArray());
        }catch(Exception e){
            e.printStackTrace();
        }
        return Obj.toString();
    }

    /**
     * Reads the remaining rows into a JSONArray and maps null columns to empty strings, so restore
     * can compare and insert them as text. It returns null for a null cursor or on any exception,
     * and closes the cursor in both the success and exception paths.
     */
    private JSONArray getSmsComponents(Cursor cur){
        JSONArray smscontents=new JSONArray();
        if (cur!= null){
            try {
                //while there is data to read
                while(cur.moveToNext() && !BackupService.stopthread) {
                    String address = cur.getString(cur.getColumnIndex("address"));
                    String date = cur.getString(cur.getColumnIndex("date"));
                    String subject = cur.getString(cur.getColumnIndex("subject"));
                    String body = cur.getString(cur.getColumnIndex("body"));
                    String read=cur.getString(cur.getColumnIndex("read"));
                    if(address==null) address="";
                    if(date==null) date="";
                    if(subject==null) subject="";
                    if(body==null) body="";
                    if(read==null) read="";

                    JSONObject sms=new JSONObject();
                    sms.put("address",address);
                    sms.put("date",date);
                    sms.put("subject",subject);
                    sms.put("body",body);
                    sms.put("read",read);
                    smscontents.put(sms);
                }
            }catch (Exception ex){
                ex.printStackTrace();
                return null;
            }
            finally {
                cur.close();
            }
            return smscontents;
        }
        return null;
    }

    /**
     * Queries all columns of the given folder URI with no filter or sort order; the cursor may be
     * null.
     */
    private Cursor getSmsByType(Uri type){
        ContentResolver cr = context.getContentResolver();

        return  cr.query(type, null, null, null, null);
    }

    public boolean restoreSMS(){
        //read File
        String smslist=FileManager.readFile(FileManager.SMS_BKUP_FILE);
        JSONObject smsOBJ;
        JSONArray sentcontents,inboxcontents;
        try {
            int y;

            // A parse error or a missing 'sent' or 'inbox' key throws into the catch, and the
            // method returns false. The 'draft' array is not read here.
            smsOBJ = new JSONObject(smslist);
            sentcontents=smsOBJ.getJSONArray("sent");
            inboxcontents=smsOBJ.getJSONArray("inbox");

            // Progress shows the 0-based index: with 5 inbox messages the text runs from "0 of 5"
            // to "4 of 5". A cancel ends this loop, also skips the sent loop, and the method still
            // returns true.
            for(y=0;y<inboxcontents.length() && !RestoreService.stopthread;y++){
                Components.setNotifText("Restoring SMS... "+y+" of "+inboxcontents.length());
                JSONObject sms= inboxcontents.getJSONObject(y);
                // Each message costs a full scan of its folder in searchSMS, so messages already
                // on the device, such as those from an earlier restore, are not inserted twice.
                if(!searchSMS(sms,"inbox"))
                    insertSMS(sms,"inbox");
            }

            for(y=0;y<sentcontents.length() && !RestoreService.stopthread;y++){
                Components.setNotifText("Restoring SMS... "+y+" of "+sentcontents.length());
                JSONObject sms= sentcontents.getJSONObject(y);
                if(!searchSMS(sms,"sent"))
                    insertSMS(sms,"sent");
            }

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        Log.d("bKUP","SMS RESTORE COMPLETE");

        return true;
    }

    /**
     * Compares address, date, subject and body as strings and ignores read. A missing JSON field
     * throws; the exception is caught and reported as not found.
     */
    public boolean searchSMS(JSONObject sms,String smstype){
        String address="",body="",date="",subject="";

        Cursor cur=getSmsByType(Uri.parse("content://sms/"+smstype));
        try {
            Log.d("BKUP","SEARCHING SMS..");
            if(cur!=null){
                while(cur.moveToNext()) {
                    address = cur.getString(cur.getColumnIndex("address"));
                    date = cur.getString(cur.getColumnIndex("date"));
                    subject = cur.getString(cur.getColumnIndex("subject"));
                    body = cur.getString(cur.getColumnIndex("body"));
                    if(address==null) address="";
                    if(date==null) date="";
                    if(subject==null) subject="";
                    if(body==null) body="";
                    if(sms.get("address").toString().equals(address) && sms.get("date").toString().equals(date) && sms.get("subject").toString().equals(subject) && sms.get("body").toString().equals(body))
                    {
                        Log.d("BKUP", "sms with address "+address+" and body '"+body+"' found...");
                        return true;
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            if(cur!=null)
                cur.close();
        }
        Log.d("BKUP", "SMS NOT FOUND...");
        return false;
    }

    /**
     * Writes all five fields as strings into the folder's URI; it returns false only when reading
     * a field or the insert throws.
     */
    public boolean insertSMS(JSONObject sms,String smstype){
        // Create SMS row
        boolean ret=true;
        Log.d("BKUP","INSEARTING SMS...");
        try {
            ContentValues values = new ContentValues();
            values.put("address", sms.getString("address"));
            values.put("body", sms.getString("body"));
            values.put("subject", sms.getString("subject"));
            values.put("date", sms.getString("date"));
            values.put("read", sms.getString("read"));

            context.getContentResolver().insert(Uri.parse("content://sms/"+smstype), values);
        }catch(Exception ex){
            ret=false;
            ex.printStackTrace();
        }
        return ret;
    }
}
