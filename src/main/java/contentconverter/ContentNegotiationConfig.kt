/*
 * Keeps converter registrations in insertion order, each pairing a converter with the content type
 * it sends and a matcher for incoming types. The overridden a chooses the matcher and calls
 * register, which runs the configuration block on the converter before appending the registration.
 */
package contentconverter

import Dd.c_2
import Dd.e_2
import zd.g_2
import zd.h_2

class ContentNegotiationConfig : c_2 {
    var weight: Double? = null
        private set

    /**
     * Both lists are joined, and toSet drops any duplicates.
     */
    val registeredTypes = (DefaultConverters.contentTypes() + ExtraContentTypes.defaultContentTypes()).toSet()

    val registrationList: MutableList<ConverterRegistration> = ArrayList()

    class SpecificContentTypeMatcher(private val contentTypeToMatch: g_2) : h_2 {
        override fun a(contentType: g_2): Boolean {
            return contentType.g(contentTypeToMatch)
        }
    }


    class ConverterRegistration(
        val converter: e_2,
        val contentTypeToSend: g_2,
        val contentTypeMatcher: h_2
    )

    private fun matcherFor(contentType: g_2): h_2 {
        return SpecificContentTypeMatcher(contentType)
    }

    override fun a(contentType: g_2, converter: e_2, configuration: e_2.() -> Unit){
        register(
            contentTypeToSend = contentType,
            converter = converter,
            contentTypeMatcher = if (contentType.g(g_2.a_2.a.b())) AnyContentTypeMatcher else matcherFor(contentType),
            configuration = configuration
        )
    }

    fun register(
        contentTypeToSend: g_2,
        converter: e_2,
        contentTypeMatcher: h_2,
        configuration: e_2.() -> Unit) = configuration.invoke(converter).apply {
        // Reached only after configuration returns; nothing stops the same content type from being
        // registered twice.
        val conv = ConverterRegistration(converter, contentTypeToSend, contentTypeMatcher)
        registrationList.add(conv)
    }
}
