package app.conversion

import app.models.UnitModel

// Class that manages the logic to convert from one unit to other considering the aspects of the models that are being converted.
internal class UnitConverter {
  // Function that will handle the use of the different variables of those models to be able to perform the required conversions.
  fun convertUnit(value: Number, from: UnitModel, to: UnitModel): Double {
    // To prevent the calculations when it is known that there is no need of converting the values of the different units, it is done the
    //  corresponding check and the same value is returned.
    if (from.id == to.id) {
      return value.toDouble()
    }

    // Calculations to perform the actual conversion.
    val valueOriginInSystemUnit =
      (value.toDouble() - from.conversionOffset) * from.conversionFactor
    // Example: from offset 32 and factor 5/9 to factor 1 and offset 0, 212 becomes 100.
    val valueOriginInTargetUnit = valueOriginInSystemUnit / to.conversionFactor
    return valueOriginInTargetUnit + to.conversionOffset
  }

  companion object {
    const val ZERO_OFFSET = 0
  }
}
