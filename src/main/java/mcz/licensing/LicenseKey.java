/*
 * Turns a pasted key into its signed byte blob, parses the fields into a DecodedKey, and checks an
 * ECDSA P-256 signature over the payload against a public key built from raw coordinates. raw() is
 * the shared first step for decode, canonical and verifySignature, so all of them agree on where
 * the payload ends and the signature begins. The base32 helpers here also format the 10-byte
 * hardware id that MachineFingerprint derives.
 */
package mcz.licensing;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Decoding and verification of {@code MCZ1-} licence keys.
 *
 * <p>Three formats are read: format 1 is a perpetual key; format 2 also
 * carries an expiry date; format 3 is a spin-off key, carrying an explicit
 * kind and a product set, with an optional end date. Keys of all formats
 * verify under one public key.
 *
 * <p>Bytes, all little-endian, after base32 decoding (RFC 4648 alphabet, no
 * padding, case-insensitive):
 *
 * <pre>
 *   [ 0.. 4)  "MCZL"
 *   [ 4.. 5)  format version (1, 2 or 3)
 *   [ 5.. 6)  kind (1 machine, 2 site or 3 site premium in formats 1 and 2; 1 machine, 2 site or 4 personal in format 3)
 *   [ 6..10)  issue date, days since 1970-01-01
 *   [10..20)  hardware id, the first 10 bytes of the 16-byte machine hash
 *   [20..26)  not read
 *   [26..27)  payload length L
 *   [27..27+L)          customer, UTF-8
 *   format 2:   [27+L..31+L) expiry date, days since epoch
 *   format 3:   [27+L..28+L) product count N
 *               [28+L..28+L+2N) N products, u16 LE each
 *               [28+L+2N..32+L+2N) expiry days (u32 LE, 0 = never)
 *   [.. +64)  raw P-256 signature (r || s) over every preceding byte.
 * </pre>
 */
public final class LicenseKey {

    private LicenseKey() {
    }

    public static final String PREFIX = "MCZ1-";

    public static final int VERSION_PERPETUAL = 1;
    public static final int VERSION_ANNUAL = 2;
    public static final int VERSION_SPIN_OFF = 3;

    /** Kind 1 is one machine. */
    public static final int KIND_MACHINE = 1;
    /** Kind 2 is a site licence, not bound to one machine. */
    public static final int KIND_SITE = 2;
    /** Kind 3 is a site premium licence. */
    public static final int KIND_PREMIUM = 3;
    /** Kind 4 is a personal format-3 key: bound to one machine, like kind 1. */
    public static final int KIND_PERSONAL = 4;

    /**
     * The customer name starts at HEADER_LEN, and its length byte sits just before it at offset
     * 26.
     */
    static final int SIG_LEN = 64;
    static final int HEADER_LEN = 27;
    /**
     * A character's index in this string is its 5-bit value, so the order of the alphabet is the
     * encoding.
     */
    static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /** Thrown for every way a key can be malformed. */
    public static final class KeyFormatException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        public KeyFormatException(String message) {
            super(message);
        }
    }

    /**
     * A key as written on the wire: the decoded fields exactly as encoded.
     * Verification is separate, through {@link #verifySignature}.
     *
     * @param version  format ({@link #VERSION_PERPETUAL}, {@link #VERSION_ANNUAL}
     *                 or {@link #VERSION_SPIN_OFF})
     * @param kind     kind ({@link #KIND_MACHINE}, {@link #KIND_SITE},
     *                 {@link #KIND_PREMIUM} or {@link #KIND_PERSONAL})
     * @param issued   issue date, UTC
     * @param customer customer name, UTF-8
     * @param machineId the 10-byte hardware id, presented as 16 base32
     *                 characters, or null on a site licence
     * @param expires  expiry day, UTC; null = never on a format-3 key, the
     *                 mandatory expiry on a format-2 key, null on a format-1 key
     * @param products the product ids a format-3 key names; empty on
     *                 format-1/2 keys, where {@link Products#MCZ} is implied
     */
    public record DecodedKey(int version, int kind, LocalDate issued, String customer,
                             String machineId, LocalDate expires, List<Integer> products) {

        /** A format-3 key names its products explicitly. */
        public boolean isSpinOff() {
            return version == VERSION_SPIN_OFF;
        }

        /** True when this key may unlock {@code product}. */
        public boolean covers(mcz.licensing.Products.Product product) {
            // A format-3 key is matched by numeric id, and older formats by equals(). A format-3
            // key that lists the id of Products.MCZ therefore covers it as well.
            return isSpinOff() ? products.contains(product.id()) : product.equals(mcz.licensing.Products.MCZ);
        }

        /** True for a machine or site licence. */
        public boolean isCommercial() {
            // Kinds 3 and 4 count as non-commercial here, yet isMachineBound treats both as bound.
            return kind == KIND_MACHINE || kind == KIND_SITE;
        }

        /** A site licence works on every machine. */
        public boolean isMachineBound() {
            return kind != KIND_SITE;
        }
    }

    // ---- days since the epoch <-> date ---------------------------------------

    public static long toDays(LocalDate date) {
        return date.toEpochDay();
    }

    public static LocalDate fromDays(long days) {
        return LocalDate.ofEpochDay(days);
    }

    // ---- RFC 4648 base32: A-Z 2-7, used by the machine id and the key -------

    /** Base32-no-pad with a dash every 5 characters, as the key is grouped. */
    public static String base32(byte[] bytes) {
        // Bits enter acc eight at a time and leave five at a time from the top of the unread bits.
        // Only the low bits of acc are ever read, so its overflow past 32 bits does not matter.
        StringBuilder out = new StringBuilder();
        int acc = 0;
        int bits = 0;
        int group = 0;
        for (byte b : bytes) {
            acc = (acc << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                out.append(B32.charAt((acc >>> bits) & 0x1f));
                if (++group == 5) {
                    out.append('-');
                    group = 0;
                }
            }
        }
        // Leftover bits are left-aligned and zero-padded into one final character. Example: the
        // single byte 0xFF gives values 31, then 28, so two characters and no dash.
        if (bits > 0) {
            out.append(B32.charAt((acc << (5 - bits)) & 0x1f));
        }
        // A dash written after a final full group of five would end the string, so trailing dashes
        // are cut. Ten bytes give 16 characters grouped 5-5-5-1.
        while (out.length() > 0 && out.charAt(out.length() - 1) == '-') {
            out.setLength(out.length() - 1);
        }
        return out.substring(0, out.length());
    }

    /**
     * Accepting whitespace lets a key that was wrapped across lines or pasted with spaces decode
     * unchanged.
     */
    static boolean isSeparator(char c) {
        return c == '-' || c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }

    static int b32Index(char c) {
        // Upper-casing makes the lookup case-insensitive; any character outside the alphabet gives
        // -1.
        return B32.indexOf(Character.toUpperCase(c));
    }

    /** Decode base32 tolerating case, dashes and whitespace; rejects any other character. */
    public static byte[] unbase32(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isSeparator(c)) {
                continue;
            }
            int v = b32Index(c);
            if (v < 0) {
                throw new KeyFormatException("invalid base32 character '" + c + "'");
            }
            acc = (acc << 5) | v;
            bits += 5;
            // Each eight collected bits become one byte. Fewer than eight left at the end are the
            // zero padding of base32's last character and are dropped.
            if (bits >= 8) {
                bits -= 8;
                out.write((acc >>> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    // ---- hardware id: 10 bytes <-> 16 base32 characters ----------------------

    /** The 10-byte hardware id decoded from a machine id's 16 base32 characters. */
    public static byte[] machineIdBytes(String machineId) {
        byte[] bytes = unbase32(machineId);
        // 16 characters carry 80 bits, exactly 10 bytes. Fifteen characters carry 75 bits and
        // decode to 9 bytes, so they are refused here.
        if (bytes.length != 10) {
            throw new KeyFormatException("Machine ID must decode to 10 bytes (16 base32 characters)");
        }
        return bytes;
    }

    /** The canonical dashed form, {@code XXXX-XXXX-XXXX-XXXX}, from the 10 id bytes. */
    public static String formatMachineId(byte[] macBytes) {
        // Needs at least 10 bytes, since four groups of four take 16 characters. The 5-character
        // dashes from base32 are stripped first, then the text is regrouped by four.
        String chars = base32(macBytes).replace("-", "");
        return chars.substring(0, 4) + "-" + chars.substring(4, 8) + "-"
                + chars.substring(8, 12) + "-" + chars.substring(12, 16);
    }

    // ---- public key: raw X||Y -> JCA verification key ------------------------

    /** Build a P-256 public key from 64 raw bytes (X || Y, big-endian). */
    public static PublicKey publicKeyFromXY(byte[] xy) {
        if (xy.length != 64) {
            throw new IllegalArgumentException("a P-256 public key is 64 bytes (X || Y)");
        }
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
            // The sign argument 1 reads each 32-byte half as an unsigned big-endian integer, so a
            // high first bit cannot make a coordinate negative.
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(xy, 0, 32));
            BigInteger y = new BigInteger(1, Arrays.copyOfRange(xy, 32, 64));
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), spec));
        } catch (GeneralSecurityException e) {
            // A point the provider rejects, or a missing EC algorithm, surfaces here as
            // IllegalArgumentException.
            throw new IllegalArgumentException("not a P-256 public key: " + e.getMessage(), e);
        }
    }

    // ---- decode --------------------------------------------------------------

    private static long u32(byte[] b, int off) {
        // Assembled in a long so that values from 2^31 upward stay positive; issue and expiry day
        // counts go through here.
        return (b[off] & 0xffL)
                | ((b[off + 1] & 0xffL) << 8)
                | ((b[off + 2] & 0xffL) << 16)
                | ((b[off + 3] & 0xffL) << 24);
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    /** Raw decode context: the blob and how many leading bytes are payload (the rest is signature). */
    private record Raw(byte[] raw, int payloadLen) {
    }

    private static Raw raw(String input) {
        // The prefix may sit anywhere in the input, so text around the key, such as a message
        // body, is tolerated.
        int at = input.indexOf(PREFIX);
        if (at < 0) {
            throw new KeyFormatException("not a licence key (missing " + PREFIX + " prefix)");
        }
        int start = at + PREFIX.length();
        int end = start;
        // The key ends at the first character that is neither base32 nor a separator, so trailing
        // punctuation or words are left out rather than failing the decode.
        while (end < input.length() && (b32Index(input.charAt(end)) >= 0 || isSeparator(input.charAt(end)))) {
            end++;
        }
        byte[] data = unbase32(input.substring(start, end));
        // The 27-byte header plus a 64-byte signature, 91 bytes, is the least any format can be.
        // The magic bytes are checked before any other field is trusted.
        if (data.length < HEADER_LEN + SIG_LEN
                || data[0] != 'M' || data[1] != 'C' || data[2] != 'Z' || data[3] != 'L') {
            throw new KeyFormatException("licence key is too short or damaged");
        }
        int version = data[4] & 0xff;
        int len = data[26] & 0xff;
        int payloadLen;
        switch (version) {
            case VERSION_PERPETUAL -> payloadLen = HEADER_LEN + len;
            case VERSION_ANNUAL -> payloadLen = HEADER_LEN + len + 4;
            case VERSION_SPIN_OFF -> {
                // A format-3 key needs its product-count byte right after the customer name. A
                // blob that ends before that byte gets -1, which is rejected below.
                if (data.length <= HEADER_LEN + len) {
                    payloadLen = -1;
                } else {
                    int after = HEADER_LEN + len;
                    int count = data[after] & 0xff;
                    // Adds the count byte, two bytes per product and four expiry bytes. Example: a
                    // 5-byte customer and 2 products give after = 32 and payloadLen = 32 + 1 + 4 +
                    // 4 = 41, so the blob must hold at least 105 bytes. With the same customer,
                    // format 1 needs 32 bytes of payload and format 2 needs 36.
                    payloadLen = after + 1 + 2 * count + 4;
                }
            }
            default -> throw new KeyFormatException(
                    "unsupported licence format (this key may need a newer version)");
        }
        if (payloadLen < 0 || data.length < payloadLen + SIG_LEN) {
            throw new KeyFormatException("licence key is damaged");
        }
        // Bytes after the signature are dropped, so the blob always ends exactly at payloadLen +
        // 64 and callers find the signature at payloadLen.
        return new Raw(Arrays.copyOfRange(data, 0, payloadLen + SIG_LEN), payloadLen);
    }

    /** The key re-emitted in canonical form (prefix, raw bytes, signature). */
    public static String canonical(String input) {
        // raw() ignores case, separators, surrounding text and trailing bytes, so differently
        // pasted copies of one key map to the same string.
        return PREFIX + base32(raw(input).raw());
    }

    /**
     * Decode the printable key, failing on any malformed byte. The signature is
     * not consulted; see {@link #verifySignature}.
     */
    public static DecodedKey decode(String input) {
        // raw() has already checked that the header, customer bytes and any format-specific tail
        // fit inside the blob, so the fixed-offset reads below stay in bounds.
        byte[] data = raw(input).raw();
        int version = data[4] & 0xff;
        int len = data[26] & 0xff;
        int kind = data[5] & 0xff;
        LocalDate issued = fromDays(u32(data, 6));
        String customer = new String(data, HEADER_LEN, len, StandardCharsets.UTF_8);
        // A site licence is not bound to a machine, so it carries no machine id.
        String machineId = kind == KIND_SITE ? null : formatMachineId(Arrays.copyOfRange(data, 10, 20));
        LocalDate expires = null;
        List<Integer> products = List.of();
        if (version == VERSION_ANNUAL) {
            expires = fromDays(u32(data, HEADER_LEN + len));
        } else if (version == VERSION_SPIN_OFF) {
            int after = HEADER_LEN + len;
            int count = data[after++] & 0xff;
            List<Integer> ids = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ids.add(u16(data, after));
                after += 2;
            }
            products = Collections.unmodifiableList(ids);
            long days = u32(data, after);
            expires = days == 0 ? null : fromDays(days); // 0 = never
            // The product list and expiry are read before the count and kind are judged, but every
            // rejection still throws before a DecodedKey is built.
            if (count == 0) {
                throw new KeyFormatException("licence key names no product");
            }
            // Format 3 accepts kinds 1, 2 and 4 and rejects 3; formats 1 and 2 accept 1, 2 and 3
            // and reject 4. Kind 4 therefore only ever appears on format-3 keys.
            if (kind != KIND_MACHINE && kind != KIND_SITE && kind != KIND_PERSONAL) {
                throw new KeyFormatException(
                        "unsupported licence kind (this key may need a newer version)");
            }
        } else if (kind != KIND_MACHINE && kind != KIND_SITE && kind != KIND_PREMIUM) {
            throw new KeyFormatException(
                    "unsupported licence kind (this key may need a newer version)");
        }
        return new DecodedKey(version, kind, issued, customer, machineId, expires, products);
    }

    /** Verify the signature over the signed bytes. Returns false when it does not match. */
    public static boolean verifySignature(PublicKey key, String input) throws GeneralSecurityException {
        Raw r = raw(input);
        // The P1363 variant takes the raw 64-byte r || s layout that the key carries, not a
        // DER-encoded signature.
        Signature sig = Signature.getInstance("SHA256withECDSAinP1363Format");
        sig.initVerify(key);
        // Only bytes [0, payloadLen) are hashed, and the next 64 bytes are the signature, matching
        // the split that raw() fixed.
        sig.update(r.raw(), 0, r.payloadLen());
        return sig.verify(r.raw(), r.payloadLen(), SIG_LEN);
    }

    /** A decoded and verified key, or null with the failure as an operator-facing string. */
    public record Verified(DecodedKey key, String error) {
    }

    /**
     * Decoding runs first, so a malformed key reports its format error even when its signature
     * would also fail. On success, error is the empty string rather than null, so callers should
     * test key() for null.
     */
    public static Verified tryVerify(PublicKey key, String input) {
        try {
            DecodedKey decoded = decode(input);
            if (!verifySignature(key, input)) {
                return new Verified(null, "licence signature does not verify (wrong or altered key)");
            }
            return new Verified(decoded, "");
        } catch (KeyFormatException e) {
            // Format and provider failures both come back as a message paired with a null key.
            return new Verified(null, e.getMessage());
        } catch (GeneralSecurityException e) {
            return new Verified(null, "licence signature does not verify: " + e.getMessage());
        }
    }

}
