/*
 * Builds a material string from OS identifiers, hashes it with SHA-256, and keeps the first 10
 * bytes as the machine id that machine-bound keys hold at bytes 10 to 20. On Windows, the registry
 * and domain-join reads are Foreign Function & Memory downcalls whose handles live in lazily
 * initialised holder classes; elsewhere only files are read. Domain detection is separate from the
 * fingerprint and returns the first hit: an AD domain, then an Azure AD join on Windows; an SSSD
 * domain, a Kerberos realm, then a keytab on other systems; otherwise an empty string.
 */
package mcz.licensing;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * The per-machine identifier a machine-bound licence key binds to, derived
 * from raw OS identifiers.
 *
 * <p>Platform rows:</p>
 * <ul>
 *   <li>Windows: the HKLM MachineGuid (read with RegGetValueW) plus the serial
 *       of the volume holding the Windows directory.</li>
 *   <li>Everything else: the per-install machine-id file.</li>
 * </ul>
 * Any field can be empty (a live-CD Linux has no machine-id).
 *
 * <p>The domain-join probe uses native downcalls into advapi32/netapi32 on
 * Windows and plain file reads elsewhere.</p>
 */
public final class MachineFingerprint {

    private MachineFingerprint() {
    }

    static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** The raw input to {@link #hash16(String)}: machine id plus a product tag. */
    public static String material() {
        if (isWindows()) {
            return windowsMaterial();
        }
        // The dbus copy is read only when the first file is absent, unreadable or has an empty
        // first line.
        String id = firstLine("/etc/machine-id");
        if (id.isEmpty()) {
            id = firstLine("/var/lib/dbus/machine-id");
        }
        return id + "|MCZ";
    }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 is always present
        }
    }

    /** First 16 bytes of SHA-256(material). */
    public static byte[] hash16(String material) {
        // Truncated to 16 bytes. machineId keeps only the first 10 of them, so a key's hardware id
        // equals the leading 10 bytes of this value.
        return Arrays.copyOf(sha256(material), 16);
    }

    /** The 16-character base32 machine id for a material string. */
    public static String machineId(String material) {
        return LicenseKey.formatMachineId(Arrays.copyOf(hash16(material), 10));
    }

    /** The live machine's canonical machine id. */
    public static String machineId() {
        return machineId(material());
    }

    /** Domain-join identifier, or "" when not domain-joined or undetectable. */
    public static String domainJoined() {
        try {
            return isWindows() ? windowsDomainJoined() : posixDomainJoined();
        } catch (UnsatisfiedLinkError | IllegalArgumentException | NoSuchElementException e) {
            return ""; // never fail the licence
        }
    }

    private static String firstLine(String path) {
        try {
            Path p = Paths.get(path);
            // A missing file, an empty file and a read error all give an empty string, so callers
            // cannot tell them apart.
            if (!Files.isRegularFile(p)) {
                return "";
            }
            List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
            return lines.isEmpty() ? "" : lines.get(0);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    // =========================================================================
    //  Windows: downcalls into advapi32/netapi32
    // =========================================================================

    /** Look up {@code symbol} in {@code library} and bind it as a downcall handle. */
    private static MethodHandle handle(String library, String symbol, FunctionDescriptor sig) {
        // Arena.global() keeps the library loaded for the life of the process, which the static
        // handles rely on. orElseThrow raises NoSuchElementException when the symbol is missing.
        MemorySegment fn = SymbolLookup.libraryLookup(library, Arena.global())
                .find(symbol).orElseThrow();
        return Linker.nativeLinker().downcallHandle(fn, sig);
    }

    /**
     * The handle is created when this holder class is first used, so runs on other systems never
     * look up advapi32.
     */
    private static final class Win {
        static final MethodHandle REG_GET_VALUE = handle("advapi32", "RegGetValueW",
                FunctionDescriptor.of(JAVA_INT,
                        ADDRESS, ADDRESS, ADDRESS, JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
    }

    /**
     * The same holder pattern: netapi32 is only looked up the first time a domain-join query runs.
     */
    private static final class NetApi {
        static final MethodHandle GET_JOIN_INFORMATION = handle("netapi32", "NetGetJoinInformation",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
        static final MethodHandle API_BUFFER_FREE = handle("netapi32", "NetApiBufferFree",
                FunctionDescriptor.of(JAVA_INT, ADDRESS));
        static final MethodHandle GET_AAD_JOIN_INFORMATION = handle("netapi32",
                "NetGetAadJoinInformation", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
        static final MethodHandle FREE_AAD_JOIN_INFORMATION = handle("netapi32",
                "NetFreeAadJoinInformation", FunctionDescriptor.ofVoid(ADDRESS));
    }

    /**
     * invokeExact declares Throwable. Runtime exceptions are returned for the caller to throw,
     * errors are thrown as they are, and checked exceptions are wrapped in IllegalStateException.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException re) {
            return re;
        }
        if (t instanceof Error err) {
            throw err;
        }
        return new IllegalStateException(t);
    }

    // HKEY_LOCAL_MACHINE as the sign-extended 64-bit handle value.
    private static final long HKEY_LOCAL_MACHINE = 0xFFFFFFFF80000002L;
    /**
     * The two RRF flags are combined in machineGuid. NET_SETUP_DOMAIN_NAME and DSREG_DEVICE_JOIN
     * are compared against the join status values that the netapi32 calls return.
     */
    private static final int RRF_RT_REG_SZ = 0x00000002;
    private static final int RRF_SUBKEY_WOW6464KEY = 0x00010000;
    private static final int NET_SETUP_DOMAIN_NAME = 3;
    private static final int DSREG_DEVICE_JOIN = 1;

    static String machineGuid() {
        // The confined arena frees the strings and buffers when the try block ends, including when
        // it ends with an exception.
        try (Arena arena = Arena.ofConfined()) {
            // RRF_SUBKEY_WOW6464KEY reads the 64-bit registry view even from a
            // 32-bit process.
            MemorySegment subkey = arena.allocateFrom("SOFTWARE\\Microsoft\\Cryptography", StandardCharsets.UTF_16LE);
            MemorySegment value = arena.allocateFrom("MachineGuid", StandardCharsets.UTF_16LE);
            // 512 bytes hold up to 256 UTF-16 code units, including the terminator. cb passes that
            // byte size in.
            MemorySegment buf = arena.allocate(512);
            MemorySegment cb = arena.allocate(JAVA_INT);
            cb.set(JAVA_INT, 0, (int) buf.byteSize());
            // The root key is passed as a pointer, so its handle value becomes an address segment.
            // MemorySegment.NULL fills the value-type out-parameter, which is not wanted.
            int rc = (int) Win.REG_GET_VALUE.invokeExact(MemorySegment.ofAddress(HKEY_LOCAL_MACHINE),
                    subkey, value, RRF_RT_REG_SZ | RRF_SUBKEY_WOW6464KEY,
                    MemorySegment.NULL, buf, cb);
            // Any non-zero status, such as a missing value, gives an empty GUID instead of an
            // exception.
            return rc == 0 ? buf.getString(0, StandardCharsets.UTF_16LE) : "";
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The serial number of the system volume, or 0 when it cannot be read. */
    static long systemVolumeSerial() {
        // Falls back from SystemRoot to windir to a fixed C:\Windows, and to C:\ when the path has
        // no root, so a drive is always queried.
        String windir = System.getenv("SystemRoot");
        if (windir == null || windir.isBlank()) {
            windir = System.getenv("windir");
        }
        if (windir == null || windir.isBlank()) {
            windir = "C:\\Windows";
        }
        try {
            Path drive = Paths.get(windir).getRoot();
            if (drive == null) {
                drive = Paths.get("C:\\");
            }
            // volume:vsn is a Windows file-store attribute that holds the serial as an int.
            // Integer.toUnsignedLong keeps it non-negative, so -1 becomes 4294967295.
            Object v = Files.getFileStore(drive).getAttribute("volume:vsn");
            return v instanceof Integer i ? Integer.toUnsignedLong(i) : 0L;
        } catch (IOException | RuntimeException e) {
            return 0L;
        }
    }

    /**
     * What gets fed to {@link #hash16(String)} on Windows:
     * {@code machine_guid|volume_serial|MCZ}.
     */
    static String windowsMaterial() {
        // The serial is written as a decimal number, and both parts feed the hash, so a different
        // system volume or GUID gives a different machine id.
        return machineGuid() + "|" + systemVolumeSerial() + "|MCZ";
    }

    private static String readWide(MemorySegment p) {
        // Native pointers arrive with zero size. Reinterpreting to 4096 bytes gives getString room
        // to scan for the UTF-16 terminator.
        return p.reinterpret(4096).getString(0, StandardCharsets.UTF_16LE);
    }

    /**
     * Domain-join identifier: the AD domain name when joined, the Azure AD
     * tenant name when Azure-joined, or empty.
     */
    static String windowsDomainJoined() {
        String joined = "";
        try (Arena arena = Arena.ofConfined()) {
            // The caller releases the returned name buffer with NetApiBufferFree.
            MemorySegment bufOut = arena.allocate(ADDRESS);
            MemorySegment status = arena.allocate(JAVA_INT);
            // A NULL server name asks about the local machine. bufOut receives the name pointer
            // and status receives the join status.
            int rc = (int) NetApi.GET_JOIN_INFORMATION.invokeExact(MemorySegment.NULL, bufOut, status);
            if (rc == 0) {
                MemorySegment buf = bufOut.get(ADDRESS, 0);
                try {
                    // The name is taken only when the status says domain-joined, so a workgroup
                    // name returned in the same buffer is ignored.
                    if (status.get(JAVA_INT, 0) == NET_SETUP_DOMAIN_NAME && !buf.equals(MemorySegment.NULL)) {
                        joined = readWide(buf);
                    }
                } finally {
                    // The buffer is freed whether or not its name was read, but only when the call
                    // returned a non-NULL pointer.
                    if (!buf.equals(MemorySegment.NULL)) {
                        int freed = (int) NetApi.API_BUFFER_FREE.invokeExact(buf);
                    }
                }
                if (!joined.isEmpty()) {
                    return joined;
                }
            }

            // Join-info struct: the join type at offset 0, the tenant display
            // name pointer in the seventh pointer-sized slot.
            MemorySegment join = arena.allocate(ADDRESS);
            rc = (int) NetApi.GET_AAD_JOIN_INFORMATION.invokeExact(MemorySegment.NULL, join);
            MemorySegment info = join.get(ADDRESS, 0);
            if (!info.equals(MemorySegment.NULL)) {
                try {
                    // Sized to 16 pointers, so reading the join type and the seventh slot stays
                    // within the segment's bounds.
                    MemorySegment s = info.reinterpret(ADDRESS.byteSize() * 16);
                    if (s.get(JAVA_INT, 0) == DSREG_DEVICE_JOIN) {
                        MemorySegment tenant = s.get(ADDRESS, ADDRESS.byteSize() * 6);
                        // A device join with no readable tenant name still reports the literal
                        // Azure AD, so this branch never yields an empty name.
                        joined = tenant.equals(MemorySegment.NULL) ? "Azure AD" : readWide(tenant);
                        if (joined.isEmpty()) {
                            joined = "Azure AD";
                        }
                    }
                } finally { // paired release of the join-info struct
                    NetApi.FREE_AAD_JOIN_INFORMATION.invokeExact(info);
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return joined;
    }

    // =========================================================================
    //  Linux / POSIX: filesystem reads only
    // =========================================================================

    private static boolean comment(String l) {
        // Leading spaces and tabs are ignored, so indented comment lines and blank lines both
        // count; either # or ; starts a comment.
        String s = l.replaceFirst("^[ \\t]+", "");
        return s.isEmpty() || s.charAt(0) == '#' || s.charAt(0) == ';';
    }

    private static String trim(String s, String chars) {
        int a = 0;
        int b = s.length();
        // Strips any run of the given characters from both ends, and leaves every other character
        // in place.
        while (a < b && chars.indexOf(s.charAt(a)) >= 0) {
            a++;
        }
        while (b > a && chars.indexOf(s.charAt(b - 1)) >= 0) {
            b--;
        }
        return s.substring(a, b);
    }

    private static List<String> safeLines(String path) {
        try {
            Path p = Paths.get(path);
            return Files.isRegularFile(p) ? Files.readAllLines(p, StandardCharsets.UTF_8) : List.of();
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }

    /** An SSSD domain, a non-default Kerberos realm, a keytab marker, or "". */
    static String posixDomainJoined() {
        for (String l : safeLines("/etc/sssd/sssd.conf")) {
            if (comment(l)) {
                continue;
            }
            String s = trim(l, " \t\r");
            // Only a line that begins with [domain/ and has at least one character after it is
            // taken. substring drops the 8-character prefix and the last character. Example:
            // [domain/corp] gives corp.
            if (s.startsWith("[domain/") && s.length() > 9) {
                return s.substring(8, s.length() - 1);
            }
        }

        // A non-default default_realm.
        for (String l : safeLines("/etc/krb5.conf")) {
            if (comment(l)) {
                continue;
            }
            // The realm is whatever follows the first '=' on a line that contains default_realm at
            // or before that '='. Example: default_realm = CORP.LOCAL gives CORP.LOCAL.
            int d = l.indexOf("default_realm");
            int e = l.indexOf('=');
            if (d >= 0 && e >= 0 && e >= d) {
                String realm = trim(l.substring(e + 1), " \t\r");
                // An empty value or either of the two listed realms counts as not joined, and
                // scanning goes on to later lines.
                if (!realm.isEmpty() && !realm.equals("ATHENA.MIT.EDU") && !realm.equals("EXAMPLE.COM")) {
                    return realm;
                }
            }
        }
        // A keytab alone, with no realm found, still reports a join, using a fixed label instead
        // of a name.
        if (Files.exists(Paths.get("/etc/krb5.keytab"))) {
            return "Kerberos (keytab present)";
        }
        return "";
    }
}
