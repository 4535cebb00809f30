/*
 * Holds the default API base URL in the JVM class DonutBuildConfigKt.
 */
@file:JvmName("DonutBuildConfigKt")

package build.donut.minecraft.client.config

internal const val OFFICIAL_API_BASE_URL = "https://mod-api.example"
