/*
 * Tests the F5700A and HP33120A drivers against a local Vxi11Server. It serves a 5720A with a 5725
 * boost amplifier at inst0, a 5700A without one at inst1 and a 33120A at inst2. Most calibrator
 * checks read OUT? and ISR? together, so that one string shows the value, unit and frequency set
 * and whether the output is operating. Each test builds its own driver, and the first test shows
 * that building one resets the instrument, so tests do not depend on each other's settings.
 */
package ex.util.vxi11Instruments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vxi11StandIn.Vxi11Server;

class InstrumentDriversTest {

    private static final Vxi11Server server = new Vxi11Server("inst0=5720A+5725", "inst1=5700A", "inst2=33120A");

    @BeforeAll
    static void start() throws Exception {
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static F5700A calibrator(String device) throws Exception {
        return new F5700A("127.0.0.1", device);
    }

    /**
     * OUT? and ISR? of the calibrator: 4097 while operating and settled, 4096 in standby.
     */
    private static String output(F5700A calibrator) throws Exception {
        return calibrator.query("OUT?\n").trim() + " " + calibrator.query("ISR?\n").trim();
    }

    @Test
    void calibratorConnectsResetAndIdentified() throws Exception {
        // This first driver leaves 5 V operating. The next line's constructor must clear it,
        // giving 0 V and an ISR of 4096, which is standby.
        calibrator("inst0").write("OUT 5 V; OPER\n");
        F5700A calibrator = calibrator("inst0");
        assertEquals("0.000000E+00,V,0.000000E+00 4096", output(calibrator));
        // The serial "0" and version "1.0" come from the fourth and third fields of the *IDN?
        // reply.
        assertEquals(List.of("FLUKE", "5720A", "0", "1.0"),
                List.of(calibrator.manufacturer, calibrator.model, calibrator.serial, calibrator.version));
    }

    @Test
    void setsVoltageAndTurnsItOff() throws Exception {
        F5700A calibrator = calibrator("inst0");
        calibrator.setDCV(10);
        assertEquals("1.000000E+01,V,0.000000E+00 4097", output(calibrator));
        calibrator.setACV(1, 1000);
        assertEquals("1.000000E+00,V,1.000000E+03 4097", output(calibrator));
        // A negative frequency turns the output off. It zeroes the value and puts the calibrator
        // in standby.
        calibrator.setACV(1, -1);
        assertEquals("0.000000E+00,V,0.000000E+00 4096", output(calibrator));
    }

    @Test
    void setsCurrentAndTurnsItOff() throws Exception {
        F5700A calibrator = calibrator("inst0");
        calibrator.setDCI(0.5);
        assertEquals("5.000000E-01,A,0.000000E+00 4097", output(calibrator));
        calibrator.setACI(0.001, 100);
        assertEquals("1.000000E-03,A,1.000000E+02 4097", output(calibrator));
        // Setting 0 A also turns the output off rather than operating at zero.
        calibrator.setDCI(0);
        assertEquals("0.000000E+00,A,0.000000E+00 4096", output(calibrator));
        calibrator.setACI(0.001, 100);
        // As with voltage, an AC current with frequency -1 ends at 0 A in standby.
        calibrator.setACI(0.001, -1);
        assertEquals("0.000000E+00,A,0.000000E+00 4096", output(calibrator));
    }

    @Test
    void setsSnappedResistanceAndStandsByBelowZero() throws Exception {
        F5700A calibrator = calibrator("inst0");
        // 150 ohms is snapped down to 100. The return value tells the caller what was really set.
        assertEquals(100.0, calibrator.setR(150));
        assertEquals("1.000000E+02,OHM,0.000000E+00 4097", output(calibrator));
        // A negative resistance returns 1e12 and puts the calibrator in standby. OUT? still shows
        // the 100 ohms set before.
        assertEquals(1e12, calibrator.setR(-1));
        assertEquals("1.000000E+02,OHM,0.000000E+00 4096", output(calibrator));
    }

    @Test
    void switchesRCompExtSenseBoostAndStandsBy() throws Exception {
        F5700A calibrator = calibrator("inst0");
        calibrator.setDCV(1);
        calibrator.setRComp(true);
        calibrator.setExtSense(true);
        calibrator.setBoost(true);
        // The three queries go in one message, so their replies come back joined by ';'.
        assertEquals("ON;ON;ON", calibrator.query("RCOMP?; EXTSENSE?; BOOST?\n").trim());
        calibrator.setExtSense(false);
        calibrator.standby();
        // Standby keeps the 1 V setting and only clears the operate bit, giving 4096.
        assertEquals("1.000000E+00,V,0.000000E+00 4096", output(calibrator));
        assertEquals("ON;OFF;ON", calibrator.query("RCOMP?; EXTSENSE?; BOOST?\n").trim());
    }

    @Test
    void findsBoostAmplifierOnlyWhereAttached() throws Exception {
        F5700A boosted = calibrator("inst0");
        assertTrue(boosted.hasBoost());
        // Passes without throwing only because inst0 has the amplifier.
        boosted.requireBoost();
        F5700A plain = calibrator("inst1");
        assertFalse(plain.hasBoost());
        assertThrows(Exception.class, plain::requireBoost);
    }

    @Test
    void givesCalibrationInfoAndSelfCalPrompt() throws Exception {
        F5700A calibrator = calibrator("inst0");
        // The expected string lists the date of each calibration kind in a fixed order, then the
        // interval in days.
        assertEquals("CAL date: 2026-06-01, ZERO date: 2026-12-01, B5725 date: 2026-06-01, WBFLAT date: 2026-06-01, "
                + "WBGAIN date: 2026-06-01, interval: 365 days", calibrator.getCalInfo());
        assertEquals("Please ensure that zero cal has been run.", calibrator.getSelfCalPrompt());
    }

    @Test
    void functionGeneratorConnectsSetsSineAndGivesCalInfo() throws Exception {
        HP33120A generator = new HP33120A("127.0.0.1", "inst2");
        assertEquals("HEWLETT-PACKARD 33120A", generator.manufacturer + " " + generator.model);
        generator.setSine(2, 1000);
        // setSine takes amplitude first, but APPL? reports frequency first, so 2 V at 1000 Hz
        // reads back as 1.0E+03, then 2.0E+00, then an offset of 0.
        assertEquals("\"SIN 1.000000E+03,2.000000E+00,0.000000E+00\"", generator.query("APPL?\n").trim());
        assertEquals("\"Calibrated 2026-06-01\"", generator.getCalInfo());
    }

    @Test
    void refusesVoltHertzAndCurrentFrequencyLimits() throws Exception {
        F5700A calibrator = calibrator("inst0");
        // The instrument itself would take 1000 V at 16 kHz, since it allows 1100 V and 1.1 MHz.
        // The refusal here comes from the driver's check.
        assertTrue(assertThrows(Exception.class, () -> calibrator.setACV(1000, 16000)).getMessage().endsWith("is too high"));
        // The instrument allows current up to 10 kHz, so the refusal at 1001 Hz comes from the
        // driver's own limit.
        assertTrue(assertThrows(Exception.class, () -> calibrator.setACI(0.001, 1001)).getMessage().endsWith("freq (1001.0) is too high"));
        // Neither refused call changed the output: it is still 0 V in standby.
        assertEquals("0.000000E+00,V,0.000000E+00 4096", output(calibrator));
    }

    @Test
    void reportsPendingAndRaisedFaultsWithExplanation() throws Exception {
        // The unknown command queues fault 100 on inst1. The next constructor reports that fault,
        // with its explanation, as an exception.
        calibrator("inst1").write("BOGUS\n");
        assertEquals("Fluke calibrator fault 100: Unknown command or argument\n",
                assertThrows(Exception.class, () -> calibrator("inst1")).getMessage());
        F5700A calibrator = calibrator("inst1");
        // 2000 V exceeds the instrument's 1100 V limit, so the instrument queues fault 101 and the
        // driver reports it from setDCV.
        assertTrue(assertThrows(Exception.class, () -> calibrator.setDCV(2000)).getMessage()
                .endsWith("Fluke calibrator fault 101: Output outside the instrument's range\n"));
    }
}
