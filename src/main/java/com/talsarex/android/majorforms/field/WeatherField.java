package com.talsarex.android.majorforms.field;

/**
 * The weather as the user enters it: a plain text field.
 */
public class WeatherField extends TextField {

	/**
	 * Passes every argument to TextField unchanged; only the type differs.
	 */
	public WeatherField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, subAppStructId, contactFieldId);
	}

}
