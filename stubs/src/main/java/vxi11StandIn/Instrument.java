/*
 * Stand-in for the instruments these machines lack, reached through the VXI-11 stand-in server.
 */
package vxi11StandIn;

import java.util.Locale;
import java.util.StringJoiner;

/**
 * One instrument: runs the commands of a message, split at ';', and keeps their replies until
 * they are read. A new message replaces replies that were not read.
 */
abstract class Instrument {

    private final String identity;
    /**
     * Replies not read yet, ending in a newline; null when none waits.
     */
    String pending;

    Instrument(String manufacturer, String model, String version) {
        identity = String.join(",", manufacturer, model, "0", version);
    }

    /**
     * Runs one command, its header and argument in upper case, and returns its reply, or null
     * when it gives none.
     *
     * @throws IllegalArgumentException when the command or its argument is unknown
     */
    abstract String execute(String header, String argument);

    /**
     * A command that execute refused.
     */
    abstract void reject(String command);

    void write(String message) {
        StringJoiner replies = new StringJoiner(";");
        for (String command : message.split(";")) {
            String[] words = command.trim().split("\\s+", 2);
            String header = words[0].toUpperCase(Locale.US);
            try {
                String reply = header.equals("*IDN?") ? identity
                        : header.equals("*OPC?") ? "1"
                        : header.isEmpty() || header.equals("*CLS") ? null
                        : execute(header, words.length > 1 ? words[1].toUpperCase(Locale.US) : "");
                if (reply != null) {
                    replies.add(reply);
                }
            } catch (IllegalArgumentException ex) {
                reject(command.trim());
            }
        }
        pending = replies.length() > 0 ? replies + "\n" : null;
    }
}
