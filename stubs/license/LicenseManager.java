/*
 * Stand-in for the store's licence service. The store is not rebuilt: it answers unpaid.
 * Nothing is licensed unless a test's own call to setLicensed says so, a product details query
 * is answered with "billing unavailable", and every purchase is refused.
 */
package license;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import Q0.e_2;
import Q0.j_2;

public class LicenseManager {
    /** The store's answer to every query and purchase: billing unavailable. */
    public static final int BILLING_UNAVAILABLE = 3;

    private static LicenseManager instance;
    private final Set<Product> licensed = EnumSet.noneOf(Product.class);

    public static synchronized LicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    public boolean isLicensed(Product product) {
        return licensed.contains(product);
    }

    /** For tests only. */
    public void setLicensed(Product product, boolean owned) {
        if (owned) {
            licensed.add(product);
        } else {
            licensed.remove(product);
        }
    }

    public String getLicenseText(Product product) {
        return product.productId;
    }

    public void queryProductDetails(j_2 listener) {
        listener.d(new e_2(BILLING_UNAVAILABLE), new ArrayList<>());
    }

    public e_2 purchase(Product product) {
        return new e_2(BILLING_UNAVAILABLE);
    }
}
