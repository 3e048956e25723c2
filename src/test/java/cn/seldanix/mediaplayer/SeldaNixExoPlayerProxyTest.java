/*
 * Drives the MediaPlayer-style player against a loopback HTTP server that serves a three-segment
 * HLS media playlist and a master playlist, recording each listener callback as a label in a
 * shared list. Tests advance Robolectric's main looper clock and poll that list. prepareAsync
 * should yield prepared; start should yield seekComplete after a 1000 ms buffer, and so should a
 * seek; running past the end should yield completion. Other tests cover unknown durations and the
 * mp4 path, an unreadable playlist, prepare with no data source, and calls made after release.
 * setUp builds a new player and server for every test, and tearDown releases both.
 */
package cn.seldanix.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The ExoPlayer-backed player driven through its MediaPlayer-style calls. */
@RunWith(RobolectricTestRunner.class)
public class SeldaNixExoPlayerProxyTest {
    /**
     * The segments last 4.0 + 4.0 + 2.5 seconds, which is the 10500 ms duration expected below;
     * ENDLIST closes the playlist.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n"
            + "#EXTINF:4.0,\nseg1.ts\n#EXTINF:2.5,\nseg2.ts\n#EXT-X-ENDLIST\n";
    /**
     * Its single variant is index.m3u8, with an audio rendition in group "a"; the test expects a
     * duration of 0 for it.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"en\",URI=\"audio.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"a\"\nindex.m3u8\n";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks can be added from loading and playback threads while the test reads the list,
     * hence the copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private HttpServer server;
    private String base;
    private SeldaNixExoPlayerProxy player;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/video/index.m3u8", MEDIA);
        serve("/video/master.m3u8", MASTER);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        player = new SeldaNixExoPlayerProxy();
        // Each listener appends a fixed label, so tests check order by index; the error label
        // carries what and extra.
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnSeekCompleteListener(mp -> events.add("seekComplete"));
        player.setOnCompletionListener(mp -> events.add("completion"));
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + what + " " + extra));
    }

    @After
    public void tearDown() {
        player.release();
        server.stop(0);
    }

    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is taken from the UTF-8 bytes, not the string, so the declared length
            // matches the body.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** Runs the main looper until the event count is reached; loading and playback run on their own threads. */
    private void awaitEvents(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; the exact-count assert then also fails on extra
        // events.
        for (int i = 0; i < 500 && events.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, events.size());
    }

    private void advance(long ms) {
        // idleFor moves the paused main-looper clock and runs tasks that fall due, and player
        // positions follow that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsAnHlsPlaylistToItsEnd() throws Exception {
        player.setDataSource(context, Uri.parse(base + "/video/index.m3u8"));
        player.prepareAsync();
        awaitEvents(1);
        assertEquals("prepared", events.get(0));
        assertEquals(10500, player.getDuration());
        assertFalse(player.isPlaying());

        player.start();
        // isPlaying turns true at start, before the buffer time has passed.
        assertTrue(player.isPlaying());
        advance(1000); // the 1000 ms buffered before playback starts
        awaitEvents(2);
        assertEquals("seekComplete", events.get(1));
        advance(3000);
        // The position counts only from the end of the buffer, so 3000 ms of clock gives 3000.
        assertEquals(3000, player.getCurrentPosition());

        player.seekTo(9000);
        advance(1000);
        awaitEvents(3);
        assertEquals("seekComplete", events.get(2));
        // The 1000 ms of buffering after the seek does not move the position off 9000.
        assertEquals(9000, player.getCurrentPosition());

        advance(4000); // past the end at 10500
        awaitEvents(4);
        assertEquals("completion", events.get(3));
        // 9000 + 4000 would be 13000, but the position stops at the 10500 duration.
        assertEquals(10500, player.getCurrentPosition());
    }

    @Test
    public void unknownDurationsPlayOnAndMp4TakesTheExtractorBuilder() throws Exception {
        player.setDataSource(context, Uri.parse(base + "/video/master.m3u8"));
        player.prepareAsync();
        awaitEvents(1);
        // The master playlist reports a duration of 0.
        assertEquals(0, player.getDuration());

        // The same player takes a new source and prepares again without a release in between.
        player.setDataSource(context, Uri.parse(base + "/video/movie.mp4"));
        player.prepareAsync();
        // The log is checked before the looper runs, so the builder must be chosen inside
        // prepareAsync itself.
        assertTrue(logged("create renderer builder: ExtractorRendererBuilder"));
        awaitEvents(2);
        assertEquals("prepared", events.get(1));
        assertEquals(0, player.getDuration());
        player.start();
        advance(1000);
        awaitEvents(3);
        advance(60000);
        // With no known duration to stop at, the position keeps running with the clock up to
        // 60000.
        assertEquals(60000, player.getCurrentPosition());
    }

    @Test
    public void aPlaylistThatCannotBeReadIsReportedAsMalformed() throws Exception {
        player.setDataSource(context, Uri.parse(base + "/video/missing.m3u8"));
        player.prepareAsync();
        awaitEvents(1);
        // A failed playlist load is reported with what as MEDIA_ERROR_UNKNOWN and extra as
        // MEDIA_ERROR_MALFORMED.
        assertEquals("error " + MediaPlayer.MEDIA_ERROR_UNKNOWN + " " + MediaPlayer.MEDIA_ERROR_MALFORMED,
                events.get(0));
    }

    @Test(expected = IllegalStateException.class)
    public void prepareWithoutDataSourceThrows() {
        player.prepareAsync();
    }

    @Test
    public void callsAfterReleaseOnlyLog() throws Exception {
        // Once released, every later call below must return without throwing.
        player.release();
        player.setDataSource(context, Uri.parse(base + "/video/index.m3u8"));
        player.prepareAsync();
        player.start();
        player.seekTo(100);
        player.setVolume(0.5f);
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, player.getDuration());
        assertTrue(logged("SeldaNixExoPlayerProxy.prepareAsync(): media player has been released."));
        shadowOf(Looper.getMainLooper()).idle();
        // Even after the looper runs, none of those calls fires a listener.
        assertTrue(events.isEmpty());
    }

    private static boolean logged(String msg) {
        // Only exact message matches under the "exoplayer" tag count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("exoplayer")) {
            if (msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
