/*
 * Checked exception signalling that communication with the device timed out.
 */
package pl.syledor.roger_epso2.rxtx;

public class CommunicationTimeoutException extends Exception {

    private static final long serialVersionUID = -1214890893694786663L;

}
