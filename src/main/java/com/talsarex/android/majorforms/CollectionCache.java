/*
 * Holds the ordered record ids of one collection view and turns each id into a Record only when
 * asked, by looking it up in the database cache under the struct's appStructId. Callers walk
 * recordIds by index or by id, and no Record is stored in this object.
 */
package com.talsarex.android.majorforms;

import com.talsarex.android.majorforms.db.LocalDatabase;
import com.talsarex.android.majorforms.field.RecordStruct;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;

import java.util.List;

public class CollectionCache {
	public final LocalId id;
	public final Long parentFieldValueId;
	public final Integer sortByAppFieldId;

	private final RecordStruct recordStruct;
	public final List<LocalId> recordIds;

	private final LocalDatabase db;
	
	public CollectionCache(final LocalId id, final Long parentFieldValueId, final Integer sortByAppFieldId, 
			final RecordStruct recordStruct, final List<LocalId> recordIds, final LocalDatabase db) {

		this.id = id;
		this.parentFieldValueId = parentFieldValueId;
		this.sortByAppFieldId = sortByAppFieldId;
		this.recordStruct = recordStruct;
		this.recordIds = recordIds;
		this.db = db;
	}

    /**
     * Each call goes to db.getCachedSample, so what comes back depends on the database's cache and
     * not on any state kept here.
     */
    public Record get(final LocalId local_id) {		
		return db.getCachedSample(local_id, recordStruct.appStructId);		
	}

    /**
     * The index must be within recordIds' bounds; a null entry in the list gives null without a
     * database lookup.
     */
    public Record getAt(final int index) {
    	final LocalId local_id = recordIds.get(index);
    	if (local_id != null)
    		return get(local_id);
    	else
    		return null;
    }    
}
