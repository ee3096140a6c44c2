/*
 * Serializable player record whose id defaults to a fresh random UUID string for each new
 * instance.
 */
package eu.cyrilor.miniscore.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Player(
    val id: String = UUID.randomUUID().toString(),
    val number: Int,
    val name: String,
    val color: Long = 0xFFBDBDBD,
)
