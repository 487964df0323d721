/*
 * Unchecked exception raised when the loaded library's checksum does not match.
 */
package si.quasara.wightscale.validation;

public class InvalidLibraryException extends RuntimeException {

    public InvalidLibraryException(String message) {
        super(message);
    }

}
