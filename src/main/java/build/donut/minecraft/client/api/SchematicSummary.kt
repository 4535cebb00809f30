/*
 * One browse-list entry. Its text fields arrive already link-stripped, and downloadPath is
 * appended to the API base URL when downloading.
 */
package build.donut.minecraft.client.api

data class SchematicSummary(
    val slug: String,
    val title: String,
    val uploader: String,
    val downloads: Int,
    val estimatedCost: String,
    val description: String,
    val fullDescription: String,
    val originalFilename: String,
    val thumbnailUrl: String?,
    val downloadPath: String,
)
