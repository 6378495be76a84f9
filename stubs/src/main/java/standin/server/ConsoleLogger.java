// Stand-in server (not the real one), written for the plug-in's own build: the loggers of the server and its plug-ins.
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** A logger that prints "[LEVEL] [Name] message" on the console, and a thrown exception's trace after it. */
final class ConsoleLogger extends Logger {
    private final Console console;
    private final String tag;
    private final SimpleFormatter formatter = new SimpleFormatter();

    ConsoleLogger(String tag, Console console) {
        super(tag, null);
        this.tag = tag;
        this.console = console;
        setLevel(Level.INFO);
        setUseParentHandlers(false);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) return;
        console.print("[" + record.getLevel().getName() + "] [" + tag + "] " + formatter.formatMessage(record));
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            for (String line : trace.toString().split("\\R")) {
                console.print("    " + line);
            }
        }
    }
}
