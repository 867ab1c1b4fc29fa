package mitatra;

import java.util.function.LongSupplier;

// Calls must complete within this budget; longer waits are bounded here and the caller
// re-issues the call.
public final class Waits {
  public static final int MAX_WAIT_SECONDS = 50;
  public static final int CALL_LIMIT_SECONDS = 57;

  private Waits() {}

  public static int seconds(Object timeoutSeconds, int fallback) {
    int seconds = timeoutSeconds instanceof Number ? ((Number) timeoutSeconds).intValue() : fallback;
    return clamp(seconds, 1, MAX_WAIT_SECONDS);
  }

  public static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  public static String stillRunning(int seconds, String what) {
    return "Still running after " + seconds + " s; " + what;
  }

  // A wait budget with an injectable clock, so the remaining time (and the matching
  // EDT work slice) can be derived deterministically.
  public static final class Deadline {
    private final LongSupplier clock;
    private final long end;
    private final int seconds;

    public Deadline(int seconds, LongSupplier clock) {
      this.clock = clock;
      this.seconds = seconds;
      this.end = clock.getAsLong() + seconds * 1000L;
    }

    public Deadline(int seconds) {
      this(seconds, System::currentTimeMillis);
    }

    public int seconds() {
      return seconds;
    }

    public long leftMillis() {
      return Math.max(0, end - clock.getAsLong());
    }

    public boolean expired() {
      return leftMillis() <= 0;
    }

    // Remaining time in whole seconds, rounded up and clamped to 1..30, for an
    // Ide.edtRun slice.
    public int edtSeconds() {
      return clamp((int) ((leftMillis() + 999) / 1000), 1, 30);
    }
  }
}
