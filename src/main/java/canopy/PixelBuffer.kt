/*
 * Wraps an IntArray of pixels in a single-property class.
 */
package canopy

class PixelBuffer(val pixels: IntArray)
