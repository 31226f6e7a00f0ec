/*
 * Stand-in for the instruments these machines lack and for the ICS 8065 and Agilent E5810A
 * LAN/GPIB gateways: a VXI-11 core channel server on this machine's loopback address that serves
 * Fluke 5700A-family calibrators and HP/Agilent 33120A-family function generators by name.
 */
package vxi11StandIn;

import ex.util.vxi11Instruments.F5700A;
import ex.util.vxi11Instruments.HP33120A;
import jGpibEnet.dataTypes.TypeLinkParams;
import jGpibEnet.dataTypes.TypeLinkResp;
import jGpibEnet.dataTypes.TypeReadParams;
import jGpibEnet.dataTypes.TypeReadResp;
import jGpibEnet.dataTypes.TypeWriteParams;
import jGpibEnet.dataTypes.TypeWriteResp;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;
import org.acplt.oncrpc.XdrInt;
import org.acplt.oncrpc.apps.jportmap.OncRpcEmbeddedPortmap;
import org.acplt.oncrpc.apps.jportmap.jportmap;
import org.acplt.oncrpc.server.OncRpcCallInformation;
import org.acplt.oncrpc.server.OncRpcDispatchable;
import org.acplt.oncrpc.server.OncRpcServerTransport;
import org.acplt.oncrpc.server.OncRpcServerTransportRegistrationInfo;
import org.acplt.oncrpc.server.OncRpcTcpServerTransport;
import org.acplt.oncrpc.server.OncRpcUdpServerTransport;

/**
 * Answers create_link (10), device_write (11), device_read (12), device_readstb (13) and
 * destroy_link (23) of program 395183 version 1, registered with the portmapper on port 111; it
 * starts one when none runs. Prints each command it gets and each reply it gives.
 * Start: {@code Vxi11Server inst0=5720A inst1=5720A+5725 inst2=33120A gpib0,5=5700A}, where
 * {@code +5725} attaches a boost amplifier.
 */
public class Vxi11Server implements OncRpcDispatchable {

    private static final int MAX_RECV_SIZE = 1024;
    private static final int NO_ERROR = 0, DEVICE_NOT_ACCESSIBLE = 3, INVALID_LINK = 4, DEVICE_LOCKED = 11,
            IO_TIMEOUT = 15, REASON_REQCNT = 1, REASON_END = 4, STB_MAV = 0x10;

    private final Map<String, Instrument> devices = new LinkedHashMap<>();
    private final Map<Integer, String> links = new HashMap<>();
    private final Map<String, Integer> locks = new HashMap<>();
    private int nextLinkId = 1;
    private OncRpcTcpServerTransport transport;
    private jportmap portmap;

    /**
     * @param specs name=model, the model one of F5700A.models or HP33120A.models
     */
    public Vxi11Server(String... specs) {
        for (String spec : specs) {
            String[] nameModel = spec.split("=", 2);
            String model = nameModel[1].replace("+5725", "");
            int hp = Arrays.asList(HP33120A.models).indexOf(model);
            if (Arrays.asList(F5700A.models).contains(model)) {
                devices.put(nameModel[0], new FlukeCalibrator(model, nameModel[1].endsWith("+5725")));
            } else if (hp >= 0) {
                devices.put(nameModel[0], new HpFunctionGenerator(HP33120A.manufs[hp == 0 ? 0 : 1], model));
            } else {
                throw new IllegalArgumentException("Unknown model in " + spec);
            }
        }
    }

    public synchronized void start() throws OncRpcException, IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (!OncRpcEmbeddedPortmap.isPortmapRunning()) {
            // jportmap binds every interface; its transports are bound again to loopback alone.
            jportmap pm = new jportmap();
            pm.close(pm.transports);
            pm.transports = new OncRpcServerTransport[] {
                new OncRpcUdpServerTransport(pm, loopback, 111, pm.info, 32768),
                new OncRpcTcpServerTransport(pm, loopback, 111, pm.info, 32768)};
            new Thread(() -> pm.run(pm.transports)).start();
            portmap = pm;
        }
        OncRpcServerTransportRegistrationInfo[] info = {new OncRpcServerTransportRegistrationInfo(395183, 1)};
        transport = new OncRpcTcpServerTransport(this, loopback, 0, info, 32768);
        transport.register();
        transport.listen();
        System.out.println("VXI-11 core channel on port " + transport.getPort() + " serves " + devices.keySet());
    }

    /**
     * Unregisters, closes every link and stops the portmapper if start started it.
     */
    public synchronized void stop() {
        try {
            transport.unregister();
        } catch (OncRpcException ex) {
            System.out.println("Unregister failed: " + ex.getMessage());
        }
        transport.close();
        links.clear();
        locks.clear();
        if (portmap != null) {
            portmap.stopRpcProcessing();
            portmap.close(portmap.transports);
            portmap = null;
        }
    }

    /**
     * Counts the links that are open.
     */
    public synchronized int linkCount() {
        return links.size();
    }

    @Override
    public synchronized void dispatchOncRpcCall(OncRpcCallInformation call, int program, int version, int procedure)
            throws OncRpcException, IOException {
        switch (procedure) {
            case 10: call.reply(createLink(call)); break;
            case 11: call.reply(write(call)); break;
            case 12: call.reply(read(call)); break;
            case 13: call.reply(readStatus(call)); break;
            case 23: call.reply(destroyLink(call)); break;
            // Every other core channel procedure, such as device_clear, device_lock or
            // device_unlock, gets procedure unavailable here, whereas a VXI-11 device answers
            // them.
            default: call.failProcedureUnavailable();
        }
    }

    private TypeLinkResp createLink(OncRpcCallInformation call) throws OncRpcException, IOException {
        TypeLinkParams params = new TypeLinkParams();
        call.retrieveCall(params);
        TypeLinkResp res = new TypeLinkResp();
        if (!devices.containsKey(params.device)) {
            res.error = DEVICE_NOT_ACCESSIBLE;
        } else if (params.lockDevice && locks.containsKey(params.device)) {
            res.error = DEVICE_LOCKED;
        } else {
            res.linkId = nextLinkId++;
            res.maxRecvSize = MAX_RECV_SIZE;
            links.put(res.linkId, params.device);
            if (params.lockDevice) {
                locks.put(params.device, res.linkId);
            }
        }
        System.out.println("create_link " + params.device + (params.lockDevice ? " locked" : "")
                + ": link " + res.linkId + ", error " + res.error);
        return res;
    }

    private TypeWriteResp write(OncRpcCallInformation call) throws OncRpcException, IOException {
        TypeWriteParams params = new TypeWriteParams();
        call.retrieveCall(params);
        TypeWriteResp res = new TypeWriteResp();
        String device = links.get(params.linkId);
        if (device == null) {
            res.error = INVALID_LINK;
        } else {
            System.out.println(device + " <- " + params.data.trim());
            devices.get(device).write(params.data);
            res.size = params.data.length();
        }
        return res;
    }

    /**
     * Gives at most requestSize bytes of the pending reply: END when it is complete, the request
     * count reason when it was cut.
     */
    private TypeReadResp read(OncRpcCallInformation call) throws OncRpcException, IOException {
        TypeReadParams params = new TypeReadParams();
        call.retrieveCall(params);
        TypeReadResp res = new TypeReadResp();
        String device = links.get(params.linkId);
        Instrument instrument = devices.get(device);
        if (instrument == null) {
            res.error = INVALID_LINK;
        } else if (instrument.pending == null) {
            // An empty reply fails at once with error 15, whereas a VXI-11 device waits for up to
            // the I/O timeout for data first. The termination character flag is also ignored here.
            res.error = IO_TIMEOUT;
        } else {
            String pending = instrument.pending;
            int size = Math.min(params.requestSize, pending.length());
            res.data = pending.substring(0, size);
            instrument.pending = size < pending.length() ? pending.substring(size) : null;
            res.reason = instrument.pending == null ? REASON_END : REASON_REQCNT;
            System.out.println(device + " -> " + res.data.trim());
        }
        return res;
    }

    /**
     * Takes link id, flags, lock timeout and I/O timeout; gives the error and the status byte,
     * with the message available bit set while a reply waits.
     */
    private Ints readStatus(OncRpcCallInformation call) throws OncRpcException, IOException {
        Ints params = new Ints(4);
        call.retrieveCall(params);
        Instrument instrument = devices.get(links.get(params.values[0]));
        Ints res = new Ints(2);
        res.values[0] = instrument == null ? INVALID_LINK : NO_ERROR;
        res.values[1] = instrument != null && instrument.pending != null ? STB_MAV : 0;
        return res;
    }

    private XdrInt destroyLink(OncRpcCallInformation call) throws OncRpcException, IOException {
        XdrInt linkId = new XdrInt();
        call.retrieveCall(linkId);
        String device = links.remove(linkId.intValue());
        locks.remove(device, linkId.intValue());
        System.out.println("destroy_link " + linkId.intValue() + " of " + device);
        return new XdrInt(device == null ? INVALID_LINK : NO_ERROR);
    }

    /**
     * XDR structures of ints alone.
     */
    private static class Ints implements XdrAble {

        final int[] values;

        Ints(int count) {
            values = new int[count];
        }

        public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
            for (int value : values) {
                xdr.xdrEncodeInt(value);
            }
        }

        public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
            for (int i = 0; i < values.length; i++) {
                values[i] = xdr.xdrDecodeInt();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Vxi11Server server = new Vxi11Server(args);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
