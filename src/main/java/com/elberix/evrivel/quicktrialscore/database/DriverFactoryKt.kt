/*
 * Creates a fresh driver from the factory on every call and wraps it in the generated Database.
 */
@file:JvmName("DriverFactoryKt")

package com.elberix.evrivel.quicktrialscore.database

import app.cash.sqldelight.db.SqlDriver

import com.elberix.quicktrialscore.Database

fun createDatabase(driverFactory: DriverFactory): Database {
    val driver = driverFactory.createDriver()
    return Database(driver)
}
