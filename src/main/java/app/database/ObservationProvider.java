/*
 * One method turning a StudyLookup into a Map of its observations.
 */
package app.database;

import java.util.Map;

import app.data2.StudyLookup;

public interface ObservationProvider {
    Map toMap(StudyLookup studyLookup);
}
