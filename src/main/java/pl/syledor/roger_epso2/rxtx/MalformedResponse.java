/*
 * Checked exception for a device reply whose content breaks the expected format, such as a card
 * buffer that does not start with 'R'.
 */
package pl.syledor.roger_epso2.rxtx;

public class MalformedResponse extends Exception {

    private static final long serialVersionUID = 1963589666571504832L;

    public MalformedResponse() {
        super();
    }

    public MalformedResponse(String message, Throwable cause) {
        super(message, cause);
    }

    public MalformedResponse(String message) {
        super(message);
    }

    public MalformedResponse(Throwable cause) {
        super(cause);
    }
}
