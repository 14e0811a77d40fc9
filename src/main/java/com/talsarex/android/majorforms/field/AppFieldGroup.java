/*
 * Loads one group of fields for a record structure. It first reads the group name, then queries
 * the app_field rows that match the field kind, the group and the structure's appStructId, ordered
 * by the sort column, and turns each row into an AppField through AppField.createField. The list
 * keeps that order, and fieldById indexes the same objects by appFieldId.
 */
package com.talsarex.android.majorforms.field;

import android.database.Cursor;

import com.talsarex.android.majorforms.db.DbHelper;
import com.talsarex.android.majorforms.db.LocalDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A named group of app fields, loaded from the local database.
 */
public class AppFieldGroup {
	public final RecordStruct parent;
	public final Integer fieldGroupId;
	public final String name;
	public final List<AppField> fields;
	public final HashMap<Integer,AppField> fieldById;
	
	
	public AppFieldGroup(RecordStruct parent, int field_kind_id, Integer app_field_group_id, LocalDatabase ldb){
		this.parent=parent;
		this.fieldGroupId=app_field_group_id;
		fields=new ArrayList<AppField>();
		String grpw;
		// A null or a zero group id both mean fields without a group: the name stays empty and the
		// query matches app_field_group_id is null.
		if (app_field_group_id==null || app_field_group_id==0) {
			name="";
			grpw=" is null ";
		}  else {
			name = ldb.getQueryValueString("select name from app_field_group where id="+app_field_group_id);
			grpw=" = "+app_field_group_id;
		}
		// The struct filter mirrors the group filter: a null appStructId selects rows whose
		// app_struct_id is null.
		Cursor c=ldb.getReadableDatabase().rawQuery(
			"select id,field_type_id,enum_id,name,help,reqlevel,autofill,  measurement_id, sub_app_struct_id, defdisplay, contact_field_id"
		+" from app_field "
		+" where field_kind_id = "+field_kind_id
		+" and app_field_group_id "+grpw+" and " + ( parent.appStructId==null? " app_struct_id is null " : " app_struct_id = " + parent.appStructId ) +" order by sort ",null);
		try{
			if(c.moveToFirst()){
				do{
					
					int app_field_id=c.getInt(0);
					int field_type_id=c.getInt(1);
					
					// Read with plain getInt, unlike columns 7 to 10, which go through
					// DbHelper.getInt and come back as Integer.
					int app_enum_id = c.getInt(2);
					String field_name = DbHelper.getString(c,3);
					String help = DbHelper.getString(c,4);
					
					int reqlevel = c.getInt(5);
					boolean autofill = c.getInt(6) != 0;
					
					Integer measurement_id = DbHelper.getInt(c, 7);
					Integer sub_app_struct_id = DbHelper.getInt(c, 8);
					Integer contact_field_id = DbHelper.getInt(c, 10);
					
					AppField f = AppField.createField(this, app_field_id, app_enum_id, field_name, help, field_type_id, reqlevel, autofill,measurement_id, sub_app_struct_id, contact_field_id);
					// Column 9 is set after construction because createField takes no defdisplay
					// argument.
					f.defdisplay = DbHelper.getInt(c, 9);
					fields.add(f);
				}while (c.moveToNext());
			}
		} finally{
			c.close();
		}

		// Built after the cursor loop; if two rows share an id, put keeps the later one.
		fieldById=new HashMap<Integer, AppField>();
		for (AppField af:fields){
			fieldById.put(af.appFieldId, af);
		}
		
	}
	



}
