/*
 * Holds a single compile-time flag, DEBUG, fixed to false.
 */
package com.elvodex.tv

/**
 * Stands in for the BuildConfig class an Android build generates (this Maven build has no such
 * step); only the member the app reads.
 */
object BuildConfig {
    const val DEBUG = false
}
