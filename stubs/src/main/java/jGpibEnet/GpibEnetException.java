/* Stand-in for the jGpibEnet library, which no registry serves: only what GenericVxi11Driver calls. */
package jGpibEnet;

public class GpibEnetException extends Exception {

    public GpibEnetException(String message) {
        super(message);
    }
}
