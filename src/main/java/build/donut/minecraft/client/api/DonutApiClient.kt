/*
 * Fetches schematic listings, details and files over HTTP, returning CompletableFutures that run
 * on a shared four-thread pool. Browse results come from the primary listing endpoint or, when it
 * answers 404, from a search endpoint whose different JSON shape is mapped into the same
 * SchematicSummary type. Either result is stored in a cache keyed by trimmed query and clamped
 * page. Every request goes through sendWithRetry, which repeats a send once for two specific
 * dropped-connection messages. Descriptions pass through HTML stripping, link removal and
 * whitespace normalisation. Downloads are saved under the game directory's schematics folder with
 * sanitized names that do not collide with existing files.
 */
package build.donut.minecraft.client.api

import build.donut.minecraft.client.config.DonutBuildConfig
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.fabricmc.loader.api.FabricLoader
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService

/**
 * Returns null when the key is absent or holds JSON null; otherwise reads the element with
 * asString.
 */
private fun JsonObject.getNullableString(name: String): String? {
    val element = get(name)
    return if (element == null || element is JsonNull || element.isJsonNull) null else element.asString
}

object DonutApiClient {
	/**
	 * Used only by the fallback parser, to turn relative thumbnail paths into absolute URLs.
	 */
	private const val CDN_BASE_URL = "https://cdn.schematics.example"
	private val httpClient: HttpClient = HttpClient.newBuilder()
		.followRedirects(HttpClient.Redirect.ALWAYS)
		.connectTimeout(Duration.ofSeconds(10))
		.version(HttpClient.Version.HTTP_1_1)
		.build()
	/**
	 * All three public calls share this pool, so at most four requests run at once and further
	 * tasks wait in its queue.
	 */
	private val executor: ExecutorService = Executors.newFixedThreadPool(4)
	/**
	 * Entries are written after each successful browse and are never removed here. Page keys are
	 * clamped to at least 1, so page 0 and page 1 share an entry.
	 */
	private val browseCache = ConcurrentHashMap<BrowseCacheKey, CachedBrowseResponse>()
	/**
	 * Checked against the lowercased text after the last dot of the resolved filename.
	 */
	private val allowedExtensions = setOf("litematic", "schem", "schematic")

	/**
	 * Trims the query, fetches the requested page and caches the parsed result. Any exception
	 * thrown inside the task completes the returned future exceptionally.
	 */
	fun browseSchematics(query: String, page: Int): CompletableFuture<BrowseResponse> {
		return CompletableFuture.supplyAsync({
			val normalizedQuery = query.trim()
			val uri = buildBrowseUri(normalizedQuery, page)
			val request = HttpRequest.newBuilder(uri)
				.header("Accept", "application/json")
				.timeout(Duration.ofSeconds(20))
				.version(HttpClient.Version.HTTP_1_1)
				.GET()
				.build()

			val response = sendWithRetry(request, HttpResponse.BodyHandlers.ofString())
			if (response.statusCode() !in 200..299) {
				// The search endpoint ignores page, so on a 404 every page number for this query
				// caches the same single-page result.
				if (response.statusCode() == 404) {
					return@supplyAsync browseSchematicsFallback(normalizedQuery).also {
						browseCache[BrowseCacheKey(normalizedQuery, page.coerceAtLeast(1))] = CachedBrowseResponse(it)
					}
				}
				// Any other non-2xx status fails the future, and the message carries the status
				// code.
				throw IllegalStateException("Request failed: ${response.statusCode()}")
			}

			parsePrimaryBrowseResponse(response.body()).also {
				browseCache[BrowseCacheKey(normalizedQuery, page.coerceAtLeast(1))] = CachedBrowseResponse(it)
			}
		}, executor)
	}

	/**
	 * Applies the same trimming and page clamping as browseSchematics. For example, (" dirt ", 0)
	 * finds the entry stored by browseSchematics("dirt", 1). It returns null until such a call has
	 * completed.
	 */
	fun getCachedBrowseResponse(query: String, page: Int): BrowseResponse? {
		val key = BrowseCacheKey(query.trim(), page.coerceAtLeast(1))
		return browseCache[key]?.response
	}

	/**
	 * The slug is URL-encoded as a single path segment. A missing fullDescription becomes an empty
	 * string, while a missing slug throws and fails the future.
	 */
	fun getSchematicDetail(slug: String): CompletableFuture<SchematicDetail> {
		return CompletableFuture.supplyAsync({
			val encodedSlug = URLEncoder.encode(slug, StandardCharsets.UTF_8)
			val uri = URI.create("${DonutBuildConfig.apiBaseUrl()}/api/public/minecraft/schematics/$encodedSlug")
			val request = HttpRequest.newBuilder(uri)
				.header("Accept", "application/json")
				.timeout(Duration.ofSeconds(20))
				.version(HttpClient.Version.HTTP_1_1)
				.GET()
				.build()

			val response = sendWithRetry(request, HttpResponse.BodyHandlers.ofString())
			if (response.statusCode() !in 200..299) {
				throw IllegalStateException("Detail request failed: ${response.statusCode()}")
			}

			val root = JsonParser.parseString(response.body()).asJsonObject
			SchematicDetail(
				slug = root.get("slug").asString,
				fullDescription = stripLinks(root.getNullableString("fullDescription").orEmpty())
			)
		}, executor)
	}

	/**
	 * Streams the file to disk. HTTP errors and rejected filenames come back as Failure values,
	 * while I/O and network exceptions fail the future instead.
	 */
	fun downloadSchematic(item: SchematicSummary): CompletableFuture<DownloadResult> {
		return CompletableFuture.supplyAsync({
			val request = HttpRequest.newBuilder(URI.create("${DonutBuildConfig.apiBaseUrl()}${item.downloadPath}"))
				.timeout(Duration.ofMinutes(2))
				.version(HttpClient.Version.HTTP_1_1)
				.GET()
				.build()

			val response = sendWithRetry(request, HttpResponse.BodyHandlers.ofInputStream())
			if (response.statusCode() !in 200..299) {
				// The body is not read, so the stream is closed before returning so the connection
				// can be released.
				response.body().close()
				return@supplyAsync DownloadResult.Failure("Download failed: ${response.statusCode()}")
			}

			// use closes the stream on every path, including the early Failure returns inside it.
			response.body().use { input ->
				val filename = resolveFileName(item, response)
					?: return@supplyAsync DownloadResult.Failure("Missing filename in download response.")

				// A name without a dot yields an empty extension, which is rejected. For example,
				// "Castle.SCHEM" gives schem and passes.
				val extension = filename.substringAfterLast('.', "").lowercase()
				if (extension !in allowedExtensions) {
					return@supplyAsync DownloadResult.Failure("Unsupported schematic extension: .$extension")
				}

				val targetFolder = FabricLoader.getInstance().gameDir.resolve("schematics")
				Files.createDirectories(targetFolder)
				val target = uniqueTargetPath(targetFolder, sanitizeFileName(filename))

				Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
				// Success reports only the final file name, which may carry a " (n)" suffix added
				// by uniqueTargetPath.
				DownloadResult.Success(target.fileName.toString())
			}
		}, executor)
	}

	/**
	 * Clamps the page to at least 1 and omits q when the query is blank. For example, ("", -3)
	 * gives ...?page=1 and ("red house", 2) gives ...?q=red+house&page=2.
	 */
	private fun buildBrowseUri(query: String, page: Int): URI {
		val safePage = page.coerceAtLeast(1)
		if (query.isBlank()) {
			return URI.create("${DonutBuildConfig.apiBaseUrl()}/api/public/minecraft/schematics?page=$safePage")
		}

		val encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8)
		return URI.create("${DonutBuildConfig.apiBaseUrl()}/api/public/minecraft/schematics?q=$encodedQuery&page=$safePage")
	}

	/**
	 * No page parameter is sent. A blank query still produces q= with an empty value.
	 */
	private fun browseSchematicsFallback(query: String): BrowseResponse {
		val encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8)
		val uri = URI.create("${DonutBuildConfig.apiBaseUrl()}/api/search?q=$encodedQuery")
		val request = HttpRequest.newBuilder(uri)
			.header("Accept", "application/json")
			.timeout(Duration.ofSeconds(20))
			.version(HttpClient.Version.HTTP_1_1)
			.GET()
			.build()

		val response = sendWithRetry(request, HttpResponse.BodyHandlers.ofString())
		if (response.statusCode() !in 200..299) {
			throw IllegalStateException("Fallback request failed: ${response.statusCode()}")
		}

		return parseFallbackBrowseResponse(response.body())
	}

	/**
	 * Every field except estimatedCost and thumbnailUrl must be present, or the Gson accessors
	 * throw and the browse future fails. The same description value feeds both description and
	 * fullDescription.
	 */
	private fun parsePrimaryBrowseResponse(body: String): BrowseResponse {
		val root = JsonParser.parseString(body).asJsonObject
		val schematics = root.getAsJsonArray("schematics").map { element ->
			val obj = element.asJsonObject
			SchematicSummary(
				slug = obj.get("slug").asString,
				title = obj.get("title").asString,
				uploader = obj.get("uploader").asString,
				downloads = obj.get("downloads").asInt,
				estimatedCost = obj.getNullableString("estimatedCost") ?: "0",
				description = stripLinks(obj.get("description").asString),
				fullDescription = stripLinks(obj.get("description").asString),
				originalFilename = obj.get("originalFilename").asString,
				thumbnailUrl = obj.getNullableString("thumbnailUrl"),
				downloadPath = obj.get("downloadPath").asString
			)
		}

		return BrowseResponse(
			page = root.get("page").asInt,
			totalPages = root.get("totalPages").asInt,
			schematics = schematics
		)
	}

	/**
	 * Fills in defaults for the search shape: a missing uploaderName becomes Anonymous and missing
	 * downloads becomes 0. The filename is the slug plus .litematic, and the download path is
	 * built from the slug.
	 */
	private fun parseFallbackBrowseResponse(body: String): BrowseResponse {
		val root = JsonParser.parseString(body).asJsonObject
		val schematics = root.getAsJsonArray("schematics").map { element ->
			val obj = element.asJsonObject
			// A leading slash is dropped before joining, so "/a.png" and "a.png" both become
			// CDN_BASE_URL/a.png.
			val thumbnailPath = obj.getNullableString("thumbnail")
			SchematicSummary(
				slug = obj.get("slug").asString,
				title = obj.get("title").asString,
				uploader = obj.get("uploaderName")?.asString ?: "Anonymous",
				downloads = obj.get("downloads")?.asInt ?: 0,
				estimatedCost = obj.getNullableString("estimatedCost") ?: "0",
				description = stripHtml(obj.get("description")?.asString ?: ""),
				fullDescription = stripHtml(obj.get("description")?.asString ?: ""),
				originalFilename = obj.get("slug").asString + ".litematic",
				thumbnailUrl = thumbnailPath?.let { "$CDN_BASE_URL/${it.removePrefix("/")}" },
				downloadPath = "/api/schematics/${obj.get("slug").asString}/download"
			)
		}

		// All results arrive as one page, reported as page 1 of 1.
		return BrowseResponse(page = 1, totalPages = 1, schematics = schematics)
	}

	/**
	 * Closing p tags and br tags become newlines before the remaining tags are removed, so
	 * "<p>a</p><p>b</p>" yields a and b on separate lines. Only &nbsp; among entities is decoded.
	 */
	private fun stripHtml(input: String): String {
		return input
			.replace(Regex("</p>", RegexOption.IGNORE_CASE), "\n")
			.replace(Regex("<p>", RegexOption.IGNORE_CASE), "")
			.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
			.replace("&nbsp;", " ")
			.replace(Regex("<[^>]+>"), "")
			.let(this::stripLinks)
	}

	private fun stripLinks(input: String): String {
		return input
			.replace(Regex("""\bhttps?://\S+""", RegexOption.IGNORE_CASE), "")
			.replace(Regex("""\bwww\.\S+""", RegexOption.IGNORE_CASE), "")
			.replace(Regex("""\b\S+\.(com|net|org|gg|io|dev|build|co|me|app|tv|ly|xyz|link)(/\S*)?""", RegexOption.IGNORE_CASE), "")
			.let(this::normalizeDescriptionWhitespace)
	}

	/**
	 * Unifies line endings, collapses spaces within each line, limits blank runs to one empty line
	 * and trims the ends. For example, "a\n\n\n\nb" becomes "a\n\nb".
	 */
	private fun normalizeDescriptionWhitespace(input: String): String {
		return input
			.replace("\r\n", "\n")
			.replace('\r', '\n')
			.split('\n')
			.joinToString("\n") { collapseLineSpaces(it) }
			.replace(Regex("\n{3,}"), "\n\n")
			.trim()
	}

	/**
	 * The character class matches whitespace other than newline, so tabs and runs of spaces become
	 * a single space.
	 */
	private fun collapseLineSpaces(line: String): String {
		return line
			.replace(Regex("[^\\S\\n]+"), " ")
			.trim()
	}

	/**
	 * Prefers the filename from Content-Disposition, quoted or not, then originalFilename, then
	 * slug. sanitizeFileName turns a blank result into schematic.litematic.
	 */
	private fun resolveFileName(item: SchematicSummary, response: HttpResponse<*>): String? {
		val disposition = response.headers().firstValue("content-disposition").orElse("")
		val match = Regex("filename=\"?([^\";]+)\"?").find(disposition)
		val filename = match?.groupValues?.getOrNull(1)
		return sanitizeFileName(filename ?: item.originalFilename.ifBlank { item.slug })
	}

	/**
	 * Inserts " (1)", " (2)" and so on before the last extension until no file exists. For
	 * example, house.litematic becomes "house (1).litematic", and a name without a dot gets the
	 * suffix at the end.
	 */
	private fun uniqueTargetPath(folder: Path, fileName: String): Path {
		val dot = fileName.lastIndexOf('.')
		val base = if (dot >= 0) fileName.substring(0, dot) else fileName
		val extension = if (dot >= 0) fileName.substring(dot) else ""
		var target = folder.resolve(fileName)
		var counter = 1
		while (Files.exists(target)) {
			target = folder.resolve("$base ($counter)$extension")
			counter += 1
		}
		return target
	}

	/**
	 * Strips < > : " / \ | ? * and control characters U+0000 to U+001F, then trims. A blank result
	 * is replaced with schematic.litematic.
	 */
	private fun sanitizeFileName(name: String): String {
		val sanitized = name.replace(Regex("[<>:\"/\\\\|?*\u0000-\u001F]"), "").trim()
		return if (sanitized.isBlank()) "schematic.litematic" else sanitized
	}

	private data class CachedBrowseResponse(
		val response: BrowseResponse
	)

	/**
	 * Retries at most once, and only for IOExceptions that shouldRetry accepts. The second
	 * attempt's exception propagates unchanged, and exceptions other than IOException are not
	 * caught.
	 */
	private fun <T> sendWithRetry(
		request: HttpRequest,
		bodyHandler: HttpResponse.BodyHandler<T>
	): HttpResponse<T> {
		return try {
			httpClient.send(request, bodyHandler)
		} catch (error: IOException) {
			if (!shouldRetry(error)) {
				throw error
			}

			// Retry once when the connection dropped before any response arrived.
			httpClient.send(request, bodyHandler)
		}
	}

	/**
	 * Checks the messages of the exception and of its direct cause, ignoring case. A cause message
	 * containing "unexpected end of file" triggers a retry even when the outer message differs.
	 */
	private fun shouldRetry(error: IOException): Boolean {
		val message = buildString {
			append(error.message.orEmpty())
			if (!error.cause?.message.isNullOrBlank()) {
				append(' ')
				append(error.cause?.message)
			}
		}

		return message.contains("HTTP/1.1 header parser received no bytes", ignoreCase = true) ||
			message.contains("unexpected end of file", ignoreCase = true)
	}

	/**
	 * Holds the trimmed query and the clamped page, so a lookup must normalize the same way to hit
	 * an entry.
	 */
	private data class BrowseCacheKey(
		val query: String,
		val page: Int
	)
}
