/*
 * Stand-in for the billing library's subscription offer; b.n lists its prices.
 */
package Q0;

import java.util.ArrayList;

public class h_2 {
    public final Phases b;

    public h_2(ArrayList<g> prices) {
        this.b = new Phases(prices);
    }

    public static class Phases {
        public final ArrayList<g> n;

        Phases(ArrayList<g> prices) {
            this.n = prices;
        }
    }
}
