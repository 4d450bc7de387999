/*
 * An Error thrown by StorageChecker when free space cannot be determined.
 */
package com.belvania.fieldtrials.mvvm.persistence

class StorageRetrievalError : Error()
