package com.belvania.fieldtrials

import com.google.firebase.storage.FirebaseStorage
import org.junit.rules.ExternalResource
import standin.auth.StandInAuthServer
import stubs.server.StubServer

/**
 * The outside world of a test or the start command: the server stand-in (stubs/server, seeded from data.json) on
 * 127.0.0.1, and the sign-in stand-in (standin.auth.StandInAuthServer) holding the server's users, each in the
 * Firebase tenant (firebase_id) of each organization they belong to, with their password and TOTP factor (totp_secret), and the
 * Firebase Storage stand-in's bucket, the server's file store (stub/storage/). Started before the app
 * is created (a class rule, Rule below): the URL goes to RobolectricStartApplication through a system property.
 */
object StubBackend {
    fun start(): StubServer {
        val server = StubServer.start(0)
        // Stored as the app's own default server URL is written: without a trailing slash.
        System.setProperty(RobolectricStartApplication.SERVER_URL, server.baseUrl().removeSuffix("/"))
        System.setProperty(FirebaseStorage.BUCKET_URL, server.baseUrl() + "stub/storage/")
        val data = server.data()
        val firebaseIds = data["tenants"].associate { it["slug"].asText() to it["firebase_id"].asText() }
        StandInAuthServer.reset()
        for (user in data["users"]) for (slug in user["tenants"]) {
            StandInAuthServer.addUser(
                user["email"].asText(), user["password"].asText(), tenantId = firebaseIds[slug.asText()],
                displayName = user["name"].asText(), emailVerified = user["email_verified"].asBoolean(),
            )
            user["totp_secret"]?.let { StandInAuthServer.addTotpFactor(firebaseIds[slug.asText()], user["email"].asText(), it.asText()) }
        }
        return server
    }

    fun stop(server: StubServer) {
        System.clearProperty(RobolectricStartApplication.SERVER_URL)
        System.clearProperty(FirebaseStorage.BUCKET_URL)
        server.stop()
    }

    /** The stand-ins for one test class: started before its app is created, stopped after its last test. */
    class Rule : ExternalResource() {
        lateinit var server: StubServer
        override fun before() { server = start() }
        override fun after() = stop(server)
    }
}
