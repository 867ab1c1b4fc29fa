/*
 * The licence check for one product: an installed key that counts for this machine, else the
 * 30-day trial kept in the per-user directory. Every outside input (key directories, public key,
 * fingerprint material, domain join, date) comes from the LicenseEnvironment it was built with.
 */
package mcz.licensing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks one product's licence.
 *
 * <p>Keys are the {@code *.key} files of {@link LicenseEnvironment#dataDirs()}, in that order and
 * by name within a directory. A key counts when its signature verifies, it covers the product, a
 * machine-bound key names this machine, its expiry (if any) has not passed, and a site key is on
 * a domain-joined machine. The first key that counts allows. Keys for other products are skipped
 * silently; any other key that does not count is named with its reason in the message.</p>
 *
 * <p>Without a counting key the trial runs: its start date is written at the first check to
 * {@code <product>.trial} in the per-user directory (the last data directory), and it allows day
 * 0 to day {@value #TRIAL_DAYS} - 1.</p>
 */
public final class ProductLicense {

    public static final int TRIAL_DAYS = 30;
    public static final String BUY_URL = "https://vendor.example/buy";

    public enum State { LICENSED, TRIAL, LOCKED }

    /**
     * One check's outcome.
     *
     * @param key the key that counts, or null
     */
    public record Status(State state, String message, LicenseKey.DecodedKey key) {
        public boolean allowed() {
            return state != State.LOCKED;
        }
    }

    private final Products.Product product;
    private final LicenseEnvironment env;

    public ProductLicense(Products.Product product, LicenseEnvironment env) {
        this.product = product;
        this.env = env;
    }

    /** The per-user directory (last data directory), or null when there is none. */
    public Path userDir() {
        List<Path> dirs = env.dataDirs();
        return dirs.isEmpty() ? null : dirs.get(dirs.size() - 1);
    }

    /** The file an installed key of this product is written to, or null without a per-user directory. */
    public Path keyFile() {
        Path dir = userDir();
        return dir == null ? null : dir.resolve(fileName() + ".key");
    }

    /** The file holding the trial's start date, or null without a per-user directory. */
    public Path trialFile() {
        Path dir = userDir();
        return dir == null ? null : dir.resolve(fileName() + ".trial");
    }

    private String fileName() {
        return product.name().toLowerCase(Locale.ROOT);
    }

    /** This machine's id, as machine-bound keys carry it. */
    public String machineId() {
        return MachineFingerprint.machineId(env.fingerprintMaterial());
    }

    /**
     * Verifies a key and judges it for this product and machine: the decoded key with an empty
     * error when it counts, else a null key and the reason.
     */
    public LicenseKey.Verified evaluate(String text) {
        LicenseKey.Verified v;
        try {
            v = judge(LicenseKey.publicKeyFromXY(env.publicKeyXY()), text);
        } catch (IllegalArgumentException e) {
            return new LicenseKey.Verified(null, e.getMessage());
        }
        return v.key() == null && v.error() == null
                ? new LicenseKey.Verified(null, "licence key is not for " + product.name()) : v;
    }

    /**
     * The key when it counts here; else a null key with the reason, or with a null reason when the
     * key is another product's.
     */
    private LicenseKey.Verified judge(PublicKey vendor, String text) {
        LicenseKey.Verified v = LicenseKey.tryVerify(vendor, text);
        if (v.key() == null) {
            return v;
        }
        if (!v.key().covers(product)) {
            return new LicenseKey.Verified(null, null);
        }
        String problem = problem(v.key());
        return problem == null ? v : new LicenseKey.Verified(null, problem);
    }

    /** Why a verified key for this product does not count here, or null when it does. */
    private String problem(LicenseKey.DecodedKey k) {
        if (k.isMachineBound() && !machineId().equals(k.machineId())) {
            return "licence key is for machine " + k.machineId() + ", this machine is " + machineId();
        }
        if (k.expires() != null && env.todayUtc().isAfter(k.expires())) {
            return "licence key expired on " + k.expires();
        }
        if (!k.isMachineBound() && env.domainJoined().isBlank()) {
            return "site licence key needs a domain-joined machine, and this machine is not joined to a domain";
        }
        return null;
    }

    /** Checks now: keys first, then the trial. */
    public Status check() {
        List<String> problems = new ArrayList<>();
        PublicKey vendor;
        try {
            vendor = LicenseKey.publicKeyFromXY(env.publicKeyXY());
        } catch (IllegalArgumentException e) {
            vendor = null;
            problems.add("verification key: " + e.getMessage());
        }
        for (Path dir : vendor == null ? List.<Path>of() : env.dataDirs()) {
            for (Path file : keyFiles(dir)) {
                String text;
                try {
                    text = Files.readString(file, StandardCharsets.UTF_8);
                } catch (IOException | RuntimeException e) {
                    problems.add("Key " + file + " cannot be read: " + e.getMessage());
                    continue;
                }
                LicenseKey.Verified v = judge(vendor, text);
                if (v.key() == null) {
                    if (v.error() != null) {
                        problems.add("Key " + file + ": " + v.error()); // another product's key is skipped
                    }
                    continue;
                }
                LicenseKey.DecodedKey k = v.key();
                return new Status(State.LICENSED, product.name() + " is licensed to " + k.customer()
                        + " (" + kindName(k) + " key, "
                        + (k.expires() == null ? "no expiry" : "expires " + k.expires()) + ").", k);
            }
        }
        return trial(problems);
    }

    private static List<Path> keyFiles(Path dir) {
        List<Path> files = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return files;
        }
        try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.key")) {
            s.forEach(files::add);
        } catch (IOException | RuntimeException e) {
            return files;
        }
        files.sort(null);
        return files;
    }

    private Status trial(List<String> problems) {
        String keys = problems.isEmpty() ? "" : " " + String.join(". ", problems) + ".";
        String howTo = " Buy a key at " + BUY_URL + " and install it with the license_install tool"
                + " (or: StdioBridge --license install KEY).";
        LocalDate today = env.todayUtc();
        Path file = trialFile();
        if (file == null) {
            return new Status(State.LOCKED, "The " + product.name() + " trial cannot be kept: no per-user"
                    + " directory." + howTo + keys, null);
        }
        LocalDate start;
        try {
            if (Files.exists(file)) {
                start = LocalDate.parse(Files.readString(file, StandardCharsets.UTF_8).trim());
            } else {
                Files.createDirectories(file.getParent());
                Files.writeString(file, today + "\n", StandardCharsets.UTF_8);
                start = today;
            }
        } catch (IOException | DateTimeParseException e) {
            return new Status(State.LOCKED, "The " + product.name() + " trial record " + file
                    + " cannot be used: " + e.getMessage() + "." + howTo + keys, null);
        }
        long day = ChronoUnit.DAYS.between(start, today);
        LocalDate end = start.plusDays(TRIAL_DAYS);
        if (day < 0) {
            return new Status(State.LOCKED, "The " + product.name() + " trial started on " + start
                    + ", after today (" + today + "); check the clock." + howTo + keys, null);
        }
        if (day >= TRIAL_DAYS) {
            return new Status(State.LOCKED, "The " + TRIAL_DAYS + "-day " + product.name()
                    + " trial has ended (on " + end + ")." + howTo + keys, null);
        }
        long left = TRIAL_DAYS - day;
        return new Status(State.TRIAL, product.name() + " trial: " + left + (left == 1 ? " day" : " days")
                + " left (ends " + end + ")." + howTo + keys, null);
    }

    /** machine, site, site premium or personal. */
    public static String kindName(LicenseKey.DecodedKey k) {
        return switch (k.kind()) {
            case LicenseKey.KIND_MACHINE -> "machine";
            case LicenseKey.KIND_SITE -> "site";
            case LicenseKey.KIND_PREMIUM -> "site premium";
            case LicenseKey.KIND_PERSONAL -> "personal";
            default -> "kind " + k.kind();
        };
    }
}
