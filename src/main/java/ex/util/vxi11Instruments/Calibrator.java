package ex.util.vxi11Instruments;

/**
 * A calibrator on a VXI-11 host. The constructor opens the link to the device string gpib, such
 * as "inst0" or "gpib0,5", so that subclasses can talk to the instrument right away.
 */
public abstract class Calibrator extends GenericVxi11Driver {

    public Calibrator(String host, String gpib) throws Exception {
        super(host);
        openDevice(gpib, 10000);
    }

    public abstract void requireBoost() throws Exception;

    public abstract void setACV(double v, double freq) throws Exception;

    public abstract void setDCV(double v) throws Exception;

    public abstract void setACI(double i, double freq) throws Exception;

    public abstract void setDCI(double i) throws Exception;

    public abstract double setR(double r) throws Exception;

    public abstract void setRComp(boolean enabled) throws Exception;

    public abstract void setExtSense(boolean enabled) throws Exception;

    public abstract void setBoost(boolean enabled) throws Exception;

    public abstract void standby() throws Exception;

    public abstract String getCalInfo() throws Exception;

    public abstract String getSelfCalPrompt();

    public abstract void reset() throws Exception;
}
