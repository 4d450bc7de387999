package dimension

/**
 * The DimensionCreator for a dimension created from a measurement (CreateDimensionActivity with an
 * mm id); DefaultMeasurementDimensionCreator also updates the measurement's group.
 */
interface MeasurementDimensionCreator : DimensionCreator
