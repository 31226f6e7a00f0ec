/*
 * Stand-in for the Fluke 5700A-family calibrators (and a 5725 boost amplifier) these machines
 * lack, reached through the VXI-11 stand-in server.
 */
package vxi11StandIn;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A calibrator whose output is a value with a unit (V, A or OHM) and a frequency, 0 for DC.
 * Refused commands and settings queue a fault; FAULT? takes the oldest. ISR? has bit 12 set as
 * the output settles at once, and bit 0 while operating.
 */
class FlukeCalibrator extends Instrument {

    private static final int UNKNOWN_COMMAND = 100, OUT_OF_RANGE = 101, NO_BOOST = 102;
    private static final Map<Integer, String> EXPLANATIONS = Map.of(
            UNKNOWN_COMMAND, "Unknown command or argument",
            OUT_OF_RANGE, "Output outside the instrument's range",
            NO_BOOST, "No boost amplifier attached");
    private static final Pattern OUT = Pattern.compile(
            "([-+0-9.E]+)\\s*(V|A|OHM)\\s*(?:,\\s*([-+0-9.E]+)\\s*HZ)?");

    private final boolean boostAttached;
    private final Queue<Integer> faults = new ArrayDeque<>();
    /**
     * ON or OFF of RCOMP, EXTSENSE and BOOST, and the CUR_POST terminals.
     */
    private final Map<String, String> switches = new HashMap<>();
    private final Map<String, String> calDates = Map.of("CAL", "2026-06-01", "ZERO", "2026-12-01",
            "B5725", "2026-06-01", "WBFLAT", "2026-06-01", "WBGAIN", "2026-06-01");
    private double value, frequency;
    private String unit;
    private boolean operating;

    FlukeCalibrator(String model, boolean boostAttached) {
        super("FLUKE", model, "1.0");
        this.boostAttached = boostAttached;
        reset();
    }

    private void reset() {
        value = 0;
        frequency = 0;
        unit = "V";
        operating = false;
        faults.clear();
        switches.clear();
    }

    @Override
    String execute(String header, String argument) {
        switch (header) {
            case "*RST": reset(); return null;
            case "ISR?": return Integer.toString(0x1000 | (operating ? 1 : 0));
            case "FAULT?": return Integer.toString(faults.isEmpty() ? 0 : faults.remove());
            case "EXPLAIN?": return EXPLANATIONS.getOrDefault(Integer.valueOf(argument), "No fault");
            case "OUT": out(argument); return null;
            case "OUT?": return String.format(Locale.US, "%E,%s,%E", value, unit, frequency);
            case "OPER": operating = true; return null;
            case "STBY": operating = false; return null;
            case "*OPT?": return boostAttached ? "\"5725 Attached\"" : "0";
            case "CAL_INTV?": return "365";
            case "CAL_DATE?": return calDate(argument);
            case "CUR_POST": switches.put(header, argument); return null;
            case "RCOMP?": case "EXTSENSE?": case "BOOST?":
                return switches.getOrDefault(header.substring(0, header.length() - 1), "OFF");
            case "RCOMP": case "EXTSENSE": case "BOOST": setSwitch(header, argument); return null;
            default: throw new IllegalArgumentException(header);
        }
    }

    private String calDate(String kind) {
        if (!calDates.containsKey(kind)) {
            throw new IllegalArgumentException(kind);
        }
        return calDates.get(kind);
    }

    private void setSwitch(String name, String state) {
        if (!state.matches("ON|OFF")) {
            throw new IllegalArgumentException(state);
        }
        if (name.equals("BOOST") && state.equals("ON") && !boostAttached) {
            faults.add(NO_BOOST);
        } else {
            switches.put(name, state);
        }
    }

    /**
     * Sets value, unit and frequency, for example "1.0 V, 50 Hz", "0A" or "1.0e+02 OHM".
     */
    private void out(String argument) {
        Matcher m = OUT.matcher(argument);
        if (!m.matches()) {
            throw new IllegalArgumentException(argument);
        }
        double v = Double.parseDouble(m.group(1));
        String u = m.group(2);
        double f = m.group(3) == null ? 0 : Double.parseDouble(m.group(3));
        double maxValue = u.equals("V") ? 1100 : u.equals("A") ? (boostAttached ? 11 : 2.2) : 100e6;
        double maxFrequency = u.equals("V") ? 1.1e6 : u.equals("A") ? 1e4 : 0;
        if (Math.abs(v) > maxValue || (u.equals("OHM") && v < 0) || f < 0 || f > maxFrequency) {
            faults.add(OUT_OF_RANGE);
            return;
        }
        value = v;
        unit = u;
        frequency = f;
    }

    @Override
    void reject(String command) {
        faults.add(UNKNOWN_COMMAND);
    }
}
