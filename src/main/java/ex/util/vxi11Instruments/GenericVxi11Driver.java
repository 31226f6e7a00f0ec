/*
 * Talks to instruments over VXI-11, the ONC RPC protocol for LAN and GPIB gateways, using one TCP
 * client to the core channel program and one device link. openDevice builds the controller, opens
 * the client and creates the link, which records the link id, the maximum transfer size and the
 * abort port. write, read and readStatus all go through call, which rebuilds the client and link
 * when the link is closed or after one RPC failure. query is a write followed by a read, and
 * closeDevice destroys the link and closes the client.
 */
package ex.util.vxi11Instruments;

import jGpibEnet.GpibEnetDriver;
import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerFactory;
import jGpibEnet.controllers.ControllerIfc;
import jGpibEnet.controllers.ControllerType;
import jGpibEnet.dataTypes.ParamsIfc;
import jGpibEnet.dataTypes.TypeLinkParams;
import jGpibEnet.dataTypes.TypeLinkResp;
import jGpibEnet.dataTypes.TypeReadParams;
import jGpibEnet.dataTypes.TypeReadResp;
import jGpibEnet.dataTypes.TypeWriteParams;
import jGpibEnet.dataTypes.TypeWriteResp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.acplt.oncrpc.OncRpcClient;
import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.OncRpcTcpClient;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;
import org.acplt.oncrpc.XdrInt;

public class GenericVxi11Driver extends GpibEnetDriver {

    /**
     * VXI-11 DEVICE_CORE program number; the procedures used are 10 create_link, 11 device_write,
     * 12 device_read, 13 device_readstb and 23 destroy_link.
     */
    private final int coreChanProgNumber = 395183;
    private int linkId;
    private OncRpcClient client;
    private ControllerIfc controller;
    private int maxLenOfWrite;
    private int abortPort;
    /**
     * I/O timeout in milliseconds for write, read and status calls; every openDevice overload
     * replaces it.
     */
    private int timeoutms = 30000;
    /**
     * Lock wait in milliseconds, sent with every link, write and read request.
     */
    private int lockTimeout = 10000;
    private boolean lock = false;
    /**
     * Line feed; read asks the device to end a transfer when this character is seen.
     */
    private byte readTermChar = 10;
    private String deviceStr = "";
    /**
     * Set by createLink and cleared by destroyLink; call checks it to decide whether to reconnect
     * before sending.
     */
    private boolean linkOpen = false;
    private static Logger logger = Logger.getLogger("GenericVxi11Driver");

    public String manufacturer, model, serial, version;

    public GenericVxi11Driver() {
        super(null);
    }

    public GenericVxi11Driver(String ipAddress) {
        super(ControllerType.ICS8065, ipAddress);
    }

    public GenericVxi11Driver(ControllerType controllerType, String ipAddress) {
        super(controllerType, ipAddress);
    }

    /**
     * Each overload builds a new controller from the stored type and address and sets the timeout
     * and lock flag. It then opens the client before creating the link, because createLink sends
     * its request through that client.
     */
    public void openDevice(String deviceStr, int timeOutms, boolean lock) throws GpibEnetException {
        controller = new ControllerFactory().getController(getControllerType(),getIpAddress(),getCommTimeoutParam());
        timeoutms = timeOutms;
        this.lock = lock;
        openNewClient();
        createLink(deviceStr);
    }

    public void openDevice(String deviceStr, int timeOutms) throws GpibEnetException {
        controller = new ControllerFactory().getController(getControllerType(),getIpAddress(),getCommTimeoutParam());
        timeoutms = timeOutms;
        lock = false;
        openNewClient();
        createLink(deviceStr);
    }

    public void openDevice(int gpibAddr, int timeOutms) throws GpibEnetException {
        controller = new ControllerFactory().getController(getControllerType(),getIpAddress(),getCommTimeoutParam());
        timeoutms = timeOutms;
        lock = false;
        openNewClient();
        createLink(gpibAddr);
    }

    private void openNewClient() throws GpibEnetException {
        int coreChanPortNum = controller.getCoreChanPortNum();

        try {
            // Closes the client this one replaces. Uses version 1 of the core program, with a
            // 5000 ms timeout.
            if (client != null) {
                client.close();
            }
            client = new OncRpcTcpClient(InetAddress.getByName(getIpAddress()), coreChanProgNumber, 1, coreChanPortNum, 0, 5000);
            logger.fine("Client Open - Prog Num:" + coreChanProgNumber + "  PortNum:" + coreChanPortNum);
        } catch (Exception ex) {
            throw new GpibEnetException("Error Connecting To Interface " + ex.getMessage());
        }
    }

    private void createLink(int gpibAddress) throws GpibEnetException {
        // Only GPIB primary addresses 0 to 30 are accepted; address 5 becomes the controller's
        // interface name followed by ",5".
        if (gpibAddress >= 0 && gpibAddress <= 30) {
            deviceStr = controller.getInterfaceName() + "," + gpibAddress;
            createLink(deviceStr);
        } else {
            throw new GpibEnetException("GpibAddres Is out of Range");
        }
    }

    private void createLink(String deviceStr) throws GpibEnetException {
        // deviceStr is saved before the request so call can recreate the same link after a
        // failure.
        this.deviceStr = deviceStr;
        TypeLinkParams par = new TypeLinkParams(0, lock, lockTimeout, deviceStr);
        TypeLinkResp res = new TypeLinkResp();

        try {
            client.call(10, par, res);
        } catch (OncRpcException ex) {
            throw new GpibEnetException("Error Creating Link " + ex.getMessage());
        }

        // A positive error code in the create_link reply throws before any link state is changed,
        // so linkOpen stays as it was.
        if (res.getError() > 0) {
            throw new GpibEnetException("Error Creating Link - ErrorCode:" + res.getError());
        }
        logger.fine("Create Link");

        linkOpen = true;
        linkId = res.getLinkId();
        // The size the device reports it can receive bounds both the write length and the read
        // request size below.
        maxLenOfWrite = res.getMaxRecvSize();
        abortPort = res.getAbortPort();
    }

    public void write(String data) throws GpibEnetException {
        // Flag 8 marks END on the last byte of the message.
        int deviceFlags = createDeviceFlags(false, true, false);
        // Length is counted in String characters, and longer data is refused rather than split.
        if (data.length() > maxLenOfWrite) {
            throw new GpibEnetException("Length Of Data Exceeds Maximum Write Length Of " + maxLenOfWrite);
        }

        TypeWriteParams wp = new TypeWriteParams(linkId, timeoutms, lockTimeout, deviceFlags, data);
        TypeWriteResp res = new TypeWriteResp();
        call(11, wp, res);

        logger.fine("WRITE:" + data);

        if (res.getError() > 0) {
            throw new GpibEnetException("Error Writing To Device - ErrorCode:" + res.getError());
        }
    }

    public String read(int size) throws GpibEnetException {
        String retValue = "";
        // Flag 128 tells the device that readTermChar is in use.
        int deviceFlags = createDeviceFlags(false, false, true);
        TypeReadParams rp;
        TypeReadResp res;

        if (size > maxLenOfWrite) {
            size = maxLenOfWrite;
        }

        rp = new TypeReadParams(linkId, size, timeoutms, lockTimeout, deviceFlags, readTermChar);
        // One device_read can return part of a reply. Reason bits 1, 2 and 4 mean the requested
        // count was reached, the term character was seen, or END was seen. The loop appends each
        // chunk and repeats until any of them is set, so a reply longer than size is cut at size.
        do {
            res = new TypeReadResp();
            call(12, rp, res);
            retValue += res.getData();
            logger.finest("Bytes Read:" + res.getNumByteRec() + "  Reason:" + res.getReason());

            if (res.getError() > 0) {
                throw new GpibEnetException("Error Reading From Device - ErrorCode:" + res.getError());
            }
        } while ((res.getReason() & 7) == 0);

        logger.fine("READ:" + retValue);

        return retValue;

    }

    /**
     * Sends one RPC, reopening a closed link first. On the first OncRpcException the client and
     * link are rebuilt and the call repeated, and a second failure throws GpibEnetException.
     * setLinkId runs before each attempt because a rebuilt link has a new id; error codes inside
     * the reply are left to the callers.
     */
    private void call(int procedureNumber, ParamsIfc params, XdrAble results) throws GpibEnetException {
        int counter = 0;

        if (!linkOpen) {
            openNewClient();
            createLink(deviceStr);
        }

        do {
            try {
                params.setLinkId(linkId);
                client.call(procedureNumber, params, results);
                return;
            } catch (OncRpcException ex) {
                if (counter > 0) {
                    throw new GpibEnetException("Error Communication With Deivice " + ex.getMessage());
                }
            }
                
            openNewClient();
            createLink(deviceStr);
            counter++;
        } while (counter < 2);
    }

    /**
     * Builds the VXI-11 flags word, with 1 for wait on lock, 8 for END on the last byte and 128
     * for term character set; write passes 8 and read passes 128.
     */
    private int createDeviceFlags(boolean waitLock, boolean writeEndInd, boolean readTermChrSet) {
        int retValue = 0;

        if (waitLock) {
            retValue++;
        }

        if (writeEndInd) {
            retValue += 8;
        }

        if (readTermChrSet) {
            retValue += 128;
        }

        return retValue;
    }

    public String ident() throws Exception {
        return query("*IDN?\n");
    }
    
    public void clear() throws GpibEnetException {
        write("*CLS\n");
    }

    public String query(String scpi) throws Exception {
        // The default read length is 80 characters, which read also caps at maxLenOfWrite.
        return query(scpi, 80);
    }

    public String query(String scpi, int readbackLen) throws Exception {
        this.write(scpi);
        return this.read(readbackLen);
    }

    public void closeDevice() {
        destroyLink();
    }

    /**
     * Sends destroy_link only for an open link. Errors from destroy_link or close are only logged.
     * The client is closed and the link is marked closed either way.
     */
    private void destroyLink() {
        // Uses the id from the most recent createLink.
        XdrInt id = new XdrInt(linkId);
        XdrInt res = new XdrInt();

        try {
            if (linkOpen) {
                client.call(23, id, res);
            }
        } catch (OncRpcException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        try {
            if (client != null) {
                client.close();
            }
        } catch (OncRpcException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        logger.fine("Destroy Link");

        linkOpen = false;
    }

    /*returns one XDR structure holding the error code and STB */
    private class StatusResult implements XdrAble {

        public int error;
        public byte stb;

        public StatusResult() {
            this.error = 0;
            this.stb = 0;
        }

        public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
            // Decodes the error code and then the status byte, in the same order as xdrEncode
            // writes them.
            this.error = xdr.xdrDecodeInt();
            this.stb = xdr.xdrDecodeByte();
        }

        public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
            xdr.xdrEncodeInt(this.error);
            xdr.xdrEncodeByte(this.stb);
        }
    }

    /*
     * REMOTE PROCEDURE call passes an XDR structure
     * holding DEVICE_LINK,FLAGS,LOCK_TIMEOUT,IO_TIMEOUT as the input.
     */
    private class StatusParams implements XdrAble, ParamsIfc {

        public int lid;  /*  {lid,flags,lock_to,io_to} = DEVICE_LINK,FLAGS,LOCK_TIMEOUT,IO_TIMEOUT */
        public int flags;
        public int lock_to;
        public int io_to;

        public StatusParams(int lid, int flags, int lock_to, int io_to) {
            this.lid = lid;
            this.flags = flags;
            this.lock_to = lock_to;
            this.io_to = io_to;
        }

        public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
            lid = xdr.xdrDecodeInt();
            flags = xdr.xdrDecodeInt();
            lock_to = xdr.xdrDecodeInt();
            io_to = xdr.xdrDecodeInt();
        }

        public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
            xdr.xdrEncodeInt(lid);
            xdr.xdrEncodeInt(flags);
            xdr.xdrEncodeInt(lock_to);
            xdr.xdrEncodeInt(io_to);
        }

        public int getLinkId() {
            return lid;
        }

        @Override
        public void setLinkId(int lid) {
            this.lid = lid;
        }
    }

    private int readStatus() throws GpibEnetException, OncRpcException {
        // Flags 0, with timeoutms used for both the lock and the I/O timeout.
        StatusParams params = new StatusParams(linkId, 0, timeoutms, timeoutms);
        StatusResult res = new StatusResult();
        call(13, params, res);
        logger.fine("Read STB");

        if (res.error > 0) {
            throw new GpibEnetException(String.format(Locale.US, "Failed to read STB: %d", res.error));
        }

        // Byte-to-int widening sign-extends, so a status byte with bit 7 set comes back as a
        // negative int.
        return res.stb;
    }

    /**
     * Probes prefix+0 up to prefix+(max-1). For example, prefix "inst" with max 3 tries inst0,
     * inst1 and inst2. An address counts as present only if a link opens with a 100 ms timeout and
     * its status byte can be read. Each probe is closed again.
     */
    public static Collection<String> discoverDevices(String host, String prefix, int max) {
        Collection<String> devices = new ArrayList<String>();

        for (int i=0; i<max; i++) {
            // Each probe gets a new driver with the AglientE5810A controller type.
            GenericVxi11Driver d = new GenericVxi11Driver(ControllerType.AglientE5810A, host);

            try {
                String dev = String.format(Locale.US, "%s%d", prefix, i);
                d.openDevice(dev, 100, false);
                d.readStatus();
                devices.add(dev);
            } catch (GpibEnetException e) {
                // no responding device at this address
            } catch (OncRpcException e) {
                // no responding device at this address
            }
            // Runs for every probe; destroy_link is sent only if the link opened, and the client
            // is closed either way.
            d.closeDevice();
        }

        return devices;
    }
}
