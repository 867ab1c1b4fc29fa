/*
 * Wraps one ProductLicense and keeps its latest check result behind the object's lock. status()
 * and refusal() share that one cached Status, and invalidate() forces the next call to check
 * again.
 */
package mcz.licensing;

import java.time.Duration;

/**
 * Caching wrapper around a {@link ProductLicense}: the gate re-checks at most
 * every {@code interval} (ten minutes by default), so a revoked or expired key
 * stops working within that window without re-verifying on every call.
 *
 * <p>Only an <em>allowed</em> status is cached. A refusal is re-checked on the
 * very next gate, so a caller that was refused retries immediately rather than
 * staring at a stale refusal.</p>
 */
public final class LicenseGate {

    private final ProductLicense license;
    private final long cacheNanos;

    /**
     * Null until the first check and again after invalidate(); either way the next status() call
     * checks.
     */
    private ProductLicense.Status last;
    private long checkedNanos;

    public LicenseGate(ProductLicense license) {
        this(license, Duration.ofMinutes(10));
    }

    public LicenseGate(ProductLicense license, Duration interval) {
        this.license = license;
        this.cacheNanos = interval.toNanos();
    }

    /** The state of the key, re-checking at most once per interval. */
    public synchronized ProductLicense.Status status() {
        long now = System.nanoTime();
        // Subtracting two nanoTime readings keeps the age correct even if the counter wraps. With
        // the ten-minute default, an allowed result from minute 0 is reused at minute 9 and
        // re-checked at minute 10, while a refused one is re-checked on every call.
        if (last == null || !last.allowed() || now - checkedNanos >= cacheNanos) {
            last = license.check();
            checkedNanos = now;
        }
        return last;
    }

    /**
     * The refusal to show a user, or {@code null} when the work may proceed.
     * Designed for
     * {@code String reason = gate.refusal(); if (reason != null) return;}.
     */
    public String refusal() {
        ProductLicense.Status status = status();
        return status.allowed() ? null : status.message();
    }

    /** Drop the cache, for use right after a key was activated. */
    public synchronized void invalidate() {
        last = null;
    }
}
