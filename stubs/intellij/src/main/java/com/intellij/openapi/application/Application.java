// Stand-in for the IDE's API: the application, with one event thread that runs queued Runnables in order.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Computable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

/** The root Disposable; disposed when the host exits. */
public final class Application implements Disposable {
    private static final Logger LOG = Logger.getInstance(Application.class);
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * This is a plain thread that only carries the AWT event thread's name, so
     * SwingUtilities.isEventDispatchThread is false on it, unlike IntelliJ's event thread.
     */
    private final Thread edt = new Thread(this::loop, "AWT-EventQueue-0");
    private volatile boolean disposed;

    Application() {
        edt.setDaemon(true);
        edt.start();
    }

    private void loop() {
        while (true) {
            try {
                queue.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                LOG.error("event thread task failed", t);
            }
        }
    }

    public void invokeLater(Runnable r) {
        if (!disposed) queue.add(r);
    }

    /**
     * The modality state is ignored and the Runnable is queued in order with all others.
     */
    public void invokeLater(Runnable r, ModalityState state) {
        invokeLater(r);
    }

    /** Runs {@code r} on the event thread and waits; runs it inline when already there. */
    public void invokeAndWait(Runnable r) {
        if (isDispatchThread()) {
            r.run();
            return;
        }
        if (disposed) throw new IllegalStateException("the application is disposed");
        FutureTask<Void> task = new FutureTask<>(r, null);
        queue.add(task);
        try {
            task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for the event thread", e);
        }
    }

    public boolean isDispatchThread() {
        return Thread.currentThread() == edt;
    }

    /**
     * No read lock is taken here, unlike IntelliJ's runReadAction.
     */
    public <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    @Override
    public void dispose() {
        disposed = true;
        edt.interrupt();
    }
}
