/*
 * Holds the AMEF agent settings; by default it is disabled, with pairStatus "waiting" and agentId
 * 0.
 */
package ro.s21.pos.data.local

data class AmefAgentSettings(
    val enabled: Boolean = false,
    val pairStatus: String = "waiting",
    val apiUrl: String = "https://financiar.example/api/amef_agent.php",
    val agentId: Long = 0L,
    val agentToken: String = ""
)
