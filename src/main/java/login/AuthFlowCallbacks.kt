package login

/** Where the login screen goes once the sign-in is decided. */
interface AuthFlowCallbacks {
    /** A signed-in user goes on to the app (through the migration screen). */
    fun showMigration()

    /** After a new sign-in: pick the tenant, with tenantSlug preselected when not null. */
    fun showTenantSelection(tenantSlug: String?)

    fun exitApp()
}
