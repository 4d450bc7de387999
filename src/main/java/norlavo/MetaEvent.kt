package norlavo

/**
 * Meta event: href, width and height of the observed screen.
 */
internal class MetaEvent(
    width: Int,
    height: Int,
    timestamp: Long,
    href: String,
    id: Long
) : RREvent(
    type = EventType.Meta.value,
    timestamp = timestamp,
    data = hashMapOf(
        "href" to href,
        "width" to width,
        "height" to height,
    ),
    id = id
)
