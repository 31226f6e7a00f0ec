/* Stand-in for the jGpibEnet library, which no registry serves: only what GenericVxi11Driver calls. */
package jGpibEnet.dataTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * VXI-11 Device_WriteParms: link id, I/O timeout, lock timeout, flags, data as opaque bytes.
 */
public class TypeWriteParams implements ParamsIfc {

    public int linkId;
    public int ioTimeout;
    public int lockTimeout;
    public int flags;
    public String data;

    public TypeWriteParams() {
    }

    public TypeWriteParams(int linkId, int ioTimeout, int lockTimeout, int flags, String data) {
        this.linkId = linkId;
        this.ioTimeout = ioTimeout;
        this.lockTimeout = lockTimeout;
        this.flags = flags;
        this.data = data;
    }

    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(linkId);
        xdr.xdrEncodeInt(ioTimeout);
        xdr.xdrEncodeInt(lockTimeout);
        xdr.xdrEncodeInt(flags);
        xdr.xdrEncodeDynamicOpaque(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        linkId = xdr.xdrDecodeInt();
        ioTimeout = xdr.xdrDecodeInt();
        lockTimeout = xdr.xdrDecodeInt();
        flags = xdr.xdrDecodeInt();
        data = new String(xdr.xdrDecodeDynamicOpaque(), StandardCharsets.ISO_8859_1);
    }

    @Override
    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }
}
