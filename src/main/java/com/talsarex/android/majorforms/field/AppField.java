/*
 * Defines the common base for every field on a form and a factory that turns a field-type id read
 * from the database into the matching subclass. AppFieldGroup calls createField once per database
 * row and then sets defdisplay on the result, the only non-final member. Each subclass supplies a
 * writable and a read-only view bound to a Record, and the shared setTitle helper styles the title
 * inside those views. Results from other activities come back through onActivityResult, and
 * addPreferenceViews adds per-field settings rows built from AppFieldPref.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

public abstract class AppField {

	/**
	 * The group whose constructor created this field through createField.
	 */
	public final AppFieldGroup parent;
	public final int		appFieldId;
	public final Integer 	enumId;
	public final String name;
	public final String help;
	/**
	 * Requirement level; BarcodeField compares it with Consts.REQLEVEL_OPTIONAL to decide whether
	 * to show an optional hint.
	 */
	public final int		reqlevel;
	public final Integer        measurementId; //<-- used by Struct and Measured field types
	public final boolean autofill;

	public final Integer subAppStructId;
	public final Integer contactFieldId;
	public final int fieldTypeId;
	/**
	 * Left non-final because createField has no parameter for it; AppFieldGroup assigns it from
	 * the defdisplay column right after creation.
	 */
	public Integer defdisplay;

	/**
	 * Stores every argument as given, with no checks or defaults, so nullable Integer ids stay
	 * null.
	 */
	public AppField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help, int fieldTypeId, int reqlevel, boolean autofill,
			Integer measurementId, Integer subAppStructId, Integer contactFieldId) {
		this.parent = parent;
		this.appFieldId = appFieldId;
		this.enumId = enumId;
		this.name = name;
		this.help = help;
		this.fieldTypeId = fieldTypeId;
		this.reqlevel = reqlevel;
		this.autofill = autofill;
		this.measurementId = measurementId;

		this.subAppStructId = subAppStructId;
		this.contactFieldId = contactFieldId;
	}

	/**
	 * Builds an editable view bound to record; BarcodeField keeps its edit box from this call so
	 * that a later scan result can fill it.
	 */
	public abstract View createWritableView(final Activity activity, Record record);

	/**
	 * Does nothing by default. Subclasses that start another activity override it; BarcodeField,
	 * for example, starts the scanner with its appFieldId as request code and reads the scanned
	 * text here.
	 */
	public void onActivityResult(Activity activity, Record record, Intent data) {

	}

	/**
	 * Picks the concrete class from field_type_id. Only MeasuredField and StructField receive
	 * measurement_id; the other constructors are called without it. For example,
	 * FIELD_TYPE_BARCODE yields a BarcodeField, which is itself a TextField subclass.
	 */
	public static AppField createField(AppFieldGroup parent, int app_field_id, Integer enum_id, String field_name, String help, int field_type_id,
			int reqlevel, boolean autofill, Integer measurement_id, Integer sub_app_struct_id, Integer contact_field_id) {
		switch (field_type_id) {
		// Whole numbers, decimals and small and large texts all share the same plain text
		// implementation.
		case Consts.FIELD_TYPE_LONG: // Text Field Types
		case Consts.FIELD_TYPE_DOUBLE:
		case Consts.FIELD_TYPE_SMALL_TEXT:
		case Consts.FIELD_TYPE_LARGE_TEXT:
			return new TextField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_MEASURED_VALUE: // Measured  Field Type
			return new MeasuredField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, measurement_id, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_LOGICAL: // Yes/No Field Type
			return new LogicalField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_LARGE_RICH_TEXT: // Rich Text Field Type
			return new RichTextField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_BARCODE: // Barcode Field Type
			return new BarcodeField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_DATE: // Date Field Type
			return new DateField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_TIME: // Time Field Type
			return new TimeField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_TIMESTAMP: // Date+Time  Field Type
			return new DateTimeField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_SELECT_ONE_ITEM: // Selection Field Type
			return new SelectionField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,   sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_SELECT_MULTIPLE_ITEMS: // MultiSelection Field Type
			return new MultiSelectionField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,   sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_SMILEY: // Smiley Field Type
			return new SmileyField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		// The photo, video, voice, attachment, media and album types share one MediaField; the exact
		// type id is passed on so the subclass can tell them apart.
		case Consts.FIELD_TYPE_PHOTO: // Media Field Types
		case Consts.FIELD_TYPE_VIDEO:
		case Consts.FIELD_TYPE_VOICE:
		case Consts.FIELD_TYPE_ATTACHMENT:
		case Consts.FIELD_TYPE_MEDIA:
		case Consts.FIELD_TYPE_PHOTO_ALBUM:
		case Consts.FIELD_TYPE_MEDIA_ALBUM:
			return new MediaField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_YOUTUBE: //YoutubeField
			return new YoutubeField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_GPS: // Gps Field Type
			return new GpsField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_ORIENTATION_SENSOR: // Orientation Field Type
			return new OrientationField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_MAGNETIC_SENSOR: // Magnetic Field Type
			return new MagneticField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_STIKE_AND_DIP: // Strike and Dip
			return new StrikeAndDipField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_THEODOLITE: // Theodolite Field Type
			return new TheodoliteField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,   sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_TRACKLOG: //Tracklog
			return new TracklogField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,   sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_WEATHER: // Weather Field Type
			return new WeatherField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_OCR: // Ocr Field Type
			return new OCRField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,    sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_SIGNATURE: // Signature  Field Type
			return new SignatureField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_LABEL: // Label  Field Type
			return new LabelField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_STRUCT: // App Struct / Table  Field Type
			return new StructField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, measurement_id, sub_app_struct_id, contact_field_id);
		case Consts.FIELD_TYPE_SHARE_GROUP: // Share Group  Field Type
			return new ShareGroupField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		// Any unmatched id still produces a field object rather than null, so AppFieldGroup can
		// add the result to its list without a null check.
		default:
			return new NotImplementedField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		}
	}

	/**
	 * Shortcut that shows the plain field name with nothing appended.
	 */
	protected void setTitle(View v) {
		setTitle(v, "");
	}

	/**
	 * Looks up R.id.title inside v; if the layout has none, nothing is changed. The text is the
	 * name followed directly by the suffix, so name "Depth" with " (m)" shows "Depth (m)" with no
	 * separator added.
	 */
	protected void setTitle(View v, String additionalTitleText) {
		TextView title = (TextView) v.findViewById(R.id.title);
		if (title!=null) {
			title.setTextColor(v.getContext().getResources().getColor(R.color.app_font_color));
			title.setTypeface(MainActivity.font, Typeface.BOLD);
			title.setText(name+additionalTitleText);
		}
	}

	/**
	 * Counterpart of createWritableView, for display without editing.
	 */
	public abstract View createReadonlyView(Activity activity, Record record);

	// Text form of the field's value
	public String toString(Context activity, Record record) {
		// An empty string is passed as the default that getString falls back to.
		return record.getString(this, "");
	}

	/**
	 * Adds one checkbox row that controls whether this field is shown; subclasses can override
	 * this public method to add more rows.
	 */
	public void addPreferenceViews(final Activity a, final ArrayAdapter<AppFieldPref> arr) {
		// The key is unique per field id: appFieldId 42 gives "show_field_42". The checkbox starts
		// checked.
		final String key = "show_field_" + appFieldId;
		final AppFieldPref.CheckboxPref p = new AppFieldPref.CheckboxPref(a, "Show", "Show: " + name, key, true);
		arr.add(p);
	}

}
