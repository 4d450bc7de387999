/*
 * Row type carrying a crop's id and name, both non-null strings.
 */
package app.trial3

data class GetIdAndNameOfOrderedCrops(
  public val id: String,
  public val name: String,
)
