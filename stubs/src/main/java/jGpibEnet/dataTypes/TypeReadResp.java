/* Stand-in for the jGpibEnet library, which no registry serves: only what GenericVxi11Driver calls. */
package jGpibEnet.dataTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;

/**
 * VXI-11 Device_ReadResp: error, reason, data as opaque bytes.
 */
public class TypeReadResp implements XdrAble {

    public int error;
    public int reason;
    public String data = "";

    public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
        xdr.xdrEncodeInt(error);
        xdr.xdrEncodeInt(reason);
        xdr.xdrEncodeDynamicOpaque(data.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
        error = xdr.xdrDecodeInt();
        reason = xdr.xdrDecodeInt();
        data = new String(xdr.xdrDecodeDynamicOpaque(), StandardCharsets.ISO_8859_1);
    }

    public int getError() {
        return error;
    }

    public int getReason() {
        return reason;
    }

    public String getData() {
        return data;
    }

    public int getNumByteRec() {
        return data.length();
    }
}
