package jp.garvafen.keypad.shortcutBadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

//=============================================================================
/**
 * To support a new `Launcher` we need to extend this interface and implement its methods for badges.
 */
public interface Badger {

    //=========================================================================
    /**
     * executes badger.
     *
     * @param context The Context
     * @param componentName The component who holds the badge
     * @param badgeCount The badge count
     */
    //-------------------------------------------------------------------------
    public void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

    //=========================================================================
    /**
     * get support launchers for Badger.
     * Need to return an component names list of main activities that holds the shortcuts on the home screen.
     *
     * @return component names of the main activities
     */
    //-------------------------------------------------------------------------
    List<String> getSupportLaunchers();
}
