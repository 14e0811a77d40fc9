/*
 * Provides settings rows, each pairing a storage key with a view built in code and a string form
 * for saving. Each subclass builds its layout in the constructor, returns it from getView and
 * reacts to a tap on the row through onClick. It converts its state to and from either
 * "true"/"false" or an entry of a string array. AppField.addPreferenceViews adds one CheckboxPref
 * per field to an ArrayAdapter.
 */
package com.talsarex.android.majorforms.field;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talsarex.android.majorforms_1026.R;

public abstract class AppFieldPref implements View.OnClickListener {
	public final String key;

	public AppFieldPref(String key) {
		this.key = key;
	}

	public abstract View getView();

	/**
	 * The shown subclasses keep their current value when the string matches nothing they know.
	 */
	public abstract void fromDBString(String s);

	public abstract String toDBString();

	/**
	 * A title and a description are stacked on the left, with a checkbox at the right end; the
	 * text column has weight 1, so it takes whatever width the checkbox leaves.
	 */
	public static class CheckboxPref extends AppFieldPref {

		private LinearLayout ll;
		private CheckBox cb;

		public CheckboxPref(Context c, String title, String desc, String key,
				boolean defValue) {
			super(key);
			ll = new LinearLayout(c);

			LinearLayout l = new LinearLayout(c);
			l.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			llp.weight = 1;

			TextView t = new TextView(c);
			t.setGravity(Gravity.CENTER_VERTICAL);
			t.setText(title);
			l.addView(t, llp);

			TextView summary = new TextView(c);
			summary.setGravity(Gravity.CENTER_VERTICAL);
			summary.setText(desc);
			summary.setTextAppearance(c,
					android.R.style.TextAppearance_Medium);
			// Converts dp to pixels by the screen density and truncates the result: at density
			// 1.5, 10 dp becomes 15 px and the later 5 dp becomes 7 px (7.5 cut down).
			int paddingDP = 10;
			float scale = c.getResources().getDisplayMetrics().density;
			int paddingPixels = (int) (paddingDP * scale);
			summary.setPadding(paddingPixels, 0, 0, 0);
			l.addView(summary, llp);

			ll.addView(l, llp);
			cb = new CheckBox(c);
			cb.setChecked(defValue);
			ll.addView(cb);

			paddingDP = 5;
			paddingPixels = (int) (paddingDP * scale);
			ll.setPadding(paddingPixels, paddingPixels, paddingPixels,
					paddingPixels);
		}

		@Override
		public View getView() {
			return ll;
		}

		public void setChecked(boolean t) {
			cb.setChecked(t);
		}

		/**
		 * Tapping anywhere on the row toggles the box, so the whole row acts like one checkbox.
		 */
		@Override
		public void onClick(View v) {
			cb.setChecked(!cb.isChecked());
		}

		@Override
		public void fromDBString(String s) {
			if ("true".equals(s)) {
				cb.setChecked(true);
			} else if ("false".equals(s)) {
				cb.setChecked(false);
			}
		}

		@Override
		public String toDBString() {
			return cb.isChecked() ? "true" : "false";
		}
	}

	/**
	 * Two radio buttons under a title; the second button stands for true and the first for false.
	 */
	public static class TwoRadioPref extends AppFieldPref {

		private LinearLayout ll;
		private RadioButton rb1;
		private RadioButton rb2;

		public TwoRadioPref(Context c, String title, String text1, String text2,
				String key, boolean defValue) {
			super(key);
			ll = new LinearLayout(c);
			ll.setOrientation(LinearLayout.VERTICAL);

			RadioGroup rg = new RadioGroup(c);
			rg.setOrientation(LinearLayout.HORIZONTAL);
			RadioGroup.LayoutParams rlp = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.FILL_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT);
			rlp.weight = 1;

			TextView t = new TextView(c);
			t.setGravity(Gravity.CENTER_VERTICAL);
			t.setText(title);
			ll.addView(t);

			rb1 = new RadioButton(c);
			rb1.setText(text1);
			rb2 = new RadioButton(c);
			rb2.setText(text2);
			rg.addView(rb1, rlp);
			rg.addView(rb2, rlp);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.addView(rg, llp);

			float scale = c.getResources().getDisplayMetrics().density;
			int paddingDP = 5;
			int paddingPixels = (int) (paddingDP * scale);
			ll.setPadding(paddingPixels, paddingPixels, paddingPixels,
					paddingPixels);

			set(defValue);
		}

		/**
		 * Sets both buttons explicitly, so exactly one is checked even before the RadioGroup has
		 * handled any click.
		 */
		private void set(boolean t) {
			rb1.setChecked(!t);
			rb2.setChecked(t);
		}

		/**
		 * Taps on the row do nothing here; the choice is made by tapping a radio button directly.
		 */
		@Override
		public void onClick(View v) {

		}

		@Override
		public View getView() {
			return ll;
		}

		@Override
		public void fromDBString(String s) {
			if ("true".equals(s)) {
				set(true);
			} else if ("false".equals(s)) {
				set(false);
			}
		}

		/**
		 * Reads only rb2: checked gives "true", otherwise "false".
		 */
		@Override
		public String toDBString() {
			return rb2.isChecked() ? "true" : "false";
		}
	}

	/**
	 * Shows a title, a summary naming the current choice and an arrow; tapping opens a
	 * single-choice dialog. texts and dbStrings are parallel arrays indexed by selectedPosition,
	 * which starts at 0.
	 */
	public static class ListPref extends AppFieldPref {

		private int selectedPosition;
		private final String[] texts;
		private final String[] dbStrings;
		private final String title;
		private final String summary;
		private LinearLayout ll;
		private TextView summaryText;

		public ListPref(Context c, String title, String desc, String key,
				String[] texts, String[] dbStrings) {
			super(key);
			this.selectedPosition = 0;
			this.title = title;
			this.summary = desc;
			this.texts = texts;
			this.dbStrings = dbStrings;
			ll = new LinearLayout(c);

			LinearLayout l = new LinearLayout(c);
			l.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			llp.weight = 1;

			TextView t = new TextView(c);
			t.setGravity(Gravity.CENTER_VERTICAL);
			t.setText(title);
			l.addView(t, llp);

			summaryText = new TextView(c);
			summaryText.setGravity(Gravity.CENTER_VERTICAL);
			summaryText.setTextAppearance(c,
					android.R.style.TextAppearance_Medium);
			float scale = c.getResources().getDisplayMetrics().density;
			int paddingDP = 10;
			int paddingPixels = (int) (paddingDP * scale);
			summaryText.setPadding(paddingPixels, 0, 0, 0);
			l.addView(summaryText, llp);

			ll.addView(l, llp);

			ImageView iv = new ImageView(c);
			iv.setImageResource(R.drawable.button_arrow_48_48);
			ll.addView(iv);

			paddingDP = 5;
			paddingPixels = (int) (paddingDP * scale);
			ll.setPadding(paddingPixels, paddingPixels, paddingPixels,
					paddingPixels);
		}

		/**
		 * Appends the selected display text to the fixed description. The constructor never calls
		 * this, so the summary stays blank until fromDBString runs or the user picks an entry.
		 */
		private void setSummaryText() {
			summaryText.setText(summary + " " + texts[selectedPosition]);
		}

		@Override
		public void onClick(View v) {
			// The dialog opens with the current position preselected; picking an entry stores it,
			// refreshes the summary and closes the dialog at once.
			AlertDialog.Builder ab = new AlertDialog.Builder(v.getContext());
			ab.setTitle(title);
			ab.setSingleChoiceItems(texts, selectedPosition,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedPosition = which;
							setSummaryText();
							dialog.dismiss();
						}
					});
			ab.show();
		}

		@Override
		public View getView() {
			return ll;
		}

		@Override
		public void fromDBString(String s) {
			int i = 0;
			for (String s2 : this.dbStrings) {
				if (s2 != null && s2.equals(s)) {
					selectedPosition = i;
					break;
				}
				i++;
			}
			setSummaryText();
		}

		@Override
		public String toDBString() {
			// Returns the stored string that belongs to the current position.
			return (selectedPosition != -1) ? dbStrings[selectedPosition] : null;
		}
	}

}
