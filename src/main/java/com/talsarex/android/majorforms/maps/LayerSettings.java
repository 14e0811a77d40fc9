/*
 * Reads the checked layer ids from config when constructed and answers the map's queries by
 * filtering them by prefix. Plain ids serve as flags, the text after a prefix gives a type, and
 * for articles it is parsed to an integer. showDialog fetches article categories, builds one Layer
 * per choice, and on OK merges the dialog state into the checked ids. It then saves them
 * comma-joined and refreshes the flags before running onChange. checked is only ever replaced as a
 * whole, never changed in place.
 */
package com.talsarex.android.majorforms.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.talsarex.android.majorforms.activity.MainActivity;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1026.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map's layer choices, kept in config (map_layers) as the ids of the checked layers: titles,
 * wikipedia, pin_test, place:type, wallabee:type name, article:category id and
 * subarticle:subcategory id. Place and Wallabee types come from the resources, article
 * categories from the server.
 */
public class LayerSettings {
	/**
	 * The config key; its value is a comma-joined list of ids, e.g. "titles,wikipedia,article:12".
	 */
	private static final String CONFIG = "map_layers";
	/**
	 * Mirrors whether "titles" is checked; it is refreshed by each setChecked.
	 */
	public boolean showTitlesOnMap;
	private final Activity activity;
	/**
	 * volatile, so a list set by setChecked is seen by reads on other threads.
	 */
	private volatile List<String> checked;

	public LayerSettings(Activity activity) {
		this.activity = activity;
		String config = MainActivity.getDb().getConfig(CONFIG);
		// A missing or empty config means nothing is checked. Arrays.asList gives a fixed-size
		// list, which is why OK copies checked before changing it.
		setChecked(config == null || config.length() == 0 ? new ArrayList<String>() : Arrays.asList(config.split(",")));
	}

	private void setChecked(List<String> ids) {
		checked = ids;
		showTitlesOnMap = ids.contains("titles");
	}

	public boolean isWikipediaChecked() {
		return checked.contains("wikipedia");
	}

	public boolean isPinTestChecked() {
		return checked.contains("pin_test");
	}

	/**
	 * The prefix is stripped, e.g. "wallabee:X" gives "X" for the prefix "wallabee:". Ids without
	 * the prefix are skipped.
	 */
	private List<String> checkedOf(String prefix) {
		List<String> ret = new ArrayList<String>();
		for (String id : checked)
			if (id.startsWith(prefix))
				ret.add(id.substring(prefix.length()));
		return ret;
	}

	/**
	 * "article:12" gives 12. Text after the prefix that is not a whole number throws
	 * NumberFormatException.
	 */
	private Integer[] idsOf(String prefix) {
		List<Integer> ret = new ArrayList<Integer>();
		for (String id : checkedOf(prefix))
			ret.add(Integer.valueOf(id));
		return ret.toArray(new Integer[ret.size()]);
	}

	public String[] getGooglePlacesCategories() {
		return checkedOf("place:").toArray(new String[0]);
	}

	public String[] getWallabeeTypeNames() {
		return checkedOf("wallabee:").toArray(new String[0]);
	}

	public Integer[] getMajorformsTypeIds() {
		return idsOf("article:");
	}

	public Integer[] getMajorformsSubTypeIds() {
		return idsOf("subarticle:");
	}

	/**
	 * Loads the article categories, then shows the choices; OK keeps them and runs onChange.
	 * Without the server the other choices are shown and the article choices stay as they were.
	 */
	public void showDialog(final Runnable onChange) {
		try {
			JSONObject request = new JSONObject();
			request.put("action", "get_article_categories");
			// Both outcomes build the dialog through the Handler created here, which uses the
			// calling thread's looper, so showDialog must be called from a thread that has one.
			Server.sendRequestAsync(request, new Server.AsyncResponseHandler() {
				@Override
				public void onResponse(JSONObject response) {
					showDialog(response.optJSONArray("categories"), onChange);
				}

				@Override
				public void onException(Exception e) {
					// A failed request still shows the dialog, without article categories.
					showDialog(null, onChange);
				}
			}, null, new Handler());
		} catch (JSONException e) {
			// Only the puts above can throw here, so the request was never sent.
			Util.showAlert(activity, e);
		}
	}

	private void add(List<WikiLocationOverlay.Layer> layers, String id, String name) {
		WikiLocationOverlay.Layer layer = new WikiLocationOverlay.Layer();
		layer.id = id;
		layer.name = name;
		// The Layer records checked as 1 or 0.
		layer.checked = checked.contains(id) ? 1 : 0;
		layers.add(layer);
	}

	private void showDialog(JSONArray categories, final Runnable onChange) {
		final List<WikiLocationOverlay.Layer> layers = new ArrayList<WikiLocationOverlay.Layer>();
		add(layers, "titles", activity.getString(R.string.map_show_titles));
		add(layers, "wikipedia", activity.getString(R.string.map_wikipedia));
		for (String type : activity.getResources().getStringArray(R.array.map_place_types))
			add(layers, "place:" + type, activity.getString(R.string.map_places) + ": " + type);
		for (String type : activity.getResources().getStringArray(R.array.map_wallabee_types))
			add(layers, "wallabee:" + type, activity.getString(R.string.map_wallabee) + ": " + type);
		// Dialog order: titles, wikipedia, place types, Wallabee types, then each category
		// followed by its subcategories, with pin_test last.
		for (int i = 0; categories != null && i < categories.length(); i++) {
			JSONObject category = categories.optJSONObject(i);
			String name = activity.getString(R.string.map_articles) + ": " + category.optString("name");
			// optInt gives 0 for a category without an id.
			add(layers, "article:" + category.optInt("id"), name);
			JSONArray subs = category.optJSONArray("subcategories");
			for (int j = 0; subs != null && j < subs.length(); j++)
				add(layers, "subarticle:" + subs.optJSONObject(j).optInt("id"), name + " / " + subs.optJSONObject(j).optString("name"));
		}
		add(layers, "pin_test", activity.getString(R.string.map_pin_test));

		String[] names = new String[layers.size()];
		boolean[] checkedItems = new boolean[layers.size()];
		for (int i = 0; i < layers.size(); i++) {
			names[i] = layers.get(i).name;
			checkedItems[i] = layers.get(i).checked != 0;
		}
		new AlertDialog.Builder(activity).setTitle(R.string.map_layers)
				.setMultiChoiceItems(names, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Only the Layer objects change while the dialog is open, so Cancel leaves
						// checked and config untouched.
						layers.get(which).checked = isChecked ? 1 : 0;
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choices that were not listed (article categories when offline) stay
						List<String> ret = new ArrayList<String>(checked);
						for (WikiLocationOverlay.Layer layer : layers) {
							// Every listed id is removed and re-added only if checked, which moves
							// it to the end. With checked [titles, article:5] and an offline
							// dialog where titles is unchecked, the result is [article:5].
							ret.remove(layer.id);
							if (layer.checked != 0)
								ret.add(layer.id);
						}
						// Config is saved before setChecked, so storage and memory agree by the
						// time onChange runs.
						MainActivity.getDb().setConfig(CONFIG, Util.join(",", ret.toArray(new String[0])));
						setChecked(ret);
						onChange.run();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

}
