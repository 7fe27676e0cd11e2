/*
 * Stand-in for the billing library's product details: c is the product id, d the product type
 * ("subs" or "inapp"), h the subscription offers and a() the one-time price.
 */
package Q0;

import java.util.List;

public class i_2 {
    public final String c;
    public final String d;
    public final List<h_2> h;
    private final g oneTimePrice;

    public i_2(String productId, String productType, List<h_2> offers, g oneTimePrice) {
        this.c = productId;
        this.d = productType;
        this.h = offers;
        this.oneTimePrice = oneTimePrice;
    }

    public g a() {
        return oneTimePrice;
    }
}
