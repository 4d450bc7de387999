package app.data;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import java.util.Map;

/** Creates a ValidationResult */
public interface ResultFactory {
    /**
     * variables is a raw Map, so the compiler does not enforce key or value types.
     */
    ValidationResult create(FactMeasurementValue measurement,
                            BrameTorModel brameTorModel,
                            UnitModel UnitModel,
                            Map variables);
}
