package com.lorratec.streamz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PanelServer;

/**
 * The jobs, from the launcher activity, against the panel stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HttpServer panel;
    private String base;
    private String link;

    @Before
    public void startPanel() throws Exception {
        panel = PanelServer.start(0, Paths.get("stubs/panel.tsv"));
        base = "http://localhost:" + panel.getAddress().getPort();
        link = base + "/panel_api.php?username=demo&password=demo-pass";
        SolidIPTV.currentLoadedApiLink = null;
        SolidIPTV.globalUnlockedCategoryIdsList.clear();
    }

    @After
    public void stopPanel() {
        panel.stop(0);
    }

    @Test
    public void startShowsTheLiveCategoriesWithTheirChannelsInOrder() {
        // The channel with a category id that is not a number is left out, and the rest still load.
        MainActivity activity = start(link);
        assertEquals(Arrays.asList("News", "Sports"), tabs(activity));
        assertEquals(Arrays.asList("News 24", "World News"), channels(activity, 0));
        assertEquals(Arrays.asList("Télé Première", "Sport One"), channels(activity, 1));
    }

    @Test
    public void modesFromTheMenuKeepTheirChannels() {
        MainActivity activity = start(link);
        tabs(activity);
        choose(activity, R.id.action_movies);
        assertEquals(Arrays.asList("Movies", "No Category"), tabs(activity));
        assertEquals(Arrays.asList("Lost Film"), channels(activity, 1));
        choose(activity, R.id.action_all);
        assertEquals(Arrays.asList("News", "Sports", "Movies", "No Category"), tabs(activity));
        assertEquals(Arrays.asList("Big Movie"), channels(activity, 2));
    }

    @Test
    public void loadErrorsShowWhatWentWrong() throws Exception {
        MainActivity failed = start(base + "/missing");
        waitUntil(() -> "Error Fetching Data".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil(() -> section(failed) == null);
        // The link that failed is fetched again when it is opened again.
        start(base + "/missing");
        waitUntil(() -> ShadowToast.shownToastCount() == 2);

        MainActivity refused = start(base + "/panel_api.php?username=demo&password=wrong");
        waitUntil(() -> section(refused).getView().findViewById(R.id.textview_1).getVisibility() == View.VISIBLE);
        TextView tvError = (TextView) section(refused).getView().findViewById(R.id.textview_1);
        assertTrue(tvError.getText().toString().startsWith("No channels available!"));
        assertEquals(0, tabLayout(refused).getTabCount());

        AtomicInteger notJsonRequests = new AtomicInteger();
        HttpServer notJson = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        notJson.createContext("/", exchange -> {
            notJsonRequests.incrementAndGet();
            byte[] body = "<html>down</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notJson.start();
        try {
            MainActivity broken = start("http://localhost:" + notJson.getAddress().getPort() + "/");
            waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, tabLayout(broken).getTabCount());
            start("http://localhost:" + notJson.getAddress().getPort() + "/");
            waitUntil(() -> notJsonRequests.get() == 2);
        } finally {
            notJson.stop(0);
        }
    }

    @Test
    public void gridAndListShowTheLoadedSectionAgain() {
        MainActivity activity = start(link);
        tabs(activity);
        AtomicInteger requests = new AtomicInteger();
        SolidIPTV.globalRequestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                requests.incrementAndGet();
            }
        });
        Menu menu = shadowOf(activity).getOptionsMenu();

        choose(activity, R.id.action_list);
        assertEquals(Arrays.asList("News 24", "World News"), channels(activity, 0));
        View page = page(activity, 0).getView();
        assertEquals(View.GONE, page.findViewById(R.id.gridview_channels).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.listview_channels).getVisibility());
        assertTrue(menu.findItem(R.id.action_list).isChecked());
        assertEquals(R.drawable.ic_list_selector,
                shadowOf(menu.findItem(R.id.action_layout).getIcon()).getCreatedFromResId());

        choose(activity, R.id.action_grid);
        assertEquals(Arrays.asList("News 24", "World News"), channels(activity, 0));
        assertEquals(View.VISIBLE, page(activity, 0).getView().findViewById(R.id.gridview_channels).getVisibility());
        assertTrue(menu.findItem(R.id.action_grid).isChecked());
        assertEquals(R.drawable.ic_apps_selector,
                shadowOf(menu.findItem(R.id.action_layout).getIcon()).getCreatedFromResId());
        assertEquals(0, requests.get());
    }

    @Test
    public void searchSuggestsAndListsMatchingChannels() {
        MainActivity activity = start(link);
        tabs(activity);
        SearchView searchView = searchView(activity);
        searchView.setQuery("NEW", false);
        assertEquals(Arrays.asList("News 24", "World News"), suggestions(searchView));
        searchView.setQuery("sp", false);
        assertEquals(Arrays.asList("News 24", "World News"), suggestions(searchView));

        searchView.setQuery("new", true);
        assertEquals(Arrays.asList("News 24", "World News"), results(activity));
        back(activity);

        searchView = searchView(activity);
        searchView.setQuery("xyz", true);
        assertEquals(Collections.emptyList(), results(activity));
        back(activity);

        searchView = searchView(activity);
        searchView.setQuery("TÉL", false);
        assertEquals(Arrays.asList("Télé Première"), suggestions(searchView));
        AutoCompleteTextView box = (AutoCompleteTextView)
                searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(Arrays.asList("Télé Première"), results(activity));
    }

    @Test
    public void tappingAChannelOpensItsStream() {
        MainActivity activity = start(link);
        tabs(activity);
        tap(activity, 0, 1);
        assertStarted(activity, base + "/live/demo/demo-pass/102.ts");

        choose(activity, R.id.action_movies);
        tabs(activity);
        tap(activity, 0, 0);
        assertStarted(activity, base + "/movie/demo/demo-pass/206.mp4");

        // Back shows the live section again, and a tap there still opens its stream.
        back(activity);
        assertEquals(Arrays.asList("News", "Sports"), tabs(activity));
        tap(activity, 0, 1);
        assertStarted(activity, base + "/live/demo/demo-pass/102.ts");
    }

    @Test
    public void longPressAddsAndRemovesAFavourite() {
        MainActivity activity = start(link);
        tabs(activity);
        String key = activity.getString(R.string.key_favourite_channel_ids);

        answer(longPress(activity, 1), "Add To Favourites", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(key));
        answer(longPress(activity, 1), "Add To Favourites", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singleton("102"),
                PreferenceManager.getDefaultSharedPreferences(activity).getStringSet(key, null));
        assertEquals(View.VISIBLE, item(activity, 1).findViewById(R.id.imageview_favourite).getVisibility());
        assertEquals(View.GONE, item(activity, 0).findViewById(R.id.imageview_favourite).getVisibility());

        answer(longPress(activity, 1), "Remove From Favourites", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.emptySet(),
                PreferenceManager.getDefaultSharedPreferences(activity).getStringSet(key, null));
        assertEquals(View.GONE, item(activity, 1).findViewById(R.id.imageview_favourite).getVisibility());
    }

    @Test
    public void aLockedCategoryShowsNoChannelsUntilUnlocked() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("key_category_lock", Collections.singleton("7")).commit();
        MainActivity activity = start(link);
        tabs(activity);
        View locked = page(activity, 1).getView();
        assertEquals(View.GONE, locked.findViewById(R.id.gridview_channels).getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.listview_channels).getVisibility());
        assertEquals(View.VISIBLE, page(activity, 0).getView().findViewById(R.id.gridview_channels).getVisibility());

        SolidIPTV.globalUnlockedCategoryIdsList.add(7);
        MainActivity unlocked = start(link);
        tabs(unlocked);
        assertEquals(View.VISIBLE, page(unlocked, 1).getView().findViewById(R.id.gridview_channels).getVisibility());
    }

    private MainActivity start(String apiLink) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_api_link", apiLink).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    private static SectionFragment section(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        return fragment instanceof SectionFragment ? (SectionFragment) fragment : null;
    }

    private static TabLayout tabLayout(MainActivity activity) {
        return (TabLayout) section(activity).getView().findViewById(R.id.tabs);
    }

    /** The section's tab titles, once it has any. */
    private static List<String> tabs(MainActivity activity) {
        waitUntil(() -> section(activity) != null && section(activity).getView() != null
                && tabLayout(activity).getTabCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout(activity).getTabCount(); i++) {
            titles.add(tabLayout(activity).getTabAt(i).getText().toString());
        }
        return titles;
    }

    private static SectionFragment.PlaceholderFragment page(MainActivity activity, int tab) {
        ((ViewPager) section(activity).getView().findViewById(R.id.container)).setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : section(activity).getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.getArguments().getInt("section_number") == tab) {
                return (SectionFragment.PlaceholderFragment) fragment;
            }
        }
        throw new AssertionError("no page " + tab);
    }

    /** The shown grid or list of the tab. */
    private static AdapterView<?> channelsView(MainActivity activity, int tab) {
        View page = page(activity, tab).getView();
        View grid = page.findViewById(R.id.gridview_channels);
        return (AdapterView<?>) (grid.getVisibility() == View.VISIBLE ? grid : page.findViewById(R.id.listview_channels));
    }

    private static List<String> channels(MainActivity activity, int tab) {
        tabs(activity);
        return names(channelsView(activity, tab));
    }

    private static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(((Channel) view.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void choose(MainActivity activity, int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SearchView searchView(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search).getActionView();
    }

    private static List<String> suggestions(SearchView searchView) {
        Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        List<String> names = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            names.add(cursor.getString(1));
        }
        return names;
    }

    private static List<String> results(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        SearchResultsFragment fragment = (SearchResultsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        return names((AdapterView<?>) fragment.getView().findViewById(R.id.listview_search_results));
    }

    private static void back(MainActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        tabs(activity);
    }

    private static View item(MainActivity activity, int position) {
        AdapterView<?> grid = channelsView(activity, 0);
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private static void tap(MainActivity activity, int tab, int position) {
        AdapterView<?> grid = channelsView(activity, tab);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private void assertStarted(MainActivity activity, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertEquals("video/*", intent.getType());
    }

    private static AlertDialog longPress(MainActivity activity, int position) {
        assertTrue(item(activity, position).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(AlertDialog dialog, String title, int button) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
