/*
 * ErrorHandler that ignores every status string passed to it.
 */
package si.quasara.wightscale;

public class DummyErrorHandler implements ErrorHandler {
    @Override
    public void handleError(String status) {
    }
}
