/*
 * Drives a calibrator of the listed makes and models with text commands sent through the inherited
 * write and query calls, and checks the instrument's fault register around each step. Each output
 * setter clears status, checks faults and limits, writes one OUT command, waits for completion and
 * settling, then checks faults again. The whole sequence is retried up to commandRetries times,
 * and only the last failure is reported. Construction clears, checks faults and resets before it
 * parses the identity reply, so a fault present at connect time stops construction.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class F5700A extends Calibrator {
    public static final String[] manufs = {"FLUKE"};
    public static final String[] models = {"5700A", "5720A", "5730", "5730A"};
    
    /*
	Set the following constants to increase overall 5700A timeouts:
	   Max number of times to ask 5700A if an operation is complete (*OPC?)...
	*/
    private static final int opCompleteRetries = 3;
    /* ...and max number of times to ask if it is settled (bit 12 of ISR register). */
    private static final int settleRetries = 100;
    /* Maximum number of times to retry a command. */
    private static final int commandRetries = 10;

    /* String returned from 5700A *OPT? command when boost amplifier is attached. */
    private static final String boostStr = "5725 Attached";

    public F5700A(String host, String gpib) throws Exception {
        super(host, gpib);

        clear();
        assertNoFault();
            
        reset();

        // The *IDN? reply must split into exactly four comma-separated fields, stored in order as
        // manufacturer, model, serial and version; any other count counts as an unidentified
        // instrument.
        String idn[] = ident().trim().split(",");
        if (idn.length != 4)
            throw new Exception(String.format(Locale.US, "Unable to identify instrument at TCP::%s::%s", host, gpib));
        else {
           manufacturer = idn[0];
           model = idn[1];
           serial = idn[2];
           version = idn[3];
        }
    }     
    
    /**
     * Reads the option list (up to 512 characters) and splits it at commas. Each item loses
     * surrounding whitespace and one leading and one trailing double quote, then is compared
     * case-insensitively with boostStr, so an item like " \"5725 Attached\"" matches.
     */
    public boolean hasBoost() throws Exception {
        String ret = query("*OPT?\n", 512);
        String parts[] = ret.split(",");

        for (String p : parts) {
            p = p.trim();
            if (p.startsWith("\"")) p = p.substring(1);
            if (p.endsWith("\"")) p = p.substring(0, p.length() - 1);
            p = p.trim();
            if (p.equalsIgnoreCase(boostStr)) return true;            
        }

        return false;
    }
    
    @Override
    public void requireBoost() throws Exception {
        if (!hasBoost()) {
            throw new Exception("Fluke calibrator: A boost amplifier must be connected.");
        }
    }
    
    private int getFault() throws Exception {
        // A reply that is not an integer throws NumberFormatException; zero means no fault.
        return Integer.valueOf(query("FAULT?\n").trim());
    }

    public void assertNoFault() throws Exception {
        int fault = getFault();
        if (fault != 0) {
            String str = query("EXPLAIN? " + fault + "\n");
            throw new Exception("Fluke calibrator fault " + fault +": " + str);
        }
    }

    /**
     * Reads fault codes until the instrument reports 0, throwing on the first code found in
     * faults; other codes are read and passed over. With faults {1300, 1301, 1302}, replies 1500
     * then 1301 throw for 1301, while 1500 then 0 return normally.
     */
    public void assertNoFault(int faults[]) throws Exception {
        int fault;
        do {
            boolean bad = false;
            fault = getFault();
            for (int f : faults)
                if (fault == f) bad = true;

            if (bad) {
                String str = query(String.format(Locale.US, "EXPLAIN? %d\n", fault));
                throw new Exception(String.format(Locale.US, "Fluke calibrator fault %d: %s", fault, str));
            }
        } while (fault != 0);
    }

    @Override
    public void setACV(double v, double freq) throws Exception {
        // Each pass catches any exception, including the limit check below, and tries again; only
        // the failure of the final pass is rethrown, with the requested values attached.
        for (int retry=0; retry < commandRetries; retry++) {
            try {
                clear();
                assertNoFault();
                // Limits the volt-hertz product: 10 V at 1 MHz gives 1e7 and passes, while 20 V at
                // 1 MHz gives 2e7 and throws.
                if ((v * freq) > 15e6)
                    throw new Exception(String.format(Locale.US, "acv (%f) * freq (%f) is too high", v, freq));
                assertNoFault(new int[]{1300, 1301, 1302});

                // A negative frequency puts the output in standby at 0 V; a frequency of 0 sends a
                // plain OUT at 0.0 Hz, which is how setDCV asks for DC.
                if (freq < 0)
                    this.write("STBY; OUT 0V;\n");
                else
                    this.write(String.format(Locale.US, "OUT %9.6f V, %9.1f Hz; OPER;\n", v, freq));

                waitForOpComplete();
                assertNoFault();
                break;
            } catch (Exception e) {
                if (retry == (commandRetries - 1))
                    throw new Exception(String.format(Locale.US, "Error setting 5700A voltage (%fV, %fHz): %s", v, freq, e.toString()));
            }
        }
    }
    
    @Override
    public void setDCV(double v) throws Exception {
        // DC is an AC request at 0 Hz, so it shares setACV's checks and retries.
        this.setACV(v, 0.0);
    }

    @Override
    public void setDCI(double i) throws Exception {
        // Current goes through setACI at 0 Hz, so the 1000 Hz limit and the CUR_POST AUX step
        // apply to it too.
        this.setACI(i, 0.0);
    }
    
    /**
     * First *OPC? must answer 1, and four other replies throw because the counter is checked after
     * it is incremented. Then bit 12 (0x1000) of the ISR? value must be set; it is polled every
     * 100 ms and throws after 101 unsettled replies, about ten seconds.
     */
    private void waitForOpComplete() throws Exception {
        int count = 0;
        while (Integer.valueOf(this.query("*OPC?\n").trim()) != 1) {
            count++;
            if (count > opCompleteRetries)
                throw new Exception(String.format(Locale.US, "Fluke calibrator: Waited %d times for operation to complete.", opCompleteRetries));
            }

        count = 0;

        while ((Integer.valueOf(this.query("ISR?\n").trim()) & 0x1000) == 0) {
            count++;
            if (count > settleRetries)
                throw new Exception(String.format(Locale.US, "Fluke calibrator: Waited %d times for instrument to settle.", settleRetries));
            Thread.sleep(100);  // Don't hammer instrument by asking as fast as possible.
            }
    }
  
    
    @Override
    public void setACI(double i, double freq) throws Exception {
        for (int retry = 0; retry < commandRetries; retry++) {
            try {
                this.clear();
                this.assertNoFault();
                // CUR_POST AUX goes out on every attempt before any output change, the standby
                // path included.
                this.write("CUR_POST AUX;\n");

                // A negative frequency goes to 0 A and standby, and it skips the frequency limit
                // and the final fault check.
                if (freq < 0) {
                    this.write("OUT 0A; STBY;\n");
                    this.waitForOpComplete();
                    break;
                }
                if (freq > 1000)
                    throw new Exception("freq (" + freq + ") is too high");
                // 1819 is added to the fault codes that stop a current or resistance command.
                this.assertNoFault(new int[]{1300, 1301, 1302, 1819});

                if (i == 0) this.write("OUT 0A; STBY;\n");
                else this.write(String.format(Locale.US, "OUT %9.6fA, %9.1fHz; OPER;\n", i, freq));

                waitForOpComplete();
                assertNoFault();
                break;
            } catch (Exception e) {
                if (retry == (commandRetries - 1))
                    throw new Exception(String.format(Locale.US, "Error setting 5700A current to %f A @ %f Hz: %s", i, freq, e.getMessage()));
                }
            }
    }

    /**
     * Returns the largest list entry not above r, or 0 when none qualifies. For r = 150 it gives
     * 100, for r = 5e8 it gives 1e8, and for r = 0.5 it gives 0.
     */
    private double snapResistance(double r) {
        double FLUKE5700_R_LIST[] = new double[]{ 0, 1, 1.9, 10, 19, 100, 190,
                                                  1000, 1900, 10000, 19000,
                                                  100000, 190000, 1000000,
                                                  1900000, 10000000,
                                                  19000000, 100000000};
        double min_r = 0;
        for (double res : FLUKE5700_R_LIST) {
            if (res <= r && res > min_r) min_r = res;
        }
        return min_r;
    }
    
    @Override
    public double setR(double r) throws Exception {
        for (int retry=0; retry < commandRetries; retry++) {
            try {
                this.clear();
                this.assertNoFault();

                // A negative r puts the output in standby and returns 1e12 in place of a reported
                // value.
                if (r < 0) {
                    this.query("STBY; *OPC?\n");
                    return 1e12;
                }
            
                this.assertNoFault(new int[]{1300, 1301, 1302, 1819});

                this.write(String.format(Locale.US, "OUT %.6e OHM; OPER;\n", snapResistance(r)));
                this.waitForOpComplete();
                this.assertNoFault();

                // The first comma-separated field of OUT? is the value actually output, which
                // follows the snapped request rather than r itself.
                return Double.valueOf(this.query("OUT?\n").split(",")[0]);
            } catch (Exception e) {
                if (retry == (commandRetries - 1))
                    throw new Exception(String.format(Locale.US, "Error setting 5700A resistance to %f: %s", r, e.getMessage()));
            }
        }

        // Reached only if the loop makes no passes, because each pass either returns or, on the
        // last, throws.
        return Double.NaN;
    }

    /**
     * Writes, for example, "RCOMP ON;" or "RCOMP OFF;", then runs the full completion and settle
     * wait.
     */
    private void setBool(String name, boolean enabled) throws Exception {
        write(String.format(Locale.US, "%s %s;\n", name, enabled?"ON":"OFF"));
        waitForOpComplete();
    }

    @Override
    public void setRComp(boolean enabled) throws Exception {
        setBool("RCOMP", enabled);
    }

    @Override
    public void setExtSense(boolean enabled) throws Exception {
        setBool("EXTSENSE", enabled);
    }

    @Override
    public void setBoost(boolean enabled) throws Exception {
        setBool("BOOST", enabled);
    }
    
    @Override
    public void standby() throws Exception {
        write("STBY;\n");
        waitForOpComplete();
    }
            
    @Override
    public String getCalInfo() throws Exception {
        // Six queries run in order; each trimmed reply goes into one summary string, with the
        // interval labelled in days.
        String caldate = this.query("CAL_DATE? CAL\n").trim();
        String zerodate = this.query("CAL_DATE? ZERO\n").trim();
        String b5725date = this.query("CAL_DATE? B5725\n").trim();
        String wbflatdate = this.query("CAL_DATE? WBFLAT\n").trim();
        String wbgaindate = this.query("CAL_DATE? WBGAIN\n").trim();
        String interval = this.query("CAL_INTV?\n").trim();

        String info = String.format(Locale.US, "CAL date: %s, ZERO date: %s, B5725 date: %s, WBFLAT date: %s, WBGAIN date: %s, interval: %s days",
                                        caldate, zerodate, b5725date, wbflatdate, wbgaindate, interval);
        if (info != null)
            return info;
        else
            throw new Exception("Aborted");
    }
    
    @Override
    public String getSelfCalPrompt() {
        return "Please ensure that zero cal has been run.";
    }
    
    @Override
    public void reset() throws Exception {
        this.write("*RST;\n");
        waitForOpComplete();
    }

}
