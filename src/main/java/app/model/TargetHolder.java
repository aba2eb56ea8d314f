/*
 * Holds one RenderConfig for subclasses; setTarget replaces it while holding the object's lock.
 */
package app.model;

import app.display2.RenderConfig;

public abstract class TargetHolder {

	public RenderConfig target;
	
	public synchronized void setTarget(RenderConfig model) {
		this.target = model;
	}
	
}
