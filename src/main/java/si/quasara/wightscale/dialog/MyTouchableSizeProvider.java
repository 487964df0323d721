/*
 * Holds one lazily created, process-wide minimum touchable size, stored both as an int and as a
 * square Dimension. The size is 53 pixels unless reset replaces the instance with one built from
 * another value.
 */
package si.quasara.wightscale.dialog;

import java.awt.Dimension;

/**
 * Provides the minimum size of square touchable components.
 */
class MyTouchableSizeProvider {
	private static MyTouchableSizeProvider instance;
	private int minTouchableSize;
	private static int DEFAULT_MIN_TOUCHABLE_SIZE = 53;
	private Dimension minTouchableDimensions;

	private MyTouchableSizeProvider(int minTouchableSize) {
		this.minTouchableSize = minTouchableSize;
		this.minTouchableDimensions = new Dimension(minTouchableSize, minTouchableSize);
	}

	public static MyTouchableSizeProvider getInstance() {
		if (instance == null) {
			instance = new MyTouchableSizeProvider(DEFAULT_MIN_TOUCHABLE_SIZE);
		}
		return instance;
	}

	public int getMinTouchableSize() {
		return minTouchableSize;
	}

	public Dimension getMinTouchableDimensions() {
		// The same Dimension object is returned on every call.
		return minTouchableDimensions;
	}

	/**
	 * Replaces the whole instance, so later getInstance calls see the new size, while sizes
	 * already applied to components stay as they were.
	 */
	public static void reset(int minTouchableSize) {
		instance = new MyTouchableSizeProvider(minTouchableSize);
	}
}
