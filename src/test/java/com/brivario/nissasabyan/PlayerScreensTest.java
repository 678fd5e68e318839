/*
 * Runs the same checks on each of the three player screens, with one run per screen class. Each
 * row also names the field where that screen records a source it could not play, and the text its
 * long-press shows for the web item. A test starts its screen through start(), which builds the
 * activity and drains the services it asks for with Host.runStartedServices. That way the playlist
 * load, expand and save have finished and their broadcasts have reached the screen before any
 * assertion. The shared controller field is destroyed in destroy(), so every test must set it,
 * either through start() or spanCountOfWideGrid().
 */
package com.brivario.nissasabyan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The three player screens, each with its own playlist manager and callbacks (res/values/arrays.xml). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * Source of the first grid item: tapping it must start AudioService with this URI, and on the
     * third screen its long-press info is this URL itself.
     */
    private static final String URL = "http://www.example.com/audio/morning_theme.mp3";
    /**
     * Path of the second grid item; the track info test registers fake metadata and a failure
     * under this exact path.
     */
    private static final String FILE = "/sdcard/Music/evening_theme.mp3";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives the activity class, the declared field name read reflectively after a
        // tap, and the line shown under the title when the web item is long-pressed.
        return asList(new Object[][] {
                {Audioplayer_1585695310_1b86b6680e.class, "unavailableAudioId", "Streamed from the web"},
                {Audioplayer_1585695323_65eb353769.class, "resolveErrorMessage", "Streamed from the web"},
                {Audioplayer_1585695336_fa75b952fb.class, "errorSource", URL}});
    }

    private final Class<? extends PlayerActivity> type;
    private final String errorField;
    private final String remoteInfo;
    /**
     * Set by start() or spanCountOfWideGrid() and destroyed after every test; the first test
     * replaces it once, and only the last controller is destroyed here.
     */
    private ActivityController<? extends PlayerActivity> controller;

    public PlayerScreensTest(Class<? extends PlayerActivity> type, String errorField, String remoteInfo) {
        this.type = type;
        this.errorField = errorField;
        this.remoteInfo = remoteInfo;
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /** Starts the screen and runs the services it starts; returns their actions, prefix dropped. */
    private List<String> start() throws Exception {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the started services are drained.
        controller = Robolectric.buildActivity(type).setup();
        List<String> actions = new ArrayList<>();
        for (String action : Host.runStartedServices()) {
            // Keeps only the part after the last dot: an action "a.b.LOAD" gives "LOAD", and one
            // with no dot is kept whole because lastIndexOf gives -1.
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return actions;
    }

    private RecyclerView grid() {
        // Looked up on each call because a test can replace the controller and so the activity.
        return controller.get().findViewById(R.id.grid);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Only cells the RecyclerView has laid out are children, and each is cast to TextView, so
        // this lists visible cells in layout order.
        for (int i = 0; i < grid().getChildCount(); i++) {
            titles.add(((TextView) grid().getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void expandsAndSavesOnFreshInstallThenLoadsTheSavedFile() throws Exception {
        assertEquals(asList("LOAD", "EXPAND"), start());
        assertEquals(asList("Morning Theme", "Evening Theme"), titles());
        // Destroying the screen and clearing its playlist leaves nothing in memory, so the next
        // start must read the file the first start saved, and only LOAD is expected.
        controller.destroy();
        controller.get().setPlaylist(null);
        assertEquals(asList("LOAD"), start());
        assertEquals(asList("Morning Theme", "Evening Theme"), titles());
    }

    @Test
    public void tapPlaysUrlItemAndRecordsMissingFile() throws Exception {
        start();
        grid().getChildAt(0).performClick();
        // start() already drained the services the screen asked for, so the next started service
        // is the one the tap asked for.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(Uri.parse(URL), play.getData());
        grid().getChildAt(1).performClick();
        // Tapping the file item leaves its path in the screen's error field and starts no service.
        assertEquals(FILE, type.getDeclaredField(errorField).get(controller.get()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** Long-presses a cell and waits until the loading dialog is removed; returns the latest dialog's text. */
    private String longPress(int position) throws Exception {
        grid().getChildAt(position).performLongClick();
        // The long-press must first show dialog id 3, the loading dialog, which is removed once
        // the info has been fetched.
        assertEquals(3, (int) shadowOf(controller.get()).getLastShownDialogId());
        // Robolectric's removeDialog forgets the dialog without dismissing it, so this waits on the id.
        Host.idleUntil(() -> shadowOf(controller.get()).getDialogById(3) == null);
        // String.valueOf turns a missing message into the text "null" instead of throwing, so the
        // caller's assertion reports it.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void longPressShowsTrackInfo() throws Exception {
        start();
        // The shadow retriever returns these values only when its data source is this same path.
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue Album");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        String info = longPress(1);
        assertTrue(info, info.startsWith("Evening Theme\nArtist: Ann Artist\nAlbum: Blue Album\n"));
        // Either the year or the genre line is accepted; the assertion does not need both.
        assertTrue(info, info.contains("Year: 1999") || info.contains("Genre: Jazz"));
        // A long-press also sets the screen title to the pressed track's title.
        assertEquals("Evening Theme", controller.get().getTitle().toString());

        assertEquals("Morning Theme\n" + remoteInfo, longPress(0));
        assertEquals("Morning Theme", controller.get().getTitle().toString());

        // From here on, setting this path as the data source throws, and the screen must answer
        // with a toast instead of an info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE), new IllegalArgumentException());
        longPress(1);
        assertEquals("Unable to get track information", ShadowToast.getTextOfLatestToast());
    }

    /** The grid is made twice as wide as the screen, so that the width search finds 4 columns. */
    private int spanCountOfWideGrid() {
        // create() alone leaves the grid unlaid out, so its width can be changed before the first
        // layout.
        controller = Robolectric.buildActivity(type).create();
        // Twice the screen width; the two span tests expect 4 columns on the xlarge configuration
        // and 2 under the default one.
        grid().getLayoutParams().width = 2 * DeviceUtils.getScreenWidth(controller.get());
        controller.start().postCreate(null).resume().visible();
        // Read after resume and visible, so any span change made on the first layout is already
        // applied.
        return ((GridLayoutManager) grid().getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge")
    public void tabletSearchesSpanCountAfterFirstLayout() {
        assertEquals(4, spanCountOfWideGrid());
    }

    @Test
    public void phoneKeepsSpanCount() {
        // Under Robolectric's default qualifiers, the wide grid still keeps 2 columns.
        assertEquals(2, spanCountOfWideGrid());
    }
}
