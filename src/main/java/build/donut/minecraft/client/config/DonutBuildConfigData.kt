/*
 * A one-field record written as JSON, where apiBaseUrl defaults to OFFICIAL_API_BASE_URL.
 */
package build.donut.minecraft.client.config

data class DonutBuildConfigData(
    val apiBaseUrl: String = OFFICIAL_API_BASE_URL,
)
