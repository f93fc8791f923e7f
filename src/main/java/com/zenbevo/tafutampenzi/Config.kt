/*
 * Takes the backend URL from the baseUrl system property at construction, else the default.
 */
package com.zenbevo.tafutampenzi

/**
 * Where the app's backend lives. The system property "baseUrl" points it elsewhere, e.g. at the
 * backend stand-in on this machine.
 */
class Config {
    val baseUrl: String = System.getProperty("baseUrl") ?: "https://api.example/"
}
