/*
 * Runs GenericVxi11Driver against one local Vxi11Server that the class starts before its tests and
 * stops after them. The tests open links by name or by GPIB address. They write, read and query,
 * check that a closed or broken link is reopened on demand, and check that discovery opens
 * nothing. They also check the error messages for a bad address, an unknown name, a held lock and
 * an overlong write. Because every test shares the server, a lock taken in a test must be released
 * before the test ends.
 */
package ex.util.vxi11Instruments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jGpibEnet.GpibEnetException;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vxi11StandIn.Vxi11Server;

class GenericVxi11DriverTest {

    /**
     * Maps device names to models. "gpib0,5" is the name an address of 5 becomes through the
     * controller's interface name.
     */
    private static final Vxi11Server server = new Vxi11Server("inst0=5720A", "inst1=33120A", "gpib0,5=5700A");

    @BeforeAll
    static void start() throws Exception {
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static GenericVxi11Driver open(String device, boolean lock) throws GpibEnetException {
        GenericVxi11Driver driver = new GenericVxi11Driver("127.0.0.1");
        driver.openDevice(device, 1000, lock);
        return driver;
    }

    @Test
    void opensByNameWritesReadsAndCloses() throws Exception {
        // The second and third passes both lock inst0, so the third open succeeds only if
        // closeDevice released the second pass's lock. Otherwise it would fail with ErrorCode:11
        // as in the last test.
        for (boolean lock : new boolean[] {false, true, true}) {
            GenericVxi11Driver driver = open("inst0", lock);
            driver.clear();
            driver.write("OUT 2 V\n");
            driver.write("OUT?\n");
            // "OUT 2 V" leaves no reply, so only the OUT? reply, with its newline, waits to be
            // read.
            assertEquals("2.000000E+00,V,0.000000E+00\n", driver.read(80));
            assertEquals("1", driver.query("*OPC?\n").trim());
            assertTrue(driver.ident().startsWith("FLUKE,5720A,"));
            driver.closeDevice();
        }
    }

    @Test
    void opensByGpibAddressThroughGateway() throws Exception {
        GenericVxi11Driver driver = new GenericVxi11Driver("127.0.0.1");
        // Address 5 becomes the device string "gpib0,5", which reaches the 5700A.
        driver.openDevice(5, 1000);
        assertTrue(driver.ident().startsWith("FLUKE,5700A,"));
        driver.closeDevice();
    }

    @Test
    void reopensAfterCloseAndReconnectsAfterRestart() throws Exception {
        GenericVxi11Driver driver = open("inst1", false);
        driver.closeDevice();
        // ident works on a closed driver, so the driver opens a link again when it has none.
        assertTrue(driver.ident().startsWith("HEWLETT-PACKARD,33120A,"));
        server.stop();
        server.start();
        // After the restart the old link is gone, yet ident still succeeds.
        assertTrue(driver.ident().startsWith("HEWLETT-PACKARD,33120A,"));
        driver.closeDevice();
    }

    @Test
    void discoversOnlyServedNames() {
        int links = server.linkCount();
        // Of inst0 to inst2, only the two served names come back. "gpib0,5" is not probed because
        // it lacks the prefix.
        assertEquals(List.of("inst0", "inst1"), List.copyOf(GenericVxi11Driver.discoverDevices("127.0.0.1", "inst", 3)));
        assertEquals(links, server.linkCount());
    }

    @Test
    void refusesBadAddressLongDataUnknownNameAndHeldLock() throws Exception {
        GenericVxi11Driver driver = new GenericVxi11Driver("127.0.0.1");
        // GPIB primary addresses run from 0 to 30, so 31 is refused before any call to the host.
        assertEquals("GpibAddres Is out of Range", assertThrows(GpibEnetException.class, () -> driver.openDevice(31, 1000)).getMessage());
        // Error code 3 is the VXI-11 "device not accessible" code, given for a name the server
        // does not serve.
        assertTrue(assertThrows(GpibEnetException.class, () -> open("inst9", false)).getMessage().endsWith("ErrorCode:3"));
        GenericVxi11Driver locked = open("inst0", true);
        // Error code 11 is the VXI-11 "device locked by another link" code.
        assertTrue(assertThrows(GpibEnetException.class, () -> open("inst0", true)).getMessage().endsWith("ErrorCode:11"));
        assertThrows(GpibEnetException.class, () -> locked.write("*".repeat(1025)));
        // Frees inst0's lock for the other tests on this server.
        locked.closeDevice();
    }
}
