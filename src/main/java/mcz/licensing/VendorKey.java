/*
 * The public half of the P-256 key licence keys are verified against.
 *
 * The vendor's real key is not known to this build. This point belongs to a key pair generated
 * once for it; the private half was kept only in memory and discarded, never stored or
 * committed, so no key can be signed for it and no key verifies until the vendor's own point
 * replaces this one.
 */
package mcz.licensing;

import java.util.HexFormat;

/** The vendor's verification key as raw X || Y coordinates. */
public final class VendorKey {

    private VendorKey() {
    }

    private static final String XY_HEX =
            "a653ed8639df5169609ba00da71684f0105d5a567d0fad29318bc80d60f473b4"
            + "62258b57e3d4ce5b76ceb2091ac675a23072c16174bc47da0d3fb8c5118b317a";

    /** The 64-byte (X || Y, big-endian) P-256 public key; a fresh copy on each call. */
    public static byte[] publicKeyXY() {
        return HexFormat.of().parseHex(XY_HEX);
    }
}
