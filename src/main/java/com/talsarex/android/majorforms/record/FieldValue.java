package com.talsarex.android.majorforms.record;

import android.location.Location;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.GpsField;
import com.talsarex.android.majorforms.util.Util;

import java.util.Calendar;

/**
 * One value of a field within a record. It keeps the loaded orig_* values so that isModified can
 * compare the current values against them.
 */
public class FieldValue {
	public final Record parent;
	public final AppField appField;
	public LocalId localId;
	public Long fieldValueId;
	
	// Field values (TODO: switch to Object type)
    protected String text_value;
	protected Long long_value;
	protected Double double_value;
	protected Integer measurement_unit_id=null; // TODO: what if measurement_unit is not defined
	protected String modified;
	protected String orig_text_value;
	protected Long orig_long_value;
	protected Double orig_double_value;
	protected Integer orig_measurement_unit_id=null; // TODO: what if measurement_unit is not defined
	protected boolean force_modified;
	
	// Is this value deleted? (Applies to multi-valued fields only.)
	protected boolean deleted;

	// Constructor when user adds new field value for his record
	public FieldValue(Record parent,AppField appField)
	{
		this.parent=parent;
		this.modified=Util.calendarToString(Calendar.getInstance());
		this.appField=appField;
		this.deleted=false;
		
		// Autofill runs before force_modified is set, and changed() refreshes the timestamp after
		// any value autoFill assigned.
		if (appField.autofill)
		{
			// Call changed(), because autofill may change field values.
			autoFill();
			changed();
		}
		
		// Newly added subform item always counts as modified record.
		if (appField.subAppStructId!=null)
			setForceModified(true);
	}
	
	public void setForceModified(boolean value)
	{
		this.force_modified = value;
		changed();
	}
	
	// Constructor when reading from db
	public FieldValue(Record parent,AppField appField,long fieldValueId,LocalId localId,String text_value,Long long_value,Double double_value,Integer measurement_unit_id,String modified)
	{
		this.parent=parent;
		this.fieldValueId=fieldValueId;
		this.appField=appField;
		this.localId=localId;
		this.deleted=false;
		this.text_value=text_value;
		this.long_value=long_value;
		this.double_value=double_value;
		this.measurement_unit_id=measurement_unit_id;
		this.modified=modified;
		this.orig_text_value=text_value;
		this.orig_long_value=long_value;
		this.orig_double_value=double_value;
		this.orig_measurement_unit_id=measurement_unit_id;
	}
	
	// Constructor when copying
	public FieldValue(FieldValue fieldValue)
	{
		// The ids are cleared so that the copy is stored as a new row rather than overwriting the
		// source value.
		this.localId = null;
		this.fieldValueId = null;
		this.parent = fieldValue.parent;
		this.appField = fieldValue.appField;
		this.text_value = fieldValue.text_value;
		this.long_value = fieldValue.long_value;
		this.double_value = fieldValue.double_value;
		this.measurement_unit_id = fieldValue.measurement_unit_id;
		this.modified = null;
		this.orig_text_value = fieldValue.orig_text_value;
		this.orig_long_value = fieldValue.orig_long_value;
		this.orig_double_value = fieldValue.orig_double_value;
		this.orig_measurement_unit_id = fieldValue.orig_measurement_unit_id;
		// Ensure that copied Record is always saved (modified is set). 
		this.force_modified = true;
		this.deleted = false;
		changed();
	}
	
	/**
	 * Fills in a default for field type ids 12, 20-22 and 50. Any other type is left untouched.
	 */
	protected void autoFill()
	{
		switch (this.appField.fieldTypeId)
		{
		case Consts.FIELD_TYPE_LOGICAL:
			// checkbox
			// when automatically checked, it will be turned on (don't turn off when unchecked)
			long_value = 1L;
			break;
		case Consts.FIELD_TYPE_DATE:
		case Consts.FIELD_TYPE_TIME:
		case Consts.FIELD_TYPE_TIMESTAMP:
		{
			// date/datetime/time
			// current date or current time
			text_value = Util.calendarToString(Calendar.getInstance());
			break;
		}
		case Consts.FIELD_TYPE_GPS:
			// gps field
			// current location 
				{
				// Get last known location, if possible. 
				Location lastKnownLocation = MainActivity.gpsManager.getLastKnownLocation(10);
				// With no last known location the GPS value stays null, so isSet may still return
				// false.
				if (lastKnownLocation != null)
					setLocation(lastKnownLocation);
				break;
				}
		default:
			// no autofill
		}
	}
	
	protected void changed()
	{
		// Every setter ends here, so the modified timestamp always reflects the time of the last
		// change, even when the same value is written again.
		modified=Util.calendarToString(Calendar.getInstance());
	}
	
	public String getString()
	{
		return text_value;
	}
	public void setString(String stringValue)
	{
		text_value=stringValue;
		changed();
	}
	
	public Long getLong()
	{
		return long_value;
	}
	public void setLong(Long longValue)
	{
		long_value=longValue;
		changed();
	}
	
	public Double getDouble()
	{
		return double_value;
	}
	public void setDouble(Double doubleValue)
	{
		double_value=doubleValue;
		changed();
	}
	
	public Integer getMeasurementUnitId()
	{
		return measurement_unit_id;
	}
	public void setMeasurementUnitId(Integer measurement_unit_id)
	{
		this.measurement_unit_id=measurement_unit_id;
		changed();
	}

	public Calendar getCalendar()
	{
		return Util.stringToCalendar(text_value);
	}
	public void setCalendar(Calendar calendarValue)
	{
		text_value=Util.calendarToString(calendarValue);
		changed();
	}
	
	public void setLocation(Location location)
	{
		text_value=GpsField.locationToDbStringJSON(location);
		changed();
	}

	public boolean isModified()
	{
		return
				force_modified ||
				Util.differ(text_value, orig_text_value) ||
				Util.differ(long_value, orig_long_value) ||
				Util.differ(double_value, orig_double_value) ||
				Util.differ(measurement_unit_id, orig_measurement_unit_id);
	}
	
	public String getModified()
	{
		return modified;
	}
	public void clear()
	{
		setString(null);
		setLong(null);
		setDouble(null);
		setMeasurementUnitId(null);
	}
	public boolean isSet()
	{
		// The measurement unit alone does not count as a set value.
		return (text_value!=null || long_value!=null || double_value!=null);
	}
	public void delete()
	{
		// Only multivalued field types can be deleted
		if (appField.fieldTypeId!=Consts.FIELD_TYPE_SELECT_MULTIPLE_ITEMS && appField.fieldTypeId!=Consts.FIELD_TYPE_TRACKLOG)
			throw new Error("FieldValue.delete() must be called on multivalued field.");
		// This only marks the value as deleted. Removing the row is left to whoever persists the
		// record.
		this.deleted=true;
	}
	public boolean isDeleted()
	{
		return deleted;
	}
}
