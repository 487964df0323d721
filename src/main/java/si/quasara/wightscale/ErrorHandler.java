/*
 * Callback that a scale is given at init to report a status string.
 */
package si.quasara.wightscale;

public interface ErrorHandler {

    void handleError(String status);
}
