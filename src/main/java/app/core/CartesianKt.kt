package app.core

/**
 * Returns the Cartesian product of collections, for example:
 *     cartesianProduct([[1, 2, 3]]           )-->[[1], [2], [3]]
 *     cartesianProduct([[1, 2], [3, 4]]      )-->[[1, 3], [1, 4], [2, 3], [2, 4]]
 *     cartesianProduct([[1, 2, 3], [4, 5]]   )-->[[1, 4], [1, 5], [2, 4], [2, 5],
 *                                               [3, 4], [3, 5]]
 *     cartesianProduct([[1, 2, 3], [4, 5], [6, 7]])-->...
 *                                               [1,4,6],[1,4,7],[1,5,6],[1,5,7],
 *                                               [2,4,6],[2,4,7],[2,5,6],[2,5,7],
 *                                               [3,4,6],[3,4,7],[3,5,6],[3,5,7]
 */
fun List<List<Any?>>.cartesianProduct(): List<List<Any?>> =
    fold(listOf(listOf<Any?>())) { cartesianProduct, collection -> // start with a list containing one empty list
        cartesianProduct.flatMap { // flat map over each element containing the current Cartesian product
            // each combination of prior product and current element becomes one entry
            cp -> collection.map {
                // The last list varies fastest. An empty inner list empties the whole result, and
                // an empty outer list yields one empty combination.
                cp + it
            } // creates new intermediate Cartesian product consisting of lists
        }
    }

/**
 * Throws IndexOutOfBoundsException for an out-of-range index. Equal indices leave the list
 * unchanged.
 */
fun <T> MutableList<T>.swap(index1: Int, index2: Int) {
    val swapBox = this[index1]
    this[index1] = this[index2]
    this[index2] = swapBox
}
