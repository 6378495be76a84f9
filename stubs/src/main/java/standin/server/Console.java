// Stand-in server (not the real one), written for the plug-in's own build: the console output, kept for tests.
package standin.server;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Every line the server prints: echoed to a stream and kept, so tests can wait for a line. */
final class Console {
    private final PrintStream out;
    private final List<String> lines = new ArrayList<>();
    private int mark;

    Console(PrintStream out) {
        this.out = out;
    }

    synchronized void print(String line) {
        lines.add(line);
        out.println(line);
        notifyAll();
    }

    synchronized void mark() {
        mark = lines.size();
    }

    /** Waits until a line printed since the last mark contains the text; false after the timeout. */
    synchronized boolean waitFor(String text, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int checked = mark;
        while (true) {
            for (; checked < lines.size(); checked++) {
                if (lines.get(checked).contains(text)) return true;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
    }

    synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }
}
