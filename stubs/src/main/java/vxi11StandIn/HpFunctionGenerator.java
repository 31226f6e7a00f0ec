/*
 * Stand-in for the HP/Agilent 33120A-family function generators these machines lack, reached
 * through the VXI-11 stand-in server.
 */
package vxi11StandIn;

import java.util.Locale;

/**
 * A generator that stores the sine it is told to apply and its calibration string.
 */
class HpFunctionGenerator extends Instrument {

    private final String calibrationString = "\"Calibrated 2026-06-01\"";
    private double frequency, amplitude, offset;

    HpFunctionGenerator(String manufacturer, String model) {
        super(manufacturer, model, "1.0");
        reset();
    }

    private void reset() {
        frequency = 1000;
        amplitude = 0.1;
        offset = 0;
    }

    @Override
    String execute(String header, String argument) {
        switch (header) {
            case "*RST": reset(); return null;
            case "CAL:STR?": return calibrationString;
            case "APPLY:SIN":
                String[] values = argument.split(",");
                if (values.length != 3) {
                    throw new IllegalArgumentException(argument);
                }
                double f = Double.parseDouble(values[0]), a = Double.parseDouble(values[1]),
                        o = Double.parseDouble(values[2]);
                frequency = f;
                amplitude = a;
                offset = o;
                return null;
            case "APPL?": return String.format(Locale.US, "\"SIN %E,%E,%E\"", frequency, amplitude, offset);
            default: throw new IllegalArgumentException(header);
        }
    }

    @Override
    void reject(String command) {
        System.out.println("refused: " + command);
    }
}
