package app.events;

import app.analytics.model.Event;

/**
 * A processor that processes single events and can be flushed.
 */
public interface FlushableProcessor extends Processor
{
	/**
	 * Adds handling of one event at a time, plus an explicit flush.
	 */
	Event process(Event event);
	
	void flush();
}
