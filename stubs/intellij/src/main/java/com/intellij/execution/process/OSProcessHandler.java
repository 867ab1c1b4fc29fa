// Stand-in for the IDE's API: a ProcessHandler for an operating-system process.
package com.intellij.execution.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class OSProcessHandler extends ProcessHandler {
    private final Process process;
    private final String commandLine;

    public OSProcessHandler(Process process, String commandLine) {
        this.process = process;
        this.commandLine = commandLine;
    }

    /** Marks the start, then pumps stdout and stderr to them and reports the exit code. */
    @Override
    public void startNotify() {
        if (isStartNotified()) return;
        super.startNotify();
        Thread out = pump(process.getInputStream(), ProcessOutputType.STDOUT);
        Thread err = pump(process.getErrorStream(), ProcessOutputType.STDERR);
        Thread waiter = new Thread(() -> {
            int code;
            try {
                code = process.waitFor();
                out.join();
                err.join();
            } catch (InterruptedException e) {
                code = -1;
            }
            notifyProcessTerminated(code);
        }, "process waiter: " + commandLine);
        waiter.setDaemon(true);
        waiter.start();
    }

    private Thread pump(InputStream in, ProcessOutputType type) {
        Thread t = new Thread(() -> {
            char[] buf = new char[8192];
            try (Reader r = new InputStreamReader(in, Charset.defaultCharset())) {
                for (int n; (n = r.read(buf)) >= 0; )
                    if (n > 0) notifyTextAvailable(new String(buf, 0, n), type);
            } catch (IOException ignored) {
                // the stream closed with the process
            }
        }, "process " + type + ": " + commandLine);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Ends the process and its children; forcibly if they are still alive after 3 seconds. */
    @Override
    public void destroyProcess() {
        var all = new java.util.ArrayList<ProcessHandle>(process.descendants().toList());
        all.add(process.toHandle());
        all.forEach(ProcessHandle::destroy);
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            all.stream().filter(ProcessHandle::isAlive).forEach(ProcessHandle::destroyForcibly);
        }, "process killer");
        t.setDaemon(true);
        t.start();
    }
}
