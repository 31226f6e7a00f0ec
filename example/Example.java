/*
 * Lists the devices a VXI-11 host serves, opens a calibrator and a function generator there,
 * prints their identities, sets a series of outputs, prints calibration info, and closes both
 * links, putting the calibrator in standby before its link closes.
 */
import ex.util.vxi11Instruments.F5700A;
import ex.util.vxi11Instruments.GenericVxi11Driver;
import ex.util.vxi11Instruments.HP33120A;

/**
 * Drives a calibrator and a function generator on one VXI-11 host.
 * Arguments: host, calibrator device, function generator device, for example
 * "localhost inst0 inst1".
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String host = args[0];
        // Probes names from "inst0" up. The tests show it returns only the served names and leaves
        // the host's link count as it was.
        System.out.println("Devices: " + GenericVxi11Driver.discoverDevices(host, "inst", 4));

        // Each constructor opens its link at once. The tests show a new calibrator comes up reset,
        // at zero and in standby, with fields that match its *IDN? reply.
        F5700A calibrator = new F5700A(host, args[1]);
        HP33120A generator = new HP33120A(host, args[2]);
        System.out.println("Calibrator: " + calibrator.manufacturer + " " + calibrator.model
                + " serial " + calibrator.serial + " version " + calibrator.version);
        System.out.println("Generator: " + generator.manufacturer + " " + generator.model
                + " serial " + generator.serial + " version " + generator.version);

        calibrator.setDCV(10);
        calibrator.setACV(1, 1000);
        calibrator.setDCI(0.1);
        // setR returns the resistance actually set, not the one asked for. The tests show 150
        // gives 100.
        System.out.println("Resistance set: " + calibrator.setR(150) + " ohm");
        calibrator.setRComp(true);
        calibrator.setExtSense(false);
        System.out.println("Boost amplifier: " + calibrator.hasBoost());
        generator.setSine(2, 1000);

        System.out.println(calibrator.getCalInfo());
        System.out.println("Generator calibration: " + generator.getCalInfo());
        // Without this the calibrator would keep its last output operating after the link closes.
        calibrator.standby();
        calibrator.closeDevice();
        generator.closeDevice();
    }
}
