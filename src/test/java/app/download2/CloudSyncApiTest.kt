/*
 * Exercises CloudSyncApi end to end over real HTTP against a StubServer that is started on a free
 * port before each test and stopped after it. Each test signs in with a plain POST to get an ID
 * token. It then builds the API the way the app does, with its engine, its client and plugins, an
 * analytics reporter that records events, and a fixed tenant, and calls syncData. One test
 * inspects the recorded request and the parsed response; the others check that server refusals
 * surface as the core's typed exceptions.
 */
package app.download2

import analytics.tracking.AnalyticEvent
import analytics.tracking.AnalyticsService
import analytics.tracking.CompositeReporter
import analytics.tracking.ContextReporter
import analytics.tracking.PerformanceTrackingAnalytics
import app.auth.AsyncAction
import app.auth.createHttpClient
import app.models.AppConfig
import com.elberix.evrivel.quicktrialscore.networking.API
import com.elberix.evrivel.quicktrialscore.networking.models.request.AndroidDevice
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequest
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TenantExpiredException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.UnauthorizedException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.VersionOutOfDateException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.valdelia.createHttpClientEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.server.StubServer
import java.net.HttpURLConnection
import java.net.URL

/** The app's HTTP client and CloudSyncApi against the stand-in server (stubs/server). */
class CloudSyncApiTest {
    /**
     * lateinit because each test gets a new server in startServer.
     */
    private lateinit var server: StubServer
    /**
     * Holds every event the reporter logs, so a test can check which performance events a call
     * produced. JUnit creates a new instance per test, so the list starts empty each time.
     */
    private val events = mutableListOf<AnalyticEvent>()

    /**
     * An otherwise empty payload; only appVersion and the device are checked in the sent body, and
     * copy swaps the version for the outdated-app case.
     */
    private val request = SyncDataRequest(
        appVersion = "402", device = AndroidDevice("Pixel 8", "device-1", "15"),
        dimensions = emptyList(), facts = emptyList(), factLogs = emptyList(), extras = emptyList(),
        extraLogs = emptyList(), visits = emptyList(), visitLogs = emptyList(), plots = emptyList(),
        changeReasonLogs = emptyList(), feedbacks = emptyList(), syncBackVisits = emptyList(),
        syncBackFacts = emptyList(), syncBackExtras = emptyList(), syncBackPlots = emptyList(),
        syncBackTokens = emptyList(),
    )

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which baseUrl then includes.
        server = StubServer.start(0)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** The ID token the sign-in stand-in issues for anna. */
    private fun signIn(): String {
        // Sign-in uses a raw connection rather than the app's client, so the token does not depend
        // on the code under test.
        val connection = URL(server.baseUrl() + "stub/auth/sign_in").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"email":"anna@acme.example","password":"anna-pass-1"}""".toByteArray()) }
        val answer = connection.inputStream.use { it.readBytes().decodeToString() }
        // The token is the id_token field of the JSON answer.
        return Json.parseToJsonElement(answer).jsonObject.getValue("id_token").jsonPrimitive.content
    }

    /** The API as the app builds it: its engine, its client with its plugins, CloudSyncApi. */
    private fun api(token: String, tenant: String): API {
        // The locale string given here is the value the Accept-Language check expects.
        val config = AppConfig(false, server.baseUrl(), "de_DE", 3000L, 20000L)
        // Returns the same token for every request, which the Authorization check compares
        // unchanged.
        val tokenProvider = object : AsyncAction<String?> {
            override suspend fun execute(): String? = token
        }
        val service = object : AnalyticsService {
            override fun log(event: AnalyticEvent) {
                events.add(event)
            }
        }
        val errors = object : ContextReporter {
            override fun logError(throwable: Throwable, context: Map<String, Any?>) {}
        }
        // Events and performance timings both go to the recording service; errors are dropped.
        val logger = CompositeReporter(service, PerformanceTrackingAnalytics(service), errors)
        // The last lambda fixes the tenant slug, which appears in the request path.
        return CloudSyncApi(Dispatchers.IO, createHttpClient(createHttpClientEngine(), tokenProvider) { config }, logger) { tenant }
    }

    @Test
    fun syncWithSyncBackSendsGzippedAuthorizedRequestAndParsesTrials() = runBlocking {
        val token = signIn()

        // Passing true asks for sync back, so the result is cast to the sync-back response; any
        // other type fails the cast.
        val response = api(token, "acme").syncData(request, true) as SyncDataResponse.SyncDataWithSyncBackResponse

        // The last recorded request is the sync call, since sign-in came before it.
        val sent = server.requests().last()
        assertEquals("POST", sent.method())
        assertEquals("/api/t/acme/v1/sync/", sent.uri())
        // The token travels as is, with no scheme prefix.
        assertEquals(token, sent.header("Authorization"))
        assertEquals("de_DE", sent.header("Accept-Language"))
        // The expected zone id is the test machine's own, so the check holds wherever it runs.
        assertEquals(TimeZone.currentSystemDefault().id, sent.header("Time-Zone"))
        assertEquals("gzip", sent.header("Content-Encoding"))
        assertTrue(sent.header("Accept-Encoding").contains("gzip"))
        // Beyond the header, the body itself must be gzip data; body() yields the decoded text
        // parsed below.
        assertTrue(sent.gzipped())
        val body = Json.parseToJsonElement(sent.body()).jsonObject
        assertEquals("402", body.getValue("app_version").jsonPrimitive.content)
        assertEquals("device-1", body.getValue("device").jsonObject.getValue("device_identifier").jsonPrimitive.content)
        // The slug and trial 101 come from the server's canned answer, and the perf event shows
        // that parsing was timed.
        assertEquals("acme", response.tenant.slug)
        assertTrue(response.trials.any { it.id == "101" })
        assertTrue(events.any { it.name == "parse_response_json_perf" })
    }

    @Test
    fun expiredTenantMapsToTenantExpired() {
        val api = api(signIn(), "oldfarm")
        // runBlocking inside assertThrows lets the suspending call's exception reach JUnit; the
        // server treats this tenant as expired.
        assertThrows(TenantExpiredException::class.java) { runBlocking { api.syncData(request, false) } }
    }

    @Test
    fun appBelowMinimumVersionMapsToVersionOutOfDate() {
        val api = api(signIn(), "acme")
        // App version "0" is below the server's minimum.
        assertThrows(VersionOutOfDateException::class.java) { runBlocking { api.syncData(request.copy(appVersion = "0"), false) } }
    }

    @Test
    fun unknownTokenMapsToUnauthorized() {
        // The server never issued this token, so no sign-in is needed.
        val api = api("not-a-token", "acme")
        assertThrows(UnauthorizedException::class.java) { runBlocking { api.syncData(request, false) } }
    }
}
