// Stand-in for the host platform's KDException: the unchecked base error of the platform.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }
}
