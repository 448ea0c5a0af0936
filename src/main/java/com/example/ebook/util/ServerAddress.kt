package com.example.ebook.util

// Where the system property ebook.server is set (e.g. http://127.0.0.1:PORT), it stands in for the
// scheme and host of the address; unset, the address stays as written
fun serverAddress(url: String): String =
    System.getProperty("ebook.server")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url
