/*
 * Data holder pairing an untyped response with an Nd.a_2 expectedType value.
 */
package app.network2

data class HttpResponseContainer(
    val expectedType: Nd.a_2,
    val response: Any
)
