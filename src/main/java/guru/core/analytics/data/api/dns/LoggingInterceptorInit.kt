/*
 * Gives each OkHttp client its own new LoggingInterceptor.
 */
package guru.core.analytics.data.api.dns

import guru.core.analytics.data.api.logging.LoggingInterceptor

fun loggingInterceptorInit(): LoggingInterceptor = LoggingInterceptor()
