package app.display2;

import org.mapsforge.map.model.common.Observable;

/**
 * Holds an offset, a zoom level and a target value that is animated by an {@link AnimationThread}.
 */
public final class ValueLayer extends Observable implements Callback {
	public final RenderConfig config;

	public double offsetX, offsetY;
	public byte zoomLevel;
	public byte maxZoom;
	public double target;
	public final AnimationThread animator;
	
	
	public ValueLayer(final RenderConfig config) {
		super();
		this.config = config;
		// Only the cap at 127 applies until maxZoom is lowered.
		this.maxZoom = Byte.MAX_VALUE;
		this.animator=new AnimationThread(this);
		// The thread starts here and idles until animateTo or steps give it work.
		animator.start();//waits until there is something to animate
	}
	
	
	/**
	 * Synchronize with concurrent access to this layer, e.g. by the {@link #animator}.
	 */
	public void sync() {
		synchronized(this) {}
	}
	
	
	public void setTarget(final double target) {
		synchronized(this) {
			this.target=target;
		}
		this.notifyObservers();
	}


	/**
	 * Sets the zoom level, limited to [0, {@link #maxZoom}], and animates the target to 2^zoomLevel.
	 * @param zoomLevel
	 */
	public void setZoomLevel(int zoomLevel) {
		// Example: level 20 with maxZoom 18 becomes 18; -3 becomes 0.
		this.zoomLevel = (byte) Math.max(Math.min(zoomLevel, maxZoom), 0);
		final double target;
		synchronized(this) {
			target=this.target;
		}
		// Animates from the current target to 2^level, e.g. level 3 gives 8.0.
		animator.animateTo(target, Math.pow(2, this.zoomLevel));
	}

}
