/*
 * Analytics parameter map that holds the dao and exception and puts the exception message under
 * reason.
 */
package app.db.dao;

import java.util.HashMap;

class ErrorParams extends HashMap {
    final BaseDao dao;
    final Exception error;

    ErrorParams(BaseDao dao, Exception error) {
        this.dao = dao;
        this.error = error;
        put("reason", error.getMessage());
    }
}
