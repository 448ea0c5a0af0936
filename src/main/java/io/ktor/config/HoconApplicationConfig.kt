/*
 * Reads optional string or string-list settings, giving null when the path is absent.
 */
package io.ktor.config

import com.typesafe.config.Config

fun Config.tryGetString(path: String): String? = if (hasPath(path)) getString(path) else null

fun Config.tryGetStringList(path: String): List<String>? = if (hasPath(path)) getStringList(path) else null
