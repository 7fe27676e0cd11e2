/*
 * Stand-in for the billing library's result of a store call; a is the response code
 * (0 = OK). The store itself is not rebuilt (see license.LicenseManager).
 */
package Q0;

public class e_2 {
    public final int a;

    public e_2(int responseCode) {
        this.a = responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult " + a;
    }
}
