package app.data;

import java.util.Collection;

/**
 * Receives collections of changed entities.
 */
public interface ChangeSink
{
	/**
	 * @param pendingInsert facts to delete (callers pass a visit's or a measurement item's facts)
	 * @param pendingDelete extras to delete
	 */
	void onChanged(Collection pendingInsert, Collection pendingDelete);
	
	/**
	 * @param pendingDelete entities removed
	 */
	void onRemoved(Collection pendingDelete);
}
