package com.zenvaria.scanner.internal

/**
 * A failed licence check or setup step; its message is returned to the host as the error.
 */
class ScannerException(message: String) : Exception(message)
