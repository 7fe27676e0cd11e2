/*
 * Stand-in for the billing library's price of an offer; a is the formatted price.
 */
package Q0;

public class g {
    public final String a;

    public g(String formattedPrice) {
        this.a = formattedPrice;
    }
}
