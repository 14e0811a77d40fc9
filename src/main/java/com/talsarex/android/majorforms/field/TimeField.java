/*
 * Adds no behaviour of its own: the constructor hands every argument unchanged to DateTimeField,
 * which does the display and storage.
 */
package com.talsarex.android.majorforms.field;

/**
 * The time part of a DateTimeField.
 */
public class TimeField extends DateTimeField {

	public TimeField(AppFieldGroup parent, int appFieldId, Integer enumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, appFieldId, enumId, name, help, fieldTypeId, reqlevel, autofill, subAppStructId, contactFieldId);
	}

}
