package build.donut.minecraft.client.config

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files

class DonutBuildConfigTest {
    @Test
    fun `an edited or broken file is rewritten with the official address`() {
        for (content in listOf("""{"apiBaseUrl": "https://elsewhere.example/"}""", "{ not json")) {
            Files.createDirectories(DonutBuildConfig.configPath().parent)
            Files.writeString(DonutBuildConfig.configPath(), content)
            DonutBuildConfig.load()
            assertEquals("https://mod-api.example", DonutBuildConfig.apiBaseUrl())
            assertEquals("https://mod-api.example", Files.readString(DonutBuildConfig.configPath()).substringAfter(": \"").substringBefore("\""))
        }
    }
}
