/*
 * Tests that the sample form, opened for a fresh collection, writes what the user enters into the
 * saved sample. Each test opens the form, fills fields by their titles, and answers the intents or
 * dialogs the fields start: scanner, date and time pickers, contacts, or login. It then reads the
 * result from the record leave returns, either through its comma-joined toString or through a
 * field by number. A new sample's date is filled with today, so today() appears in most expected
 * strings.
 */
package com.talsarex.android.majorforms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsarex.android.majorforms.field.StructField;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import standin.ContactsProvider;

public class SampleActivityTest extends FormTest
{
	@Before
	public void collection() throws Exception
	{
		db = dbWithFormStruct();
		// openForm is left to each test, so a test can register a scanner or contacts before the
		// form starts.
		collection = newCollection(db);
	}

	private EditText edit(String title)
	{
		return (EditText) field(form, title).findViewById(R.id.editText);
	}

	/** Clicks a button; a dialog's buttons act through the main looper. */
	private static void click(View button)
	{
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String today()
	{
		// The US locale keeps the date's digits matching what the form writes, whatever the device
		// locale.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	@Test
	public void newSampleFormSavesTextsScanAndAutofill() throws Exception
	{
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		// This registers a scanner activity with the SCAN action and the default category, so the
		// barcode field's scan intent has something to resolve to.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, scan);
		openForm(null);
		// A field of an unimplemented type shows no such text.
		assertNull(text(form, "Not implemented type"));
		assertEquals("Fill in what you see.", ((TextView) field(form, "About").findViewById(R.id.text)).getText().toString());
		edit("Title").setText("Oak");
		edit("Count").setText("12");
		field(form, "Barcode").findViewById(R.id.scan).performClick();
		Intent scanIntent = shadowOf(c.get()).getNextStartedActivity();
		// The scanner's answer arrives in the SCAN_RESULT extra and is written into the barcode
		// field.
		shadowOf(c.get()).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		assertEquals("4006381333931", edit("Barcode").getText().toString());

		Record sample = leave(null);
		assertEquals("Oak, " + today() + ", 12, 4006381333931", sample.toString(c.get()));
		assertEquals(collection.localId, sample.collectionId);
	}

	@Test
	public void fieldsWriteTheirValuesAndAnEmptiedTextNone() throws Exception
	{
		// Two share groups, 5 and 9, give the share spinner entries to choose from.
		db.execSQL("insert into share_group(id, name, logo, is_public) values (5, 'Birders', null, 1), (9, 'Botanists', null, 0)", null);
		openForm(null);
		edit("Description").setText("Old");
		// Typing and then emptying the description must leave field 206 unset.
		edit("Description").setText("");
		edit("Length").setText("12.5");
		((Spinner) field(form, "Length").findViewById(R.id.spinner)).setSelection(1);
		((Spinner) field(form, "Habitat").findViewById(R.id.spinner)).setSelection(2);
		((Spinner) field(form, "Share with").findViewById(R.id.spinner)).setSelection(2);
		edit("Rich notes").setText("Bold");
		((RadioGroup) field(form, "Mood").findViewById(R.id.faces)).getChildAt(2).performClick();
		// The checkbox is clicked through click, which idles the looper afterwards.
		click(text(form, "Checked"));

		Record sample = leave(null);
		assertFalse(sample.isSet(sample.recordStruct.getField(206)));
		// Rich notes are stored as an HTML paragraph that carries dir="ltr".
		assertEquals("<p dir=\"ltr\">Bold</p>\n", sample.getString(sample.recordStruct.getField(211), null));
		assertEquals(Long.valueOf(9), sample.getValue(sample.recordStruct.getField(217), false).getLong());
		assertEquals(today() + ", 12.5 cm, Checked, Bold, Meadow, :-), Botanists", sample.toString(c.get()));

		// the same length typed again leaves the saved sample as it was
		db.execSQL("update sample set modified='x'", null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", collection.localId);
		Util.putLocalIdExtra(intent, "sample_local_id", sample.localId);
		// The inherited c and form are replaced, so edit and pause act on the reopened sample.
		c = Robolectric.buildActivity(SampleActivity.class, intent).setup();
		form = c.get().findViewById(R.id.form);
		edit("Length").setText("12.5");
		c.pause();
		assertEquals("x", db.getQueryValueString("select modified from sample"));
	}

	@Test
	public void dateAndTimePickersWriteTheCalendarFormat() throws Exception
	{
		openForm(null);
		TextView button = (TextView) field(form, "Recorded at").findViewById(R.id.button);
		button.performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are 0-based, so 4 is May and the date is 2024-05-06.
		date.updateDate(2024, 4, 6);
		click(date.getButton(DatePickerDialog.BUTTON_POSITIVE));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 8);
		click(time.getButton(TimePickerDialog.BUTTON_POSITIVE));
		assertEquals("2024-05-06 07:08", button.getText().toString());
		Record sample = leave(null);
		// The button shows minutes only, while the stored value adds ":00" for seconds.
		assertEquals("2024-05-06 07:08:00", sample.getString(sample.recordStruct.getField(205), null));
	}

	@Test
	public void fillFromContactFillsTheContactGroup() throws Exception
	{
		ContactsProvider contacts = ContactsProvider.install();
		contacts.add(7, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.GIVEN_NAME, "Jane",
				CommonDataKinds.StructuredName.FAMILY_NAME, "Roe");
		contacts.add(7, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.DATA, "jane@example.org");
		// Contact 8's phone 555 0199 must not appear, since only the picked contact's rows are
		// used: contact 7's name, email and mobile 555 0100.
		contacts.add(8, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, "555 0199",
				CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
		contacts.add(7, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, "555 0100",
				CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
		openForm(null);
		text(form, "Fill from contact").performClick();
		Intent pick = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.getData());
		// The contacts app answers with contact 7's Uri.
		shadowOf(c.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, 7)));
		assertEquals("Jane", edit("First name").getText().toString());
		assertEquals(today() + ", Jane, Roe, jane@example.org, 555 0100", leave(null).toString(c.get()));
	}

	@Test
	public void customFieldOffersTheLoginWithoutOne() throws Exception
	{
		openForm(null);
		text(form, c.get().getString(R.string.custom_field_button)).performClick();
		// button1 is the dialog's positive button.
		click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
		assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void subSampleFormHasTheStructureOfItsParent() throws Exception
	{
		// Field 104 is a struct field whose value for the collection is created if missing. Its
		// local id makes the form a sub-sample form.
		FieldValue plots = ((StructField) collection.recordStruct.getField(104)).getOrCreateFieldValue(collection);
		openForm(plots.localId);
		edit("Plot name").setText("North");
		Record plot = leave(plots.localId);
		// The plot takes structure 10, and its toString puts the name before the date.
		assertEquals(Integer.valueOf(10), plot.recordStruct.appStructId);
		assertEquals("North, " + today(), plot.toString(c.get()));
	}
}
