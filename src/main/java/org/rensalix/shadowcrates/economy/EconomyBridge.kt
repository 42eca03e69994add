/*
 * Contract for each economy provider: an availability check and a Boolean charge.
 */
package org.rensalix.shadowcrates.economy

import java.math.BigDecimal
import java.util.UUID

interface EconomyBridge {
    fun isAvailable(): Boolean
    fun charge(uuid: UUID, price: BigDecimal, currency: String): Boolean
}
