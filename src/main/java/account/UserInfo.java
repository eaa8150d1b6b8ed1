/*
 * Holds five values, all fixed at construction: a username, two connection counts, and an expiry
 * given both as a date string and as a number of days.
 */
package account;

/** The user's account as the account check gives it. */
public final class UserInfo {
    public final String username;
    public final int countConnections;
    public final int limitConnections;
    public final String expirationDate;
    public final int expirationDays;

    public UserInfo(String username, int countConnections, int limitConnections, String expirationDate,
            int expirationDays) {
        this.username = username;
        this.countConnections = countConnections;
        this.limitConnections = limitConnections;
        this.expirationDate = expirationDate;
        this.expirationDays = expirationDays;
    }
}
