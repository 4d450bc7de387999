package app.events;

/**
 * Message kinds: a single event or a flush.
 */
public enum MessageType {
	/**
	 * Ordinals follow declaration order, so inserting a kind shifts later values.
	 */
	EVENT,
	FLUSH
}
