package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

/**
 * Base of every form field: holds the metadata of one app_field row and builds a writable and a
 * read-only view for a record.
 */
public abstract class AppField {

	public final AppFieldGroup parent;
	public final int		appFieldId;
	public final Integer 	enumId;
	public final String name;
	public final String help;
	public final int		reqlevel;
	public final Integer        measurementId; //<-- used by Struct and Measured field types
	public final boolean autofill;

	public final Integer subAppStructId;
	public final Integer contactFieldId;
	public final int fieldTypeId;
	/**
	 * Left mutable because it is filled in after construction from the defdisplay column; it may
	 * be null.
	 */
	public Integer defdisplay;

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

	public abstract View createWritableView(final Activity activity, Record record);

	/**
	 * Default does nothing; fields that launch another activity override this to take the result
	 * back into the record.
	 */
	public void onActivityResult(Activity activity, Record record, Intent data) {

	}

	/**
	 * Maps field_type_id to the concrete field class. Only MeasuredField and StructField receive
	 * measurement_id; the others drop it. Any id not listed here, such as 60, falls through to
	 * NotImplementedField instead of failing.
	 */
	public static AppField createField(AppFieldGroup parent, int app_field_id, Integer enum_id, String field_name, String help, int field_type_id,
			int reqlevel, boolean autofill, Integer measurement_id, Integer sub_app_struct_id, Integer contact_field_id) {
		switch (field_type_id) {
		// Ids 1, 5, 10 and 11 all share the same plain text implementation.
		case 1: // Text Field Types
		case 5:
		case 10:
		case 11:
			return new TextField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case 6: // Measured  Field Type
			return new MeasuredField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, measurement_id, sub_app_struct_id, contact_field_id);
		case 12: // Yes/No Field Type
			return new LogicalField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case 13: // Rich Text Field Type
			return new RichTextField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case 14: // Barcode Field Type
			return new BarcodeField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		case 20: // Date Field Type
			return new DateField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case 21: // Time Field Type
			return new TimeField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case 22: // Date+Time  Field Type
			return new DateTimeField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case 30: // Selection Field Type
			return new SelectionField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,   sub_app_struct_id, contact_field_id);
		case 31: // MultiSelection Field Type
			return new MultiSelectionField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,   sub_app_struct_id, contact_field_id);
		case 32: // Smiley Field Type
			return new SmileyField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		// Ids 40 through 46 share one MediaField; the exact type id is passed on so the subclass
		// can tell them apart.
		case 40: // Media Field Types
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
			return new MediaField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case 47: //YoutubeField
			return new YoutubeField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case 50: // Gps Field Type
			return new GpsField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case 51: // Orientation Field Type
			return new OrientationField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case 52: // Magnetic Field Type
			return new MagneticField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		case 53: // Strike and Dip
			return new StrikeAndDipField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, sub_app_struct_id, contact_field_id);
		case 54: // Theodolite Field Type
			return new TheodoliteField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,   sub_app_struct_id, contact_field_id);
		case 55: //Tracklog
			return new TracklogField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,   sub_app_struct_id, contact_field_id);
		case 56: // Weather Field Type
			return new WeatherField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		case 57: // Ocr Field Type
			return new OCRField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,    sub_app_struct_id, contact_field_id);
		case 58: // Signature  Field Type
			return new SignatureField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		case 59: // Label  Field Type
			return new LabelField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		case 61: // App Struct / Table  Field Type
			return new StructField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill, measurement_id, sub_app_struct_id, contact_field_id);
		case 62: // Share Group  Field Type
			return new ShareGroupField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		default:
			return new NotImplementedField(parent, app_field_id, enum_id, field_name, help, field_type_id, reqlevel, autofill,  sub_app_struct_id, contact_field_id);
		}
	}

	protected void setTitle(View v) {
		setTitle(v, "");
	}

	/**
	 * Layouts without an R.id.title view are left untouched, so a field may inflate a layout that
	 * has no title.
	 */
	protected void setTitle(View v, String additionalTitleText) {
		TextView title = (TextView) v.findViewById(R.id.title);
		if (title!=null) {
			title.setTextColor(v.getContext().getResources().getColor(R.color.app_font_color));
			title.setTypeface(MainActivity.font, Typeface.BOLD);
			// The suffix is appended with no separator, so the caller must supply any leading
			// space.
			title.setText(name+additionalTitleText);
		}
	}

	public abstract View createReadonlyView(Activity activity, Record record);

	// Text form of the field's value
	public String toString(Context activity, Record record) {
		return record.getString(this, "");
	}

	/**
	 * Adds a "Show" checkbox keyed "show_field_<appFieldId>", e.g. "show_field_42", defaulting to
	 * shown.
	 */
	public void addPreferenceViews(final Activity a, final ArrayAdapter<AppFieldPref> arr) {
		final String key = "show_field_" + appFieldId;
		final AppFieldPref.CheckboxPref p = new AppFieldPref.CheckboxPref(a, "Show", "Show: " + name, key, true);
		arr.add(p);
	}

}
