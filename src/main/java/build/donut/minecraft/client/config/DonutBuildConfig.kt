/*
 * Keeps one config record for the process, stored as donut-build-browser.json in the Fabric config
 * directory. load() writes default values if the file is missing or cannot be read, and otherwise
 * only checks that the file parses. In every path the record holds OFFICIAL_API_BASE_URL, so
 * nothing read from the file changes apiBaseUrl().
 */
package build.donut.minecraft.client.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader

object DonutBuildConfig {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    private val configPath: Path = FabricLoader.getInstance()
        .configDir
        .resolve("donut-build-browser.json")

    @Volatile
    private var data: DonutBuildConfigData = DonutBuildConfigData()

    fun load() {
        data = runCatching {
            if (!Files.exists(configPath)) {
                DonutBuildConfigData().also(::save)
            } else {
                readConfig()
            }
        }.getOrElse {
            // Any read or parse failure falls back to the default values and overwrites the file.
            DonutBuildConfigData().also(::save)
        }
        // The file is written again even after a good read, which pretty-prints it and drops any
        // fields the record does not hold.
        save(data)
    }

    fun apiBaseUrl(): String = data.apiBaseUrl.removeSuffix("/")

    fun configPath(): Path = configPath

    private fun readConfig(): DonutBuildConfigData {
        // The file is parsed only to validate it; the API base URL is always the official one.
        Files.newInputStream(configPath).use { input ->
            InputStreamReader(input, Charsets.UTF_8).use { reader ->
                gson.fromJson(reader, JsonObject::class.java)
            }
        }
        return DonutBuildConfigData(
            apiBaseUrl = OFFICIAL_API_BASE_URL,
        )
    }

    private fun save(config: DonutBuildConfigData) {
        // Creating the directory first keeps a first run from failing when the file is opened.
        Files.createDirectories(configPath.parent)
        Files.newOutputStream(configPath).use { output ->
            OutputStreamWriter(output, Charsets.UTF_8).use { writer ->
                gson.toJson(config, writer)
            }
        }
    }
}
