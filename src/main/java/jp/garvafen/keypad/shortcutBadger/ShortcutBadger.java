/*
 * Static front for the badge library. Both methods pass straight through and return the library's
 * result, and the private constructor keeps the class from being instantiated.
 */
package jp.garvafen.keypad.shortcutBadger;

import android.content.Context;

//=============================================================================
/**
 * Shows the unread count as a badge on the app's icon in the home launcher.
 * Hands on to me.leolin:ShortcutBadger, which finds the home launcher and its badger.
 */
public final class ShortcutBadger {

    private ShortcutBadger() {
    }

    //=========================================================================
    /**
     * Sets the badge count. 0 removes the badge.
     *
     * @param context The Context
     * @param badgeCount The badge count
     * @return true when the launcher took the count
     */
    //-------------------------------------------------------------------------
    public static boolean applyCount(Context context, int badgeCount) {
        // The fully qualified name is needed because this class has the same simple name. A false
        // result means the launcher did not take the count, and nothing here retries.
        return me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, badgeCount);
    }

    //=========================================================================
    /**
     * Removes the badge.
     *
     * @param context The Context
     * @return true when the launcher took it
     */
    //-------------------------------------------------------------------------
    public static boolean removeCount(Context context) {
        return me.leolin.shortcutbadger.ShortcutBadger.removeCount(context);
    }
}
