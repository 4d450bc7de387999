/*
 * A single-method factory that builds a ValidationResult from a measurement value, a
 * BrameTorModel, a unit model and a map of unit models keyed by integer.
 */
package app.data;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import java.util.Map;

/** Creates a ValidationResult */
public interface ResultFactory {
    ValidationResult create(FactMeasurementValue measurement,
                            BrameTorModel brameTorModel,
                            UnitModel UnitModel,
                            Map<Integer, UnitModel> variables);
}
