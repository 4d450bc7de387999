package dimension

/**
 * The DimensionCreator CreateDimensionActivity takes when the dimension is created from a
 * measurement meta (DefaultMeasurementDimensionCreator): it also links the new dimension to the
 * measurement metas.
 */
interface MeasurementDimensionCreator : DimensionCreator
