/*
 * Ties each product to a fixed id string and a type string, subs or inapp, both set once in the
 * constructor.
 */
package license;

/** The products offered on the licence screen. */
public enum Product {
    ANNUAL("annual", "subs"),
    PRODUCT("full_version", "inapp"),
    MAP("sea_charts", "inapp"),
    SYNC("sync", "subs");

    public final String productId;
    public final String productType;

    Product(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }
}
