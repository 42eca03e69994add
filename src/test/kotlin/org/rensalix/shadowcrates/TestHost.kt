package org.rensalix.shadowcrates

import host.Host

/**
 * One stand-in server per test JVM, booted through the mod's entrypoint as the host console does.
 * Tests run in target/test-run, so the mod's files land in its config/shadowcrates, emptied first.
 */
object TestHost {
    val host: Host by lazy {
        java.io.File("config").deleteRecursively()
        Host.boot()
    }

    /** Runs the lines and returns what they printed. */
    fun run(vararg lines: String): List<String> {
        val before = host.output().size
        host.runAll(*lines)
        return host.output().drop(before)
    }
}
