/*
 * Supplies every outside input a licence check needs: fingerprint material, domain-join name, UTC
 * date, verification key bytes and key directories. Each comes from an overridable instance
 * method, and DEFAULT delegates to MachineFingerprint, VendorKey and the system clock. A check
 * holds one instance and asks it for everything, so a subclass can replace any source without
 * touching the check.
 */
package mcz.licensing;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * The seam through which licence checks touch the OS, so tests can fabricate
 * any machine they like by overriding these methods.
 */
public class LicenseEnvironment {

    /** The real machine, the real clock, the vendor key. */
    public static final LicenseEnvironment DEFAULT = new LicenseEnvironment();

    /** The raw input to the machine hash. */
    public String fingerprintMaterial() { return MachineFingerprint.material(); }

    /** Domain-join identifier, or "" when not domain-joined. */
    public String domainJoined() { return MachineFingerprint.domainJoined(); }

    /** Today's date in UTC. */
    public LocalDate todayUtc() { return LocalDate.now(ZoneOffset.UTC); }

    /** The 64-byte (X || Y) P-256 public key the signature verifies against. */
    public byte[] publicKeyXY() { return VendorKey.publicKeyXY(); }

    /**
     * The directories scanned for installed keys:
     * {@code %ProgramData%\MCZ\products} and {@code %LOCALAPPDATA%\MCZ\products}
     * on Windows, the system path and the per-user XDG config path elsewhere.
     * Priority order in the list.
     */
    public List<Path> dataDirs() {
        // Empty or unset variables are skipped rather than resolved against the working directory.
        // The list can therefore be empty on Windows, while elsewhere it always holds the system
        // path first. Example: with HOME=/home/u and XDG_CONFIG_HOME unset, the list is
        // /var/lib/mcz/products, then /home/u/.config/mcz/products.
        List<Path> dirs = new ArrayList<>();
        if (MachineFingerprint.isWindows()) {
            String programData = System.getenv("ProgramData");
            String local = System.getenv("LOCALAPPDATA");
            if (programData != null && !programData.isEmpty()) {
                dirs.add(Paths.get(programData, "MCZ", "products"));
            }
            if (local != null && !local.isEmpty()) {
                dirs.add(Paths.get(local, "MCZ", "products"));
            }
        } else {
            dirs.add(Paths.get("/var/lib/mcz/products"));
            String xdg = System.getenv("XDG_CONFIG_HOME");
            if (xdg == null || xdg.isEmpty()) {
                String home = System.getenv("HOME");
                if (home != null && !home.isEmpty()) {
                    xdg = Paths.get(home, ".config").toString();
                }
            }
            if (xdg != null && !xdg.isEmpty()) {
                dirs.add(Paths.get(xdg, "mcz", "products"));
            }
        }
        return dirs;
    }

}
