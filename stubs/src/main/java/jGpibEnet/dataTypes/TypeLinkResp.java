/* Stand-in for the jGpibEnet library, which no registry serves: only what GenericVxi11Driver calls. */
package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * VXI-11 Create_LinkResp: error, link id, abort port, maximum receive size.
 */
public class TypeLinkResp implements XdrAble {

    public int error;
    public int linkId;
    public int abortPort;
    public int maxRecvSize;

    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(error);
        xdr.xdrEncodeInt(linkId);
        xdr.xdrEncodeInt(abortPort);
        xdr.xdrEncodeInt(maxRecvSize);
    }

    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        error = xdr.xdrDecodeInt();
        linkId = xdr.xdrDecodeInt();
        abortPort = xdr.xdrDecodeInt();
        maxRecvSize = xdr.xdrDecodeInt();
    }

    public int getError() {
        return error;
    }

    public int getLinkId() {
        return linkId;
    }

    public int getAbortPort() {
        return abortPort;
    }

    public int getMaxRecvSize() {
        return maxRecvSize;
    }
}
