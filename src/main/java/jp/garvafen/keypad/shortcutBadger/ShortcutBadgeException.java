package jp.garvafen.keypad.shortcutBadger;

//=============================================================================
/**
 * Thrown when shortcut badge fails to execute
 */
@Deprecated
public class ShortcutBadgeException extends Exception {

    /**
     * Carries only a message. No cause is chained.
     */
    public ShortcutBadgeException(String message) {
        super(message);
    }
}
