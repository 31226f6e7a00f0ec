/* Stand-in for the jGpibEnet library, which no registry serves: only what GenericVxi11Driver calls. */
package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * VXI-11 Create_LinkParms: client id, lock device, lock timeout, device name.
 */
public class TypeLinkParams implements XdrAble {

    public int clientId;
    public boolean lockDevice;
    public int lockTimeout;
    public String device;

    public TypeLinkParams() {
    }

    public TypeLinkParams(int clientId, boolean lockDevice, int lockTimeout, String device) {
        this.clientId = clientId;
        this.lockDevice = lockDevice;
        this.lockTimeout = lockTimeout;
        this.device = device;
    }

    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(clientId);
        xdr.xdrEncodeBoolean(lockDevice);
        xdr.xdrEncodeInt(lockTimeout);
        xdr.xdrEncodeString(device);
    }

    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        clientId = xdr.xdrDecodeInt();
        lockDevice = xdr.xdrDecodeBoolean();
        lockTimeout = xdr.xdrDecodeInt();
        device = xdr.xdrDecodeString();
    }
}
