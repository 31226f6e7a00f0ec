/* Stand-in for the jGpibEnet library, which no registry serves: only what GenericVxi11Driver calls. */
package jGpibEnet.controllers;

import jGpibEnet.GpibEnetException;

import java.io.IOException;
import java.net.InetAddress;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcPortmapClient;
import org.acplt.oncrpc.OncRpcProtocols;

public class ControllerFactory {

    /**
     * Both gateway types publish the core channel through the portmapper and name their GPIB
     * interface gpib0.
     */
    public ControllerIfc getController(ControllerType controllerType, String ipAddress, int commTimeout) {
        return new ControllerIfc() {

            @Override
            public int getCoreChanPortNum() throws GpibEnetException {
                // Asked each time, so that a restarted server is found on its new port.
                try {
                    OncRpcPortmapClient portmap = new OncRpcPortmapClient(InetAddress.getByName(ipAddress),
                            OncRpcProtocols.ONCRPC_TCP, commTimeout);
                    try {
                        return portmap.getPort(395183, 1, OncRpcProtocols.ONCRPC_TCP);
                    } finally {
                        portmap.close();
                    }
                } catch (OncRpcException | IOException ex) {
                    throw new GpibEnetException("Error Finding Core Channel " + ex.getMessage());
                }
            }

            @Override
            public String getInterfaceName() {
                return "gpib0";
            }
        };
    }
}
