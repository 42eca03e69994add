/*
 * Runs crate create through the shared test host and checks both the feedback line and that the
 * new crate id was written to crates.json.
 */
package org.rensalix.shadowcrates

import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `crate create through the entrypoint answers and saves the crate`() {
        val out = TestHost.run("crate create vote")
        assertContains(out, "[feedback] Crate vote created.")
        val crates = File("config/shadowcrates/crates.json").readText()
        assertTrue(crates.contains("\"crateID\": \"vote\""), crates)
    }
}
