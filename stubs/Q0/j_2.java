/*
 * Stand-in for the billing library's listener of a product details query.
 */
package Q0;

import java.util.ArrayList;

public interface j_2 {
    void d(e_2 billingResult, ArrayList productDetailsList);
}
