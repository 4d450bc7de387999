/*
 * One method mapping a BrameTorModel and a StudyLookup to a Map.
 */
package app.database;

import app.models.BrameTorModel;

import java.util.Map;

import app.data2.StudyLookup;

public interface MetadataResolver {
    Map resolve(BrameTorModel brameTorModel, StudyLookup studyLookup);
}
