package build.donut.minecraft.client

import com.google.gson.Gson
import com.sun.net.httpserver.HttpsServer
import org.junit.jupiter.api.Assertions.fail
import standin.ApiStandIn
import standin.GameStandIn
import java.nio.file.Files
import java.nio.file.Path

// One game stand-in per test JVM (the mod registers its key binding once), and the schematics API stand-in.
object Game {
    private val game by lazy { GameStandIn() }
    private var server: HttpsServer? = null

    /**
     * Runs the lines in order and returns only the last one's answer; with no lines the result is
     * "".
     */
    fun command(vararg lines: String): String = lines.fold("") { _, line -> game.command(line) }

    fun waitFor(vararg texts: String): String {
        // Up to 200 checks with "wait 25" between them; the failure message shows the last screen.
        repeat(200) {
            val screen = game.command("screen")
            if (texts.all { it in screen }) return screen
            game.command("wait 25")
        }
        return fail("not shown: ${texts.toList()}\n${game.command("screen")}")
    }

    fun click(label: String, nth: Int = 0) {
        // nth picks among buttons with the same label, and too few matches throws. The click lands
        // in the middle: x 10 and width 80 give 50.
        val (x, y, width, height) = Regex("""button "$label" (\d+) (\d+) (\d+)x(\d+)""")
            .findAll(game.command("screen")).elementAt(nth).destructured.toList().map(String::toInt)
        game.command("click ${x + width / 2} ${y + height / 2}")
    }

    // A new screen, once its first request has landed: a late answer would clear the status line of what a test does next.
    fun reopen(): String = command("key ESCAPE", "key B", "wait 300")

    fun serve(entries: List<Map<String, Any?>>, legacy: Boolean = false): Path {
        // The server always binds port 443, so the previous one must be stopped first.
        stop()
        val folder = Files.createTempDirectory("catalog")
        Files.writeString(folder.resolve("catalog.json"), Gson().toJson(entries))
        server = ApiStandIn.start(folder, legacy)
        return folder
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
