/*
 * Talks to Stremio add-ons over HTTP and turns their manifest, catalog, meta, stream and subtitle
 * JSON into one StremioBrowserState published through a StateFlow. Public actions read the current
 * state, launch blocking work on an IO scope, query either the unpaused add-ons that support a
 * resource or one chosen add-on, and write a copied state back, so observers only see whole
 * snapshots. Installed and paused manifest URLs live in shared preferences; on construction they
 * are read, Cinemeta is added, every manifest is fetched and the home rows load next. Combined
 * catalog paging keeps per-source offsets, while stream lookup publishes ranked partial results as
 * each add-on answers and trims large lists with the companion helpers.
 */
package com.oblafen.streamforge.stremio

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single owner of the browser state: screen actions are methods here and their results land in
 * _state, so callers watch state rather than return values, except for the suspend resolve
 * functions, which return their result directly.
 */
class StremioClient(
    private val context: Context,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Dispatchers.IO suits
     * the blocking HttpURLConnection calls made in getJson.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds two string sets, installed manifest URLs and paused manifest URLs, under the keys
     * defined in the companion object.
     */
    private val preferences = context.getSharedPreferences("stremio_addons", Context.MODE_PRIVATE)
    /**
     * Writable only inside this module; every update replaces the whole value with a copy, so
     * collectors never see a half-changed state.
     */
    internal val _state = MutableStateFlow(StremioBrowserState())
    val state: StateFlow<StremioBrowserState> = _state.asStateFlow()
    /**
     * Set only by loadCombinedCatalog and emptied by loadCatalog; loadMoreCatalog reads it to page
     * the combined view across the same add-on and catalog pairs.
     */
    private var combinedCatalogSources: List<Pair<StremioAddon, StremioCatalog>> = emptyList()
    /**
     * Next skip value per combined source, keyed by combinedCatalogKey. Example: a source whose
     * first page returned 100 items is stored as 100, and a later page of 100 more raises it to
     * 200.
     */
    internal val combinedCatalogOffsets = mutableMapOf<String, Int>()

    init {
        // Runs on construction, so saved add-ons start loading as soon as the client exists; the
        // network work itself happens on scope.
        loadSavedAddons()
    }

    /**
     * Reloads only what is missing: with no add-ons everything loads from preferences again, with
     * add-ons but both home rows empty only the rows reload, and otherwise nothing happens.
     */
    fun refreshFromStorage() {
        val current = _state.value
        if (current.addons.isEmpty()) {
            loadSavedAddons()
        } else if (current.homeMovies.isEmpty() && current.homeSeries.isEmpty()) {
            loadHomeRows()
        }
    }

    fun addAddon(rawUrl: String) {
        val manifestUrl = normalizeManifestUrl(rawUrl)
        if (manifestUrl == null) {
            _state.value = _state.value.copy(isLoading = false, error = "Enter a valid HTTPS add-on URL.")
            return
        }

        // The manifest fetch blocks, so everything after validation runs on scope.
        scope.launch {
            _state.value = _state.value.copy(
                isLoading = true,
                error = null,
                status = "Reading add-on manifest…",
            )

            try {
                val addon = fetchManifest(manifestUrl)
                // The stored paused flag is restored. distinctBy keeps the existing entry when the
                // same manifest URL is added again. Locked, so adds finishing together keep each other.
                synchronized(this@StremioClient) {
                val addons = (_state.value.addons + addon.copy(paused = addon.manifestUrl in pausedManifestUrls()))
                    .distinctBy { it.manifestUrl }
                // Preferences are written inside the same lock as the state, so the saved set
                // lists exactly the add-ons about to be published.
                saveAddonUrls(addons.map { it.manifestUrl })
                // The new add-on becomes active only when it has catalogs; a stream-only add-on
                // leaves the current active add-on in place.
                _state.value = _state.value.copy(
                    addons = addons,
                    activeAddon = addon.takeIf { it.catalogs.isNotEmpty() } ?: _state.value.activeAddon,
                    isLoading = false,
                    error = null,
                    status = "Added ${addon.name}",
                )
                }
                // Runs after the lock is released, since loadCatalog only launches another
                // coroutine; add-ons with no catalogs stop here.
                if (addon.catalogs.isNotEmpty()) loadCatalog(addon, addon.catalogs.first())
            } catch (e: Exception) {
                // Any failure from fetchManifest, such as an HTTP status error or malformed JSON,
                // ends here and is shown through setError; nothing is stored.
                setError(e)
            }
        }
    }

    /**
     * Removes the add-on by manifest URL from the list, the saved set and the paused set, so
     * adding it again later starts it unpaused.
     */
    fun removeAddon(addon: StremioAddon) {
        val addons = _state.value.addons.filterNot { it.manifestUrl == addon.manifestUrl }
        saveAddonUrls(addons.map { it.manifestUrl })
        setPausedManifestUrls(pausedManifestUrls() - addon.manifestUrl)
        // The first unpaused add-on with catalogs takes over as active; if none qualifies the
        // browser has no active add-on.
        val active = addons.firstOrNull { !it.paused && it.catalogs.isNotEmpty() }
        // A fresh StremioBrowserState replaces the old one, so every field not passed here returns
        // to its default, not only the parts that came from the removed add-on.
        _state.value = StremioBrowserState(
            addons = addons,
            activeAddon = active,
            status = if (addons.isEmpty()) "Add a Stremio add-on to begin" else "Add-on removed",
        )
        // Loads the new active add-on's first catalog so the browser is not left empty.
        active?.catalogs?.firstOrNull()?.let { loadCatalog(active, it) }
    }

    fun setAddonPaused(addon: StremioAddon, paused: Boolean) {
        // Cinemeta is matched by its exact manifest URL; a copy installed under another URL is
        // handled like any other add-on.
        if (addon.manifestUrl == CINEMETA_MANIFEST) {
            // Cinemeta cannot be paused; it supplies titles and catalogs.
            _state.value = _state.value.copy(
                error = null,
                status = "Cinemeta stays available for titles and catalogs.",
            )
            return
        }
        // The stored set changes first so the choice survives restarts; loadSavedAddons reads it
        // back when it rebuilds each add-on.
        setPausedManifestUrls(
            if (paused) pausedManifestUrls() + addon.manifestUrl else pausedManifestUrls() - addon.manifestUrl,
        )
        val addons = _state.value.addons.map {
            if (it.manifestUrl == addon.manifestUrl) it.copy(paused = paused) else it
        }
        // The active add-on stays while it is still installed and unpaused; otherwise the first
        // unpaused add-on with catalogs is chosen, or none at all.
        val active = _state.value.activeAddon?.let { activeAddon ->
            addons.firstOrNull { it.manifestUrl == activeAddon.manifestUrl }?.takeIf { !it.paused }
        } ?: addons.firstOrNull { !it.paused && it.catalogs.isNotEmpty() }
        _state.value = _state.value.copy(
            addons = addons,
            activeAddon = active,
            error = null,
            status = if (paused) "Paused ${addon.name}" else "Resumed ${addon.name}",
        )
    }

    /**
     * Switches add-ons and clears every per-title field so details and streams from the previous
     * add-on cannot show under the new one.
     */
    fun selectAddon(addon: StremioAddon) {
        _state.value = _state.value.copy(
            activeAddon = addon,
            activeCatalog = null,
            catalogItems = emptyList(),
            selectedDetails = null,
            selectedVideo = null,
            streams = emptyList(),
            error = null,
            status = addon.name,
        )
        // An add-on with no catalogs stays selected with an empty list.
        addon.catalogs.firstOrNull()?.let { loadCatalog(addon, it) }
    }

    /**
     * Replaces the list with page one of a single catalog; loadMoreCatalog then pages on using the
     * list size as the skip.
     */
    fun loadCatalog(addon: StremioAddon, catalog: StremioCatalog) {
        scope.launch {
            // catalogHasMore starts true and combinedCatalogType is cleared, which sends
            // loadMoreCatalog down its single-catalog path.
            _state.value = _state.value.copy(
                activeAddon = addon,
                activeCatalog = catalog,
                catalogItems = emptyList(),
                catalogHasMore = true,
                combinedCatalogType = null,
                selectedDetails = null,
                selectedVideo = null,
                streams = emptyList(),
                error = null,
                isLoading = true,
                status = "Loading ${catalog.name}…",
            )
            // Dropping the combined sources and offsets keeps a later paging call from mixing in
            // catalogs of an earlier combined view.
            combinedCatalogSources = emptyList()
            combinedCatalogOffsets.clear()
            try {
                val items = fetchCatalog(addon, catalog, skip = 0, search = null)
                // An empty first page marks the catalog as finished, so loadMoreCatalog will not
                // ask again.
                _state.value = _state.value.copy(
                    catalogItems = items,
                    catalogHasMore = items.isNotEmpty(),
                    isLoading = false,
                    error = null,
                    status = if (items.isEmpty()) "No titles returned" else "${items.size} titles",
                )
            } catch (e: Exception) {
                setError(e)
            }
        }
    }

    /**
     * Builds one list from every catalog of the given type across the unpaused add-ons, fetching
     * the first pages in parallel and interleaving them.
     */
    fun loadCombinedCatalog(type: String) {
        // The key has the same format as combinedCatalogKey, so an add-on that lists the same
        // catalog twice is fetched once.
        val sources = _state.value.addons.filter { !it.paused }.flatMap { addon ->
            addon.catalogs.filter { it.type == type }.map { addon to it }
        }.distinctBy { (addon, catalog) -> "${addon.manifestUrl}:${catalog.type}:${catalog.id}" }
        combinedCatalogSources = sources
        combinedCatalogOffsets.clear()
        // With no sources the view opens empty without any request, and catalogHasMore is false so
        // scrolling does not start paging.
        if (sources.isEmpty()) {
            _state.value = _state.value.copy(
                activeAddon = null,
                activeCatalog = null,
                catalogItems = emptyList(),
                catalogHasMore = false,
                combinedCatalogType = type,
                selectedDetails = null,
                selectedVideo = null,
                streams = emptyList(),
                isLoading = false,
                error = null,
                status = "Waiting for catalogs…",
            )
            return
        }
        scope.launch {
            _state.value = _state.value.copy(
                activeAddon = null,
                activeCatalog = null,
                catalogItems = emptyList(),
                catalogHasMore = true,
                combinedCatalogType = type,
                selectedDetails = null,
                selectedVideo = null,
                streams = emptyList(),
                isLoading = true,
                error = null,
                status = "Loading all catalogs…",
            )
            // Sources run in groups of four: each group's requests go out together and all are
            // awaited before the next group starts, so at most four requests run at once. A failed
            // source counts as an empty page.
            val firstPages = sources.chunked(4).flatMap { group ->
                group.map { source ->
                    async { source to runCatching { fetchCatalog(source.first, source.second, 0, null) }.getOrElse { emptyList() } }
                }.awaitAll()
            }
            // Each source's next skip is the count its first page returned; a failed source stays
            // at zero and starts from the beginning on the next page.
            firstPages.forEach { (source, items) -> combinedCatalogOffsets[combinedCatalogKey(source)] = items.size }
            // Interleaving gives each catalog a turn near the top instead of showing one catalog's
            // whole page first.
            val merged = interleaveCatalogPages(firstPages.map { it.second })
            // catalogHasMore stays true while at least one source returned items.
            _state.value = _state.value.copy(
                catalogItems = merged,
                catalogHasMore = firstPages.any { it.second.isNotEmpty() },
                isLoading = false,
                status = "${merged.size} titles across ${sources.size} catalogs",
            )
        }
    }

    /**
     * Appends the next page to whichever view is open, combined or single catalog.
     */
    fun loadMoreCatalog() {
        val current = _state.value
        // Paging is skipped while any load runs, after the view reports no more items, or while a
        // search query is active.
        if (current.isLoading || !current.catalogHasMore || current.searchQuery.isNotBlank()) return
        // Combined mode needs both the type set and sources left by loadCombinedCatalog.
        if (current.combinedCatalogType != null && combinedCatalogSources.isNotEmpty()) {
            scope.launch {
                // The list is captured before isLoading is set, and the merge below appends to
                // this snapshot.
                val previous = _state.value.catalogItems
                _state.value = _state.value.copy(isLoading = true, error = null)
                val pages = combinedCatalogSources.chunked(4).flatMap { group ->
                    group.map { source ->
                        async {
                            val key = combinedCatalogKey(source)
                            // A source not yet in the map starts at zero.
                            val offset = combinedCatalogOffsets[key] ?: 0
                            Triple(key, offset, runCatching { fetchCatalog(source.first, source.second, offset, null) }.getOrElse { emptyList() })
                        }
                    }.awaitAll()
                }
                // Offsets advance by the raw count each source returned, before duplicates are
                // removed, so each source's paging follows what that source itself has sent.
                pages.forEach { (key, offset, items) -> combinedCatalogOffsets[key] = offset + items.size }
                val appended = interleaveCatalogPages(pages.map { it.third })
                // Items already shown keep their places; new ones are dropped when their type and
                // id pair is already listed.
                val merged = (previous + appended).distinctBy { "${it.type}:${it.id}" }
                // Paging stops when every source returned nothing or when all new items were
                // duplicates, which keeps repeated identical pages from looping.
                _state.value = _state.value.copy(
                    catalogItems = merged,
                    catalogHasMore = pages.any { it.third.isNotEmpty() } && merged.size > previous.size,
                    isLoading = false,
                    status = "${merged.size} titles across ${combinedCatalogSources.size} catalogs",
                )
            }
            return
        }
        // With no active add-on or catalog, as after a combined view that found no sources, there
        // is nothing to page.
        val addon = current.activeAddon ?: return
        val catalog = current.activeCatalog ?: return
        scope.launch {
            val previous = _state.value.catalogItems
            _state.value = _state.value.copy(isLoading = true, error = null)
            // The skip is the number of titles already listed; example: 100 titles shown means the
            // request asks for skip=100. A failed request counts as an empty page.
            val appended = runCatching { fetchCatalog(addon, catalog, previous.size, null) }.getOrDefault(emptyList())
            val merged = (previous + appended).distinctBy { "${it.type}:${it.id}" }
            // Paging ends on an empty page or when nothing new survived duplicate removal.
            _state.value = _state.value.copy(
                catalogItems = merged,
                catalogHasMore = appended.isNotEmpty() && merged.size > previous.size,
                isLoading = false,
                status = "${merged.size} titles",
            )
        }
    }

    /** Loads the first page of a movie and a series catalog for the home rows. */
    fun loadHomeRows() {
        scope.launch {
            // An add-on with both a movie and a series catalog is preferred, then any add-on with
            // a catalog; with neither, nothing loads and state is untouched. Paused add-ons are
            // not excluded here.
            val addon = _state.value.addons.firstOrNull { a ->
                a.catalogs.any { it.type == "movie" } && a.catalogs.any { it.type == "series" }
            } ?: _state.value.addons.firstOrNull { it.catalogs.isNotEmpty() } ?: return@launch
            _state.value = _state.value.copy(isLoading = true, error = null, status = "Loading home…")
            val movieCat = addon.catalogs.firstOrNull { it.type == "movie" }
            val seriesCat = addon.catalogs.firstOrNull { it.type == "series" }
            // The two rows load one after the other; each becomes an empty row on failure or when
            // the add-on has no catalog of that type.
            val movies = movieCat?.let { runCatching { fetchCatalog(addon, it, 0, null) }.getOrDefault(emptyList()) } ?: emptyList()
            val series = seriesCat?.let { runCatching { fetchCatalog(addon, it, 0, null) }.getOrDefault(emptyList()) } ?: emptyList()
            // The chosen add-on also becomes the active add-on.
            _state.value = _state.value.copy(
                activeAddon = addon,
                homeMovies = movies,
                homeSeries = series,
                isLoading = false,
                error = null,
                status = "Home",
            )
        }
    }

    /** Searches movie and series catalogs, preferring Cinemeta. */
    fun search(query: String) {
        // Trimmed before the blank check, so a query of spaces clears the search instead of
        // sending a request.
        val q = query.trim()
        if (q.isBlank()) {
            // Clearing searchQuery also lets loadMoreCatalog page again.
            _state.value = _state.value.copy(searchQuery = "", searchResults = emptyList())
            return
        }
        scope.launch {
            // An add-on whose id contains cinemeta is preferred, then the first with a movie or
            // series catalog; if neither exists the call ends without touching state.
            val addon = _state.value.addons.firstOrNull { it.id.contains("cinemeta", ignoreCase = true) }
                ?: _state.value.addons.firstOrNull { a -> a.catalogs.any { it.type == "movie" || it.type == "series" } }
                ?: return@launch
            _state.value = _state.value.copy(
                searchQuery = q,
                isLoading = true,
                error = null,
                status = "Searching…",
            )
            // Movie and series searches run in parallel; for each type a catalog whose id contains
            // search is preferred, else the type's first catalog, and a missing catalog or a
            // failure gives an empty list.
            val pages = listOf("movie", "series").map { type ->
                async {
                    val catalog = addon.catalogs.firstOrNull { it.type == type && it.id.contains("search", ignoreCase = true) }
                        ?: addon.catalogs.firstOrNull { it.type == type }
                    catalog?.let { runCatching { fetchCatalog(addon, it, 0, q) }.getOrDefault(emptyList()) }.orEmpty()
                }
            }.awaitAll()
            // The two pages are interleaved first, then passed with the query to
            // SearchRanking.rank, whose order is what searchResults shows.
            val results = SearchRanking.rank(q, interleaveCatalogPages(pages))
            _state.value = _state.value.copy(
                searchResults = results,
                isLoading = false,
                status = "${results.size} results",
            )
        }
    }

    /** Opens the browse-all view for a type using the first matching catalog. */
    fun openAll(type: String) {
        scope.launch {
            // Uses the first add-on with any catalog of the type, and that add-on's first such
            // catalog.
            val addon = _state.value.addons.firstOrNull { a -> a.catalogs.any { it.type == type } } ?: return@launch
            val catalog = addon.catalogs.firstOrNull { it.type == type } ?: return@launch
            _state.value = _state.value.copy(
                browseAllType = type,
                browseAllItems = emptyList(),
                browseAllHasMore = false,
                isLoading = true,
                error = null,
            )
            val items = runCatching { fetchCatalog(addon, catalog, 0, null) }.getOrDefault(emptyList())
            // browseAllHasMore is true only when the page held at least 50 items; a page of 49 or
            // fewer ends paging.
            _state.value = _state.value.copy(
                browseAllItems = items,
                browseAllHasMore = items.size >= 50,
                isLoading = false,
                status = "${items.size} ${if (type == "movie") "movies" else "series"}",
            )
        }
    }

    /** Load next page for Browse All. */
    fun loadMoreAll() {
        // Does nothing unless openAll has set a type.
        val type = _state.value.browseAllType ?: return
        scope.launch {
            // The add-on and catalog are chosen by the same rule as openAll, so paging follows the
            // catalog that produced the first page while the add-on list is unchanged.
            val addon = _state.value.addons.firstOrNull { a -> a.catalogs.any { it.type == type } } ?: return@launch
            val catalog = addon.catalogs.firstOrNull { it.type == type } ?: return@launch
            val current = _state.value.browseAllItems
            _state.value = _state.value.copy(isLoading = true)
            // The skip equals the count already shown; example: after a first page of 50 the
            // request uses skip=50.
            val more = runCatching { fetchCatalog(addon, catalog, current.size, null) }.getOrDefault(emptyList())
            // Duplicates are dropped by id alone here, while the catalog views key on type and id.
            val merged = (current + more).distinctBy { it.id }
            _state.value = _state.value.copy(
                browseAllItems = merged,
                browseAllHasMore = more.size >= 50,
                isLoading = false,
            )
        }
    }

    /**
     * Leaves the browse-all view by clearing its type, so loadMoreAll returns early afterwards.
     */
    fun closeAll() {
        _state.value = _state.value.copy(browseAllType = null, browseAllItems = emptyList(), browseAllHasMore = false)
    }

    /**
     * Returns the best single metadata item for a preview: every unpaused add-on that supports
     * meta for this type and id is asked at once, failures are dropped, and the input item comes
     * back when none answers.
     */
    suspend fun resolveMetadata(item: StremioMetaItem): StremioMetaItem = withContext(Dispatchers.IO) {
        val resolved = _state.value.addons
            .filter { !it.paused && it.supports("meta", item.type, item.id) }
            .map { addon ->
                async { runCatching { fetchMeta(addon, item).item }.getOrNull() }
            }.awaitAll()
            .filterNotNull()
        // Prefer a result that carries a description.
        resolved.firstOrNull { !it.description.isNullOrBlank() }
            ?: resolved.firstOrNull()
            ?: item
    }

    /** Full meta and videos, preferring an add-on that returns episodes. */
    suspend fun resolveMetaDetails(item: StremioMetaItem): StremioMetaDetails = withContext(Dispatchers.IO) {
        // Only unpaused meta add-ons that support this type and id are asked; with none, the
        // preview is wrapped without any request.
        val metaAddons = _state.value.addons.filter { !it.paused && it.supports("meta", item.type, item.id) }
        if (metaAddons.isEmpty()) return@withContext StremioMetaDetails(item)
        val results = metaAddons.map { addon ->
            async { runCatching { fetchMeta(addon, item) }.getOrNull() }
        }.awaitAll().filterNotNull()
        // A result with episodes wins so series show their episode list, then the first answer,
        // then the preview alone. Results keep add-on list order, not the order responses arrived.
        results.firstOrNull { it.videos.isNotEmpty() }
            ?: results.firstOrNull()
            ?: StremioMetaDetails(item)
    }

    /**
     * Opens the details view, resolves full metadata from the meta add-ons and either starts
     * stream lookup or waits for an episode choice; preferredVideoId jumps straight to that
     * episode when it is among the videos.
     */
    fun loadDetails(item: StremioMetaItem, preferredVideoId: String? = null) {
        scope.launch {
            // Show the tapped item immediately while details load.
            _state.value = _state.value.copy(
                selectedDetails = StremioMetaDetails(item),
                selectedVideo = null,
                streams = emptyList(),
                subtitles = emptyList(),
                error = null,
                isLoading = true,
                status = if (item.name.isNotBlank() && !item.name.equals(item.id, ignoreCase = true)) {
                    "Loading ${item.name}…"
                } else {
                    "Loading…"
                },
            )
            // Same add-on filter as resolveMetaDetails, though the choice of result below differs.
            val detailAddons = _state.value.addons
                .filter { !it.paused && it.supports("meta", item.type, item.id) }

            // Failed add-ons stay as nulls in the list, so the choice below still follows add-on
            // order.
            val results = detailAddons.map { addon ->
                async { runCatching { fetchMeta(addon, item) }.getOrNull() }
            }.awaitAll()
            // Prefer a result with a real title over one that only echoes the id.
            val details = results.firstOrNull { detail ->
                detail?.item?.name?.isNotBlank() == true && detail.item.name != item.id
            }
                ?: results.firstNotNullOfOrNull { it }
                // Fall back to querying Cinemeta directly.
                ?: fetchCinemetaDirect(item)
                ?: StremioMetaDetails(item)

            // A series with episodes prompts for an episode; anything else shows that streams are
            // being looked up, which the branch below starts.
            _state.value = _state.value.copy(
                selectedDetails = details,
                isLoading = false,
                error = null,
                status = if (item.type == "series" && details.videos.isNotEmpty()) "Choose an episode" else "Finding streams…",
            )

            // Example: reopening a series with a saved episode id selects that episode and loads
            // its streams directly; an id not among the videos falls through to the checks below.
            val selectedVideo = preferredVideoId?.let { targetId ->
                details.videos.firstOrNull { it.id == targetId }
            }
            if (selectedVideo != null) {
                selectEpisode(selectedVideo)
            } else if (details.item.type != "series" || details.videos.isEmpty()) {
                // Movies, and series whose meta returned no episodes, look up streams for the
                // title id itself; a blank resolved name falls back to the preview name for the
                // status text.
                loadStreams(details.item.type, details.item.id, details.item.name.ifBlank { item.name }, null)
            }
        }
    }

    /**
     * Needs open details; the episode's own id is what stream add-ons are asked about.
     */
    fun selectEpisode(video: StremioVideo) {
        val details = _state.value.selectedDetails ?: return
        _state.value = _state.value.copy(
            selectedVideo = video,
            streams = emptyList(),
            error = null,
        )
        loadStreams(details.item.type, video.id, video.title, video)
    }

    /**
     * Repeats the last lookup: the selected episode when there is one, otherwise the title itself.
     */
    fun retryStreams() {
        val details = _state.value.selectedDetails ?: return
        val video = _state.value.selectedVideo
        loadStreams(
            type = details.item.type,
            id = video?.id ?: details.item.id,
            displayName = video?.title ?: details.item.name,
            selectedVideo = video,
        )
    }

    /** Fetch playable sources for any meta id without changing visible add-on state. */
    suspend fun resolveStreams(type: String, id: String): List<StremioStream> = withContext(Dispatchers.IO) {
        // Uses the same add-on filter as loadStreams but waits for every answer before returning;
        // duplicates by playableInput keep the first seen in add-on order, and the list goes
        // through prioritizeStreams.
        val streamAddons = _state.value.addons.filter { !it.paused && it.supports("stream", type, id) }
        if (streamAddons.isEmpty()) return@withContext emptyList()
        val collected = streamAddons.map { addon ->
            async { runCatching { fetchStreams(addon, type, id) }.getOrDefault(emptyList()) }
        }.awaitAll().flatten().distinctBy { it.playableInput }
        prioritizeStreams(collected)
    }

    /**
     * Looks up streams and subtitles for one type and id, publishing ranked partial results as
     * add-ons answer. Called by loadDetails, selectEpisode and retryStreams.
     */
    private fun loadStreams(
        type: String,
        id: String,
        displayName: String,
        selectedVideo: StremioVideo?,
    ) {
        scope.launch {
            // selectedVideo is written here as well, so the state always names the episode whose
            // streams are loading, or none for a title lookup.
            _state.value = _state.value.copy(
                error = null,
                isLoading = true,
                selectedVideo = selectedVideo,
                streams = emptyList(),
                subtitles = emptyList(),
                status = "Finding streams for $displayName…",
            )
            val streamAddons = _state.value.addons
                .filter { !it.paused && it.supports("stream", type, id) }
            if (streamAddons.isEmpty()) {
                // The double negation reduces to it.paused, so this asks whether a paused add-on
                // could serve the id, which picks the message shown.
                val hasPaused = _state.value.addons.any { !it.paused.not() && it.supports("stream", type, id) }
                _state.value = _state.value.copy(
                    isLoading = false,
                    status = if (hasPaused) "All stream add-ons are paused" else "No compatible stream add-on is installed",
                    error = if (hasPaused) {
                        "Long-press an add-on in Settings → Add-ons and choose Resume."
                    } else {
                        "Install a stream add-on that supports $type IDs like $id."
                    },
                )
                return@launch
            }

            val subtitleAddons = _state.value.addons
                .filter { !it.paused && it.supports("subtitles", type, id) }
            // Subtitles load in a child coroutine, so streams do not wait for them; the outer
            // coroutine completes only after this child does.
            launch {
                val subtitles = subtitleAddons.map { addon ->
                    async { runCatching { fetchSubtitles(addon, type, id) }.getOrDefault(emptyList()) }
                }.awaitAll().flatten().distinctBy { it.url }
                _state.value = _state.value.copy(subtitles = subtitles)
            }

            // Publish each add-on's streams as soon as it responds instead of
            // waiting for the slowest one.
            val channel = Channel<List<StremioStream>>(capacity = streamAddons.size)
            // The channel's capacity equals the number of senders, so no send waits on the
            // receiver. Each sender sends exactly once, a failure as an empty list, which is what
            // lets the loop below receive exactly that many times.
            streamAddons.forEach { addon ->
                launch { channel.send(runCatching { fetchStreams(addon, type, id) }.getOrDefault(emptyList())) }
            }
            val accumulated = mutableListOf<StremioStream>()
            // Each pass takes one response, reranks everything gathered so far and publishes it.
            // Example with three add-ons: pending is true after the first and second answers and
            // false after the third.
            repeat(streamAddons.size) { responseIndex ->
                accumulated += channel.receive()
                val ranked = prioritizeStreams(accumulated.distinctBy { it.playableInput })
                val pending = responseIndex + 1 < streamAddons.size
                // isLoading stays on only while nothing has been found and more answers are due;
                // the first stream found turns it off.
                _state.value = _state.value.copy(
                    streams = ranked,
                    isLoading = ranked.isEmpty() && pending,
                    error = null,
                    status = when {
                        ranked.isNotEmpty() && pending -> "${ranked.size} streams found • checking more add-ons…"
                        ranked.isNotEmpty() -> "${ranked.size} streams available"
                        pending -> "Checking stream add-ons…"
                        else -> "No playable streams returned"
                    },
                )
            }
            // All expected responses have been received, so closing the channel here loses
            // nothing.
            channel.close()
            // An empty final list also gets an error message, beyond the status set in the last
            // pass.
            if (_state.value.streams.isEmpty()) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    status = "No playable streams returned",
                    error = "Installed stream add-ons returned no compatible magnet or HTTP sources.",
                )
            }
        }
    }

    /**
     * Leaves the details view but keeps the catalog and its items, restoring the catalog name as
     * status.
     */
    fun goHome() {
        _state.value = _state.value.copy(
            selectedDetails = null,
            selectedVideo = null,
            streams = emptyList(),
            error = null,
            status = _state.value.activeCatalog?.name ?: "Browse",
        )
    }

    /**
     * Steps back one level: from an episode's streams to the episode list, otherwise out of the
     * details view. Subtitles are cleared in both cases.
     */
    fun clearSelection() {
        if (_state.value.selectedDetails != null && _state.value.selectedVideo != null) {
            _state.value = _state.value.copy(
                selectedVideo = null,
                streams = emptyList(),
                subtitles = emptyList(),
                error = null,
                status = "Choose an episode",
            )
        } else {
            _state.value = _state.value.copy(
                selectedDetails = null,
                selectedVideo = null,
                streams = emptyList(),
                subtitles = emptyList(),
                error = null,
                status = _state.value.activeCatalog?.name ?: "Browse",
            )
        }
    }

    /**
     * Reads the saved manifest URLs, adds Cinemeta, writes the set back and fetches every manifest
     * in parallel.
     */
    private fun loadSavedAddons() {
        // Cinemeta is always included among the saved add-ons.
        val urls = (preferences.getStringSet(PREF_MANIFEST_URLS, emptySet()).orEmpty() + CINEMETA_MANIFEST)
            .toSet()
        // Writing back stores the Cinemeta URL even on first launch.
        saveAddonUrls(urls.toList())
        scope.launch {
            val paused = pausedManifestUrls()
            // Each add-on's paused flag comes from the paused set read once above; a manifest that
            // fails to load is left out of the state but stays in preferences.
            val addons = urls.map { url ->
                async { runCatching { fetchManifest(url).copy(paused = url in paused) }.getOrNull() }
            }.awaitAll().filterNotNull()
            // An add-on added while these loaded is kept (locked as addAddon is).
            synchronized(this@StremioClient) {
            // Fetched add-ons come first, so for a URL in both lists the freshly fetched copy is
            // kept.
            val payload = (addons + _state.value.addons).distinctBy { it.manifestUrl }

            // An unpaused add-on with catalogs is preferred, but when all are paused a paused one
            // with catalogs still becomes active.
            val active = payload.firstOrNull { !it.paused && it.catalogs.isNotEmpty() }
                ?: payload.firstOrNull { it.catalogs.isNotEmpty() }
            _state.value = _state.value.copy(
                addons = payload,
                activeAddon = active,
                status = when {
                    payload.isEmpty() -> "Add a Stremio add-on to begin"
                    // Example: five add-ons with two paused give "5 add-ons loaded · 2 paused".
                    payload.count { it.paused } > 0 -> "${payload.size} add-ons loaded · ${payload.count { it.paused }} paused"
                    else -> "${payload.size} add-ons loaded"
                },
            )
            }
            // Home rows load only after the add-on list is published, because loadHomeRows reads
            // the add-ons from state.
            loadHomeRows()
        }
    }

    /**
     * The manifest URL keeps catalogs of different add-ons apart even when their type and id
     * match.
     */
    internal fun combinedCatalogKey(source: Pair<StremioAddon, StremioCatalog>): String =
        "${source.first.manifestUrl}:${source.second.type}:${source.second.id}"

    /**
     * Merges pages round-robin: each pass takes at most one new item from each page in order,
     * discarding items whose type and id were already taken, and stops after a pass adds nothing.
     * Example: pages [A, B] and [A, C] give A, C, B.
     */
    private fun interleaveCatalogPages(pages: List<List<StremioMetaItem>>): List<StremioMetaItem> {
        if (pages.isEmpty()) return emptyList()
        // A single page needs no interleaving, only duplicate removal.
        if (pages.size == 1) return pages.first().distinctBy { "${it.type}:${it.id}" }
        val queues = pages.map { it.toMutableList() }
        val result = mutableListOf<StremioMetaItem>()
        val seen = mutableSetOf<String>()
        var added = true
        while (added) {
            added = false
            queues.forEach { queue ->
                while (queue.isNotEmpty()) {
                    val item = queue.removeAt(0)
                    if (seen.add("${item.type}:${item.id}")) {
                        result += item
                        added = true
                        // break ends this page's turn after one new item; the outer loop repeats
                        // while any page still contributed.
                        break
                    }
                }
            }
        }
        return result
    }

    /**
     * Fetches one catalog page; a non-zero skip and a search term go into an extra path segment
     * before .json. Example: skip 100 and search "a b" on movie/top give
     * /catalog/movie/top/skip=100&search=a%20b.json.
     */
    internal fun fetchCatalog(
        addon: StremioAddon,
        catalog: StremioCatalog,
        skip: Int,
        search: String?,
    ): List<StremioMetaItem> {
        val extra = buildList {
            if (skip > 0) add("skip=$skip")
            if (!search.isNullOrBlank()) add("search=${encode(search)}")
        }.takeIf { it.isNotEmpty() }?.joinToString("&").orEmpty()
        val extraPath = if (extra.isEmpty()) "" else "/$extra"
        val url = "${addon.baseUrl}/catalog/${encodePath(catalog.type)}/${encodePath(catalog.id)}$extraPath.json"
        // Items without their own type take the catalog's type.
        return parseMetaPreviews(getJson(url).optJSONArray("metas"), catalog.type)
    }

    /**
     * Builds a StremioAddon from manifest JSON; the base URL is the manifest URL minus
     * /manifest.json, and every resource URL in this class is formed from it.
     */
    internal fun fetchManifest(manifestUrl: String): StremioAddon {
        val root = getJson(manifestUrl)
        val resources = parseResources(root.optJSONArray("resources"))
        val types = root.optJSONArray("types").toStringSet()
        val prefixes = root.optJSONArray("idPrefixes").toStringSet()
        val catalogsJson = root.optJSONArray("catalogs")
        val catalogs = buildList {
            for (i in 0 until (catalogsJson?.length() ?: 0)) {
                val json = catalogsJson!!.getJSONObject(i)
                val type = json.optString("type")
                val id = json.optString("id")
                // Catalogs missing a type or id are skipped, since both are needed to build
                // catalog URLs; a missing name takes the id.
                if (type.isBlank() || id.isBlank()) continue
                add(StremioCatalog(type, id, json.optString("name", id)))
            }
        }
        // A manifest with no id uses its manifest URL as the id.
        return StremioAddon(
            id = root.optString("id", manifestUrl),
            name = root.optString("name", "Unnamed add-on"),
            description = root.optString("description").takeIf { it.isNotBlank() },
            logo = root.optString("logo").takeIf { it.isNotBlank() },
            manifestUrl = manifestUrl,
            baseUrl = manifestUrl.removeSuffix("/manifest.json"),
            resources = resources,
            types = types,
            idPrefixes = prefixes,
            catalogs = catalogs,
        )
    }

    /**
     * Resources may be plain names or objects carrying their own types and idPrefixes; objects
     * without a name and entries of any other JSON type are skipped.
     */
    private fun parseResources(array: JSONArray?): List<StremioResourceSupport> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val node = array.get(i)
                when (node) {
                    // Plain resource name.
                    is String -> add(StremioResourceSupport(node))
                    // Resource object with its own types and id prefixes.
                    is JSONObject -> {
                        val resourceName = node.optString("name")
                        if (resourceName.isNotBlank()) {
                            add(
                                StremioResourceSupport(
                                    name = resourceName,
                                    types = node.optJSONArray("types").toStringSet(),
                                    idPrefixes = node.optJSONArray("idPrefixes").toStringSet(),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the Cinemeta meta endpoint directly through an add-on value built in place, for when no
     * installed add-on gave details. Any failure, or a result whose name is blank or just the id,
     * gives null.
     */
    private fun fetchCinemetaDirect(preview: StremioMetaItem): StremioMetaDetails? = runCatching {
        val pseudo = StremioAddon(
            id = "community.cinemeta",
            name = "Cinemeta",
            description = null,
            logo = null,
            manifestUrl = CINEMETA_MANIFEST,
            baseUrl = "https://v3-cinemeta.strem.io",
            resources = listOf(StremioResourceSupport("meta", setOf("movie", "series"))),
            types = setOf("movie", "series"),
            idPrefixes = emptySet(),
            catalogs = emptyList(),
        )
        fetchMeta(pseudo, preview).takeIf {
            it.item.name.isNotBlank() && !it.item.name.equals(preview.id, ignoreCase = true)
        }
    }.getOrNull()

    /**
     * Loads full meta for a preview; a response with no meta object returns the preview unchanged
     * with no videos.
     */
    internal fun fetchMeta(addon: StremioAddon, preview: StremioMetaItem): StremioMetaDetails {
        val url = "${addon.baseUrl}/meta/${encodePath(preview.type)}/${encodePath(preview.id)}.json"
        val meta = getJson(url).optJSONObject("meta") ?: return StremioMetaDetails(preview)
        // The preview's id and type are kept over the response's, and artwork, description and
        // year fall back to the preview's values when the response leaves them blank.
        val base = parseMetaItem(meta, preview.type).copy(
            id = preview.id.ifBlank { meta.optString("id") },
            type = preview.type,
            poster = meta.optString("poster").takeIf { it.isNotBlank() } ?: preview.poster,
            background = meta.optString("background").takeIf { it.isNotBlank() } ?: preview.background,
            description = meta.optString("description").takeIf { it.isNotBlank() } ?: preview.description,
            year = meta.optString("releaseInfo").takeIf { it.isNotBlank() } ?: preview.year,
            trailerUrl = extractTrailerUrl(meta) ?: preview.trailerUrl,
        )
        val videos = meta.optJSONArray("videos")
        // The list is sorted by season then episode, with missing numbers treated as Int.MAX_VALUE
        // so they go last.
        val parsedVideos = buildList {
            for (i in 0 until (videos?.length() ?: 0)) {
                val video = videos!!.getJSONObject(i)
                val id = video.optString("id")
                // Videos without an id are skipped, since the id is what stream requests use.
                if (id.isBlank()) continue
                // optNullableInt keeps a missing season apart from season 0.
                val season = video.optNullableInt("season")
                val episode = video.optNullableInt("episode")
                // Example: no title with season 2 and episode 5 gives "Season 2 · Episode 5"; with
                // neither number the title is "Episode".
                val title = video.optString("title").takeIf { it.isNotBlank() } ?: buildString {
                    if (season != null) append("Season $season")
                    if (episode != null) {
                        if (isNotEmpty()) append(" · ")
                        append("Episode $episode")
                    }
                }.ifBlank { "Episode" }
                add(
                    StremioVideo(
                        id = id,
                        title = title,
                        season = season,
                        episode = episode,
                        released = video.optString("released").takeIf { it.isNotBlank() },
                        thumbnail = video.optString("thumbnail").takeIf { it.isNotBlank() },
                        overview = video.optString("overview").takeIf { it.isNotBlank() },
                    ),
                )
            }
        }.sortedWith(compareBy<StremioVideo> { it.season ?: Int.MAX_VALUE }.thenBy { it.episode ?: Int.MAX_VALUE })
        return StremioMetaDetails(base, parsedVideos)
    }

    /**
     * Queries the subtitle add-ons for the selected title, passing the stream's
     * info hash and size as hints, and merges new results with the current subtitles.
     */
    fun refreshSubtitlesForStream(stream: StremioStream) {
        scope.launch {
            val current = _state.value
            // Does nothing without open details; the selected episode id, or else the title id, is
            // what subtitle add-ons receive.
            val details = current.selectedDetails ?: return@launch
            val subtitleAddons = current.addons
                .filter { !it.paused && it.supports("subtitles", details.item.type, current.selectedVideo?.id ?: details.item.id) }
            val type = details.item.type
            val contentId = current.selectedVideo?.id ?: details.item.id
            val subtitles = subtitleAddons.map { addon ->
                async { runCatching { fetchSubtitles(addon, type, contentId, stream) }.getOrDefault(emptyList()) }
            }.awaitAll().flatten().distinctBy { it.url }
            // New results come first, so on a shared URL the new entry is kept; the state is left
            // alone when the merged list is empty.
            val sorted = (subtitles + _state.value.subtitles).distinctBy { it.url }
            if (sorted.isNotEmpty()) {
                _state.value = _state.value.copy(subtitles = sorted)
            }
        }
    }

    internal fun fetchSubtitles(
        addon: StremioAddon,
        type: String,
        id: String,
        stream: StremioStream? = null,
    ): List<StremioSubtitle> {
        // The stream's info hash and size go in the query string as videoHash and videoSize;
        // without a stream, or with a blank hash and a size of 0, the URL has no query.
        val hints = buildList {
            stream?.infoHash?.takeIf { it.isNotBlank() }?.let { add("videoHash=${encodePath(it)}") }
            stream?.sizeBytes?.takeIf { it > 0 }?.let { add("videoSize=$it") }
        }
        val url = "${addon.baseUrl}/subtitles/${encodePath(type)}/${encodePath(id)}.json${if (hints.isEmpty()) "" else "?${hints.joinToString("&")}"}"
        val array = getJson(url).optJSONArray("subtitles") ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val json = array.optJSONObject(i) ?: continue
                // Entries without a URL are skipped, since merges remove duplicates by URL.
                val subtitleUrl = json.optString("url").takeIf { it.isNotBlank() } ?: continue
                // Language comes from lang, else language, else "Unknown"; a missing id becomes
                // language plus index, such as "Unknown-3" for the fourth entry.
                val language = json.optString("lang").ifBlank { json.optString("language") }
                    .ifBlank { "Unknown" }
                add(
                    StremioSubtitle(
                        id = json.optString("id").ifBlank { "$language-$i" },
                        language = language,
                        url = subtitleUrl,
                    ),
                )
            }
        }
    }

    /**
     * Parses one add-on's stream list into StremioStream values; entries that yield no playable
     * input are dropped.
     */
    internal fun fetchStreams(
        addon: StremioAddon,
        type: String,
        id: String,
    ): List<StremioStream> {
        val url = "${addon.baseUrl}/stream/${encodePath(type)}/${encodePath(id)}.json"
        val array = getJson(url).optJSONArray("streams") ?: return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val stream = array.getJSONObject(i)
                var infoHash = stream.optString("infoHash").takeIf { it.isNotBlank() }
                val fileIdx = stream.optNullableInt("fileIdx")
                val trackers = extractTorrentTrackers(stream)
                // Only a url beginning with magnet: counts as a magnet; the same field beginning
                // with http counts as a web URL instead.
                var magnetUrl = stream.optString("url").takeIf { it.isNotBlank() }?.let { url ->
                    url.takeIf { it.startsWith("magnet:", ignoreCase = true) }
                }
                var webUrl = stream.optString("url").takeIf { it.startsWith("http", ignoreCase = true) }
                val externalUrl = stream.optString("externalUrl").takeIf { it.startsWith("http", ignoreCase = true) }
                // A magnet without an infoHash field supplies the hash from its xt parameter.
                if (infoHash == null && magnetUrl != null) {
                    infoHash = extractInfoHashFromMagnet(magnetUrl)
                }
                // Whenever a hash is known, the magnet is rebuilt from it with the file index and
                // trackers, replacing any magnet the add-on sent.
                if (infoHash != null) {
                    magnetUrl = buildMagnetLink(infoHash, fileIdx, trackers)
                }
                // StreamParse.playableInput picks the input from these three candidates; a null
                // result means the entry has nothing playable.
                val input = StreamParse.playableInput(magnetUrl, webUrl, externalUrl)
                if (input == null) continue

                val disguisedTitle = stream.optString("title")
                // The name field is the title; without it the first line of the title field is
                // used, and failing that a numbered label such as "Stream 3" for the third entry.
                val resolvedTitle = stream.optString("name").takeIf { it.isNotBlank() }
                    ?: disguisedTitle.lineSequence().firstOrNull()?.takeIf { it.isNotBlank() }
                    ?: "Stream ${i + 1}"
                // Holds the behaviorHints object, whose bingeGroup, filename, cached flag and
                // proxyHeaders are read below.
                val bingeGroup = stream.optJSONObject("behaviorHints")

                val rank = StreamParse.resolutionRank(
                    resolvedTitle, disguisedTitle,
                    bingeGroup?.optString("bingeGroup"), bingeGroup?.optString("filename"),
                )
                // Seeders come from the first number after a person emoji or after seed, seeder or
                // seeders in the title text; example: "Seeders: 42" gives 42, and no match gives
                // 0.
                val seeders = Regex(
                    "(?:👤|seed(?:ers?)?[: ]*)\\s*(\\d+)",
                    RegexOption.IGNORE_CASE,
                ).find(disguisedTitle)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
                // File size parsed from the title, e.g. "1.8 GB".
                val sizeBytes = Regex("(\\d+(?:\\.\\d+)?)\\s*(GB|MB)", RegexOption.IGNORE_CASE)
                    .find(disguisedTitle)?.let { m ->
                        val v = m.groupValues[1].toDoubleOrNull() ?: return@let 0L
                        // Binary units: "1.8 GB" gives 1.8 × 1024³ = 1932735283 bytes and "700 MB"
                        // gives 734003200; the first size in the text wins and none gives 0.
                        if (m.groupValues[2].equals("GB", true)) (v * 1024.0 * 1024.0 * 1024.0).toLong()
                        else (v * 1024.0 * 1024.0).toLong()
                    } ?: 0L
                // The magnet and direct flags derived here feed both DebridCache.detect and the
                // stream itself, so the two agree.
                val magnetPlayback = StreamParse.isMagnetPlayback(magnetUrl, webUrl, externalUrl)
                val cacheStatus = DebridCache.detect(
                    addonName = addon.name,
                    title = resolvedTitle,
                    description = disguisedTitle,
                    behaviorHintsCached = bingeGroup?.optBoolean("cached") == true,
                    isMagnet = magnetPlayback,
                    isDirect = !magnetPlayback && (webUrl != null || externalUrl != null),
                )
                // Request headers come from behaviorHints.proxyHeaders.request; pairs with a blank
                // key or value are skipped.
                val headers = buildMap {
                    bingeGroup?.optJSONObject("proxyHeaders")?.optJSONObject("request")?.let { requestHeaders ->
                        requestHeaders.keys().forEach { key ->
                            val value = requestHeaders.optString(key)
                            if (key.isNotBlank() && value.isNotBlank()) put(key, value)
                        }
                    }
                }
                // pluginDirectUrl prefers the web URL over externalUrl.
                add(
                    StremioStream(
                        addonName = addon.name,
                        title = resolvedTitle,
                        description = disguisedTitle.takeIf { it.isNotBlank() },
                        playableInput = input,
                        isMagnet = magnetPlayback,
                        isDirect = !magnetPlayback && (webUrl != null || externalUrl != null),
                        infoHash = infoHash,
                        resolutionRank = rank,
                        seeders = seeders,
                        sizeBytes = sizeBytes,
                        cacheStatus = cacheStatus,
                        pluginDirectUrl = webUrl ?: externalUrl,
                        pluginRequestHeaders = headers,
                    ),
                )
            }
        }
    }

    /**
     * Entries with a blank id are skipped.
     */
    private fun parseMetaPreviews(array: JSONArray?, fallbackType: String): List<StremioMetaItem> {
        if (array == null) return emptyList()
        return buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                if (item.optString("id").isNotBlank()) add(parseMetaItem(item, fallbackType))
            }
        }
    }

    /**
     * name and type take their defaults only when the key is missing; a present but empty value is
     * kept as it is.
     */
    private fun parseMetaItem(json: JSONObject, fallbackType: String): StremioMetaItem {
        return StremioMetaItem(
            id = json.optString("id"),
            type = json.optString("type", fallbackType),
            name = json.optString("name", "Untitled"),
            poster = json.optString("poster").takeIf { it.isNotBlank() },
            background = json.optString("background").takeIf { it.isNotBlank() },
            logo = json.optString("logo").takeIf { it.isNotBlank() },
            description = json.optString("description").takeIf { it.isNotBlank() },
            year = json.optString("releaseInfo").takeIf { it.isNotBlank() },
            imdbRating = json.optString("imdbRating").takeIf { it.isNotBlank() },
            genres = json.optJSONArray("genres").toStringList(),
            trailerUrl = extractTrailerUrl(json),
            cast = json.optJSONArray("cast").toStringList(),
        )
    }

    /**
     * Trailer lookup order: trailer, trailerUrl, then the trailers array, taking each entry's url
     * before its source. A source not starting with http is treated as a YouTube video id and
     * turned into a watch URL.
     */
    private fun extractTrailerUrl(json: JSONObject): String? {
        json.optString("trailer").takeIf { it.isNotBlank() }?.let { return it }
        json.optString("trailerUrl").takeIf { it.isNotBlank() }?.let { return it }
        val trailers = json.optJSONArray("trailers") ?: return null
        for (i in 0 until trailers.length()) {
            val trailer = trailers.optJSONObject(i) ?: continue
            trailer.optString("url").takeIf { it.isNotBlank() }?.let { return it }
            trailer.optString("source").takeIf { it.isNotBlank() }?.let { source ->
                return if (source.startsWith("http")) source else "https://www.youtube.com/watch?v=$source"
            }
        }
        return null
    }

    private fun normalizeManifestUrl(rawUrl: String): String? {
        val url = rawUrl.trim()
            .let { if (it.startsWith("stremio://")) "https://${it.removePrefix("stremio://")}" else it }
            .takeIf { it.startsWith("https://") }
            ?: return null
        val normalized = url.removeSuffix("/")
        return if (normalized.endsWith("/manifest.json")) normalized else "$normalized/manifest.json"
    }

    /**
     * The list becomes a set, so order is not kept; apply writes to disk asynchronously.
     */
    private fun saveAddonUrls(urls: List<String>) {
        preferences.edit().putStringSet(PREF_MANIFEST_URLS, urls.toSet()).apply()
    }

    private fun pausedManifestUrls(): Set<String> =
        preferences.getStringSet(PREF_PAUSED_MANIFEST_URLS, emptySet()).orEmpty()

    private fun setPausedManifestUrls(urls: Set<String>) {
        preferences.edit().putStringSet(PREF_PAUSED_MANIFEST_URLS, urls).apply()
    }

    /**
     * Matches a 40-character hex hash or a 32-character base32 hash and returns it as written,
     * without changing case.
     */
    private fun extractInfoHashFromMagnet(magnet: String): String? {
        val regex = Regex("xt=urn:btih:([a-fA-F0-9]{40}|[a-zA-Z2-7]{32})", RegexOption.IGNORE_CASE)
        return regex.find(magnet)?.groupValues?.getOrNull(1)
    }

    /**
     * Performs a blocking GET and parses the body as one JSON object; the callers in this class
     * run it inside scope or withContext(Dispatchers.IO), off the main thread.
     */
    private fun getJson(url: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 20_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Cinemize/0.4 Android")
        return try {
            val code = connection.responseCode
            // A status outside 200 to 299 throws IllegalStateException with a message such as
            // "HTTP 404", which setError then shows.
            if (code !in 200..299) error("HTTP $code")
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // disconnect runs on success and failure alike, releasing the connection.
            connection.disconnect()
        }
    }

    /**
     * Shows the exception message, or the class name when the message is null.
     */
    private fun setError(error: Exception) {
        _state.value = _state.value.copy(
            isLoading = false,
            status = "Add-on operation failed",
            error = error.message ?: error.javaClass.simpleName,
        )
    }

    /**
     * URLEncoder encodes spaces as plus signs for form data; swapping them for %20 suits the paths
     * and query values built here. Example: "a b" becomes "a%20b".
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    /**
     * Colons are restored after encoding so ids containing colons keep them in the path. Example:
     * "a b:c" becomes "a%20b:c".
     */
    private fun encodePath(value: String): String =
        encode(value).replace("%3A", ":")

    private fun JSONArray?.toStringSet(): Set<String> = toStringList().toSet()

    /**
     * Blank entries are dropped, and a null array gives an empty list.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (i in 0 until length()) {
                val value = optString(i)
                if (value.isNotBlank()) add(value)
            }
        }
    }

    private fun extractTorrentTrackers(stream: JSONObject): List<String> = buildList {
        fun addTracker(value: String?) {
            val tracker = value?.trim().orEmpty()
                .let { raw ->
                    when {
                        raw.startsWith("tracker:", true) -> raw.substringAfter(':').trim().removePrefix("//")
                        raw.startsWith("http://", true) || raw.startsWith("https://", true) || raw.startsWith("udp://", true) -> raw
                        else -> ""
                    }
                }
            if (tracker.isNotBlank()) add(tracker)
        }
        stream.optJSONArray("sources")?.let { sources ->
            for (i in 0 until sources.length()) addTracker(sources.optString(i))
        }
        stream.optJSONArray("announce")?.let { announce ->
            for (i in 0 until announce.length()) addTracker(announce.optString(i))
        }
    }.distinct()

    /**
     * Example: hash H with file index 3 gives "magnet:?xt=urn:btih:H&so=3" followed by one encoded
     * tr parameter per tracker; the stream's own trackers come before the defaults, and duplicates
     * appear once.
     */
    private fun buildMagnetLink(infoHash: String, fileIndex: Int?, trackers: List<String>): String {
        val allTrackers = (trackers + DEFAULT_PUBLIC_TRACKERS)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        return buildString {
            append("magnet:?xt=urn:btih:")
            append(infoHash.trim())
            if (fileIndex != null) append("&so=").append(fileIndex)
            allTrackers.forEach { tracker ->
                append("&tr=").append(encode(tracker))
            }
        }
    }

    /**
     * Returns null when the key is missing or JSON null, so callers can tell absence from 0.
     */
    private fun JSONObject.optNullableInt(name: String): Int? =
        if (has(name) && !isNull(name)) optInt(name) else null

    companion object {
        /**
         * Matched exactly by setAddonPaused and always added by loadSavedAddons.
         */
        private const val CINEMETA_MANIFEST = "https://v3-cinemeta.strem.io/manifest.json"
        /**
         * Appended after each stream's own trackers in every magnet built by buildMagnetLink.
         */
        private val DEFAULT_PUBLIC_TRACKERS = listOf(
            "udp://tracker.opentrackr.org:1337/announce",
            "udp://open.stealth.si:80/announce",
            "udp://tracker.torrent.eu.org:451/announce",
            "udp://exodus.desync.com:6969/announce",
            "udp://open.demonii.com:1337/announce",
            "http://tracker.openbittorrent.com:80/announce",
            "http://tracker.opentrackr.org:1337/announce",
            "http://open.stealth.si:80/announce",
            "https://tracker.tamersunion.org:443/announce",
            "udp://tracker.dler.org:6969/announce",
        )

        /** Upper bound on the number of streams kept after merging add-on responses. */
        private const val MAX_STREAMS_RETAINED = 180
        /**
         * Preference keys for the installed and paused manifest URL sets.
         */
        private const val PREF_MANIFEST_URLS = "manifest_urls"
        private const val PREF_PAUSED_MANIFEST_URLS = "paused_manifest_urls"

        /**
         * Higher resolution first, then more seeders, then larger size.
         */
        private val streamQualityComparator =
            compareByDescending<StremioStream> { it.resolutionRank }
                .thenByDescending { it.seeders }
                .thenByDescending { it.sizeBytes }

        /**
         * Bounds the stream list. Cached non-magnet entries come first, then magnets,
         * then the remaining non-magnet entries; each group is sorted by resolution,
         * seeders and size.
         */
        internal fun prioritizeStreams(streams: List<StremioStream>): List<StremioStream> {
            // Lists of 180 or fewer come back unchanged, in the order given; grouping and sorting
            // apply only above that.
            if (streams.size <= MAX_STREAMS_RETAINED) return streams
            val cached = streams
                .filter { it.cacheStatus == DebridCacheStatus.CACHED && !it.isMagnet }
                .sortedWith(streamQualityComparator)
            val directHttp = streams
                .filter { it.cacheStatus != DebridCacheStatus.CACHED && !it.isMagnet }
                .sortedWith(streamQualityComparator)
            // This group holds every magnet stream, cached or not.
            val torrents = streams.filter { it.isMagnet }.sortedWith(streamQualityComparator)
            val result = ArrayList<StremioStream>(MAX_STREAMS_RETAINED)
            // Duplicates are checked by playableInput across all groups, so a stream that appears
            // twice is added once.
            val seen = HashSet<String?>()

            fun addStreams(source: List<StremioStream>) {
                for (stream in source) {
                    // Each group stops once the 180-entry budget is full, and later groups then
                    // add nothing.
                    if (result.size >= MAX_STREAMS_RETAINED) return
                    if (seen.add(stream.playableInput)) result += stream
                }
            }

            // Cached entries are spread across resolution tiers before the rest fill the budget.
            addStreams(spreadByResolution(cached, MAX_STREAMS_RETAINED))
            addStreams(torrents)
            addStreams(directHttp)
            return result
        }

        /** Takes streams round-robin from the 4K, 1080p, 720p and lower tiers up to [limit]. */
        internal fun spreadByResolution(streams: List<StremioStream>, limit: Int): List<StremioStream> {
            // A list that already fits is returned as it is, keeping its given order.
            if (streams.size <= limit) return streams
            // Tiers: 2160 and up, 1080 to 2159, 720 to 1079, and below 720.
            val tiers = listOf(
                streams.filter { it.resolutionRank >= 2160 }.toMutableList(),
                streams.filter { it.resolutionRank in 1080..2159 }.toMutableList(),
                streams.filter { it.resolutionRank in 720..1079 }.toMutableList(),
                streams.filter { it.resolutionRank < 720 }.toMutableList(),
            )
            val result = ArrayList<StremioStream>(limit)
            // Each pass takes the next stream from every nonempty tier in turn, keeping each
            // tier's quality order. Example: limit 5 with tiers [a, b, c], [d], [], [e, f] gives
            // a, d, e, b, f.
            while (result.size < limit && tiers.any { it.isNotEmpty() }) {
                tiers.forEach { tier ->
                    if (result.size < limit && tier.isNotEmpty()) result += tier.removeAt(0)
                }
            }
            return result
        }
    }
}
