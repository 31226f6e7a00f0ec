package ex.util.vxi11Instruments;

/**
 * A function generator on a VXI-11 host. The constructor opens the link to the device string
 * gpib, such as "inst0" or "gpib0,10", so that subclasses can talk to the instrument right away.
 */
public abstract class FunctionGenerator extends GenericVxi11Driver {

    public FunctionGenerator(String host, String gpib) throws Exception {
        super(host);
        openDevice(gpib, 10000);
    }

    public abstract void setSine(double v, double freq) throws Exception;

    public abstract String getCalInfo() throws Exception;

    public abstract String getSelfCalPrompt();
}
