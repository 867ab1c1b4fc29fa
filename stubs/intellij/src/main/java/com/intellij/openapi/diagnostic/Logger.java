// Stand-in for the IDE's API: appends time-stamped lines to idea.log in PathManager.getLogPath().
package com.intellij.openapi.diagnostic;

import com.intellij.openapi.application.PathManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class Logger {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");
    private final String category;

    private Logger(String category) { this.category = category; }

    public static Logger getInstance(String category) { return new Logger(category); }

    public static Logger getInstance(Class<?> cl) { return new Logger("#" + cl.getName()); }

    public void info(String message) { write("INFO", message, null); }

    public void warn(String message) { write("WARN", message, null); }

    public void warn(String message, Throwable t) { write("WARN", message, t); }

    public void error(String message) { write("ERROR", message, null); }

    /**
     * This only writes lines to the log, whereas IntelliJ's error also reports the throwable as an
     * IDE internal error.
     */
    public void error(String message, Throwable t) { write("ERROR", message, t); }

    private void write(String level, String message, Throwable t) {
        StringBuilder sb = new StringBuilder()
                .append(LocalDateTime.now().format(TIME)).append(" [").append(Thread.currentThread().getName())
                .append("] ").append(String.format("%5s", level)).append(" - ").append(category)
                .append(" - ").append(message).append(System.lineSeparator());
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        synchronized (Logger.class) {
            // The file is reopened in append mode for each message and is never rotated, unlike
            // IntelliJ's idea.log.
            try (FileWriter w = new FileWriter(Paths.get(PathManager.getLogPath(), "idea.log").toFile(), true)) {
                w.write(sb.toString());
            } catch (IOException e) {
                System.err.print(sb);
            }
        }
    }
}
