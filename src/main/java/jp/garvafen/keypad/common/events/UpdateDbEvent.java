/*
 * An empty type with no fields or methods, carrying no data.
 */
package jp.garvafen.keypad.common.events;

public class UpdateDbEvent {
}
