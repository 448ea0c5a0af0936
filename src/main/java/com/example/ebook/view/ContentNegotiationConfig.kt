/*
 * Sets up Ktor content negotiation to use Gson with its default settings.
 */
package com.example.ebook.view

import io.ktor.features.ContentNegotiation
import io.ktor.gson.gson

internal object ContentNegotiationConfig : (ContentNegotiation.Configuration) -> Unit {
    override fun invoke(configuration: ContentNegotiation.Configuration) {
        configuration.gson {
            //if desire to config more gson
        }
    }
}
