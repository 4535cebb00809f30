/*
 * Writes a config naming another address, and then one that is not JSON, and reloads each. Both
 * the loaded base URL and the rewritten file must come back to the official address. Whatever file
 * was there before is put back, or deleted if there was none.
 */
package build.donut.minecraft.client.config

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class DonutBuildConfigTest {
    @Test
    fun `an edited or broken file is rewritten with the official address`() {
        val path = DonutBuildConfig.configPath()
        // Left as found: the game's start test checks that the game writes this file.
        val before = if (Files.exists(path)) Files.readString(path) else null
        try {
            for (content in listOf("""{"apiBaseUrl": "https://elsewhere.example/"}""", "{ not json")) {
                Files.createDirectories(path.parent)
                Files.writeString(path, content)
                DonutBuildConfig.load()
                assertEquals("https://mod-api.example", DonutBuildConfig.apiBaseUrl())
                assertEquals("https://mod-api.example", Files.readString(path).substringAfter(": \"").substringBefore("\""))
            }
        } finally {
            if (before == null) Files.delete(path) else Files.writeString(path, before)
        }
    }
}
