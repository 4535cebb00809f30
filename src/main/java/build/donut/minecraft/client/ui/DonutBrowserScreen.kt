/*
 * A paginated browser for schematics with a scrollable result list, a detail pane beside it on
 * wide screens, and per-row download buttons. Browse results come from DonutApiClient, and a
 * cached page, if there is one, is shown while a fresh fetch runs. Every asynchronous completion
 * (browse, detail, download, thumbnail) is applied inside field_22787?.execute, and browse
 * completions are dropped when a newer request id has been issued. Selection, loading and scroll
 * state feed the layout helpers, which reposition and enable or disable buttons after each change.
 * Thumbnails are fetched once per URL and kept in a map shared by all instances.
 */
package build.donut.minecraft.client.ui

import build.donut.minecraft.client.api.BrowseResponse
import build.donut.minecraft.client.api.DonutApiClient
import build.donut.minecraft.client.api.DownloadResult
import build.donut.minecraft.client.api.SchematicSummary
import build.donut.minecraft.client.compat.BrowserPlatformScreen
import build.donut.minecraft.client.compat.browserTexture
import build.donut.minecraft.client.compat.drawBrowserBorder
import build.donut.minecraft.client.compat.drawBrowserTexture
import net.minecraft.class_1011
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4185
import net.minecraft.class_5250
import net.minecraft.class_7919
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.math.roundToLong
import org.lwjgl.glfw.GLFW

internal class DonutBrowserScreen : BrowserPlatformScreen(class_2561.method_43470("Donut Schematics")) {
    companion object {
        /**
         * Shared by every screen instance; redirects are followed and HTTP/1.1 is forced to match
         * the per-request version set in requestThumbnail.
         */
        private val thumbnailHttpClient: HttpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .connectTimeout(Duration.ofSeconds(10))
            .version(HttpClient.Version.HTTP_1_1)
            .build()
        /**
         * Keyed by thumbnail URL and held on the companion, so states outlive the screen. An entry
         * is set to Loading before its fetch starts, which stops repeated fetches from later
         * frames, and a Failed entry is never retried.
         */
        private val thumbnailStates: MutableMap<String, ThumbnailState> = linkedMapOf()
    }

    // Layout sizing and spacing values.
    private val minSplitViewWidth: Int = 760

    /**
     * Kept on each side of the content column until the column reaches maxContentWidth.
     */
    private val horizontalMargin: Int = 24
    private val maxContentWidth: Int = 920
    private val listTop: Int = 72
    /**
     * Bottom edge of the scrollable list; for example a field_22790 of 480 gives footerTop 424 and
     * listBottom 416.
     */
    private val listBottom: Int
        get() = footerTop - 8

    /**
     * Status text is drawn at this y, below the list and above the bottom button row at
     * field_22790 - 28.
     */
    private val footerTop: Int
        get() = field_22790 - 56
    /**
     * Full row pitch; only rowHeight - 4 of it is painted and clickable, which leaves a 4-pixel
     * gap between rows.
     */
    private val rowHeight: Int = 72
    private val thumbnailSize: Int = 44
    private val thumbnailGap: Int = 10
    private val thumbnailCornerInset: Int = 8
    private val downloadButtonWidth: Int = 90
    private val downloadButtonRightInset: Int = 14
    /**
     * Vertical offset of a row's download button from the row top; with a 68-pixel painted row and
     * a 20-pixel button, 17 roughly centres it.
     */
    private val downloadButtonYOffset: Int = 17
    private val downloadButtonHeight: Int = 20
    private val splitPaneGap: Int = 8
    private val detailPaneBottomInset: Int = 68
    private val detailImageHeight: Int = 236
    private val detailDescriptionLineHeight: Int = 10
    private val thumbnailPlaceholderColor: Int = 0xFF3A3A3A.toInt()
    private val thumbnailBorderColor: Int = 0xAA000000.toInt()
    private val thumbnailPlaceholderTextColor: Int = 0xFFFFFFFF.toInt()
    private val headerLogoSize: Int = 18
    private val headerSubtitle: class_5250 = class_2561.method_43470("Not affiliated with the DonutSMP")
    private val rowTextLineGap: Int = 14
    /**
     * 1-based page index; applyBrowseResponse overwrites it with the server's page, clamped to
     * totalPages.
     */
    private var currentPage: Int = 1

    private var totalPages: Int = 1

    /**
     * Disables paging, row and detail download buttons and ignores list clicks while true; it is
     * also kept true while a download is running (see downloading).
     */
    private var loading: Boolean = false

    /**
     * Browse completions set loading from this flag, so a page load that finishes mid-download
     * does not re-enable the buttons early.
     */
    private var downloading: Boolean = false

    /**
     * Incremented on every reload; a browse completion whose captured id no longer matches is
     * ignored, so only the newest request updates the list.
     */
    private var activeBrowseRequestId: Int = 0

    private var scrollOffset: Int = 0

    /**
     * Scroll of the wrapped description in the detail pane, reset on selection and clamped every
     * frame in renderDescriptionBlock.
     */
    private var detailScrollOffset: Int = 0

    private var statusMessage: String = ""

    /**
     * The rows currently shown; downloadButtons holds one button per entry in the same order.
     */
    private var lastResults: List<SchematicSummary> = emptyList()

    /**
     * Only ever non-null when supportsSplitView holds; setSelectedSchematic and
     * applyBrowseResponse both force it to null on narrow layouts.
     */
    private var selectedSchematic: SchematicSummary? = null

    private var headerLogoTextureId: class_2960? = null

    /**
     * Full descriptions fetched by slug for this screen instance; detailDescriptionFor prefers
     * these over the summary's own text.
     */
    private val detailDescriptions: MutableMap<String, String> = linkedMapOf()

    /**
     * Slugs with a detail request in flight, used to avoid issuing a second request for the same
     * slug.
     */
    private val loadingDetailSlugs: MutableSet<String> = linkedSetOf()

    private lateinit var searchField: class_342

    private lateinit var previousPageButton: class_4185

    private lateinit var nextPageButton: class_4185

    private lateinit var detailBackButton: class_4185

    private lateinit var detailDownloadButton: class_4185

    private val downloadButtons: MutableList<class_4185> = mutableListOf()

    /**
     * Example: field_22789 = 1000 gives min(952, 920) = 920, so contentLeft = 40 and contentRight
     * = 960.
     */
    private val contentWidth: Int
        get() = minOf(field_22789 - horizontalMargin * 2, maxContentWidth)

    private val contentLeft: Int
        get() = (field_22789 - contentWidth) / 2

    private val contentRight: Int
        get() = contentLeft + contentWidth

    /**
     * With the 24-pixel margins, the split layout needs field_22789 of at least 808.
     */
    private val supportsSplitView: Boolean
        get() = contentWidth >= minSplitViewWidth

    /**
     * 42% of the content width, held between 300 and 360; for a 920-wide column, 386 is capped to
     * 360.
     */
    private val splitListWidth: Int
        get() = (contentWidth * 42 / 100).coerceAtMost(360).coerceAtLeast(300)

    /**
     * The list only narrows when a schematic is selected and the split fits; otherwise it spans
     * the whole content column and the detail pane is not drawn.
     */
    private val listRight: Int
        get() = if (selectedSchematic != null && supportsSplitView) {
            contentLeft + splitListWidth
        } else {
            contentRight
        }

    private val detailLeft: Int
        get() = listRight + splitPaneGap
    private val detailRight: Int
        get() = contentRight

    private val listWidth: Int
        get() = listRight - contentLeft

    /**
     * Builds the top controls, paging buttons and the hidden detail buttons, then starts the first
     * load; the buttons must exist before reloadSchematics runs so updatePagingButtons can lay
     * them out.
     */
    override fun method_25426() {
        super.method_25426()
        ensureHeaderLogoTexture()
        val controlTop = 42
        val searchButtonWidth = 60
        val closeButtonWidth = 60
        val topControlGap = 6
        // Search and Close widths plus the 6-pixel gap between them: 60 + 60 + 6 = 126.
        val trailingControlsWidth = searchButtonWidth + closeButtonWidth + topControlGap
        // For a 920-wide column this gives 920 - 126 - 8 = 786; the field never shrinks below 160
        // even if it then overlaps the buttons.
        val searchFieldWidth = (contentWidth - trailingControlsWidth - 8).coerceAtLeast(160)

        searchField = class_342(field_22793, contentLeft, controlTop, searchFieldWidth, 20, class_2561.method_43470("Search")).apply {
            method_1880(120)
            method_47404(class_2561.method_43470("Search schematics"))
        }
        method_37063(searchField)

        method_37063(class_4185.method_46430(class_2561.method_43470("Search")) {
            // A new search always starts from the first page.
            currentPage = 1
            reloadSchematics()
        }.method_46434(contentRight - trailingControlsWidth, controlTop, searchButtonWidth, 20).method_46431())

        method_37063(class_4185.method_46430(class_2561.method_43470("Close")) { method_25419() }
            .method_46434(contentRight - closeButtonWidth, controlTop, closeButtonWidth, 20)
            .method_46431())

        // Prev and Next sit at contentLeft and contentLeft + 66, and the page label is drawn at
        // contentLeft + 132 in method_25394.
        previousPageButton = method_37063(class_4185.method_46430(class_2561.method_43470("Prev")) {
            if (currentPage > 1) {
                currentPage--
                scrollOffset = 0
                reloadSchematics()
            }
        }.method_46434(contentLeft, field_22790 - 28, 60, 20).method_46431())

        nextPageButton = method_37063(class_4185.method_46430(class_2561.method_43470("Next")) {
            if (currentPage < totalPages) {
                currentPage++
                scrollOffset = 0
                reloadSchematics()
            }
        }.method_46434(contentLeft + 66, field_22790 - 28, 60, 20).method_46431())
        // Shares the Prev button's starting position; updatePagingButtons moves it to detailLeft
        // once the detail pane is shown.
        detailBackButton = method_37063(class_4185.method_46430(class_2561.method_43470("Back")) {
            setSelectedSchematic(null)
        }.method_46434(contentLeft, field_22790 - 28, 60, 20).method_46431())
        // Both detail buttons start off and are only turned on by updatePagingButtons when a
        // selection exists in split view.
        detailBackButton.field_22764 = false
        detailBackButton.field_22763 = false

        detailDownloadButton = method_37063(class_4185.method_46430(class_2561.method_43470("Download")) {
            selectedSchematic?.let { downloadSchematic(it) }
        }.method_46434(contentRight - downloadButtonWidth, field_22790 - 28, downloadButtonWidth, downloadButtonHeight).method_46431())
        detailDownloadButton.method_47400(class_7919.method_47407(class_2561.method_43470("Download selected schematic")))
        detailDownloadButton.field_22764 = false
        detailDownloadButton.field_22763 = false

        reloadSchematics()
    }

    /**
     * Hands the header logo id to method_4615 and clears it, so ensureHeaderLogoTexture registers
     * it again the next time method_25426 runs.
     */
    override fun method_25432() {
        super.method_25432()
        val textureManager = field_22787?.method_1531() ?: return
        headerLogoTextureId?.let { textureManager.method_4615(it) }
        headerLogoTextureId = null
    }

    /**
     * Enter or keypad Enter in the focused search field acts like the Search button; any other key
     * returns false so other handling can proceed.
     */
    override fun browserKeyPressed(keyCode: Int): Boolean {
        if (searchField.method_25370() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            currentPage = 1
            reloadSchematics()
            return true
        }
        return false
    }

    /**
     * Draw order: background, list rows, detail pane, then the parent's widgets on top, followed
     * by header, page label and status.
     */
    override fun method_25394(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        // The parent's method_25420 is called explicitly here while this class's own override is
        // empty, so any call routed through the override draws nothing.
        super.method_25420(context, mouseX, mouseY, delta)
        renderRows(context)
        selectedSchematic?.let { renderDetailView(context, it) }
        super.method_25394(context, mouseX, mouseY, delta)
        renderHeader(context)
        context.method_51433(field_22793, "Page $currentPage / $totalPages", contentLeft + 132, field_22790 - 22, 0xFFA0A0A0.toInt(), false)
        if (statusMessage.isNotBlank()) {
            context.method_51433(
                field_22793,
                field_22793.method_27523(statusMessage, contentWidth),
                contentLeft,
                footerTop,
                if (loading) 0xFFFFE082.toInt() else 0xFFD0D0D0.toInt(),
                false
            )
        }
    }

    override fun method_25420(context: class_332, mouseX: Int, mouseY: Int, delta: Float) = Unit

    override fun method_25401(
        mouseX: Double,
        mouseY: Double,
        horizontalAmount: Double,
        verticalAmount: Double
    ): Boolean {
        // The detail description gets first claim on the wheel; handleDetailScroll returns false
        // when the pointer is outside it.
        if (selectedSchematic != null && handleDetailScroll(mouseX, mouseY, verticalAmount)) {
            return true
        }
        if (mouseX < contentLeft || mouseX > listRight || mouseY < listTop || mouseY > listBottom) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)
        }
        val maxScroll = maxScrollOffset()
        if (maxScroll <= 0) {
            return true
        }
        // Each wheel unit moves 18 pixels, and positive amounts scroll toward the top. Download
        // buttons are repositioned right away because their positions depend on scrollOffset.
        scrollOffset = (scrollOffset - (verticalAmount * 18.0).toInt()).coerceIn(0, maxScroll)
        updateDownloadButtonLayout()
        return true
    }

    /**
     * Selects the row under a left click, but only in split view and only while nothing is
     * loading.
     */
    override fun browserMouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0 || loading) {
            return false
        }
        if (mouseX < contentLeft || mouseX > listRight || mouseY < listTop || mouseY > listBottom) {
            return false
        }
        // Example: mouseY 200, listTop 72, scrollOffset 30 gives (200 - 72 + 30) / 72 = index 2.
        val clickedIndex = ((mouseY.toInt() - listTop + scrollOffset) / rowHeight).coerceAtLeast(0)
        if (clickedIndex !in lastResults.indices) {
            return false
        }
        // Continuing the example, the row top is 72 + 144 - 30 = 186, so the row accepts clicks
        // from y 186 to 254; clicks in the 4-pixel gap below it are rejected.
        val rowTop = listTop + (clickedIndex * rowHeight) - scrollOffset
        if (mouseY < rowTop || mouseY > rowTop + rowHeight - 4) {
            return false
        }
        // On narrow layouts rows are not selectable; only their own download buttons act.
        if (!supportsSplitView) {
            return false
        }
        setSelectedSchematic(lastResults[clickedIndex])
        return true
    }

    /**
     * Shows a cached page at once when one exists, but always issues a network fetch as well; the
     * fetch result replaces the cached view unless a newer reload has started since.
     */
    private fun reloadSchematics() {
        activeBrowseRequestId += 1
        val requestId = activeBrowseRequestId
        val query = searchField.method_1882().trim()
        val cached = DonutApiClient.getCachedBrowseResponse(query, currentPage)
        if (cached != null) {
            // Mirrors downloading instead of forcing false, so an ongoing download keeps the
            // controls disabled.
            loading = downloading
            applyBrowseResponse(cached)
            statusMessage = ""
            updatePagingButtons()
        } else {
            loading = true
            updatePagingButtons()
            statusMessage = if (query.isBlank()) {
                "Loading most popular schematics..."
            } else {
                "Searching schematics..."
            }
        }

        DonutApiClient.browseSchematics(query, currentPage).whenComplete { response, error ->
            field_22787?.execute {
                if (requestId != activeBrowseRequestId) {
                    return@execute
                }
                loading = downloading

                if (error != null || response == null) {
                    // When a cached page is already on screen, a failed refresh keeps it and shows
                    // no error.
                    if (cached != null) {
                        statusMessage = ""
                        updatePagingButtons()
                        return@execute
                    }
                    // Prefers the cause's message, since a failed future usually wraps the real
                    // exception, then the error's own message, then a fixed fallback.
                    val message = error?.cause?.message ?: error?.message ?: "Failed to load schematics."
                    statusMessage = message
                    lastResults = emptyList()
                    syncDownloadButtons()
                    updatePagingButtons()
                    return@execute
                }

                applyBrowseResponse(response)
                statusMessage = if (lastResults.isEmpty()) {
                    if (query.isBlank()) "No schematics available." else "No schematics matched your search."
                } else {
                    ""
                }
                updatePagingButtons()
            }
        }
    }

    /**
     * Replaces the page contents and resets list scroll. The selection is kept across pages by
     * matching slug; if the slug is not on the new page, the previous summary object is kept as
     * the selection.
     */
    private fun applyBrowseResponse(response: BrowseResponse) {
        totalPages = response.totalPages
        // The server's page number wins over the requested one, clamped to at least 1 and at most
        // totalPages.
        currentPage = response.page.coerceIn(1, totalPages)
        scrollOffset = 0
        lastResults = response.schematics
        selectedSchematic = if (!supportsSplitView) {
            null
        } else {
            selectedSchematic?.let { selected ->
                lastResults.firstOrNull { it.slug == selected.slug } ?: selected
            }
        }
        syncDownloadButtons()
    }

    /**
     * Shared by the row buttons and the detail Download button. It sets both loading flags and
     * resets both in the completion, whatever the outcome.
     */
    private fun downloadSchematic(summary: SchematicSummary) {
        loading = true
        downloading = true
        statusMessage = "Downloading ${summary.title}..."
        updatePagingButtons()

        DonutApiClient.downloadSchematic(summary).whenComplete { result, error ->
            field_22787?.execute {
                loading = false
                downloading = false
                val player = field_22787?.field_1724

                if (error != null) {
                    // Transport errors are shown in the status line and, when a player exists,
                    // also sent to them with a "Donut.build:" prefix.
                    val message = error.cause?.message ?: error.message ?: "Download failed."
                    statusMessage = message
                    if (player != null) {
                        player.method_7353(class_2561.method_43470("Donut.build: $message"), false)
                    }
                } else {
                    when (result) {
                        is DownloadResult.Success -> {
                            statusMessage = "Saved ${result.fileName} to your schematics folder."
                            if (player != null) {
                                player.method_7353(class_2561.method_43470(statusMessage), false)
                            }
                        }

                        is DownloadResult.Failure -> {
                            statusMessage = result.message
                            if (player != null) {
                                player.method_7353(class_2561.method_43470("Donut.build: ${result.message}"), false)
                            }
                        }

                        // A null result with no error leaves only the status line from before,
                        // "Downloading ...".
                        null -> Unit
                    }
                }

                updatePagingButtons()
            }
        }
    }

    /**
     * Central refresh for button state, called after every change to loading, page or selection.
     * The isInitialized guard skips the top buttons if this runs before method_25426 has created
     * them, but row buttons are still laid out.
     */
    private fun updatePagingButtons() {
        if (::previousPageButton.isInitialized) {
            previousPageButton.field_22764 = true
            previousPageButton.field_22763 = !loading && currentPage > 1
            nextPageButton.field_22764 = true
            nextPageButton.field_22763 = !loading && currentPage < totalPages
            // The Back button and the detail Download button are shown only when the detail pane
            // is drawn; the detail Download is also disabled while loading.
            detailBackButton.field_22764 = selectedSchematic != null && supportsSplitView
            detailBackButton.field_22763 = selectedSchematic != null && supportsSplitView
            detailDownloadButton.field_22764 = selectedSchematic != null && supportsSplitView
            detailDownloadButton.field_22763 = selectedSchematic != null && supportsSplitView && !loading
            // The detail buttons are moved to the detail pane's bottom edge each time, since
            // detailLeft and detailRight depend on the current width and selection.
            detailBackButton.method_48229(detailLeft, field_22790 - 28)
            detailDownloadButton.method_48229(detailRight - downloadButtonWidth, field_22790 - 28)
        }
        updateDownloadButtonLayout()
    }

    /**
     * Rebuilds the row buttons from scratch: the old ones are removed with method_37066, then one
     * is added per result. Each lambda captures its own summary, so the button at index i always
     * downloads lastResults[i] as it was when the button was built.
     */
    private fun syncDownloadButtons() {
        downloadButtons.forEach { method_37066(it) }
        downloadButtons.clear()

        lastResults.forEach { summary ->
            val button = method_37063(
                class_4185.method_46430(class_2561.method_43470("Download")) {
                    downloadSchematic(summary)
                }.method_46434(0, 0, downloadButtonWidth, downloadButtonHeight).method_46431()
            )
            downloadButtons.add(button)
        }

        updateDownloadButtonLayout()
    }

    private fun updateDownloadButtonLayout() {
        downloadButtons.forEachIndexed { index, button ->
            val rowTop = listTop + index * rowHeight - scrollOffset
            val y = rowTop + downloadButtonYOffset
            // Row buttons hide whenever a selection exists, and also when any part of them would
            // fall outside the list area, so a partly scrolled row shows no button.
            val visible = selectedSchematic == null && y >= listTop && y + downloadButtonHeight <= listBottom
            button.field_22764 = visible
            button.field_22763 = visible && !loading
            button.method_48229(listRight - downloadButtonWidth - downloadButtonRightInset, y)
        }
    }

    private fun renderRows(context: class_332) {
        // Dark backdrop for the whole list area, starting 2 pixels above listTop.
        context.method_25294(contentLeft, listTop - 2, listRight, listBottom, 0x66000000)
        context.method_44379(contentLeft, listTop, listRight, listBottom)

        lastResults.forEachIndexed { index, summary ->
            val rowTop = listTop + (index * rowHeight) - scrollOffset
            // Skips rows entirely above or below the list area; rows that are only partly visible
            // are still drawn within the rectangle passed to method_44379.
            if (rowTop + rowHeight <= listTop || rowTop >= listBottom) {
                return@forEachIndexed
            }
            val rowBottom = rowTop + rowHeight - 4
            // The selected row, matched by slug, gets a green-tinted background.
            val rowBackground = if (selectedSchematic?.slug == summary.slug) 0x6647751E else 0x44222222
            context.method_25294(contentLeft + 2, rowTop, listRight - 2, rowBottom, rowBackground)

            val rowInnerHeight = rowBottom - rowTop
            val thumbX = contentLeft + thumbnailCornerInset
            // The painted row is 68 pixels tall, so a 44-pixel thumbnail sits 12 pixels below the
            // row top.
            val thumbY = rowTop + ((rowInnerHeight - thumbnailSize) / 2)
            renderThumbnail(context, summary, thumbX, thumbY)

            val textX = thumbX + thumbnailSize + thumbnailGap
            val textBlockHeight = rowTextLineGap * 2 + field_22793.field_2000
            val textTop = rowTop + ((rowInnerHeight - textBlockHeight) / 2)
            context.method_51433(
                field_22793,
                summary.title,
                textX,
                textTop,
                0xFFFFFFFF.toInt(),
                false
            )
            val metaLine = buildMetaLine(summary, includeBy = false)
            context.method_51433(
                field_22793,
                metaLine,
                textX,
                textTop + rowTextLineGap,
                0xFFA0A0A0.toInt(),
                false
            )
            // The preview is flattened to a single line and trimmed so it does not run under the
            // row's download button.
            val preview = field_22793.method_27523(flattenPreviewDescription(summary.description), descriptionTrimWidth())
            context.method_51433(
                field_22793,
                preview,
                textX,
                textTop + rowTextLineGap * 2,
                0xFFD0D0D0.toInt(),
                false
            )
        }

        context.method_44380()
    }

    /**
     * Positions here are fixed offsets from listTop; handleDetailScroll repeats the same sums to
     * find the description area, so the two must change together.
     */
    private fun renderDetailView(context: class_332, summary: SchematicSummary) {
        val detailTop = listTop
        val detailBottom = field_22790 - detailPaneBottomInset
        val panelTop = detailTop - 2
        val innerLeft = detailLeft + 12
        val innerRight = detailRight - 12
        // The image width has a floor of 220, while the description below wraps to the raw inner
        // width.
        val innerWidth = (innerRight - innerLeft).coerceAtLeast(220)
        val thumbY = listTop + 12
        // With listTop 72: image at y 84, title at 84 + 236 + 14 = 334, meta line at 348,
        // description from 362.
        val titleY = thumbY + detailImageHeight + 14
        val descriptionTop = titleY + 28
        val descriptionBottom = detailBottom - 16

        context.method_25294(detailLeft, panelTop, detailRight, detailBottom, 0x66000000)
        context.method_25294(detailLeft + 2, detailTop, detailRight - 2, detailBottom - 2, 0x44222222)

        renderLargeThumbnail(context, summary, innerLeft, thumbY, innerWidth)
        context.method_51433(field_22793, summary.title, innerLeft, titleY, 0xFFFFFFFF.toInt(), false)

        val metaText = buildMetaLine(summary, includeBy = true)
        context.method_51433(field_22793, metaText, innerLeft, titleY + 14, 0xFFB8B8B8.toInt(), false)
        renderDescriptionBlock(
            context = context,
            fullDescription = detailDescriptionFor(summary),
            x = innerLeft,
            y = descriptionTop,
            width = innerRight - innerLeft,
            bottomY = descriptionBottom
        )
    }

    /**
     * Uses the same URL-keyed thumbnailStates as the list rows, so a thumbnail fetched for a row
     * is reused here, stretched to the pane width and detailImageHeight.
     */
    private fun renderLargeThumbnail(
        context: class_332,
        summary: SchematicSummary,
        x: Int,
        y: Int,
        width: Int
    ) {
        val thumbnailUrl = summary.thumbnailUrl?.takeIf { it.isNotBlank() }
        if (thumbnailUrl != null) {
            when (val state = thumbnailStates[thumbnailUrl]) {
                is ThumbnailState.Ready -> {
                    context.drawBrowserTexture(
                        state.textureId,
                        x,
                        y,
                        0f,
                        0f,
                        width,
                        detailImageHeight,
                        width,
                        detailImageHeight
                    )
                    context.drawBrowserBorder(x, y, width, detailImageHeight, thumbnailBorderColor)
                    return
                }

                null -> {
                    // Marked Loading before the fetch starts, so the next frame does not request
                    // the same URL again.
                    thumbnailStates[thumbnailUrl] = ThumbnailState.Loading
                    requestThumbnail(thumbnailUrl)
                }

                ThumbnailState.Loading,
                ThumbnailState.Failed -> Unit
            }
        }

        // Reached for no URL, Loading, Failed or a fetch started this frame; each draws the "No
        // preview" placeholder.
        context.method_25294(x, y, x + width, y + detailImageHeight, thumbnailPlaceholderColor)
        context.drawBrowserBorder(x, y, width, detailImageHeight, thumbnailBorderColor)
        context.method_27534(
            field_22793,
            class_2561.method_43470("No preview"),
            x + (width / 2),
            y + (detailImageHeight / 2) - 4,
            thumbnailPlaceholderTextColor
        )
    }

    private fun renderDescriptionBlock(
        context: class_332,
        fullDescription: String,
        x: Int,
        y: Int,
        width: Int,
        bottomY: Int
    ) {
        // Wraps to the given width; the line count sets the scroll range. Example: 40 lines at 10
        // pixels is 400 pixels, so a 200-pixel area allows a maximum scroll of 200.
        val text = fullDescription.ifBlank { "No description." }
        val lines = field_22793.method_1728(class_2561.method_43470(text), width)
        val visibleHeight = (bottomY - y).coerceAtLeast(detailDescriptionLineHeight)
        val totalHeight = lines.size * detailDescriptionLineHeight
        val maxScroll = (totalHeight - visibleHeight).coerceAtLeast(0)
        // Clamped every frame because the text can change under the current offset, for example
        // when a fetched full description replaces a longer or shorter one.
        detailScrollOffset = detailScrollOffset.coerceIn(0, maxScroll)

        context.method_44379(x, y, x + width, bottomY)
        lines.forEachIndexed { index, line ->
            val lineY = y + index * detailDescriptionLineHeight - detailScrollOffset
            // Only lines overlapping the area are drawn; a line partly inside is still drawn.
            if (lineY + detailDescriptionLineHeight <= y || lineY >= bottomY) {
                return@forEachIndexed
            }
            context.method_51430(field_22793, line, x, lineY, 0xFFD0D0D0.toInt(), false)
        }
        context.method_44380()
    }

    /**
     * Returns true whenever the pointer is over the description, even if there is nothing to
     * scroll, so the wheel does not fall through to the list.
     */
    private fun handleDetailScroll(mouseX: Double, mouseY: Double, verticalAmount: Double): Boolean {
        val summary = selectedSchematic ?: return false
        val detailBottom = field_22790 - detailPaneBottomInset
        val innerLeft = detailLeft + 12
        val innerRight = detailRight - 12
        // Same sum as in renderDetailView: 72 + 12 + 236 + 14 + 28 = 362 with the current
        // constants.
        val descriptionTop = listTop + 12 + detailImageHeight + 14 + 28
        val descriptionBottom = detailBottom - 16

        if (mouseX !in innerLeft.toDouble()..innerRight.toDouble()
            || mouseY !in descriptionTop.toDouble()..descriptionBottom.toDouble()
        ) {
            return false
        }

        // Wraps the same text at the same width as renderDescriptionBlock so both compute the same
        // maximum scroll.
        val lines = field_22793.method_1728(class_2561.method_43470(detailDescriptionFor(summary).ifBlank { "No description." }), innerRight - innerLeft)

        val visibleHeight = (descriptionBottom - descriptionTop).coerceAtLeast(detailDescriptionLineHeight)
        val maxScroll = (lines.size * detailDescriptionLineHeight - visibleHeight).coerceAtLeast(0)
        if (maxScroll <= 0) {
            return true
        }

        detailScrollOffset = (detailScrollOffset - (verticalAmount * 18.0).toInt()).coerceIn(0, maxScroll)
        return true
    }

    /**
     * Passing null clears the selection. On narrow layouts any summary is turned into null,
     * keeping selectedSchematic consistent with supportsSplitView.
     */
    private fun setSelectedSchematic(summary: SchematicSummary?) {
        selectedSchematic = if (!supportsSplitView) {
            null
        } else {
            summary
        }
        detailScrollOffset = 0
        // A new selection triggers the full-description fetch.
        selectedSchematic?.let(::requestSchematicDetail)
        updatePagingButtons()
    }

    private fun detailDescriptionFor(summary: SchematicSummary): String {
        return detailDescriptions[summary.slug]
            ?: summary.fullDescription
    }

    /**
     * Skips slugs already fetched or in flight; Set.add returns false for a slug already being
     * loaded. A failed fetch leaves no entry, so selecting the schematic again retries it.
     */
    private fun requestSchematicDetail(summary: SchematicSummary) {
        if (detailDescriptions.containsKey(summary.slug) || !loadingDetailSlugs.add(summary.slug)) {
            return
        }

        DonutApiClient.getSchematicDetail(summary.slug).whenComplete { detail, error ->
            field_22787?.execute {
                loadingDetailSlugs.remove(summary.slug)
                if (error != null || detail == null) {
                    return@execute
                }
                // Stored under the slug returned by the server, which detailDescriptionFor expects
                // to equal the summary's slug.
                detailDescriptions[detail.slug] = detail.fullDescription
            }
        }
    }

    private fun renderThumbnail(context: class_332, summary: SchematicSummary, x: Int, y: Int) {
        val thumbnailUrl = summary.thumbnailUrl?.takeIf { it.isNotBlank() }
        if (thumbnailUrl == null) {
            renderThumbnailPlaceholder(context, x, y)
            return
        }

        // Same state machine as renderLargeThumbnail, but Loading and Failed draw the small "?"
        // placeholder.
        when (val state = thumbnailStates[thumbnailUrl]) {
            is ThumbnailState.Ready -> {
                context.drawBrowserTexture(
                    state.textureId,
                    x,
                    y,
                    0f,
                    0f,
                    thumbnailSize,
                    thumbnailSize,
                    thumbnailSize,
                    thumbnailSize
                )
                context.drawBrowserBorder(x, y, thumbnailSize, thumbnailSize, thumbnailBorderColor)
            }

            ThumbnailState.Loading,
            ThumbnailState.Failed -> renderThumbnailPlaceholder(context, x, y)

            null -> {
                thumbnailStates[thumbnailUrl] = ThumbnailState.Loading
                requestThumbnail(thumbnailUrl)
                renderThumbnailPlaceholder(context, x, y)
            }
        }
    }

    private fun renderThumbnailPlaceholder(context: class_332, x: Int, y: Int) {
        context.method_25294(x, y, x + thumbnailSize, y + thumbnailSize, thumbnailPlaceholderColor)
        context.drawBrowserBorder(x, y, thumbnailSize, thumbnailSize, thumbnailBorderColor)
        context.method_27534(
            field_22793,
            class_2561.method_43470("?"),
            x + (thumbnailSize / 2),
            y + ((thumbnailSize - 8) / 2),
            thumbnailPlaceholderTextColor
        )
    }

    private fun renderHeader(context: class_332) {
        val headerTop = 12
        val titleGap = 12
        // Title and subtitle are stacked 12 pixels apart; the block is centred against the
        // 18-pixel logo, whichever is taller.
        val textBlockHeight = titleGap + field_22793.field_2000
        val contentHeight = maxOf(headerLogoSize, textBlockHeight)
        val titleX = contentLeft + headerLogoSize + 8
        val logoTop = headerTop + (contentHeight - headerLogoSize) / 2
        val titleTop = headerTop + (contentHeight - textBlockHeight) / 2
        val subtitleTop = titleTop + titleGap

        // The logo is skipped when ensureHeaderLogoTexture could not load it, while the text keeps
        // its offset.
        headerLogoTextureId?.let {
            context.drawBrowserTexture(
                it,
                contentLeft,
                logoTop,
                0f,
                0f,
                headerLogoSize,
                headerLogoSize,
                headerLogoSize,
                headerLogoSize
            )
        }

        context.method_27535(
            field_22793,
            field_22785,
            titleX,
            titleTop,
            0xFFFFFFFF.toInt()
        )
        context.method_27535(
            field_22793,
            headerSubtitle,
            titleX,
            subtitleTop,
            0xFFF0F0F0.toInt()
        )
    }

    /**
     * Width left for the row preview text: for a 920-wide list, 920 - 62 - 124 = 734; the 62 is
     * the text's x offset inside the row and the 124 reserves room for the download button. It
     * never drops below 80.
     */
    private fun descriptionTrimWidth(): Int {
        val downloadRightPadding = downloadButtonWidth + downloadButtonRightInset + 20
        val rowTextX = thumbnailCornerInset + thumbnailSize + thumbnailGap
        return (listWidth - rowTextX - downloadRightPadding).coerceAtLeast(80)
    }

    /**
     * Example: 1234 downloads and a cost of "5000" give "<uploader>  |  1,234 downloads  |
     * $5,000", prefixed with "by " in the detail pane.
     */
    private fun buildMetaLine(summary: SchematicSummary, includeBy: Boolean): String {
        val cost = formatEstimatedCost(summary.estimatedCost)
        val base = if (includeBy) "by ${summary.uploader}" else summary.uploader
        return "$base  |  ${summary.downloads.toDisplayCount()} downloads  |  $cost"
    }

    /**
     * Text that is not a number becomes $0, fractions are rounded ("1234.6" becomes $1,235) and
     * negative values are clamped to 0.
     */
    private fun formatEstimatedCost(rawValue: String): String {
        val numeric = rawValue.toDoubleOrNull() ?: 0.0
        val whole = numeric.roundToLong().coerceAtLeast(0L)
        return "$${whole.toDisplayCount()}"
    }

    /**
     * Line endings are normalised first, then all whitespace runs collapse to one space;
     * "a\r\n\r\nb  c" becomes "a b c".
     */
    private fun flattenPreviewDescription(value: String): String {
        return value
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace('\n', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * "%,d" groups digits with the default locale's separator.
     */
    private fun Int.toDisplayCount(): String = "%,d".format(this)
    private fun Long.toDisplayCount(): String = "%,d".format(this)

    /**
     * Runs the fetch and decode on CompletableFuture's default async pool, then registers the
     * texture and updates thumbnailStates inside field_22787?.execute. If field_22787 is null at
     * completion, the entry stays Loading.
     */
    private fun requestThumbnail(url: String) {
        CompletableFuture
            .supplyAsync {
                println("[donut.build thumbnail] request url=$url")
                val request = HttpRequest.newBuilder(URI.create(url))
                    .header("Accept", "image/png,image/jpeg,image/*;q=0.8")
                    .timeout(Duration.ofSeconds(20))
                    .version(HttpClient.Version.HTTP_1_1)
                    .GET()
                    .build()

                val response = sendThumbnailRequestWithRetry(request)
                val contentType = response.headers().firstValue("content-type").orElse("<missing>")
                val bodyBytes = response.body()
                println("[donut.build thumbnail] response status=${response.statusCode()} contentType=$contentType bytes=${bodyBytes.size} url=$url")
                // Non-2xx responses are turned into failures before any decoding is attempted.
                if (response.statusCode() !in 200..299) {
                    throw IllegalStateException("Thumbnail request failed: ${response.statusCode()}")
                }

                bodyBytes.inputStream().use { input ->
                    class_1011.method_4309(input) ?: error("NativeImage.read returned null for contentType=$contentType bytes=${bodyBytes.size} url=$url")
                }
            }
            .whenComplete { image, error ->
                field_22787?.execute {
                    if (error != null || image == null) {
                        // Exceptions from supplyAsync arrive wrapped, so the cause's message is
                        // preferred for the log.
                        val message = error?.cause?.message ?: error?.message ?: "unknown"
                        println("[donut.build thumbnail] failed original=$url error=$message")
                        thumbnailStates[url] = ThumbnailState.Failed
                        return@execute
                    }
                    val manager = field_22787?.method_1531()
                    if (manager == null) {
                        image.close()
                        println("[donut.build thumbnail] texture registration failed original=$url")
                        thumbnailStates[url] = ThumbnailState.Failed
                        return@execute
                    }
                    // The texture path comes from the URL's hash written as unsigned hex, giving
                    // each URL a stable id across frames.
                    val textureId = class_2960.method_60655("donutbuildbrowser", "dynamic/thumbnail/${url.hashCode().toUInt().toString(16)}")
                    manager.method_4616(
                        textureId,
                        browserTexture("donutbuild-thumbnail", image)
                    )
                    println("[donut.build thumbnail] ready original=$url textureId=$textureId")
                    thumbnailStates[url] = ThumbnailState.Ready(textureId)
                }
            }
    }

    /**
     * Retries once, only for the two connection errors matched by shouldRetryThumbnailRequest; a
     * second failure or any other IOException propagates to the future.
     */
    private fun sendThumbnailRequestWithRetry(request: HttpRequest): HttpResponse<ByteArray> {
        return try {
            thumbnailHttpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
        } catch (error: IOException) {
            if (!shouldRetryThumbnailRequest(error)) {
                throw error
            }
            thumbnailHttpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
        }
    }

    /**
     * Matches case-insensitively on the exception's message together with its cause's message,
     * joined with a space.
     */
    private fun shouldRetryThumbnailRequest(error: IOException): Boolean {
        val message = buildString {
            append(error.message.orEmpty())
            error.cause?.message?.takeIf { it.isNotBlank() }?.let {
                append(' ')
                append(it)
            }
        }
        return message.contains("HTTP/1.1 header parser received no bytes", ignoreCase = true) ||
            message.contains("unexpected end of file", ignoreCase = true)
    }

    /**
     * Example: 10 rows of 72 are 720 pixels; with listBottom 416 and listTop 72 the visible height
     * is 344, giving a maximum of 376. Fewer rows than fit gives 0.
     */
    private fun maxScrollOffset(): Int {
        val totalHeight = lastResults.size * rowHeight
        val visibleHeight = listBottom - listTop
        return (totalHeight - visibleHeight).coerceAtLeast(0)
    }

    /**
     * Loads the bundled icon once per registration. A missing resource, an image that cannot be
     * decoded or a missing texture manager each leave headerLogoTextureId null, so no logo is
     * drawn. The decoded image is closed when it cannot be registered.
     */
    private fun ensureHeaderLogoTexture() {
        if (headerLogoTextureId != null) {
            return
        }

        val resource = DonutBrowserScreen::class.java.classLoader.getResourceAsStream("assets/donutbuildbrowser/icon.png")
            ?: return
        val image = resource.use { class_1011.method_4309(it) } ?: return
        val manager = field_22787?.method_1531() ?: run {
            image.close()
            return
        }
        val textureId = class_2960.method_60655("donutbuildbrowser", "dynamic/header_logo")
        manager.method_4616(
            textureId,
            browserTexture("donutbuild-header-logo", image)
        )
        headerLogoTextureId = textureId
    }

    /**
     * Per-URL thumbnail progress: Loading while a fetch is pending, Failed after any error, and
     * Ready with the registered texture id.
     */
    private sealed interface ThumbnailState {
        data object Loading : ThumbnailState
        data object Failed : ThumbnailState
        data class Ready(val textureId: class_2960) : ThumbnailState
    }
}
