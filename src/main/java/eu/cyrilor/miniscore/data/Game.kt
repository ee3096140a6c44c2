package eu.cyrilor.miniscore.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Scores are indexed [hole][player]; by default every cell of the holes x players matrix is empty.
 */
@Serializable
data class Game(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val ruleSetId: String?,
    val holes: Int,
    val players: List<Player>,
    val scores: List<List<Int?>> = List(holes) { List(players.size) { null } },
    val year: Int? = null,
    val courseName: String? = null,
    val location: String? = null,
    val note: String? = null,
)
