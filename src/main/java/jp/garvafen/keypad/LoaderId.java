/*
 * Holds the loader ID constant used for GCM registration.
 */
package jp.garvafen.keypad;

public interface LoaderId {
	final static int GCM_REGISTER = 1;
}
