/*
 * Converts lists to and from DTO form and derives detail, map and summary maps from a StudyLookup.
 */
package app.database;

import java.util.List;
import java.util.Map;

import app.data2.StudyLookup;

public interface TrialResultMapper {
    List fromDtos(List list);

    List toDtos(List list);

    Map toDetails(StudyLookup studyLookup);

    Map toMap(StudyLookup studyLookup);

    Map toSummary(StudyLookup studyLookup);
}
