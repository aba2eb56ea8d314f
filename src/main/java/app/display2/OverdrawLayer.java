package app.display2;

import android.support.v4.media.session.j_2;

/**
 * A layer that accepts a factor by which each tile shall be overdrawn.
 */
public final class OverdrawLayer extends j_2 {



  public OverdrawLayer() {
    super(19);
  }


	/**
	 * Checks that the factor by which each tile shall be overdrawn is positive,
	 * then calls {@link #b0()}.
	 */
	public void setOverdrawFactor(final double overdrawFactor) {
		// NaN passes this test because every comparison with it is false.
		if(overdrawFactor<=0) {
			throw new IllegalArgumentException("overdrawFactor must be > 0: "+overdrawFactor);
		}

		// This empty block only waits until any thread holding this layer's lock releases it.
		synchronized(this) {
		}

		b0();
	}
}
