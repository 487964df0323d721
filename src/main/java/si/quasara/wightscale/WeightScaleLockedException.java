/*
 * Checked exception with no message or state; callers react to its type alone.
 */
package si.quasara.wightscale;

public class WeightScaleLockedException extends Exception {

}
