/*
 * Checked exception for scale failures; only the message-plus-cause constructor supplies a
 * separate localized message.
 */
package si.quasara.wightscale;

public class WeightScaleException extends Exception {

    private String myLocalizedMessage;

    public WeightScaleException(String message) {
        super(message);
    }

    public WeightScaleException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Here getMessage returns the cause's toString, while getLocalizedMessage returns
     * localizedMessage; a null localizedMessage falls back to the superclass text.
     */
    public WeightScaleException(String localizedMessage, Throwable throwable) {
        super(throwable);
        myLocalizedMessage = localizedMessage;
    }

    @Override
    public String getLocalizedMessage() {
        if (myLocalizedMessage == null) {
            return super.getLocalizedMessage();
        }
        return myLocalizedMessage;
    }

}
