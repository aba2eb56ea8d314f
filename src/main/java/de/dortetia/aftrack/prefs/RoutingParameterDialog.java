package de.dortetia.aftrack.prefs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;

import routing.RoutingParam;

/**
 * In-app editor for the parameters of one routing profile, started by RoutingPrefs.loadProfile
 * with request 116. Extras in: "PROFILE" (file name, shown as title), "PROFILE_HASH", "PARAMS"
 * (the RoutingParam list) and "PARAMS_VALUES" (values saved earlier as "name=value&name=value", or
 * null). Leaving the screen returns RESULT_OK with "PROFILE", "PROFILE_HASH" and the edited
 * "PARAMS_VALUES". Nothing is written to the preferences here; RoutingPrefs stores the result.
 */
public class RoutingParameterDialog extends AppCompatActivity {

	/** The parameters shown; the preference listeners write the edited values into them. */
	public ArrayList<RoutingParam> params;

	@SuppressWarnings("unchecked")
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		Intent intent = getIntent();
		params = (ArrayList<RoutingParam>) (savedInstanceState != null ? savedInstanceState.getSerializable("PARAMS") : intent.getSerializableExtra("PARAMS"));
		if (params == null) params = new ArrayList<RoutingParam>();
		if (savedInstanceState == null) applyValues(params, intent.getStringExtra("PARAMS_VALUES"));
		super.onCreate(savedInstanceState);
		if (intent.getStringExtra("PROFILE") != null) setTitle(intent.getStringExtra("PROFILE"));
		if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ParameterFragment()).commit();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("PARAMS", params);
	}

	/** Every way out of the screen hands the edited values back. */
	@Override
	public void finish() {
		Intent intent = getIntent();
		Intent result = new Intent();
		result.putExtra("PROFILE", intent.getStringExtra("PROFILE"));
		result.putExtra("PROFILE_HASH", intent.getStringExtra("PROFILE_HASH"));
		result.putExtra("PARAMS_VALUES", joinValues(params));
		setResult(RESULT_OK, result);
		super.finish();
	}

	/** Overwrites the values of the named parameters from "name=value&name=value". */
	public static void applyValues(ArrayList<RoutingParam> params, String values) {
		if (values == null) return;
		for (String pair : values.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			String name = pair.substring(0, eq);
			for (RoutingParam p : params) {
				if (name.equals(p.name)) p.value = pair.substring(eq + 1);
			}
		}
	}

	/** "name=value&name=value" of every parameter that has a value. */
	public static String joinValues(ArrayList<RoutingParam> params) {
		StringBuilder sb = new StringBuilder();
		for (RoutingParam p : params) {
			if (p.value == null) continue;
			if (sb.length() > 0) sb.append('&');
			sb.append(p.name).append('=').append(p.value);
		}
		return sb.toString();
	}

	/**
	 * One preference per parameter: a check box for "boolean", a list for a choice type such as
	 * "[0=none, 1=auto]", a text field for anything else. None of them is persisted.
	 */
	public static class ParameterFragment extends PreferenceFragmentCompat {
		@Override
		public final void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
			Context context = getPreferenceManager().getContext();
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
			setPreferenceScreen(screen);
			ArrayList<RoutingParam> params = ((RoutingParameterDialog) requireActivity()).params;
			for (RoutingParam p : params) {
				String type = p.type == null ? "" : p.type.trim();
				if (type.equals("boolean")) {
					CheckBoxPreference cb = new CheckBoxPreference(context);
					cb.setPersistent(false);
					cb.setTitle(p.description);
					cb.setSummary(p.name);
					cb.setChecked("true".equals(p.value) || "1".equals(p.value));
					cb.setOnPreferenceClickListener(new AisItemListener(p));
					screen.addPreference(cb);
				} else if (type.startsWith("[") && type.endsWith("]")) {
					String[] items = type.substring(1, type.length() - 1).split(",");
					String[] entries = new String[items.length];
					String[] values = new String[items.length];
					for (int i = 0; i < items.length; i++) {
						String item = items[i].trim();
						int eq = item.indexOf('=');
						values[i] = eq < 0 ? Integer.toString(i) : item.substring(0, eq).trim();
						entries[i] = eq < 0 ? item : item.substring(eq + 1).trim();
					}
					ListPreference lp = new ListPreference(context);
					lp.setPersistent(false);
					lp.setEntries(entries);
					lp.setEntryValues(values);
					lp.setDialogTitle(p.description);
					lp.setSummary(p.name);
					lp.setValue(p.value);
					int index = lp.findIndexOfValue(p.value);
					lp.setTitle(index < 0 ? p.description : p.description + ": " + entries[index]);
					// The listener reads the chosen value as an index into entries, as the
					// profiles number their choices from 0.
					lp.setOnPreferenceChangeListener(new ListChangeListener(p, lp, entries));
					screen.addPreference(lp);
				} else {
					EditTextPreference et = new EditTextPreference(context);
					et.setPersistent(false);
					et.setText(p.value);
					et.setTitle(p.description + ": " + p.value);
					et.setDialogTitle(p.description);
					et.setSummary(p.name);
					et.setOnPreferenceChangeListener(new DockTouchListener(p, et));
					screen.addPreference(et);
				}
			}
		}
	}
}
