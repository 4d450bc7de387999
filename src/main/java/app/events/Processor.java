/*
 * An event pipeline step: getType gives its Stage, and transform maps one Event to another.
 */
package app.events;

import analytics.EventData;

import app.analytics.model.Event;

public interface Processor
{
	enum Stage
	{
		Before,
		Enrichment,
		Destination,
		Utility,
		Observe
	}
	
	Stage getType();
	
	void onEnter(EventData wrapper);
	
	Event transform(Event event);
	
	void onExit(EventData wrapper);
}
