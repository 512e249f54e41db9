package android.support.v4.app;

/**
 * Offer statuses that the tap reporter sends a request from.
 */
public class BaseFragmentActivityDonuta {
    /** Tapped, the tap not reported yet. */
    public static final int H = 11;
    /** The tap report failed, to be sent again. */
    public static final int q = 12;
    /** The tap reported, waiting for the install. */
    public static final int G = 21;
    /** The install report failed, to be sent again. */
    public static final int u = 22;
    /** The install reported, the server's result to fetch. */
    public static final int X = 31;
}
