/*
 * Checked exception that always wraps the non-null throwable behind a failed upload.
 */
package com.elberix.evrivel.quicktrialscore.sync.exceptions

class UploadFailedException(override val cause: Throwable) : Exception(cause)
