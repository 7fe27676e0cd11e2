/*
 * Declaration order is significant: reordering or inserting constants changes ordinal() and
 * compareTo results.
 */
package license;

/** State of a licence card; SubscriptionView reads the order. */
public enum LicenseState {
    OPEN_FOR_PURCHASE,
    IN_USE,
    COMING_SOON,
    UNAVAILABLE
}
