/*
 * Pairs a crop's String id with its name, printed under a query-style label.
 */
package app.trial3

public data class CropIdAndName(
  public val cropId: String,
  public val cropName: String,
) {
  override fun toString(): String = """GetOrderedListOfCropIdAndName(cropId=$cropId, cropName=$cropName)"""
}
