/*
 * An edit-text preference that also shows its current value in a TextView placed in its row's
 * widget area. The value lives in a field, is copied into that view whenever the row is bound, and
 * setValue pushes it at once when a view already exists.
 */
package de.dortetia.aftrack.prefs;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.dortetia.aftrack.lite.R;

public class MyEditTextPreference extends EditTextPreference {

	public String value;

	public TextView widgetView;

	public MyEditTextPreference(final Context context) {
		this(context, null);
	}

	public MyEditTextPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		setWidgetLayoutResource(R.layout.preference_widget_mypreference);
	}

	public MyEditTextPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		setWidgetLayoutResource(R.layout.preference_widget_mypreference);
	}

	@Override
	public final void onBindView(final View view) {
		super.onBindView(view);

		this.widgetView = (TextView) view.findViewById(R.id.mypreference_widget);
		if (this.widgetView != null) {
			this.widgetView.setText(this.value);
		}
	}

	/**
	 * Before any row is bound, only the field changes. Once bound, the text is shown first and
	 * then listeners are asked; a refusal skips notifyChanged but keeps the new text and field.
	 */
	public final void setValue(final String value) {
		this.value = value;

		if (this.widgetView != null) {
			this.widgetView.setText(value);

			if (!callChangeListener(value)) { return; }

			notifyChanged();
		}
	}
}
