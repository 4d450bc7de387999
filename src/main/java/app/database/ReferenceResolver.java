/*
 * Looks up a TableCreationResult by integer and a label string for a BrameTorModel.
 */
package app.database;

import app.models.BrameTorModel;
import app.models.TableCreationResult;

public interface ReferenceResolver {
    TableCreationResult getReference(int i);

    String getLabel(BrameTorModel meta);
}
