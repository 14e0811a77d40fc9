// Stand-in for the device's contacts provider (authority com.android.contacts), which the
// contacts app picks from: it answers the app's ContactsContract queries (the data rows of one
// contact, all of them or one kind: emails, phones, postal addresses) from the rows a test adds.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactsProvider extends ContentProvider
{
	private static final Map<String, String> KINDS = new HashMap<String, String>();
	static
	{
		KINDS.put("emails", CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		KINDS.put("phones", CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		KINDS.put("postals", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
	}

	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	/** Registers a new provider with Robolectric and returns it, to add rows to. */
	public static ContactsProvider install()
	{
		return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/** Adds a data row of a contact: its MIME type, then column names and values in pairs. */
	public void add(long contactId, String mimeType, Object... columnsAndValues)
	{
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(ContactsContract.Data.CONTACT_ID, contactId);
		row.put(ContactsContract.Data.MIMETYPE, mimeType);
		for (int i = 0; i < columnsAndValues.length; i += 2)
			row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
		rows.add(row);
	}

	/**
	 * The data rows (of the URI's kind) whose columns equal the arguments; the selection is
	 * "column=?" parts joined by AND. Columns that a row lacks are null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String kind = KINDS.get(uri.getLastPathSegment());
		List<String> where = new ArrayList<String>();
		if (selection != null)
			for (String part : selection.split("(?i) AND "))
				where.add(part.substring(0, part.indexOf('=')).trim());
		Set<String> columns = new LinkedHashSet<String>(Arrays.asList("data1", "data2", "data3", "data4", "data5", "is_primary", "photo_id"));
		for (Map<String, Object> row : rows)
			columns.addAll(row.keySet());
		MatrixCursor c = new MatrixCursor(projection != null ? projection : columns.toArray(new String[0]));
		for (Map<String, Object> row : rows)
		{
			boolean match = kind == null || kind.equals(row.get(ContactsContract.Data.MIMETYPE));
			for (int i = 0; i < where.size(); i++)
				match &= selectionArgs[i].equals(String.valueOf(row.get(where.get(i))));
			if (!match)
				continue;
			Object[] values = new Object[c.getColumnCount()];
			for (int i = 0; i < values.length; i++)
				values[i] = row.get(c.getColumnName(i));
			c.addRow(values);
		}
		return c;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	/**
	 * Unlike the contacts provider, this stores nothing and gives null.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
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
