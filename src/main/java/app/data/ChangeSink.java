package app.data;

import java.util.Collection;

/**
 * Receives collections of changed entities.
 */
public interface ChangeSink
{
	/**
	 * @param pendingInsert entities inserted or updated
	 * @param pendingDelete entities deleted
	 */
	void onChanged(Collection pendingInsert, Collection pendingDelete);
	
	/**
	 * @param pendingDelete entities removed
	 */
	void onRemoved(Collection pendingDelete);
}
