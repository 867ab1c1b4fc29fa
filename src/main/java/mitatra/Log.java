/*
 * Keeps the most recent activity lines in memory, each stamped with the local time, and hands
 * every message on to the IDE's logger; tail reads the kept lines back.
 */
package mitatra;

import com.intellij.openapi.diagnostic.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** MitaTra's own activity log: recent lines in memory for server_log, each also handed to the IDE's log. */
public final class Log {

    private static final int MAX_LINES = 2000;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Logger IDE = Logger.getInstance("MitaTra");
    /**
     * Guarded by its own monitor in both keep and tail, since messages may arrive from any thread.
     */
    private static final Deque<String> LINES = new ArrayDeque<>();

    private Log() {}

    public static void write(String message) {
        keep(message);
        IDE.info(message);
    }

    public static void error(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        // The stack trace is kept inside the same line entry; stripTrailing drops the final line
        // break that printStackTrace leaves.
        keep(message + ": " + trace.toString().stripTrailing());
        IDE.warn(message, t);
    }

    /** The last n lines, oldest first. */
    public static List<String> tail(int n) {
        synchronized (LINES) {
            List<String> all = new ArrayList<>(LINES);
            // Copying the sublist lets the caller keep the result after the lock is released. An n
            // above the count gives every line, so asking for 5 of 3 lines gives all 3.
            return new ArrayList<>(all.subList(Math.max(0, all.size() - n), all.size()));
        }
    }

    private static void keep(String message) {
        synchronized (LINES) {
            LINES.addLast(LocalDateTime.now().format(TIME) + " " + message);
            while (LINES.size() > MAX_LINES) LINES.removeFirst();
        }
    }
}
