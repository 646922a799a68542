// Stand-in for the Kingdee Cosmic platform (kd.bos): business exception (unchecked).
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
