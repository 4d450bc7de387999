/*
 * Builds UnitQueryParts for a derived trait from a StudyLookup, a string and a flag, and gives the
 * trait's title.
 */
package app.database;

import app.data2.StudyLookup;
import app.models.DerivedTraitModel;

public interface ValueResolver {
    UnitQueryParts createObservation(StudyLookup studyLookup, DerivedTraitModel derivedTraitModel, String str, boolean z);

    String getTitle(DerivedTraitModel derivedTraitModel);
}
