/*
 * Renders a category picker over a dimmed, cropped background image: a header row holds the title,
 * the filter toggle and an optional search, and below it a lazily built column lists shortcut rows
 * followed by the categories. All data comes in as parameters and every click goes straight back
 * out through a callback. The screen keeps only UI state of its own: the list scroll state, two
 * focus requesters and the filter button's focus flag. The editMode flag switches the whole screen
 * between browsing (shortcut rows, counts, filtered list, search) and choosing visible categories
 * (all categories, check marks, preset and reset buttons). Loading and error states replace the
 * list. Once the list appears, a one-time effect scrolls to and focuses the last chosen category,
 * or otherwise focuses the top row.
 */
package de.mireria.iptvplayer.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.mireria.iptvplayer.R
import de.mireria.iptvplayer.ui.components.FocusableRow
import de.mireria.iptvplayer.ui.components.HandyChip
import de.mireria.iptvplayer.ui.components.CollapsibleSearch
import de.mireria.iptvplayer.ui.components.TvKnopf
import de.mireria.iptvplayer.ui.components.fokusRahmen
import de.mireria.iptvplayer.ui.theme.AccentGold as accentGold
import de.mireria.iptvplayer.ui.theme.AccentOrange as accentOrange
import de.mireria.iptvplayer.ui.theme.AccentTeal as accentTeal
import de.mireria.iptvplayer.ui.theme.BackgroundDark as backgroundDark
import de.mireria.iptvplayer.ui.theme.TextSecondary as textSecondary
import de.mireria.iptvplayer.ui.util.RestoreOnResumeOrWake
import de.mireria.iptvplayer.ui.util.requestFocusWhenReady

/**
 * Kategorie-Liste auf dem Splash-Hintergrund: oben eine Kopfzeile mit Titel,
 * Filter-Knopf und optionaler Suche, darunter Sonderzeilen (Favoriten, 1&1 TV,
 * Neueste, Zuletzt angesehen) und die Kategorien.
 *
 * @param isLoading               ob die Kategorien noch geladen werden
 * @param errorMessage            Fehlermeldung, null wenn keine
 * @param categories              (Kategorie-Name, Anzahl)
 * @param selectedFilter          gewählte Kategorien; außerhalb des Edit-Modus zeigt
 *                                die Liste nur diese, sofern die Auswahl nicht leer ist
 * @param editMode                ob gerade "Sichtbare Kategorien wählen" aktiv ist
 * @param onToggleEditMode        schaltet den Edit-Modus um (Filter-Knopf in der
 *                                Kopfzeile)
 * @param onToggleCategoryFilter  schaltet eine Kategorie im Filter an/aus
 * @param onClearFilter           setzt den Filter zurück
 * @param onPreselectGermany      Vorauswahl des Filters, Knopf im Edit-Modus
 * @param favoritesCount          Anzahl der Favoriten, null blendet die Zeile aus
 * @param lastSelectedCategory    zuletzt gewählte Kategorie (zum Wiederherstellen
 *                                von Scroll-Position und Fokus)
 * @param onCategorySelected      gewählter Kategorie-Name
 * @param onFavoritesSelected     öffnet die Favoriten
 * @param extraFavoritesLabels    Beschriftung je zusätzlicher Favoriten-Zeile
 * @param extraFavoritesCounts    Anzahl je Eintrag in [extraFavoritesLabels]
 *                                (für den Zähl-Badge)
 * @param onExtraFavoritesSelected öffnet die gewählte zusätzliche Favoriten-Zeile
 * @param newestCount             Anzahl der "Neuesten", null blendet die Zeile aus
 * @param onNewestSelected        öffnet "Neueste"
 * @param recentCount             Anzahl der zuletzt angesehenen Sender; die Zeile
 *                                erscheint nur bei mehr als 0
 * @param onRecentSelected        öffnet "Zuletzt angesehen"
 * @param einsUndEinsCount        Anzahl der 1&1-TV-Sender; die Zeile erscheint nur
 *                                bei mehr als 0
 * @param onEinsUndEinsSelected   öffnet "1&1 TV"
 */
@Composable
fun CategoryListScreen(
    isLoading: Boolean,
    errorMessage: String?,
    categories: List<Pair<String, Int>>,
    selectedFilter: Set<String>,
    editMode: Boolean,
    onToggleEditMode: () -> Unit,
    onToggleCategoryFilter: (String) -> Unit,
    onClearFilter: () -> Unit,
    onPreselectGermany: () -> Unit,
    favoritesCount: Int? = null,
    lastSelectedCategory: String? = null,
    onCategorySelected: (String) -> Unit,
    onFavoritesSelected: () -> Unit = {},
    extraFavoritesLabels: List<String> = emptyList(),
    extraFavoritesCounts: List<Int> = emptyList(),
    onExtraFavoritesSelected: (Int) -> Unit = {},
    newestCount: Int? = null,
    onNewestSelected: () -> Unit = {},
    recentCount: Int? = null,
    onRecentSelected: () -> Unit = {},
    einsUndEinsCount: Int? = null,
    onEinsUndEinsSelected: () -> Unit = {},
    // Suche in der Kopfzeile, nur außerhalb des Edit-Modus sichtbar.
    showSearch: Boolean = false,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    onSearchSubmit: () -> Unit = {},
    onSearchFocusChange: (Boolean) -> Unit = {},
    onHandySuche: (() -> Unit)? = null,
) {
    // Außerhalb des Edit-Modus zeigt die Liste nur die gewählten Kategorien,
    // ohne Auswahl alle.
    val visibleCategories = if (!editMode && selectedFilter.isNotEmpty()) {
        // Outside edit mode with a non-empty filter, only matching names remain and the incoming
        // order is kept. For example, categories [("A",3),("B",5)] with filter {"B"} give
        // [("B",5)]. Filter entries that match no category simply match nothing.
        categories.filter { it.first in selectedFilter }
    } else {
        // Edit mode always gets the full list so that unchecked categories can be switched back
        // on. Outside edit mode, an empty filter also means every category.
        categories
    }
    // This requester is attached to whichever row comes first in the list, and it is handed to
    // RestoreOnResumeOrWake and to the initial focus effect. remember keeps one instance across
    // recompositions, so the modifier and the focus requests refer to the same object.
    val topFocusRequester = remember { FocusRequester() }

    // Sonderzeilen über der Liste, nur außerhalb des Edit-Modus
    val showFavoritesRow = !editMode && favoritesCount != null
    // Each label gets its own row. The counts come from the separate list extraFavoritesCounts,
    // which may be shorter than the labels.
    val showExtraFavoritesRows = !editMode && extraFavoritesLabels.isNotEmpty()
    val showNewestRow = !editMode && newestCount != null
    // The favorites and newest rows appear even with a count of 0, as long as the count is
    // non-null. The recent and einsUndEins rows need a count above zero, and here a null count is
    // treated as 0.
    val showRecentRow = !editMode && (recentCount ?: 0) > 0
    val showEinsUndEinsRow = !editMode && (einsUndEinsCount ?: 0) > 0

    // Zuletzt gewählte Kategorie: dorthin scrollen und fokussieren
    val restoreFocusRequester = remember { FocusRequester() }
    // This is an index into visibleCategories, not into the lazy list. It is -1 when nothing was
    // chosen before, in edit mode, or when the remembered category is no longer visible, for
    // example because it was filtered out. A value of -1 makes the initial effect fall back to the
    // top requester.
    val restoreIndex = if (lastSelectedCategory != null && !editMode) {
        visibleCategories.indexOfFirst { it.first == lastSelectedCategory }
    } else {
        -1
    }

    // Die Sonderzeilen stehen als eigene Elemente vor den `visibleCategories`,
    // daher der Versatz beim Scrollen zum restoreIndex
    val leadingRows = (if (showFavoritesRow) 1 else 0) +
        (if (showExtraFavoritesRows) extraFavoritesLabels.size else 0) +
        (if (showNewestRow) 1 else 0) +
        (if (showRecentRow) 1 else 0) +
        (if (showEinsUndEinsRow) 1 else 0)
    // One scroll state is shared by the LazyColumn, by the resume handler that scrolls back to
    // item 0, and by the initial effect that scrolls to the restored category.
    val listState = rememberLazyListState()

    // Nach Resume/Wake: Liste nach oben scrollen und oberen Fokus wiederherstellen
    RestoreOnResumeOrWake(
        focusRequester = topFocusRequester,
        onScrollToStart = { listState.scrollToItem(0) },
    )

    // The Box stacks the content column on top of the full-size background image.
    Box(modifier = Modifier.fillMaxSize()) {
        // A null contentDescription marks the picture as decoration, so accessibility services
        // skip it.
        Image(
            painter = painterResource(id = R.drawable.bg_splash),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            // Hintergrundbild leicht abgeschwächt
            alpha = 0.75f,
        )
        
        // The header row comes first, then exactly one of the loading, error or list states fills
        // the remaining height below it.
        Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight with fill = false lets the title shrink and ellipsize only when the buttons
            // on the right need the room, rather than always claiming the free width.
            Column(modifier = Modifier.weight(1f, fill = false)) {
                Text(
                    text = if (editMode) "Sichtbare Kategorien wählen" else "Kategorien",
                    style = MaterialTheme.typography.headlineSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

                // Orangener Akzent-Balken unter der Headline
                Box(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .size(width = 40.dp, height = 3.dp)
                        .background(accentOrange),
                )
            }
            
            // The right-hand group holds the edit-mode buttons, the filter toggle, and then the
            // optional chip and search field.
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (editMode) {
                    // Vorauswahl bzw. Zurücksetzen des Filters
                    TvKnopf(onPreselectGermany) {
                        // The label is fixed text. Which categories end up selected is decided
                        // entirely by the caller's onPreselectGermany.
                        Text("Deutschland vorwählen")
                    }
                    // The reset button is offered only while at least one category is selected,
                    // since clearing an empty filter would change nothing.
                    if (selectedFilter.isNotEmpty()) {
                        TvKnopf(onClearFilter) {
                            Text("Filter zurücksetzen")
                        }
                    }
                }
                
                // This flag is updated through the fokusRahmen callback and only feeds the icon
                // tint below. It is remembered at this spot in the header's composition.
                var filterFokus by remember { mutableStateOf(false) }
                // The same button both enters and leaves edit mode. The icon and its description
                // swap between filter and check mark to show which action a click performs.
                IconButton(
                    onClick = onToggleEditMode,
                    modifier = Modifier
                        .fokusRahmen(
                            CircleShape,
                            fokusFarbe = accentGold,
                        ) { filterFokus = it }
                ) {
                    Icon(
                        imageVector = if (editMode) Icons.Filled.Check else Icons.Filled.FilterList,
                        contentDescription = if (editMode) "Fertig" else "Kategorien filtern",
                        tint = when {
                            // The focused state takes precedence: while focused, the icon uses
                            // backgroundDark whatever the filter holds. Otherwise teal marks an
                            // active filter and textSecondary marks none.
                            filterFokus -> backgroundDark
                            selectedFilter.isNotEmpty() -> accentTeal
                            else -> textSecondary
                        },
                    )
                }

                // The chip needs browse mode with search enabled and a non-null onHandySuche. A
                // null handler hides it on every screen width.
                if (showSearch && !editMode && onHandySuche != null) {
                    val tabletConfig = LocalConfiguration.current
                    // The chip appears only when the current configuration reports a width of at
                    // least 720 dp. Narrower screens get the search field alone.
                    if (tabletConfig.screenWidthDp >= 720) {
                        Spacer(Modifier.width(8.dp))
                        HandyChip(kompakt = false, onClick = onHandySuche)
                    }
                }
                // The search field appears in browse mode only. Its query lives with the caller,
                // which receives every change and the submit action.
                if (showSearch && !editMode) {
                    CollapsibleSearch(
                        searchQuery = searchQuery,
                        onSearchQueryChange = onSearchQueryChange,
                        modifier = Modifier.padding(start = 4.dp),
                        onSearchSubmit = onSearchSubmit,
                        onFocusChange = onSearchFocusChange,
                    )
                }
            }
        }

        when {
            // Loading is checked first, so while isLoading is true a non-null errorMessage is not
            // shown.
            isLoading -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            // Neither the list nor its focus effect is composed in these two states. Both
            // therefore start fresh when this when switches to the list.
            errorMessage != null -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = errorMessage, style = MaterialTheme.typography.bodyMedium)
                }
            }

            else -> {
                // Zur zuletzt gewählten Kategorie scrollen und sie fokussieren,
                // sonst die oberste Zeile fokussieren.
                LaunchedEffect(Unit) {
                    // LaunchedEffect(Unit) runs once each time this branch enters composition, for
                    // example right after loading finishes. It uses the restoreIndex and
                    // leadingRows of that moment, so later changes to lastSelectedCategory do not
                    // rerun it while the list stays on screen.
                    if (restoreIndex >= 0) {
                        // Versatz: [leadingRows] Einträge stehen vor den Kategorien,
                        // -2 lässt etwas Kontext darüber
                        listState.scrollToItem((leadingRows + restoreIndex - 2).coerceAtLeast(0))
                        // Scrolling comes first so that the target row is composed before focus is
                        // requested; an off-screen item of a lazy list has no node to focus.
                        // Example: with favorites and newest shown, leadingRows is 2, so
                        // restoreIndex 5 sits at list item 7 and the scroll goes to item 5. With
                        // leadingRows 1 and restoreIndex 0, the value -1 is clamped to 0.
                        // Without shortcut rows, category 0 carries the top requester instead.
                        requestFocusWhenReady(
                            if (restoreIndex == 0 && leadingRows == 0) topFocusRequester else restoreFocusRequester
                        )
                    } else {
                        // The top requester sits on the first shortcut row that can carry it, or
                        // on the first category when no shortcut row is shown.
                        requestFocusWhenReady(topFocusRequester)
                    }
                }

                // The list takes 37% of the width and the full height left below the header. The
                // background image stays visible beside it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth(fraction = 0.37f)
                        .fillMaxHeight(),
                    state = listState,
                    contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Shortcut rows come in this order: favorites, extra favorites, einsUndEins,
                    // newest, recent. leadingRows adds up exactly these rows, so the restore
                    // offset is correct only while both use the same conditions.
                    if (showFavoritesRow) {
                        // Fixed string keys keep each shortcut row's identity stable when other
                        // rows appear or vanish. They share one key space with the category rows,
                        // which are keyed by name, so no category may carry one of these strings
                        // as its name.
                        item(key = "favorites") {
                            // When the favorites row is shown, it always carries the top
                            // requester, because it is the first item.
                            FocusableRow(
                                onClick = onFavoritesSelected,
                                modifier = Modifier.focusRequester(topFocusRequester),
                                containerColor = accentTeal.copy(alpha = 0.18f),
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Icon(
                                            imageVector = Icons.Filled.Star,
                                            contentDescription = null,
                                            tint = accentTeal,
                                        )
                                        Text(
                                            text = "Favoriten",
                                            modifier = Modifier.padding(start = 10.dp),
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                    }
                                    // favoritesCount is non-null whenever this row is shown, so
                                    // the 0 fallback only satisfies the type.
                                    CountBadge(favoritesCount ?: 0)
                                }
                            }
                        }
                    }
                    if (showExtraFavoritesRows) {
                        // Keys are built from the position, so the first label is
                        // "extra_favorites_0". Renaming a label keeps its key, while reordering
                        // the labels moves keys between them.
                        itemsIndexed(
                            extraFavoritesLabels,
                            key = { idx, _ -> "extra_favorites_$idx" },
                        ) { idx, _ ->
                            // Erste Zeile trägt den Startfokus, wenn keine
                            // Favoriten-Zeile davor steht
                            val modifier = if (!showFavoritesRow && idx == 0) {
                                Modifier.focusRequester(topFocusRequester)
                            } else {
                                Modifier
                            }
                            // The position passed out is 1-based: the row with idx 0 calls
                            // onExtraFavoritesSelected(1), and the next row calls it with 2.
                            FocusableRow(
                                onClick = { onExtraFavoritesSelected(idx + 1) },
                                modifier = modifier,
                                containerColor = accentTeal.copy(alpha = 0.18f),
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Row(
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Icon(
                                            imageVector = Icons.Filled.Star,
                                            contentDescription = null,
                                            tint = accentTeal,
                                        )
                                        // The label is read back by index from the same list being
                                        // iterated, so the index is always in range.
                                        Text(
                                            text = extraFavoritesLabels[idx],
                                            modifier = Modifier.padding(start = 10.dp),
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                    }
                                    // getOrElse shows 0 for a missing count. With 3 labels and
                                    // only 2 counts, the third badge reads 0 instead of throwing.
                                    CountBadge(extraFavoritesCounts.getOrElse(idx) { 0 })
                                }
                            }
                        }
                    }
                    if (showEinsUndEinsRow) {
                        item(key = "einsundeins") {
                            // Startfokus, wenn keine Favoriten-Zeile davor steht
                            val modifier = if (!showFavoritesRow && !showExtraFavoritesRows) {
                                Modifier.focusRequester(topFocusRequester)
                            } else {
                                Modifier
                            }
                            // The container gets its own fixed tint, unlike the theme-based tints
                            // of the other shortcut rows.
                            FocusableRow(
                                onClick = onEinsUndEinsSelected,
                                modifier = modifier,
                                containerColor = Color(0xFF1C3FAA).copy(alpha = 0.35f),
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Icon(
                                            imageVector = Icons.Filled.Tv,
                                            contentDescription = null,
                                            tint = accentTeal,
                                        )
                                        Text(
                                            text = "1&1 TV",
                                            modifier = Modifier.padding(start = 10.dp),
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                    }
                                    // einsUndEinsCount is above zero whenever this row is shown,
                                    // so the fallback never shows.
                                    CountBadge(einsUndEinsCount ?: 0)
                                }
                            }
                        }
                    }
                    if (showNewestRow) {
                        item(key = "newest") {
                            // Startfokus, wenn keine andere Sonderzeile davor steht
                            val modifier = if (!showFavoritesRow && !showExtraFavoritesRows && !showEinsUndEinsRow) {
                                Modifier.focusRequester(topFocusRequester)
                            } else {
                                Modifier
                            }
                            FocusableRow(
                                onClick = onNewestSelected,
                                modifier = modifier,
                                containerColor = accentOrange.copy(alpha = 0.18f),
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Icon(
                                            imageVector = Icons.Filled.NewReleases,
                                            contentDescription = null,
                                            tint = accentOrange,
                                        )
                                        Text(
                                            text = "Neueste",
                                            modifier = Modifier.padding(start = 10.dp),
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                    }
                                    // newestCount is non-null here, but it may be 0, which the
                                    // badge then shows.
                                    CountBadge(newestCount ?: 0)
                                }
                            }
                        }
                    }
                    // This is the last shortcut row, directly above the categories. It is counted
                    // in leadingRows like the others.
                    if (showRecentRow) {
                        item(key = "recent") {
                            // Startfokus, wenn keine andere Sonderzeile davor steht
                            val modifier = if (!showFavoritesRow && !showExtraFavoritesRows && !showEinsUndEinsRow && !showNewestRow) {
                                Modifier.focusRequester(topFocusRequester)
                            } else {
                                Modifier
                            }
                            FocusableRow(
                                onClick = onRecentSelected,
                                modifier = modifier,
                                containerColor = accentTeal.copy(alpha = 0.14f),
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Icon(
                                            imageVector = Icons.Filled.History,
                                            contentDescription = null,
                                            tint = accentTeal,
                                        )
                                        Text(
                                            text = "Zuletzt angesehen",
                                            modifier = Modifier.padding(start = 10.dp),
                                            style = MaterialTheme.typography.titleMedium,
                                        )
                                    }
                                    CountBadge(recentCount ?: 0)
                                }
                            }
                        }
                    }
                    // Category names serve as item keys, so a name must not occur twice in the
                    // list, because LazyColumn rejects duplicate keys. The pair is destructured
                    // into the name and count shown in the row.
                    itemsIndexed(visibleCategories, key = { _, item -> item.first }) { index, (name, count) ->
                        // Startfokus nur ohne Sonderzeilen davor, sonst ggf. der
                        // Fokus zum Wiederherstellen
                        val focusRequester =
                            if (
                                index == 0 &&
                                !showFavoritesRow &&
                                !showExtraFavoritesRows &&
                                !showEinsUndEinsRow &&
                                !showNewestRow &&
                                !showRecentRow
                            ) {
                                // A category takes the top requester only when it is first and no
                                // shortcut row is shown above it.
                                topFocusRequester
                            } else if (index == restoreIndex) {
                                // The restore requester goes on the category at restoreIndex.
                                // Since restoreIndex is -1 in edit mode, no category carries it
                                // there.
                                restoreFocusRequester
                            } else {
                                null
                            }
                        // The same row either toggles the filter entry or navigates, depending on
                        // the editMode value of the current composition.
                        FocusableRow(
                            onClick = {
                                if (editMode) {
                                    onToggleCategoryFilter(name)
                                } else {
                                    onCategorySelected(name)
                                }
                            },
                            modifier = focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier,
                            containerColor = Color.Transparent,
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    text = name,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                // Edit mode replaces the count with a check mark showing
                                // membership in selectedFilter.
                                if (editMode) {
                                    val checked = name in selectedFilter
                                    // Unchecked rows keep a transparent icon rather than none. The
                                    // icon slot keeps its width, so names and marks line up in
                                    // both states.
                                    Icon(
                                        imageVector = Icons.Filled.Check,
                                        contentDescription = null,
                                        tint =
                                            if (checked) {
                                                accentTeal
                                            } else {
                                                Color.Transparent
                                            },
                                    )
                                } else {
                                    // Browse mode shows the category's count as plain text, not as
                                    // the shortcut rows' pill badge.
                                    Text(
                                        text = count.toString(),
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        }
    }
}

// Zähl-Badge der Sonderzeilen
@Composable
private fun CountBadge(count: Int) {
    // The badge draws a faint pill behind the number. It is used only by the shortcut rows.
    Box(
        modifier = Modifier
            .background(textSecondary.copy(alpha = 0.18f), CircleShape)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        // maxLines 1 and softWrap false keep large numbers on one line: 12345 widens the pill
        // instead of wrapping inside it.
        Text(
            text = count.toString(),
            style = MaterialTheme.typography.labelLarge,
            color = textSecondary,
            maxLines = 1,
            softWrap = false,
        )
    }
}
