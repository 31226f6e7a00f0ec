/* Stand-in for the jGpibEnet library, which no registry serves: only what GenericVxi11Driver calls. */
package jGpibEnet.dataTypes;

import java.io.IOException;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * VXI-11 Device_ReadParms: link id, request size, I/O timeout, lock timeout, flags, termination
 * character.
 */
public class TypeReadParams implements ParamsIfc {

    public int linkId;
    public int requestSize;
    public int ioTimeout;
    public int lockTimeout;
    public int flags;
    public byte termChar;

    public TypeReadParams() {
    }

    public TypeReadParams(int linkId, int requestSize, int ioTimeout, int lockTimeout, int flags, byte termChar) {
        this.linkId = linkId;
        this.requestSize = requestSize;
        this.ioTimeout = ioTimeout;
        this.lockTimeout = lockTimeout;
        this.flags = flags;
        this.termChar = termChar;
    }

    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(linkId);
        xdr.xdrEncodeInt(requestSize);
        xdr.xdrEncodeInt(ioTimeout);
        xdr.xdrEncodeInt(lockTimeout);
        xdr.xdrEncodeInt(flags);
        xdr.xdrEncodeByte(termChar);
    }

    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        linkId = xdr.xdrDecodeInt();
        requestSize = xdr.xdrDecodeInt();
        ioTimeout = xdr.xdrDecodeInt();
        lockTimeout = xdr.xdrDecodeInt();
        flags = xdr.xdrDecodeInt();
        termChar = xdr.xdrDecodeByte();
    }

    @Override
    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }
}
