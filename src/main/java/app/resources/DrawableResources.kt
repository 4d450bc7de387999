/*
 * Declares drawable resource handles as lazy extension properties on DrawableGroup, each tying an
 * id of the form drawable:name to one file under composeResources. The opt-in covers the
 * DrawableResource and ResourceItem constructors, which belong to the internal resource API.
 */
@file:OptIn(InternalResourceApi::class)

package app.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

internal val DrawableGroup.apple_icon: DrawableResource by lazy {
    // The empty qualifier set puts no locale or density condition on this single item.
    DrawableResource(
        "drawable:apple_icon",
        setOf(
            ResourceItem(
                setOf(),
                "composeResources/com.elberix.quicktrialscore.core.generated.resources/drawable/apple_icon.xml", -1, -1),
        )
    )
}

internal val DrawableGroup.email_icon: DrawableResource by lazy {
    DrawableResource(
        "drawable:email_icon",
        setOf(
            ResourceItem(
                setOf(),
                "composeResources/com.elberix.quicktrialscore.core.generated.resources/drawable/email_icon.xml", -1, -1),
        )
    )
}

internal val DrawableGroup.google_icon: DrawableResource by lazy {
    DrawableResource(
        "drawable:google_icon",
        setOf(
            ResourceItem(
                setOf(),
                "composeResources/com.elberix.quicktrialscore.core.generated.resources/drawable/google_icon.xml", -1, -1),
        )
    )
}

/**
 * This handle is private, unlike its siblings, so only this file can reach it, and it points to a
 * PNG rather than an XML file.
 */
private val DrawableGroup.logo_with_text: DrawableResource by lazy {
    DrawableResource(
        "drawable:logo_with_text",
        setOf(
            ResourceItem(
                setOf(),
                "composeResources/com.elberix.quicktrialscore.core.generated.resources/drawable/logo_with_text.png", -1, -1),
        )
    )
}

/**
 * It is built on first read, and after that the lazy delegate returns the same instance.
 */
internal val DrawableGroup.microsoft_icon: DrawableResource by lazy {
    DrawableResource(
        "drawable:microsoft_icon",
        setOf(
            ResourceItem(
                setOf(),
                "composeResources/com.elberix.quicktrialscore.core.generated.resources/drawable/microsoft_icon.xml", -1, -1),
        )
    )
}
