/*
 * Checked exception for badge failures, carrying a message and, optionally, the underlying
 * exception as its cause.
 */
package app.bramenex.bramenex.shortcutbadger;

public class ShortcutBadgeException extends Exception {

    public ShortcutBadgeException(String message) {
        super(message);
    }

    public ShortcutBadgeException(String message, Exception e) {
        super(message, e);
    }
}
