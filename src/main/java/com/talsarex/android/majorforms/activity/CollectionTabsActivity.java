/*
 * Shows one collection as a row of tabs, each hosting a child activity: its sample list, its own
 * edit screen, and one sample list per struct field of the collection record layout. The tabs are
 * torn down and rebuilt in init, which runs on every start and, while the screen is resumed, after
 * each sync that reports items, so tab labels carry fresh sample counts. Because the tabs live
 * inside this activity group, results of activities they start arrive here and are forwarded to
 * whichever tab is current.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talsarex.android.majorforms.Consts;
import com.talsarex.android.majorforms.field.AppField;
import com.talsarex.android.majorforms.field.AppFieldGroup;
import com.talsarex.android.majorforms.field.StructField;
import com.talsarex.android.majorforms.record.FieldValue;
import com.talsarex.android.majorforms.record.LocalId;
import com.talsarex.android.majorforms.record.Record;
import com.talsarex.android.majorforms.sync.SyncService;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

public class CollectionTabsActivity extends ActivityGroup implements SyncService.SyncNotificationListener {
	private LocalId collectionId;
	private TabHost tabHost;
	private Handler handler;
	private TabWidget widget;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MainActivity.initGlobals(this);
		
		handler = new Handler();
		
		// The collection to show comes from the launching intent, and every tab intent passes this
		// id on under the same extra key.
		collectionId = Util.getLocalIdExtra(getIntent(), "collection_local_id");

		setContentView(R.layout.activity_collection_tabs);
		
		initTabHost();		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		init();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		SyncService.addSyncNotificationListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SyncService.removeSyncNotificationListener(this);
	}
	
	private void initTabHost() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		widget = (TabWidget) findViewById(android.R.id.tabs);
		// Passing the local activity manager is what lets tabs take intents as content, so addTab
		// relies on this having run in onCreate.
		tabHost.setup(getLocalActivityManager());
	}


	private void init() {
		// If the collection no longer exists in the database, the screen closes instead of
		// building tabs for it.
		if (!MainActivity.getDb().collectionExists(collectionId)) {
			finish();
			return;
		}
		
		// The selected index is saved and the selection moved to the first tab before clearing;
		// the saved index is selected again after the rebuild so the user returns to the same tab
		// position.
		int currentTab = tabHost.getCurrentTab();
		tabHost.setCurrentTab(0);

		tabHost.clearAllTabs();
		addSampleListTab();
		addCollectionTab();
		addSubsampleTabs();
				
		tabHost.setCurrentTab(currentTab);
	}

	private void addTab(String tagname, String name, Intent intent) {
		TabHost.TabSpec tab = tabHost.newTabSpec(tagname);
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, widget, false);
		final TextView title = (TextView) indicator.findViewById(R.id.title);
		title.setText(name);
		
		tab.setIndicator(indicator);
		tab.setContent(intent);
		
		tabHost.addTab(tab);
		setTabSize();
	}


	private void addSampleListTab() {
		Intent intent = new Intent(this, SampleListActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
		long count = MainActivity.getDb().getSampleCount(collectionId, null);
		addTab("samples", MainActivity.getDb().getSampleLabel(getString(R.string.default_sample_label)) + " (" + count + ")", intent);
	}

	
	private void addCollectionTab() {
		Intent intent = new Intent(this, CollectionActivity.class);
		Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
		addTab("edit", MainActivity.getDb().getCollectionLabel(getString(R.string.default_collection_label)), intent);
	}

	
	private void addSubsampleTabs() {
		for(AppFieldGroup group: MainActivity.getDb().getCollectionRecordStruct().groups) {
			for(AppField appField: group.fields) {
				// struct fields get their own sample list tab
				if(appField.fieldTypeId == Consts.FIELD_TYPE_STRUCT) {
					Intent intent = new Intent(this, SampleListActivity.class);
					Util.putLocalIdExtra(intent, "collection_local_id", collectionId);
					Record collectionRecord = MainActivity.getDb().getCachedCollection(collectionId);
					// The struct's value on the cached collection record is fetched or created so
					// the tab has a parent id to filter samples by, and its fieldValueId also
					// scopes the count shown in the label.
					FieldValue fieldValue = ((StructField)appField).getOrCreateFieldValue(collectionRecord);
					Util.putLocalIdExtra(intent, "parent_local_id", fieldValue.localId);
					long count = MainActivity.getDb().getSampleCount(collectionId, fieldValue.fieldValueId);
					addTab("app_field_" + appField.appFieldId, appField.name + " (" + count + ")", intent);
				}
			}
		}
	}

	
	private void setTabSize() {
		// Runs right after each addTab, so the last child is the indicator just added; its height
		// becomes 45 dp, e.g. 90 px at density 2.
		widget.getChildAt(widget.getChildCount()-1).getLayoutParams().height = (int) (45 * getResources().getDisplayMetrics().density);
	}

	
	@Override
	public void onSyncNotify(SyncService.SyncNotification sn) {
		// The rebuild is posted to the handler created in onCreate so it runs on the thread that
		// owns the views; a notification reporting zero items causes no rebuild.
		if(sn.numTotal()>0)
			handler.post(new Runnable() {
				@Override
				public void run() {
					MainActivity.getDb().structChanged();
					init();
				}
			});
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activities hosted in tabs deliver their results to this group, so the result is handed
		// to the current tab's own handleResult, and any other tab type falls back to the default
		// handling.
		Activity tab = getLocalActivityManager().getCurrentActivity();
		if(tab instanceof SampleListActivity) {
			((SampleListActivity)tab).handleResult(requestCode, resultCode, data);
		} else if(tab instanceof CollectionActivity) {
			((CollectionActivity)tab).handleResult(requestCode, resultCode, data);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
