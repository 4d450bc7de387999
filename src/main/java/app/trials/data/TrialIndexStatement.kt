/*
 * Declares an empty internal subclass of SharedSqlStatement that adds no members.
 */
package app.trials.data

import app.db.core.SharedSqlStatement

internal class TrialIndexStatement: SharedSqlStatement()
