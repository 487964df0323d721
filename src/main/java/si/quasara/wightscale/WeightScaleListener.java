/*
 * Callback handed each Scale.Result delivered through eventReceived.
 */
package si.quasara.wightscale;

public interface WeightScaleListener {
	public void eventReceived(Scale.Result r);

}
