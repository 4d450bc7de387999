/*
 * Returns fixed marker strings for a site id and a visit id, the same literal on every call.
 */
package app.database;

public final class PlaceholderIds {
    public final String getSiteIdPlaceholder() {
        return "__SITE_ID_PLACEHOLDER__";
    }

    public final String getVisitIdPlaceholder() {
        return "__VISIT_ID_PLACEHOLDER__";
    }
}
