/*
 * Slug and link-stripped full description fetched for one schematic.
 */
package build.donut.minecraft.client.api

data class SchematicDetail(
    val slug: String,
    val fullDescription: String,
)
