/*
 * Drives the listed function generators with text commands. Construction parses the four-field
 * *IDN? reply, setSine sends one APPLY:SIN command and then polls *OPC?, and the calibration info
 * is the trimmed CAL:STR? reply.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class HP33120A extends FunctionGenerator {
    public static final String[] manufs = {"HEWLETT-PACKARD", "Agilent Technologies"};
    public static final String[] models = {"33120A", "33220A", "33520B"};    
       
    /*
	Set the following constant to increase overall HP33120A timeouts:
	   Max number of times to ask HP33120A if it is finished... */
    private static final int opCompleteRetries = 3;
  
    public HP33120A(String host, String gpib) throws Exception {
        super(host, gpib);        
        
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
    
    
    private void waitForOpComplete() throws Exception{
        int count = 0;
        // Throws after four replies other than 1; there is no settle poll or delay here.
        while (Integer.valueOf(query("*OPC?\n").trim()) != 1) {
            count++;
            if (count > opCompleteRetries)
                throw new Exception(String.format(Locale.US, "HP33120A: Waited %d times for operation to complete.", opCompleteRetries));
        }
    }

    @Override
    public void setSine(double v, double freq) throws Exception {    
        // APPLY:SIN takes frequency, amplitude and offset in that order, here with a 0 offset, all
        // in scientific notation.
        write(String.format(Locale.US, "APPLY:SIN %12.7e, %12.7e, %12.7e;\n", freq, v, 0.0));
        waitForOpComplete();
    }

    @Override
    public String getCalInfo() throws Exception{
        return query("CAL:STR?\n").trim();
    }
    
    @Override
    public String getSelfCalPrompt() {
        return null;
    }
}
