/* Stand-in of the host platform API (kd.bos): business exception. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
