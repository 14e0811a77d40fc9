/*
 * Loads from the local database the field groups for one field kind, either for a given structure
 * id or for a null one, and answers lookups over them. The constructor reads the group ids once
 * and builds both the ordered list and the id map. Every lookup scans the groups in that order,
 * and each group's fields in the group's own order. newRecord and loadRecordFromDb pick the record
 * class from the field kind and hand it this structure and the database.
 */
package com.talsarex.android.majorforms.field;

import android.database.Cursor;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.db.DbHelper;
import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.record.AppRecord;
import com.talsarex.android.majorforms.record.CollectionRecord;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.record.SampleRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The AppStruct model.
 * This class contains groups of fields which belong to the same field kind.
 */
public class RecordStruct {
	
	public final int fieldKindId;
	public final Integer appStructId;
	public final List<AppFieldGroup> groups;
	private final LocalDatabase db;
	/**
	 * Filled after the groups are loaded, so it holds the same groups keyed by fieldGroupId.
	 */
	public final HashMap<Integer, AppFieldGroup> groupById;
	
	public static final Integer[] DATE_FIELD_IDS = {Consts.FIELD_TYPE_DATE, Consts.FIELD_TYPE_TIME, Consts.FIELD_TYPE_TIMESTAMP};
	public static final Integer[] TEXT_FIELD_IDS = {Consts.FIELD_TYPE_SMALL_TEXT, Consts.FIELD_TYPE_LARGE_TEXT, Consts.FIELD_TYPE_LARGE_RICH_TEXT, Consts.FIELD_TYPE_OCR};
	public static final Integer[] PHOTO_FIELD_IDS = {Consts.FIELD_TYPE_PHOTO, Consts.FIELD_TYPE_PHOTO_ALBUM, Consts.FIELD_TYPE_MEDIA, Consts.FIELD_TYPE_MEDIA_ALBUM};
	/**
	 * Photo and media types appear here as well as in PHOTO_FIELD_IDS, so one field can match both
	 * sets.
	 */
	public static final Integer[] ATTACHMENT_FIELD_IDS = {Consts.FIELD_TYPE_VIDEO, 
					Consts.FIELD_TYPE_VOICE, Consts.FIELD_TYPE_ATTACHMENT, Consts.FIELD_TYPE_PHOTO, Consts.FIELD_TYPE_PHOTO_ALBUM, Consts.FIELD_TYPE_MEDIA, Consts.FIELD_TYPE_MEDIA_ALBUM, Consts.FIELD_TYPE_TRACKLOG, Consts.FIELD_TYPE_SIGNATURE};

	
	public RecordStruct(int fieldKindId, Integer appStructId, LocalDatabase db){
        this.fieldKindId = fieldKindId;
        this.appStructId = appStructId;
        this.db = db;
        groups = new ArrayList<AppFieldGroup>();
	    // A null structure id is matched with "is null", since "= null" never matches in SQL.
	    // "order by 1" sorts by group id, which fixes the order of groups and so which field each
	    // getFirst lookup finds.
	    String sql =
	    	"select distinct afg.id, afg.name "+
	    	"from app_field af "+
	    	" left outer join app_field_group afg on afg.id = af.app_field_group_id "+
	    	" where af.field_kind_id = "+fieldKindId+
	        " and "+((appStructId==null)?(" app_struct_id is null "):(" app_struct_id = "+appStructId))+
	    	" order by 1 ";
        // The cursor is closed in finally, so it is released even if building a group throws.
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
        try{
	        if(cursor.moveToFirst()){
	        	do{
	        		groups.add(new AppFieldGroup(this, fieldKindId, DbHelper.getInt(cursor, 0), db));
	            }while(cursor.moveToNext());
	        }
        }finally{
        	cursor.close();
        }
        this.groupById = new HashMap<Integer, AppFieldGroup>();
        for(AppFieldGroup afg: this.groups){
        	this.groupById.put(afg.fieldGroupId, afg);
        }
	}


	public Record newRecord(){
		switch(fieldKindId){
			case Consts.FIELD_KIND_APPLICATION:
				return new AppRecord(this, db);
			case Consts.FIELD_KIND_COLLECTION:
				return new CollectionRecord(this, db);
			case Consts.FIELD_KIND_SAMPLE:
				return new SampleRecord(this, db);
		}
		// Only the three known field kinds make records; any other id fails here with an Error,
		// not a checked exception.
		throw new Error("Invalid field kind id.");
	}

	public Record loadRecordFromDb(LocalId localId){
		switch(fieldKindId){
			case Consts.FIELD_KIND_APPLICATION:
				return new AppRecord(this, localId, db);
			case Consts.FIELD_KIND_COLLECTION:
				return new CollectionRecord(this, localId, db);
			case Consts.FIELD_KIND_SAMPLE:
				return new SampleRecord(this, localId, db);
		}
		throw new Error("Invalid field kind id.");
	}
	

	
	
	/**
	 * Get the group which contains a specific field.
	 * 
	 * @param appFieldId
	 * @return AppFieldGroup which contains the field.
	 *         Null if not found.
	 */
	public AppFieldGroup getGroupOfField(int appFieldId){
		// Linear scan in which the first group whose map holds the id wins.
		for(AppFieldGroup ag: groups){
			if(ag.fieldById.containsKey(appFieldId)){
				return ag;
			}
		}
		return null;
	}
	
	/**
	 * Get a field by its ID:
	 * @param appFieldId
	 * @return AppField object, or null if not found.
	 */
	public AppField getField(int appFieldId){
		AppFieldGroup ag = getGroupOfField(appFieldId);
		if(ag!=null){
			AppField af = ag.fieldById.get(appFieldId);
			if(af!=null){
				return af;
			}
		}
		return null;
	}

	public AppField getFirstPhotoField(){
		return getFirstField(PHOTO_FIELD_IDS);
	}
	
	/**
	 * Get the first field by fieldTypeId.
	 * @param fieldTypeIds
	 * @return AppField object. 
	 */
	public AppField getFirstField(Integer ...fieldTypeIds){
		for(AppFieldGroup g: groups){
			for(AppField a: g.fields){
				// Matches on field type. With PHOTO_FIELD_IDS this returns the first photo or
				// media field in group order, or null if there is none.
				if(Arrays.asList(fieldTypeIds).contains(a.fieldTypeId)){
					return a;
				}
			}
		}
		return null;
	}
	

	/**
	 * Get all fields of the given field types.
	 * @param fieldTypeIds
	 * @return List<AppField> object. 
	 */
	public List<AppField> getFields(Integer ...fieldTypeIds){
		List<AppField> ret = new ArrayList<AppField>();
		for(AppFieldGroup g: groups){
			for(AppField a: g.fields){
				if(Arrays.asList(fieldTypeIds).contains(a.fieldTypeId)){
					ret.add(a);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Get the default field for specific purpose.
	 * @param defdisplay
	 * @return AppField object. 
	 */
	public AppField getDefField(int defdisplay){
		for(AppFieldGroup ag: groups){
			for(AppField a: ag.fields){
				// defdisplay is checked for null first, because comparing a null Integer with an
				// int would unbox it and throw.
				if(a.defdisplay!=null && a.defdisplay==defdisplay){
					return a;
				}
			}
		}
		return null;
	}
	

}
