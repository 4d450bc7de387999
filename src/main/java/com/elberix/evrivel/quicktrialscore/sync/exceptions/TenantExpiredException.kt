/*
 * Unchecked exception with no message or cause, signalling an expired tenant.
 */
package com.elberix.evrivel.quicktrialscore.sync.exceptions

class TenantExpiredException: RuntimeException()
