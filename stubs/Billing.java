/**
 * Stand-in for the gold top-up billing service, which lies outside this program. It takes no
 * payment and always answers unpaid; only test code may set paid.
 */
public final class Billing {

    /**
     * The answer the service gives; false means unpaid.
     */
    static boolean paid = false;

    /**
     * Asks the service for a paid gold top-up; true when it was paid.
     */
    public static boolean requestTopUp() {
        return paid;
    }
}
