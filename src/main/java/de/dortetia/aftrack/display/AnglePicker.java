package de.dortetia.aftrack.display;
public class AnglePicker extends android.view.View {
	public AnglePicker(android.content.Context c, android.util.AttributeSet a) { super(c, a); }
}
