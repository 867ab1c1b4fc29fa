/*
 * Runs ProductLicense.check and evaluate against an Env whose date, domain, fingerprint material
 * and directories each test sets, with keys built byte by byte and signed by a key pair generated
 * once per run. Each test gets a fresh temporary directory. Its system and user folders are the
 * two data directories, so trial files land in user and keys written by install land in system.
 * install always writes system/a.key, so each install replaces the key before it.
 */
package mcz.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The licence check on made-up machines, dates and keys signed by a test key pair. */
class ProductLicenseTest {
    /**
     * Generated once for the class; Env turns its public half into the 64-byte X || Y form that
     * the licence code reads.
     */
    static final KeyPair PAIR;
    static final String HERE = "test-machine|MCZ";
    /**
     * Keys carry DAY0 as their issue day, and a trial started by a first check begins on it unless
     * a test moves today first.
     */
    static final LocalDate DAY0 = LocalDate.of(2026, 3, 1);

    static {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            PAIR = g.generateKeyPair();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @TempDir
    Path tmp;

    /** A machine with the test's public key, a fixed date and its own key directories. */
    final class Env extends LicenseEnvironment {
        LocalDate today = DAY0;
        /**
         * Empty means not joined, which problem() tests with isBlank; a test sets a name to let a
         * site key count.
         */
        String domain = "";

        @Override public String fingerprintMaterial() { return HERE; }
        @Override public String domainJoined() { return domain; }
        @Override public LocalDate todayUtc() { return today; }
        @Override public List<Path> dataDirs() { return List.of(tmp.resolve("system"), tmp.resolve("user")); }
        @Override public byte[] publicKeyXY() {
            ECPublicKey p = (ECPublicKey) PAIR.getPublic();
            byte[] xy = new byte[64];
            fixed(p.getW().getAffineX(), xy, 0);
            fixed(p.getW().getAffineY(), xy, 32);
            return xy;
        }
    }

    static void fixed(BigInteger v, byte[] out, int off) {
        byte[] b = v.toByteArray();
        // BigInteger.toByteArray may give 33 bytes with a leading sign byte, or fewer than 32 for
        // a small value. The low 32 bytes are therefore copied right-aligned, with zero padding at
        // the front.
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, out, off + 32 - n, n);
    }

    static void u32(ByteArrayOutputStream o, long v) {
        // Little-endian: the lowest byte is written first.
        for (int i = 0; i < 4; i++) o.write((int) (v >>> (8 * i)));
    }

    /** A key in LicenseKey's byte layout, signed with the test key pair; product ids only for format 3. */
    static String key(int version, int kind, String material, LocalDate expires, int... products) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("MCZL".getBytes(StandardCharsets.US_ASCII));
        o.write(version);
        o.write(kind);
        u32(o, DAY0.toEpochDay());
        // Null material, as for a site key, leaves the ten machine bytes zero; otherwise the first
        // ten bytes of the fingerprint hash are used.
        o.writeBytes(material == null ? new byte[10] : Arrays.copyOf(MachineFingerprint.hash16(material), 10));
        o.writeBytes(new byte[6]);
        // With this layout the customer's length byte is at offset 26 (4 + 1 + 1 + 4 + 10 + 6) and
        // its text at 27 to 34, which damagedOrAlteredKeysSayWhy relies on.
        byte[] customer = "ACME Ltd".getBytes(StandardCharsets.UTF_8);
        o.write(customer.length);
        o.writeBytes(customer);
        if (version == 2) u32(o, expires.toEpochDay());
        // Format 3 adds a product count, each id as two little-endian bytes, and an expiry day; a
        // null expiry is written as 0.
        if (version == 3) {
            o.write(products.length);
            for (int p : products) { o.write(p); o.write(p >> 8); }
            u32(o, expires == null ? 0 : expires.toEpochDay());
        }
        // The P1363 format gives the raw r || s signature instead of DER; it is appended after the
        // signed bytes.
        Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
        s.initSign(PAIR.getPrivate());
        s.update(o.toByteArray());
        o.writeBytes(s.sign());
        return LicenseKey.PREFIX + LicenseKey.base32(o.toByteArray());
    }

    Path install(String key) throws Exception {
        Path f = Files.createDirectories(tmp.resolve("system")).resolve("a.key");
        return Files.writeString(f, key);
    }

    ProductLicense.Status check(Env env) {
        return new ProductLicense(Products.MITATRA, env).check();
    }

    @Test
    void trialRunsThirtyDaysThenRefusesWithHowToBuy() {
        Env env = new Env();
        ProductLicense.Status s = check(env);
        assertTrue(s.allowed(), s.message());
        assertTrue(s.message().contains("30 days left"), s.message());
        // Day 29 is the last allowed day, with one day left; on day 30, day >= TRIAL_DAYS locks
        // the trial.
        env.today = DAY0.plusDays(29);
        assertTrue(check(env).allowed());
        env.today = DAY0.plusDays(30);
        s = check(env);
        assertFalse(s.allowed());
        assertTrue(s.message().contains("trial has ended") && s.message().contains(ProductLicense.BUY_URL)
                && s.message().contains("license_install") && s.message().contains("--license install"), s.message());
    }

    @Test
    void machineKeysCountOnlyOnTheirMachine() throws Exception {
        Env env = new Env();
        // The trial is started first so that the lockout on day 40 comes from the ended trial, not
        // from a missing record.
        check(env); // the trial starts on DAY0
        install(key(3, LicenseKey.KIND_MACHINE, HERE, null, Products.MITATRA.id()));
        ProductLicense.Status s = check(env);
        assertEquals(ProductLicense.State.LICENSED, s.state(), s.message());
        assertTrue(s.message().contains("ACME Ltd") && s.message().contains("no expiry"), s.message());

        String other = key(3, LicenseKey.KIND_PERSONAL, "other|MCZ", null, Products.MITATRA.id());
        assertTrue(new ProductLicense(Products.MITATRA, env).evaluate(other).error().contains("this machine is"));
        // This overwrites the machine key, so only the other machine's key is left, and its reason
        // names this machine's id.
        install(other);
        env.today = DAY0.plusDays(40);
        s = check(env);
        assertFalse(s.allowed());
        assertTrue(s.message().contains(MachineFingerprint.machineId(HERE)), s.message());
    }

    @Test
    void expiredSiteAndForeignKeys() throws Exception {
        Env env = new Env();
        // A format-2 key implies MCZ, hence the MCZ licence below. It expired the day before DAY0,
        // so the trial runs and its message carries the reason.
        install(key(2, LicenseKey.KIND_MACHINE, HERE, DAY0.minusDays(1)));
        ProductLicense.Status s = new ProductLicense(Products.MCZ, env).check();
        assertEquals(ProductLicense.State.TRIAL, s.state());
        assertTrue(s.message().contains("expired on " + DAY0.minusDays(1)), s.message());

        install(key(3, LicenseKey.KIND_SITE, null, DAY0.plusDays(365), Products.MITATRA.id()));
        assertTrue(check(env).message().contains("domain"));
        env.domain = "CORP.EXAMPLE";
        s = check(env);
        assertEquals(ProductLicense.State.LICENSED, s.state(), s.message());
        assertTrue(s.message().contains("expires " + DAY0.plusDays(365)), s.message());

        // Product 999 is not MitaTra, so this key is skipped silently and its file name does not
        // appear in the message.
        install(key(3, LicenseKey.KIND_MACHINE, HERE, null, 999));
        s = check(env);
        assertEquals(ProductLicense.State.TRIAL, s.state());
        assertFalse(s.message().contains("a.key"), s.message());
    }

    @Test
    void damagedOrAlteredKeysSayWhy() throws Exception {
        Env env = new Env();
        install("MCZ1-AAAAA-BBBBB");
        assertTrue(check(env).message().contains("too short or damaged"), check(env).message());

        byte[] raw = LicenseKey.unbase32(key(3, LicenseKey.KIND_MACHINE, HERE, null, Products.MITATRA.id()).substring(5));
        // Flipping one bit of byte 28, the customer's second letter, changes the signed bytes, so
        // the signature no longer verifies.
        raw[28] ^= 1; // a letter of the customer
        install(LicenseKey.PREFIX + LicenseKey.base32(raw));
        assertTrue(check(env).message().contains("signature does not verify"), check(env).message());
    }

    @Test
    void gateRechecksARefusalAtOnce() throws Exception {
        Env env = new Env();
        env.today = DAY0.plusDays(31);
        ProductLicense license = new ProductLicense(Products.MITATRA, env);
        Files.createDirectories(license.userDir());
        // A trial record dated DAY0, read on day 31, makes the check lock before any key exists.
        Files.writeString(license.trialFile(), DAY0.toString());
        LicenseGate gate = new LicenseGate(license);
        assertNotNull(gate.refusal());
        install(key(3, LicenseKey.KIND_MACHINE, HERE, null, Products.MITATRA.id()));
        // No invalidate call is made between the refusal and this check, so the gate must look
        // again after it has refused.
        assertNull(gate.refusal());
    }
}
