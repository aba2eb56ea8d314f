package app.display2;

import app.thread.ThreadPriority;
import util.StringUtils;
import util.TileMath;

/**
 * Responsible for animating between two zoom levels in map navigation.
 *
 */
public final class AnimationThread extends Thread {
	/**
	 * With 15 ms frames, one animation runs for about 17 frames.
	 */
	private static final int DURATION=250;//how long to animate one single step
	
	public final ValueLayer layer;
	
	/**
	 * the number of remaining steps for moving the offset
	 */
	public int steps;
	
	public boolean animated;
	public double delta;
	public double value0;
	public long time1, time2;
	
	public AnimationThread(final ValueLayer layer) {
		super();
		this.layer=layer;
	}
	
	
	
	public void step() throws InterruptedException {
		if(steps!=0) {
			final double previousZoomLevel = TileMath.yToPixel(layer.offsetY, 0);
			final double previousCenterX = TileMath.xToPixel(layer.offsetX, 0);
			final double dy = StringUtils.scaleValue(steps, steps, steps,
				Math.abs(0.0-previousZoomLevel), steps);
			final double dx = StringUtils.scaleValue(steps, steps, steps,
				Math.abs(0.0-previousCenterX), steps);
			// Signs point back towards zero; they are 0 when the value is already there.
			final double sy=Math.signum(previousZoomLevel-0.0);
			final double sx=Math.signum(previousCenterX-0.0);
			
			// Decremented before the move, so the loop stops once steps reaches 0.
			steps--;
			synchronized(layer) {
				//move the offset in pixel space, kept within the map
				final long mapSize = TileMath.getMapSize(layer.zoomLevel, layer.config.getSize());
				final double pixelY = TileMath.yToPixel(layer.offsetY, mapSize) - dy*sy;
				final double pixelX = TileMath.xToPixel(layer.offsetX, mapSize) - dx*sx;
				// Both pixel positions are clamped to [0, mapSize] before converting back.
				final double clampedY = Math.min(Math.max(0.0, pixelY), mapSize);
				final double newX = TileMath.pixelToX(Math.min(Math.max(0.0, pixelX), mapSize), mapSize);
				final double newY = TileMath.pixelToY(clampedY, mapSize);
				layer.offsetX = newX;
				layer.offsetY = newY;
				// Calling this with the unchanged level restarts the zoom animation towards
				// 2^zoomLevel.
				layer.setZoomLevel(layer.zoomLevel);
			}
			layer.notifyObservers();
		}
		
		if (animated) {
			final long time = System.currentTimeMillis();
			final double d, v0;
			final long t1, t2;
			synchronized(this) {d=delta; v0=value0; t1=time1; t2=time2;}
			// At the end the target is set exactly to value0 + delta, so rounding in progress
			// never leaves it short.
			if(time>=t2) {
				animated=false;
				layer.setTarget(d+v0);
				layer.sync();
			}
			else {
				// Example: 100 ms after time1 progress is 0.4; with value0 1 and delta 2 the
				// target becomes 1.8.
				final float progress = (System.currentTimeMillis()-t1)/(float)DURATION;
				layer.setTarget(d*progress+v0);
			}
		}
		sleep(15);//frame length in ms
	}

	
	/**
	 * Cancel this thread immediately.
	 */
	public void cancel() {
		synchronized (this) {
			super.interrupt();
		}
	}


	/**
	 * Waits until there is something to animate and runs single steps until interrupted.
	 */
	public void loop() {
		setName(AnimationThread.class.getSimpleName());
		setPriority(ThreadPriority.ABOVE_NORMAL.value);
		while(!isInterrupted()) {
			synchronized(this) {
				while(!isInterrupted() && !(steps>0 || animated)){
					// An interrupt during wait clears the flag; cancel sets it again so the outer
					// loop exits.
					try {this.wait();}catch(final InterruptedException e) {cancel();}//wait for next update
				}
			}
			if(isInterrupted()) break;
			try {step();} catch(final InterruptedException i) {cancel();}
		}
	}
	
	
	/**
	 * Start a one-time animation from a given to a given scale factor.
	 * @param a0 the start value
	 * @param aMax the end value
	 */
	public void animateTo(final double a0, final double aMax) {
		synchronized(this) {
			this.value0 = a0;
			this.delta = aMax-a0;
			this.animated=true;
			this.time1 = System.currentTimeMillis();
			this.time2 = time1+DURATION;
			this.notify();
		}
	}

	
	
	@Override
	public void interrupt() {
		cancel();
	}


	@Override
	public void run() {
		loop();
	}
}
