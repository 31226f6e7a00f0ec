/* Stand-in for the jGpibEnet library, which no registry serves: only what GenericVxi11Driver calls. */
package jGpibEnet.controllers;

import jGpibEnet.GpibEnetException;

public interface ControllerIfc {

    /**
     * The TCP port of the VXI-11 core channel that the host publishes now.
     */
    int getCoreChanPortNum() throws GpibEnetException;

    /**
     * The name put before ",&lt;gpib address&gt;" in a device string.
     */
    String getInterfaceName();
}
