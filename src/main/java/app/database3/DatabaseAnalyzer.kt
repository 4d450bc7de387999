package app.database3

import j4.d_2

class DatabaseAnalyzer(private val driver: d_2) : DatabaseAnalyzeTask {
    override fun analyze() {
        // Runs the plain statement "analyze" with no identifier and zero parameters.
        driver.a(null, "analyze", 0)
    }
}
