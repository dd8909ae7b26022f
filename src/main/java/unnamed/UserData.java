package unnamed;

/**
 * The account and the automatic login of the user, kept by the record stores.
 */
public final class UserData {
    public static String accountUser = "";
    public static String accountPassword = "";
    public static String loginUser = "";
    public static String loginPassword = "";
}
