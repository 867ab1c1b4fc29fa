package mitatra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A pool of pumped processes that outlive the call that started them. */
public final class ProcJobs {
  /** Captured output per stream is capped so a runaway process cannot exhaust memory. */
  static final int MAX_BYTES = 32 << 20;

  /** One process with both of its streams being pumped all along. */
  public static final class Job {
    final int id;
    final Process proc;
    final Sink out = new Sink();
    final Sink err = new Sink();
    final Thread outReader;
    final Thread errReader;
    final long start = System.currentTimeMillis();
    volatile boolean killed;

    Job(int id, Process proc) {
      this.id = id;
      this.proc = proc;
      this.outReader = pump(proc.getInputStream(), out, "MitaTra proc " + id + " out");
      this.errReader = pump(proc.getErrorStream(), err, "MitaTra proc " + id + " err");
    }

    public int id() { return id; }
    /** True while the process runs. */
    public boolean isAlive() { return proc.isAlive(); }
  }

  private final Map<Integer, Job> jobs = new ConcurrentHashMap<>();
  private final AtomicInteger next = new AtomicInteger(1);
  private final long keepMillis;

  public ProcJobs(long keepMillis) { this.keepMillis = keepMillis; }

  /** How long a parked job outlives the call that started it without being polled. */
  public long keepMillis() { return keepMillis; }

  /** Start the process, pumping both streams. */
  public Job start(List<String> argv) throws IOException {
    Process p = new ProcessBuilder(argv).start();
    // Closed stdin: a process that reads from the terminal gets end-of-input
    // instead of waiting until it is killed.
    p.getOutputStream().close();
    return new Job(next.getAndIncrement(), p);
  }

  public Job get(int id) { return jobs.get(id); }

  public int running() {
    int n = 0;
    for (Job j : jobs.values()) if (j.isAlive()) n++;
    return n;
  }

  /** Wait up to waitMillis, then answer with everything captured. A process still running is
   *  parked under its id and cleaned up on its own when keepIfRunning; otherwise it is killed
   *  and the outcome answered at once. */
  public Result await(Job job, long waitMillis, boolean keepIfRunning) throws InterruptedException {
    boolean done = job.proc.waitFor(Math.max(0, waitMillis), TimeUnit.MILLISECONDS);
    if (!done && keepIfRunning) {
      if (jobs.putIfAbsent(job.id, job) == null) {
        // A job nobody polls would sit around indefinitely: after keepMillis it is killed.
        CompletableFuture.delayedExecutor(keepMillis, TimeUnit.MILLISECONDS).execute(() -> {
          if (job.proc.isAlive()) { job.killed = true; job.proc.destroyForcibly(); }
        });
        // The entry is cleared half a keep period later.
        CompletableFuture.delayedExecutor(keepMillis + keepMillis / 2, TimeUnit.MILLISECONDS)
          .execute(() -> jobs.remove(job.id, job));
      }
      Result r = snapshot(job);
      r.running = true;
      r.job = job.id;
      return r;
    }
    if (!done) {
      job.killed = true;
      job.proc.destroyForcibly();
      job.proc.waitFor(2, TimeUnit.SECONDS);
    }
    return finish(job);
  }

  /** Kill the parked process if it still runs and answer its outcome; null for an unknown id. */
  public Result cancel(int id) throws InterruptedException {
    Job job = jobs.get(id);
    if (job == null) return null;
    if (job.proc.isAlive()) {
      job.killed = true;
      job.proc.destroyForcibly();
      // Give the kill a moment to take effect.
      job.proc.waitFor(2, TimeUnit.SECONDS);
    }
    return finish(job);
  }

  private Result finish(Job job) throws InterruptedException {
    // Killed child processes keep the pipes open, which would let one pump run forever.
    // Wait briefly for the buffered output, then answer with what has arrived.
    job.outReader.join(2000);
    job.errReader.join(2000);
    jobs.remove(job.id, job);
    Result r = snapshot(job);
    r.killed = job.killed;
    // After a forced kill the exit value may not exist yet (and exitValue would throw); the
    // caller only looks at `killed` then.
    r.exit = (job.proc.isAlive() || job.killed) ? -1 : job.proc.exitValue();
    return r;
  }

  private static Result snapshot(Job job) {
    Result r = new Result();
    r.out = job.out.text();
    r.err = job.err.text();
    r.runningSeconds = (int)((System.currentTimeMillis() - job.start) / 1000);
    return r;
  }

  /** One call's outcome. `job` is the id to poll with, `killed` whether the run was cut off. */
  public static final class Result {
    public int exit = -1;
    public String out = "";
    public String err = "";
    public boolean killed;
    public boolean running;
    public int job;
    public int runningSeconds;
  }

  /** Output of one stream, capped at MAX_BYTES. Writers and the answering call share the buffer. */
  static final class Sink {
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    synchronized void write(byte[] bytes, int len) {
      if (buf.size() < MAX_BYTES) buf.write(bytes, 0, Math.min(len, MAX_BYTES - buf.size()));
    }
    synchronized String text() {
      return buf.toString(StandardCharsets.UTF_8);
    }
  }

  /** Read the stream to the end and hand it to sink. Daemon so a lost child process cannot
   *  keep the server from going down. */
  private static Thread pump(InputStream in, Sink sink, String name) {
    Thread t = new Thread(() -> {
      byte[] chunk = new byte[64 << 10];
      try {
        for (int n; (n = in.read(chunk)) > 0; ) sink.write(chunk, n);
      } catch (IOException ignored) {
        // Pipe closed because the process or IDE went away.
      }
    }, name);
    t.setDaemon(true);
    t.start();
    return t;
  }
}
