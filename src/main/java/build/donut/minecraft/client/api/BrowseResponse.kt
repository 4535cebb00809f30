/*
 * One page of schematic summaries with its page number and page count.
 */
package build.donut.minecraft.client.api

data class BrowseResponse(
    val page: Int,
    val totalPages: Int,
    val schematics: List<SchematicSummary>,
)
