/*
 * Collects the shared numeric codes of the app: field kinds, field types, requirement levels, sync
 * modes, sync error codes, sync timing and theodolite units. Other classes pass these values to
 * lookups such as getFirstField and compare against them by value, so each code within a group
 * must stay distinct and keep its number.
 */
package com.talsarex.android.majorforms;

public class Consts
{
	public static final String PUBLISHER_ID = "YOUR_PUBLISHER_ID";
	
	// Field kind
	public static final int FIELD_KIND_APPLICATION = 1;
	public static final int FIELD_KIND_COLLECTION = 2;
	public static final int FIELD_KIND_SAMPLE = 3;
	public static final int FIELD_KIND_SPECIAL_FIELD_VALUE = 100;
	
	/**
	 * Data sync timings are in milliseconds: 10000 ms is 10 seconds, with a 250 ms interval.
	 */
	public static final long DATA_SYNC_NOTIFY_AFTER_MILLIS = 10000L;
	public static final long DATA_SYNC_NOTIFY_INTERVAL_MILLIS = 250L;
	/**
	 * The media delay is a negative value, unlike the 10000 ms data delay; both intervals are 250
	 * ms.
	 */
	public static final long MEDIA_SYNC_NOTIFY_AFTER_MILLIS = -1;
	public static final long MEDIA_SYNC_NOTIFY_INTERVAL_MILLIS = 250L;
	
	// Field type
	public static final int FIELD_TYPE_LONG = 1;
	/**
	 * Field type codes are not contiguous; groups start at 1, 10, 20, 30, 40, 50 and 59, with gaps
	 * between them.
	 */
	public static final int FIELD_TYPE_DOUBLE = 5;
	public static final int FIELD_TYPE_MEASURED_VALUE = 6;
	public static final int FIELD_TYPE_SMALL_TEXT = 10; 
	public static final int FIELD_TYPE_LARGE_TEXT = 11;
	public static final int FIELD_TYPE_LOGICAL = 12;
	public static final int FIELD_TYPE_LARGE_RICH_TEXT = 13;
	public static final int FIELD_TYPE_BARCODE = 14;
	public static final int FIELD_TYPE_DATE = 20;
	public static final int FIELD_TYPE_TIME = 21;
	public static final int FIELD_TYPE_TIMESTAMP = 22;
	public static final int FIELD_TYPE_SELECT_ONE_ITEM = 30;
	public static final int FIELD_TYPE_SELECT_MULTIPLE_ITEMS = 31;
	public static final int FIELD_TYPE_SMILEY = 32;
	public static final int FIELD_TYPE_PHOTO = 40;
	public static final int FIELD_TYPE_VIDEO = 41;
	public static final int FIELD_TYPE_VOICE = 42;
	public static final int FIELD_TYPE_ATTACHMENT = 43;
	public static final int FIELD_TYPE_MEDIA = 44;
	public static final int FIELD_TYPE_PHOTO_ALBUM = 45;
	public static final int FIELD_TYPE_MEDIA_ALBUM = 46;
	public static final int FIELD_TYPE_YOUTUBE = 47;

	/**
	 * The 50s hold location, sensor and device-based field types.
	 */
	public static final int FIELD_TYPE_GPS = 50;
	public static final int FIELD_TYPE_ORIENTATION_SENSOR = 51;
	public static final int FIELD_TYPE_MAGNETIC_SENSOR = 52;
	public static final int FIELD_TYPE_STIKE_AND_DIP = 53;
	public static final int FIELD_TYPE_THEODOLITE = 54;
	public static final int FIELD_TYPE_TRACKLOG = 55;
	public static final int FIELD_TYPE_WEATHER = 56;
	public static final int FIELD_TYPE_OCR = 57;
	public static final int FIELD_TYPE_SIGNATURE = 58;
	public static final int FIELD_TYPE_LABEL = 59;
	public static final int FIELD_TYPE_STRUCT = 61;
	public static final int FIELD_TYPE_SHARE_GROUP = 62;
	
	// Requirement level
	public static final int REQLEVEL_MANDATORY = 1;
	public static final int REQLEVEL_DESIRED = 2;
	public static final int REQLEVEL_OPTIONAL = 3;
	
	// Sync mode
	public static final int SYNC_MODE_FINISHED = 0;
	public static final int SYNC_MODE_STARTED = 1;
	public static final int SYNC_MODE_PENDING_FINISH = 2;
	public static final int SYNC_MODE_STRUCT = 3;
	
	// Sync Error code
	public static final int SYNC_ERROR_SUCCESS = 0; 
	public static final int SYNC_ERROR_INVALID_APP = 1;
	public static final int SYNC_ERROR_INVALID_PROFILE = 2;
	public static final int SYNC_ERROR_INVALID_LOIGN = 3;
	public static final int SYNC_ERROR_LOGIN_FAILED = 4;
	public static final int SYNC_ERROR_INTERNAL_SQL = 100;
	
	// Number of seconds, how often data will be synchronized
	public static final long SYNC_DATA_MIN_INTERVAL_SECONDS = 50;
	/**
	 * 90*60 gives 5400 seconds, which is 90 minutes; the media default uses the same value.
	 */
	public static final long SYNC_DATA_DEF_INTERVAL_SECONDS = 90*60;
	public static final long SYNC_MEDIA_MIN_INTERVAL_SECONDS = 50;
	public static final long SYNC_MEDIA_DEF_INTERVAL_SECONDS = 90*60;
	
	// Constants for Theodolite
	public static final int UNIT_THEODOLITE_METER = 0;
	public static final int UNIT_THEODOLITE_FEET = 1;
}
