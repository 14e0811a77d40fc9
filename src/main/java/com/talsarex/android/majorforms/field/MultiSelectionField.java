/*
 * Edits and shows a field whose value is a set of choices from an enumeration stored on a record.
 * The writable view is a button labelled with the current choices. Tapping it opens a dialog with
 * a checkable list, filled through the database helper and pre-checked from the record. Only the
 * OK button writes the checked ids back to the record and relabels the button, so Cancel, Select
 * all and Select none never change the record by themselves. The read-only view shows the same
 * joined text the button uses.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.app.Dialog;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarex.android.majorforms.EnumValue;
import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms_1026.R;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectionField extends AppField {
	
	public MultiSelectionField(AppFieldGroup parent, int id, Integer appEnumId, String name, String help,
			int fieldTypeId, int reqlevel, boolean autofill, Integer subAppStructId, Integer contactFieldId) {
		super(parent, id, appEnumId, name, help, fieldTypeId, reqlevel, autofill, null, subAppStructId, contactFieldId);
	}

    @SuppressWarnings("deprecation")
	@Override
    public View createWritableView(final Activity activity, final Record r) {
    	LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_multiselect, null);
    	setTitle(ll);
        final Button btn = (Button)ll.findViewById(R.id.button);
        // The label is set once here and refreshed after each OK. It reflects the record's stored
        // choices, not the dialog's unsaved checks.
        updateButtonText(activity, r, btn);
        btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The dialog and its adapter are rebuilt on every tap, so each opening reloads the
				// choices and re-reads the record.
				final Dialog dlg = new Dialog(activity);
				dlg.setContentView(R.layout.dialog_multiselectioneditor);
		    	final ListView lv = (ListView)dlg.findViewById(R.id.multiselectioneditordialog_lv);
		    	final ArrayAdapter<EnumValue> adapter = new ArrayAdapter<EnumValue>(activity, android.R.layout.simple_list_item_multiple_choice);
		    	MainActivity.getDb().fillEnumAdapter(activity, adapter, MultiSelectionField.this, null, false);
		    	// Long lists get the fast-scroll thumb: a list of 51 entries has it, and one of 50
		    	// does not.
		    	if(adapter.getCount()>50){
		    		lv.setFastScrollEnabled(true);
		    	}
		    	lv.setAdapter(adapter);
		    	List<EnumValue> values = r.getEnums(MultiSelectionField.this, false);
		    	for(EnumValue e: values){
		    		// Finding a stored value's row relies on the adapter locating an equal
		    		// EnumValue among the loaded entries.
		    		int index = adapter.getPosition(e);
		    		lv.setItemChecked(index, true);
		    	}
		    	dlg.setTitle(activity.getString(R.string.please_select_zero_or_more_items));
				Button btnOK = (Button)dlg.findViewById(R.id.btnok);
				btnOK.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// Positions the user never touched read as false in the sparse array. Only
						// checked rows add their ids, in list order.
						SparseBooleanArray checked = lv.getCheckedItemPositions();
						List<Long> values = new ArrayList<Long>();
						for(int i=0; i<adapter.getCount(); i++){
							if(checked.get(i)){
								values.add(adapter.getItem(i).id);
							}
						}
						// Replaces the whole stored set, so checking nothing stores an empty list.
						r.setLongs(MultiSelectionField.this, values);
						updateButtonText(activity, r, btn);
						dlg.dismiss();
					}
				});

				Button btnCancel = (Button)dlg.findViewById(R.id.btncancel);
				btnCancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						dlg.dismiss();
					}
				});
				Button btnSelectAll = (Button)dlg.findViewById(R.id.btnselectall);
				btnSelectAll.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						for(int i=0; i<adapter.getCount(); i++){
							lv.setItemChecked(i, true);
						}
					}
				});
				Button btnSelectNone = (Button)dlg.findViewById(R.id.btnselectnone);
				btnSelectNone.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						for(int i=0; i<adapter.getCount(); i++){
							lv.setItemChecked(i, false);
						}
					}
				});
		    	dlg.show();
			}
        });
        return ll;
    }


	private void updateButtonText(final Activity activity, final Record r, final Button btn){
		String text = r.getEnumsAsString(this);
		// An empty string means nothing is chosen, so a prompt is shown instead of blank text.
		if(text.equals("")){
			btn.setText(activity.getString(R.string.please_select));
		}else{
			btn.setText(text);
		}
	}
            
			
    @Override
    public View createReadonlyView(final Activity activity, final Record r) {
    	LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.field_read_only_text, null);
    	setTitle(ll);
        TextView textView = (TextView)ll.findViewById(R.id.text);
        textView.setTypeface(MainActivity.font);
		textView.setText(r.getEnumsAsString(this));
        return ll;
    }
}
