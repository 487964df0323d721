/*
 * Thrown when a weighing yields no result. It extends Throwable, so catch (Exception) blocks do
 * not catch it.
 */
package si.quasara.wightscale;

public class NoResultException extends Throwable {
}
