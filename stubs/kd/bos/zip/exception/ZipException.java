/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.zip.exception;

public class ZipException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZipException(String message) {
        super(message);
    }

    public ZipException(Throwable cause) {
        super(cause);
    }
}
