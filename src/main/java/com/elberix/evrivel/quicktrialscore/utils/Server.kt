/*
 * Enumerates the five server targets: SFSA, DEVELOP, STAGING, PRODUCTION and CUSTOM.
 */
package com.elberix.evrivel.quicktrialscore.utils

enum class Server {
    SFSA,
    DEVELOP,
    STAGING,
    PRODUCTION,
    CUSTOM
}
