/*
 * Unlike the phone's own providers, delete and update here change no row and always return 0, and
 * getType always returns null.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the phone's own content providers, which Robolectric lacks: SMS
 * (content://sms/inbox|sent|draft), the call log, contacts (raw contacts and their name and phone
 * data rows) and MediaStore images. It keeps the rows inserted under each path and returns them to
 * queries (selection and order are not applied); a query of contacts' data/phones returns each
 * phone row with its contact's display_name, as the phone's provider does.
 */
public class PhoneProvider extends ContentProvider
{
    private static final String[] AUTHORITIES = {"sms", "call_log", ContactsContract.AUTHORITY, "media"};
    private final java.util.Map<String, List<ContentValues>> tables = new java.util.HashMap<>();

    //Registers a new, empty provider for all the authorities it stands in for
    public static PhoneProvider register()
    {
        PhoneProvider provider = new PhoneProvider();
        for(String authority : AUTHORITIES)
            ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    private List<ContentValues> table(Uri uri)
    {
        String key = uri.getAuthority() + uri.getPath();
        if(key.equals(ContactsContract.AUTHORITY + "/data/phones"))
            key = ContactsContract.AUTHORITY + "/data";
        return tables.computeIfAbsent(key, k -> new ArrayList<>());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values)
    {
        List<ContentValues> rows = table(uri);
        ContentValues row = new ContentValues(values);
        // Row ids start again at 1 for each registered provider, counted separately per path.
        row.put("_id", rows.size() + 1);
        rows.add(row);
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        List<ContentValues> rows = new ArrayList<>();
        boolean phones = uri.getPath().equals("/data/phones");
        for(ContentValues row : table(uri))
        {
            if(!phones)
                rows.add(row);
            else if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype")))
            {
                ContentValues phone = new ContentValues(row);
                for(ContentValues name : table(uri))
                    if(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(name.getAsString("mimetype"))
                            && name.getAsString("raw_contact_id").equals(row.getAsString("raw_contact_id")))
                        phone.put("display_name", name.getAsString("data1"));
                rows.add(phone);
            }
        }
        if(projection == null)
        {
            Set<String> columns = new LinkedHashSet<>();
            for(ContentValues row : rows)
                columns.addAll(row.keySet());
            projection = columns.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for(ContentValues row : rows)
        {
            Object[] values = new Object[projection.length];
            for(int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
