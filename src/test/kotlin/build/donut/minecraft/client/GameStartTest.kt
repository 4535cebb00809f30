package build.donut.minecraft.client

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class GameStartTest {
    @Test
    fun `B opens the browser, Escape closes it, and the config is written on start`() {
        Game.command("key ESCAPE", "key B")
        val screen = Game.command("screen")
        listOf(
            "screen Donut Schematics", "Not affiliated with the DonutSMP", "placeholder \"Search schematics\"",
            "button \"Search\"", "button \"Close\"", "button \"Prev\"", "button \"Next\"", "Page 1 / ",
        ).forEach { assertTrue(it in screen, "$it missing in\n$screen") }
        assertEquals("screen none", Game.command("key ESCAPE", "screen"))
        Game.command("key B")
        Game.click("Close")
        assertEquals("screen none", Game.command("screen"))
        // The path is relative because the stubs' FabricLoader takes the working directory as the
        // game folder.
        assertTrue("\"apiBaseUrl\": \"https://mod-api.example\"" in Files.readString(Path.of("config/donut-build-browser.json")))
    }
}
