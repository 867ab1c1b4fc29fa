/*
 * The products licence keys can unlock. Format-1 and format-2 keys imply MCZ; a format-3 key
 * names its products by their u16 ids.
 */
package mcz.licensing;

/** Known products and their ids. */
public final class Products {

    private Products() {
    }

    /** A product a key can cover: its u16 id and a display name. */
    public record Product(int id, String name) {
    }

    /** The product that format-1 and format-2 keys imply. */
    public static final Product MCZ = new Product(1, "MCZ");

    /** The MitaTra plug-in for Android Studio, named by id in format-3 keys. */
    public static final Product MITATRA = new Product(2, "MitaTra");
}
