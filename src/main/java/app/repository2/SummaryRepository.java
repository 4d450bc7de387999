/*
 * Declares two summaries of a raw collection, each returned as a map.
 */
package app.repository2;

import java.util.Collection;
import java.util.Map;

public interface SummaryRepository {

  Map summarizeById(Collection collection);

  Map summarizeByKey(Collection collection);

}
