package app.display2;

import org.mapsforge.map.model.common.Observable;

import org.mapsforge.core.graphics.Filter;

/**
 * Defining color and size for a single layer.
 */
public final class RenderConfig extends Observable {
	public static float unitScale = 1.f;
	
	/**
	 * Initial value of {@link #factor} for new configurations
	 */
	public static float defaultScale = 1.f;
	
	/**
	 * Global scale applied together with {@link #factor}
	 */
	public static float scale = 1.f;
	
	/**
	 * The background color, given in the Android raw color format.
	 */
	public final int color;
	
	/**
	 * Specifies which color filter shall be applied.
	 */
	public final Filter type;
	
	/**
	 * the size of a whole tile, at least {@link #step}
	 */
	public int size;
	
	/**
	 * a fixed tile size, or 0 to derive the size from the scale
	 */
	public int sizeOverride;
	
	public int innerSize;
	
	public final float ratio;
	
	public final int step;
	
	public float factor;
	
	/**
	 * Built a new render configuration with the default color, color filter and tile sizes.
	 */
	public RenderConfig() {
		super();
		this.color=0xffeeeeee;
		this.type=Filter.NONE;
		// 256 * 0.7 truncated; recalculateSize below overwrites it anyway.
		this.innerSize=179;
		this.ratio=0.7f;
		this.size=256;
		this.step=64;
		this.factor=defaultScale;
		this.recalculateSize();
	}


	/**
	 * equals and hashCode use the same fields and must be kept in step; size, sizeOverride,
	 * innerSize and factor are mutable, so the hash changes when they do.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof RenderConfig)) {
			return false;
		}

		RenderConfig other = (RenderConfig)obj;
		if (color != other.color)
			return false;
		if (type == null) {
			if (other.type != null) {
				return false;
			}
		}
		else if (!type.equals(other.type))
			return false;
		if (sizeOverride != other.sizeOverride)
			return false;
		if (innerSize != other.innerSize)
			return false;
		if (Float.floatToIntBits(ratio) != Float.floatToIntBits(other.ratio))
			return false;
		if (size != other.size)
			return false;
		if (step != other.step)
			return false;
		return Float.floatToIntBits(factor) == Float.floatToIntBits(other.factor);
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + color;
		result = prime * result + (type == null ? 0 : type.hashCode());
		result = prime * result + sizeOverride;
		result = prime * result + innerSize;
		result = prime * result + Float.floatToIntBits(ratio);
		result = prime * result + size;
		result = prime * result + step;
		result = prime * result + Float.floatToIntBits(factor);
		return result;
	}







	/**
	 * @return the factor by which everything shall be scaled (nodes, text, icons).
	 */
	public synchronized float getScale() {
		// The effective scale is this configuration's factor times the global scale.
		return factor*scale;
	}


	/**
	 * @return the whole size of a tile, usually 256
	 */
	public synchronized int getSize() {
		return size;
	}


	/**
	 * Synchronization point for concurrent readers; has no other effect.
	 */
	public synchronized void touch() {
	}


	/**
	 * Recalculate the size after a change to the scaling etc.
	 */
	public void recalculateSize() {
		// Size is rounded to a multiple of step and never below it: scale 1.3, factor 1 gives
		// 332.8, 5.2 steps, so 320 and innerSize 224; scale 0.1 gives 64.
		if(sizeOverride==0) {
			final float size0=scale*256*factor;
			size=Math.max(step, step*Math.round(size0/step));
		}
		else {
			size=sizeOverride;
		}
		innerSize=(int)(size*ratio);
	}
}
