/*
 * Drives the four playlist manager variants through load, expand, save, cancel and the status
 * queries. The variant's own members are reached only by reflection: its prefix getter, its static
 * get/set pair for the current playlist and its status reader. setUp registers one receiver for
 * the five broadcast actions under the variant prefix and clears the current playlist; tearDown
 * undoes both. Each run() feeds a fresh service instance an optional cancel intent and then one
 * work intent, then idles the main looper so the posted broadcasts arrive. received() then drains
 * what arrived, and receivedStatus() reads the STATUS extra of the first of those broadcasts.
 */
package com.brivario.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The four playlist managers are one service in four variants: each runs the same paths here,
 * through its own intents, prefix and static accessors.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one literal prefix for every variant, while actions and broadcasts use
     * the variant's own prefix.
     */
    private static final String EXTRA = "com.brivario.nissasabyan.PlaylistManager.extra.";
    /**
     * A name in the app's private files directory; getFileStreamPath gives the path the assertions
     * check for existence.
     */
    private static final String FILE = "playlist.json";

    @Parameters(name = "{0}")
    public static List<Object[]> variants() {
        // Each row gives the class name stem, the static prefix getter, the suffix that names the
        // static get/set pair for the current playlist, and the status reader's name.
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1585695183_46cb2b9f23", "getIntentPrefix", "CurrentPlaylist", "readStatus"},
                {"Audioplayer_1585695310_1b86b6680e", "getActionPrefix", "LoadedPlaylist", "readStatus"},
                {"Audioplayer_1585695323_65eb353769", "getPackagePrefix", "LastPlaylist", "getStoredStatus"},
                {"Audioplayer_1585695336_fa75b952fb", "getPrefix", "CurrentPlaylist", "readStatus"},
        });
    }

    private final Class<?> managerClass;
    private final String prefixGetter;
    private final String playlistAccessor;
    private final String statusReader;

    /**
     * The same application context registers the receiver, builds the intents, and is the argument
     * to every status query.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver and emptied by received().
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Actions are built as prefix + "action.X" and broadcasts as prefix + "broadcast.X".
     */
    private String prefix;
    /**
     * A copy kept after received() clears the list, so receivedStatus() can still read the first
     * intent's extras.
     */
    private List<Intent> lastReceived;

    public PlaylistManagerTest(String name, String prefixGetter, String playlistAccessor, String statusReader)
            throws ClassNotFoundException {
        this.managerClass = Class.forName("com.brivario.nissasabyan." + name + "_PlaylistManager");
        this.prefixGetter = prefixGetter;
        this.playlistAccessor = playlistAccessor;
        this.statusReader = statusReader;
    }

    @Before
    public void setUp() throws Exception {
        // Called with no arguments, so this looks up a static method that takes no parameters.
        prefix = (String) call(prefixGetter);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // IntentFilter.match fails when the intent carries a category the filter lacks, so this
        // lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The current playlist is static on the manager class, so each test clears it before
        // starting.
        setCurrent(null);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        setCurrent(null);
    }

    @Test
    public void expandSavesAndLoadBringsTheItemsBack() throws Exception {
        // A seed playlist with only an id and a name; the expansion fills its items from the
        // resource arrays the expand intent names.
        setCurrent(new Playlist.PlaylistExpander("seed", "Seed").build());

        // With SAVE_AFTER_EXPANDING set, one run first expands and then saves, and the two
        // broadcasts arrive in that order.
        run(null, expandIntent(FILE));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertTrue(context.getFileStreamPath(FILE).exists());
        Playlist expanded = current();
        assertEquals("seed", expanded.id);
        assertEquals(titles(), itemTitles(expanded));
        // The expanded playlist is also handed to AudioService as the very same object.
        assertSame(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, status());

        setCurrent(null);
        run(null, loadIntent(FILE));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        assertEquals("Seed", current().name);
        assertEquals(titles(), itemTitles(current()));
        // A playlist read back from the file reports FRESH, whereas one just expanded and saved
        // reports SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void expandWithoutSeedIsAnError() throws Exception {
        // No seed was set, so the expansion fails with ERROR_EXPANDING and writes no file.
        run(null, expandIntent(FILE));
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("ERROR_EXPANDING", receivedStatus());
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadReportsMissingEmptyAndStaleFiles() throws Exception {
        // A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, whereas an empty file
        // name below is an ERROR with ERROR_LOADING.
        run(null, loadIntent("missing.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        assertEquals("NOT_FOUND", receivedStatus());

        run(null, loadIntent(""));
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("ERROR_LOADING", receivedStatus());

        setCurrent(new Playlist.PlaylistExpander("seed", "Seed").build());
        run(null, expandIntent(FILE));
        // Discards the expand and save broadcasts so the next check sees only the load.
        received();
        setCurrent(null);
        // The file is at least 5 ms old at the load, which exceeds the 1 ms MAX_AGE given next, so
        // the load reports STALE and sets no current playlist.
        Thread.sleep(5);
        run(null, loadIntent(FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        assertEquals("STALE", receivedStatus());
        assertNull(current());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNeedsAFileName() throws Exception {
        setCurrent(new Playlist.PlaylistExpander("seed", "Seed").build());
        // A save needs the FILENAME extra; the same intent without it fails below with
        // ERROR_SAVING.
        run(null, new Intent(prefix + "action.SAVE", null, context, managerClass).putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), received());
        assertTrue(context.getFileStreamPath(FILE).exists());

        run(null, new Intent(prefix + "action.SAVE", null, context, managerClass));
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("ERROR_SAVING", receivedStatus());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() throws Exception {
        setCurrent(new Playlist.PlaylistExpander("seed", "Seed").build());
        Intent cancel = new Intent(prefix + "action.CANCEL", null, context, managerClass);

        // The cancel goes through the same instance's onStartCommand before the work, so the load
        // ends as an ERROR with CANCELLED_LOADING.
        run(cancel, loadIntent(FILE));
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("CANCELLED_LOADING", receivedStatus());

        run(cancel, expandIntent(FILE));
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", receivedStatus());
        // A cancelled expansion writes no file, although it was asked to save afterwards.
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() throws Exception {
        // With nothing stored yet, the reader reports UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // The preferences file is named by the prefix without its last character, so a prefix "p."
        // gives "p".
        String prefs = prefix.substring(0, prefix.length() - 1);
        // isLoadingOrExpanding, isExpanding, isSavingOrExpanding for each stored status
        Object[][] expected = {
                {PlaylistStatus.LOADING, true, false, false},
                {PlaylistStatus.EXPANDING, true, true, true},
                {PlaylistStatus.SAVING, false, false, true},
                {PlaylistStatus.SAVED, false, false, false},
        };
        for (Object[] row : expected) {
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit()
                    .putString("STATUS", ((PlaylistStatus) row[0]).name()).commit();
            assertEquals(row[0], status());
            // In the table, EXPANDING counts as both loading and saving, and SAVED counts as
            // neither.
            assertEquals(row[0] + " loading", row[1], call("isLoadingOrExpanding", context));
            assertEquals(row[0] + " expanding", row[2], call("isExpanding", context));
            assertEquals(row[0] + " saving", row[3], call("isSavingOrExpanding", context));
        }
    }

    /** Plays the system's part: a new service instance takes the cancel (if any), then the work. */
    private void run(Intent cancel, Intent work) throws Exception {
        // Only create() is run: the manager is never started through the system path, so its
        // intents reach it only through the calls below.
        IntentService service = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class)).create().get();
        if (cancel != null) {
            service.onStartCommand(cancel, 0, 1);
        }
        Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Calling onHandleIntent directly runs the work on the test thread, so it has finished
        // when invoke returns.
        handle.invoke(service, work);
        // Delivers the broadcasts the work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent loadIntent(String filename) throws Exception {
        Method create = managerClass.getDeclaredMethod("createLoadIntent", Context.class, String.class);
        create.setAccessible(true);
        return (Intent) create.invoke(null, context, filename);
    }

    private Intent expandIntent(String filename) {
        return new Intent(prefix + "action.EXPAND", null, context, managerClass)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** The short names of the broadcasts received since the last call; their intents stay in lastReceived. */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the variant prefix and "broadcast.", so prefix + "broadcast.ERROR" gives
            // "ERROR".
            names.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        lastReceived = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return names;
    }

    private String receivedStatus() {
        // Only the first broadcast of the last drain is read; if none arrived, get(0) throws.
        return lastReceived.get(0).getStringExtra(EXTRA + "STATUS");
    }

    private List<String> titles() {
        // The expected titles come from the same array resource that the expand intent names.
        return Arrays.asList(context.getResources().getStringArray(R.array.playlist_titles));
    }

    private static List<String> itemTitles(Playlist playlist) {
        List<String> names = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            names.add(item.title);
        }
        return names;
    }

    private Playlist current() throws Exception {
        // With the accessor "CurrentPlaylist", this calls the static getCurrentPlaylist().
        return (Playlist) call("get" + playlistAccessor);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        Method set = managerClass.getDeclaredMethod("set" + playlistAccessor, Playlist.class);
        set.setAccessible(true);
        // The null target works because the setter is static.
        set.invoke(null, playlist);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call(statusReader, context);
    }

    private Object call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // Every parameter is declared as ContextWrapper, so only static methods of that exact
        // signature are found; the application context is passed as such a wrapper.
        Arrays.fill(types, ContextWrapper.class);
        Method method = managerClass.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
