/*
 * Turns a fact measurement value into text, given its metadata list, a unit flag, a precision, and
 * source and target units.
 */
package app.data;

import app.models.FactMeasurementValue;
import app.models.UnitModel;

import java.util.List;

public interface Formatter {
    String format(FactMeasurementValue measurement,
                  List measurementMetas,
                  boolean withUnit,
                  int precision,
                  UnitModel fromUnit,
                  UnitModel toUnit);
}
