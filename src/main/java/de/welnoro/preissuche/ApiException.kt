/*
 * Carries the HTTP status and message for non-2xx replies from call.
 */
package de.welnoro.preissuche

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException(message)
