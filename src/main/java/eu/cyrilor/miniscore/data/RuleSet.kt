/*
 * Serializable rule set that defaults to a random UUID id and 18 holes; the stroke cap and par
 * list are optional and null by default.
 */
package eu.cyrilor.miniscore.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class RuleSet(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val maxStrokesPerHole: Int? = null,
    val defaultHoles: Int = 18,
    val par: List<Int>? = null,
)
