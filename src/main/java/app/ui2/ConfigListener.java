/*
 * Callback contract for applying a named set of settings values and for reset requests.
 */
package app.ui2;

public interface ConfigListener {
	public void applySettings(String name, boolean updatePitchLim,
			boolean updateCog4, boolean sendUpdat, boolean overridBk,
			int bkPriority, int bkPeriod);
			
	public void onReset();
}
