/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/** A logger writing to standard error; "{}" placeholders are filled in order. */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void info(String format, Object... args) {
        write("INFO", fill(format, args));
    }

    public void error(String message, Throwable error) {
        StringWriter trace = new StringWriter();
        if (error != null) {
            error.printStackTrace(new PrintWriter(trace));
        }
        write("ERROR", message + System.lineSeparator() + trace);
    }

    private void write(String level, String message) {
        System.err.println("[" + level + "] " + name + " - " + message);
    }

    private static String fill(String format, Object... args) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            out.append(format, from, at).append(arg);
            from = at + 2;
        }
        return out.append(format.substring(from)).toString();
    }
}
