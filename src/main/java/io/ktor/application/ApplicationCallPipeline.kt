/*
 * Extension properties let pipeline handlers reach the current call and its application.
 */
package io.ktor.application

import io.ktor.util.pipeline.PipelineContext

val PipelineContext<*, ApplicationCall>.call: ApplicationCall
    get() = context

val PipelineContext<*, ApplicationCall>.application: Application
    get() = context.application
