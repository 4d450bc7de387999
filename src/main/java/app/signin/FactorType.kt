package app.signin

/** Kind of an enrolled second factor. */
enum class FactorType {
    TOTP,
    SMS,
    PHONE,
    UNKNOWN
}
