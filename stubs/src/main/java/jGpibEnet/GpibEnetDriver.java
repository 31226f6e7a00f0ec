/* Stand-in for the jGpibEnet library, which no registry serves: only what GenericVxi11Driver calls. */
package jGpibEnet;

import jGpibEnet.controllers.ControllerType;

/**
 * Holds the LAN/GPIB controller a driver talks to. A null address means this machine.
 */
public class GpibEnetDriver {

    private final ControllerType controllerType;
    private final String ipAddress;
    /**
     * Milliseconds the controller may take to reach the host.
     */
    private final int commTimeoutParam = 5000;

    public GpibEnetDriver(String ipAddress) {
        this(ControllerType.ICS8065, ipAddress);
    }

    public GpibEnetDriver(ControllerType controllerType, String ipAddress) {
        this.controllerType = controllerType;
        this.ipAddress = ipAddress;
    }

    public ControllerType getControllerType() {
        return controllerType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getCommTimeoutParam() {
        return commTimeoutParam;
    }
}
