package build.donut.minecraft.client

import build.donut.minecraft.client.api.DonutApiClient
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

class SchematicsJobsTest {
    // Thumbnail names are new for each test: the screen keeps a thumbnail's state for as long as the game runs.
    private fun serve(legacy: Boolean = false) {
        val good = "good-${System.nanoTime()}.png"
        // Build 9 gets a wrong extension, build 8 names a file that is never written, and build 7
        // has characters the download must strip, giving oddname.schem.
        val files = mapOf(9 to "notes.txt", 8 to "missing.litematic", 7 to "odd:name?.schem")
        // Even builds go to Alice and odd ones to Bob. estimatedCost is the string n*100, shown as
        // $1,200 for build 12.
        val folder = Game.serve((1..12).map { n ->
            mapOf(
                "slug" to "build-$n", "title" to "Build $n", "uploader" to if (n % 2 == 0) "Alice" else "Bob",
                "downloads" to n * 10, "estimatedCost" to "${n * 100}",
                "description" to "Preview of build $n, see https://example.com/$n",
                "fullDescription" to (1..40).joinToString("\n") { "Line $it of build $n at www.example.org" },
                "file" to (files[n] ?: "build-$n.litematic"),
                "thumbnail" to mapOf(12 to good, 11 to "broken.png")[n],
            )
        }, legacy)
        (files - 8).values.plus((1..12).map { "build-$it.litematic" }).forEach { Files.writeString(folder.resolve(it), "data of $it") }
        // An 8x8 PNG, the one thumbnail that decodes.
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", folder.resolve(good).toFile())
        // Text under a .png name, so build 11's thumbnail fails to decode.
        Files.writeString(folder.resolve("broken.png"), "not an image")
    }

    @Test
    fun `browse lists the most downloaded first, pages, scrolls, and shows a page seen before at once`() {
        serve()
        Game.reopen()
        // Twelve matches at ten per page give two pages. Build 11's title at y 159 puts the rows
        // 72 pixels below Build 12's at 87.
        val screen = Game.waitFor("Page 1 / 2", "text 86 87 Build 12")
        assertTrue("text 86 101 Alice  |  120 downloads  |  \$1,200" in screen && "text 86 115 Preview of build 12, see\n" in screen)
        assertTrue("text 86 159 Build 11" in screen)
        Game.click("Next")
        // Page 2 holds the two least downloaded builds, 2 and then 1.
        Game.waitFor("Page 2 / 2", "text 86 87 Build 2")
        Game.click("Prev")
        // There is no wait after Prev: page 1 was loaded before, so it must show at once.
        assertTrue("text 86 87 Build 12" in Game.command("screen"))
        // Scrolling the list by -3 lifts each row 54 pixels, taking Build 12's title from y 87 to
        // 33.
        assertTrue("text 86 33 Build 12" in Game.command("wait 300", "scroll 300 200 -3", "screen"))
    }

    @Test
    fun `search lists only what matches, and says when nothing matched`() {
        serve()
        Game.reopen()
        // The click at 300, 52 focuses the search field before typing.
        Game.command("click 300 52", "type Bob", "key ENTER")
        // Bob uploads the six odd builds, which fit on one page, so no Alice row may remain.
        assertFalse("Alice  |" in Game.waitFor("Page 1 / 1", "Build 11"))
        // No title, uploader or description contains zz, so the Search button must end in the
        // empty message.
        Game.command("type zz")
        Game.click("Search")
        Game.waitFor("No schematics matched your search.")
    }

    @Test
    fun `the older site is searched through api search, without HTML and links, with thumbnails from the CDN`() {
        serve(legacy = true)
        Game.reopen()
        Game.command("click 300 52", "type build 12", "key ENTER")
        val screen = Game.waitFor("text 86 87 Build 12", "texture donutbuildbrowser:dynamic/thumbnail/")
        // The same first wrapped line as the newer API gives, so the paragraph tags must not reach
        // the screen.
        assertTrue("text 86 115 Preview of build 12, see\n" in screen)
        val thumbnailUrl = DonutApiClient.browseSchematics("build 12", 1).get().schematics[0].thumbnailUrl
        assertTrue(Regex("https://cdn.schematics.example/thumbnails/good-\\d+.png").matches(thumbnailUrl!!))
    }

    @Test
    fun `a row opens the detail pane with the full description, which scrolls, and Back closes it`() {
        serve()
        Game.reopen()
        Game.waitFor("text 86 87 Build 12")
        Game.command("click 300 100")
        // Waits for the thumbnail texture, a 520x236 element, and the first wrapped line of the
        // full description fetched from the detail endpoint.
        val screen = Game.waitFor("texture donutbuildbrowser:dynamic/thumbnail/", "520x236", "text 404 362 Line 1 of build 12 at\n")
        assertTrue("text 404 348 by Alice  |  120 downloads  |  \$1,200" in screen)
        assertTrue("text 404 364 Line 3 of build 12" in Game.command("scroll 600 400 -1", "screen"))
        Game.click("Back")
        assertFalse("button \"Back\"" in Game.command("screen"))
    }

    @OptIn(ExperimentalPathApi::class)
    @Test
    fun `Download saves into schematics under a clean, unique name, and fails on another extension or a 404`() {
        serve()
        // An empty folder at the start makes the numbered names and the final count of four files
        // exact.
        Path.of("schematics").deleteRecursively()
        Game.reopen()
        Game.waitFor("text 86 87 Build 12")
        // Download buttons follow row order, so index 3 is Build 9 (notes.txt), index 4 is Build
        // 8, whose file was never written, and index 5 is Build 7.
        Game.click("Download", 3)
        Game.waitFor("Unsupported schematic extension: .txt")
        Game.click("Download", 4)
        Game.waitFor("Download failed: 404")
        Game.click("Download", 5)
        Game.waitFor("Saved oddname.schem to your schematics folder.")
        val chat = ByteArrayOutputStream()
        val stdout = System.out
        // The stub player prints chat to standard output, so it is captured here. The finally
        // block restores the output even when the wait fails.
        System.setOut(PrintStream(chat, true))
        try {
            Game.click("Download", 0)
            Game.waitFor("Saved build-12.litematic to your schematics folder.")
        } finally {
            System.setOut(stdout)
        }
        assertTrue("[CHAT] Saved build-12.litematic to your schematics folder." in chat.toString())
        // Saving the same file again gets a counter, (1) and then (2), instead of overwriting.
        Game.click("Download", 0)
        Game.waitFor("Saved build-12 (1).litematic to your schematics folder.")
        Game.command("click 300 100")
        // The detail pane's own Download button saves the same file.
        Game.click("Download")
        Game.waitFor("Saved build-12 (2).litematic to your schematics folder.")
        assertEquals("data of build-12.litematic", Files.readString(Path.of("schematics/build-12 (2).litematic")))
        // oddname.schem plus three copies of build-12; the two failed downloads wrote nothing.
        assertEquals(4, Files.list(Path.of("schematics")).count())
    }

    @Test
    fun `thumbnails are drawn as textures, and a missing or broken one stays the placeholder`() {
        serve()
        Game.reopen()
        val screen = Game.waitFor("texture donutbuildbrowser:dynamic/header_logo", "44x44", "Build 10")
        assertTrue(Regex("texture donutbuildbrowser:dynamic/thumbnail/\\w+ 32 84 44x44").containsMatchIn(screen))
        // Build 11 (broken) and Build 10 (no thumbnail) keep the ? placeholder, 72 pixels apart.
        // The second check comes after a wait, so a late failed decode must not replace it.
        assertTrue("text 52 174 ?" in screen && "text 52 246 ?" in Game.command("wait 300", "screen"))
    }

    @Test
    fun `a server that is down ends in the status line's error`() {
        Game.stop()
        Game.reopen()
        Game.command("click 300 52", "type down", "key ENTER")
        Game.waitFor("text 24 484 java.net.ConnectException")
    }

    companion object {
        @JvmStatic
        @AfterAll
        fun stopServer() = Game.stop()
    }
}
