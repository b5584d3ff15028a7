package com.galletix.rainsales

import backend.SalesBackend
import org.junit.ClassRule
import org.junit.rules.ExternalResource
import java.nio.file.Paths

/** Starts the backend stand-in on a free port, points the app at it (`rainsales.api`) and stops it after. */
class BackendRule : ExternalResource() {
    lateinit var backend: SalesBackend

    override fun before() {
        backend = SalesBackend.start(0, Paths.get("stubs/backend"))
        System.setProperty("rainsales.api", backend.apiUrl())
    }

    override fun after() = backend.stop()
}
