/*
 * Drives the list screens (popular, latest, categories, a category's applications and search)
 * against the catalogue that loadTheCatalogue loads before every test. Screens are started from
 * action intents with Host.start. Their lists are laid out by Store.list so that rows exist, and
 * rows are read as "name;" strings by Store.names. A click that opens another screen is followed
 * either with Host.startNext, which builds that screen, or with Store.nextStarted, which only
 * inspects the intent.
 */
package com.ralvovan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ralvovan.androidclient.utils.ButtonUtils;
import com.ralvovan.androidclient.utils.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    @Before
    public void loadTheCatalogue() throws Exception {
        // Store.loaded installs the app and settles its UpdateService, so the catalogue is in the
        // providers before any screen opens.
        Store.loaded();
    }

    @Test
    public void popularListsTheMostDownloadedFirstAndOpensAnApp() throws Exception {
        final PopularActivity popular = Host.start(new Intent(AbstractRalvoVanActivity.START_CHART_ACTION));
        final ListView list = Store.list(popular);
        // Chart rows carry a "#n - " rank prefix, and their order is the download ranking, unlike
        // the release order checked in newListsTheLatestReleasesFirst.
        assertEquals("#1 - Pocket Torch;#2 - Star Runner;#3 - Block Drop;#4 - Tune Box;#5 - Unit Converter;"
                + "#6 - Task Notes;#7 - Word Maze;", Store.names(list));
        // getChildAt only finds rows because Store.list has measured and laid the list out at 480
        // by 2000 pixels, tall enough for all seven.
        final View first = list.getChildAt(0);
        assertEquals("Northwind Apps", Store.text(first, R.id.publisher));
        // The last argument is the allowed delta, so the rating must be exactly 3.
        assertEquals(3.0f, ((RatingBar) first.findViewById(R.id.rating)).getRating(), 0);
        // On the chart screen its own popular button is gone while latest stays visible.
        assertEquals(View.GONE, popular.findViewById(R.id.popularButton).getVisibility());
        assertEquals(View.VISIBLE, popular.findViewById(R.id.latestButton).getVisibility());

        // The click passes row 0's view, its position and the adapter's item id, which together
        // open the details screen of that app.
        list.performItemClick(first, 0, list.getItemIdAtPosition(0));
        final ViewAppActivity details = Host.startNext();
        assertEquals("Pocket Torch", ((TextView) details.findViewById(R.id.appName)).getText().toString());
    }

    @Test
    public void newListsTheLatestReleasesFirst() throws Exception {
        final LatestActivity latest = Host.start(new Intent(AbstractRalvoVanActivity.START_NEW_ACTION));
        // Only the first four rows are fixed, so later rows may come in any order.
        assertTrue(Store.names(Store.list(latest)).startsWith("Pocket Torch;Word Maze;Task Notes;Block Drop;"));
        assertEquals(View.GONE, latest.findViewById(R.id.latestButton).getVisibility());
        latest.findViewById(R.id.popularButton).performClick();
        assertEquals(AbstractRalvoVanActivity.START_CHART_ACTION, Store.nextStarted().getAction());
        // The popular button starts the chart action and finishes the latest screen, so the two
        // screens do not stay stacked.
        assertTrue(latest.isFinishing());
    }

    @Test
    public void categoriesExpandToSubcategoriesThatOpenTheirApplications() throws Exception {
        final CategoryActivity categories = Host.start(new Intent(AbstractRalvoVanActivity.START_CATEGORIES_ACTION));
        final ExpandableListView list = (ExpandableListView) categories.findViewById(R.id.application_list);
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group labels end with a count in parentheses, and children of group 0 are subcategories
        // that carry their own counts.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Games (3)", ((TextView) adapter.getGroupView(0, false, null, list)).getText().toString());
        assertEquals("Tools (3)", ((TextView) adapter.getGroupView(2, false, null, list)).getText().toString());
        // getChildView with a null convertView builds a fresh row, which is used below as the
        // clicked view.
        final View puzzle = adapter.getChildView(0, 1, false, null, list);
        assertEquals("Puzzle (2)", ((TextView) puzzle).getText().toString());

        // The group is expanded first, because a child only has a flat list position while its
        // group is open.
        list.expandGroup(0);
        // getPackedPositionForChild(0, 1) packs group 0, child 1, and getFlatListPosition turns
        // that into the row index the click needs.
        list.performItemClick(puzzle, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)),
                adapter.getChildId(0, 1));
        list.collapseGroup(0);
        // Collapsing the group after the click must not close any of the screen's managed cursors.
        for (final Cursor managed : shadowOf(categories).getManagedCursors()) {
            assertFalse(managed.isClosed());
        }
        final CategoryApplicationsActivity apps = Host.startNext();
        assertEquals("Games :: Puzzle", ((TextView) apps.findViewById(R.id.categoryName)).getText().toString());
        assertEquals("Block Drop;Word Maze;", Store.names(Store.list(apps)));
        // The opened subcategory is stored in preferences as id 11, and that stored id is what the
        // start without a category falls back on.
        assertEquals(11, new PreferencesUtil(apps).getCurrentCategory());

        // Opened again without a category, it shows the remembered one.
        final CategoryApplicationsActivity again = Host.start(new Intent(AbstractRalvoVanActivity.START_CATEGORY_ACTION));
        assertEquals("Games :: Puzzle", ((TextView) again.findViewById(R.id.categoryName)).getText().toString());
    }

    @Test
    public void theSearchBarFindsAppsByNameOrDescription() throws Exception {
        final PopularActivity popular = Host.start(new Intent(AbstractRalvoVanActivity.START_CHART_ACTION));
        // The search button reveals the search bar, the term goes into searchField, and
        // searchFindButton sends it.
        popular.findViewById(R.id.searchButton).performClick();
        assertEquals(View.VISIBLE, popular.findViewById(R.id.searchBar).getVisibility());
        ((EditText) popular.findViewById(R.id.searchField)).setText("notes");
        popular.findViewById(R.id.searchFindButton).performClick();

        final SearchActivity search = Host.startNext();
        assertEquals("Task Notes;", Store.names(Store.list(search)));
    }

    @Test
    public void aSearchBarWithoutItsToggleButtonStillSearches() {
        // A plain Activity showing only the search_bar layout has no searchButton toggle, yet its
        // find button must still start a search that carries the typed term in the searchTerm
        // extra.
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(R.layout.search_bar);
        ButtonUtils.configureButtons(screen, 0);
        ((EditText) screen.findViewById(R.id.searchField)).setText("notes");
        screen.findViewById(R.id.searchFindButton).performClick();
        assertEquals("notes", Store.nextStarted().getStringExtra("searchTerm"));
    }

    @Test
    public void aBlankSearchFallsBackToTheLastOne() throws Exception {
        // The last search string is stored first, so that a term of only spaces falls back to it.
        new PreferencesUtil(Host.app()).setLastSearchString("torch");
        final SearchActivity search = Host.start(new Intent(AbstractRalvoVanActivity.START_SEARCH_ACTION)
                .putExtra("searchTerm", "  "));
        // The field shows the fallback term, and the list holds the result of searching with it.
        assertEquals("torch", ((EditText) search.findViewById(R.id.searchField)).getText().toString());
        assertEquals("Pocket Torch;", Store.names(Store.list(search)));
    }

    @Test
    public void searchTellsOfAnEmptyTermAndOfNoResults() throws Exception {
        final SearchActivity search = Host.start(new Intent(AbstractRalvoVanActivity.START_SEARCH_ACTION));
        final EditText field = (EditText) search.findViewById(R.id.searchField);
        // An empty field gives the search_empty_main dialog instead of a search.
        field.setText("");
        search.findViewById(R.id.searchFindButton).performClick();
        // getLatestAlertDialog gives the most recently shown dialog, so it is read right after
        // each click.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(search.getText(R.string.search_empty_main), shadowOf(dialog).getMessage());

        field.setText("zebra");
        search.findViewById(R.id.searchFindButton).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(search.getText(R.string.search_nothing_found), shadowOf(dialog).getMessage());
        // A term with no match shows the nothing-found dialog and leaves the list with no rows.
        assertEquals(0, ((ViewGroup) Store.list(search)).getChildCount());
    }
}
