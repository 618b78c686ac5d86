/*
 * Robolectric tests of the main screen: background music, companion-app links, clip tiles that
 * either play a stored clip or offer a download, the dialogs that end a download, and the quit,
 * coupon and keyguard flows. Downloads run on a real thread against ClipServer on localhost,
 * reached through the http proxy properties. Meanwhile the test thread runs the main looper, which
 * only advances when a test idles it. Every MediaPlayer is recorded in creation order, so index 0
 * is the main screen's music and index 1 the player's clip.
 */
package kr.co.briderix.iconix3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.ClipServer;

@RunWith(RobolectricTestRunner.class)
public class PororoMainTest {
	/**
	 * Holds the files ClipServer serves, and is a fresh folder for each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Set only by serve, and stopped in tearDown.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		// Lets tests reach the activities' players in creation order without touching their
		// fields.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Gives the bgm resource URI a 1000 ms duration and no preparation delay, so the shadow
		// player can prepare the music.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://kr.co.briderix.iconix3/" + R.raw.bgm),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Every test starts with mounted storage, and only
		// downloadWithStorageNotMountedShowsDialog1 changes it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
		// Clearing the proxy keeps one test's port from steering the next test's downloads.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void companionImagesOpenWebPageThenStoreThenInstalledApp() {
		View[] links = companionLinks();
		// With checking on, startActivity throws for an intent no added activity handles, so each
		// recorded intent is one that resolves.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		addActivity("org.example.browser", view("http"));
		// The same three links, on the intro and the main screen, must follow each change in what
		// is installed.
		for (View link : links) {
			link.performClick();
			assertEquals("http://play.google.com/store/apps/details?id=kr.co.iconix.pororotv", nextStarted().getDataString());
		}
		addActivity("org.example.store", view("market"));
		for (View link : links) {
			link.performClick();
			assertEquals("market://details?id=kr.co.iconix.pororotv", nextStarted().getDataString());
		}
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A package whose name only contains the app's has no launch intent for the app: the store opens.
		addActivity("kr.co.iconix.pororotv.lite", launcher);
		for (View link : links) {
			link.performClick();
			assertEquals("market://details?id=kr.co.iconix.pororotv", nextStarted().getDataString());
		}
		// Only the exact package name yields a launch intent, which is then started in place of
		// the store.
		addActivity("kr.co.iconix.pororotv", launcher);
		for (View link : links) {
			link.performClick();
			assertEquals("kr.co.iconix.pororotv", nextStarted().getComponent().getPackageName());
		}
	}

	@Test
	public void mainScreenLoopsMusicAnimatesAndPausesMusicWhilePaused() {
		ActivityController<PororoMain> controller = Robolectric.buildActivity(PororoMain.class).setup();
		MediaPlayer music = players.get(0);
		assertTrue(music.isLooping());
		assertTrue(music.isPlaying());
		ImageView cha = controller.get().findViewById(R.id.main_cha);
		assertTrue(((AnimationDrawable)cha.getDrawable()).isRunning());
		// A repeat count of 0 would play the animation once, so a nonzero count shows it loops.
		assertTrue(controller.get().findViewById(R.id.main_tv).getAnimation().getRepeatCount() != 0);

		// Checking the same player object after resume shows the music is paused and restarted,
		// not recreated.
		controller.pause();
		assertFalse(music.isPlaying());
		controller.resume();
		assertTrue(music.isPlaying());
	}

	@Test
	public void tileWithClipOpensPlayerThatPlaysItToTheEnd() throws IOException {
		PororoMain main = startMain();
		// With the clip file present at the tile's path, the tile plays it instead of offering a
		// download; the 2000 ms duration later drives completion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(putClip(1).getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

		main.findViewById(R.id.movie_1).performClick();
		Intent intent = nextStarted();
		assertEquals(VideoView.class.getName(), intent.getComponent().getClassName());
		// Only create runs at first, so the indicator can be checked before the surface exists or
		// preparation completes.
		ActivityController<VideoView> controller = Robolectric.buildActivity(VideoView.class, intent).create();
		VideoView video = controller.get();
		assertEquals(View.VISIBLE, video.findViewById(R.id.progress_indicator).getVisibility());
		controller.start().resume().visible();
		// Idling delivers onPrepared, which starts playback and hides the indicator.
		idle();
		assertTrue(players.get(1).isPlaying());
		assertEquals(View.GONE, video.findViewById(R.id.progress_indicator).getVisibility());
		// Advancing the clock by the clip's 2000 ms length fires onCompletion, which finishes the
		// screen.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(video.isFinishing());
	}

	@Test
	public void downloadOfServedClipWritesWholeFileEndsInCompleteAlertAndThenPlays() throws Exception {
		// Serves 300000 bytes, seeded by the clip number, as clip 3.
		byte[] data = serve(3, 300_000);
		PororoMain main = startMain();

		tapAndAcceptDownload(main, R.id.movie_3);
		awaitDownload(main);

		// A byte-for-byte comparison catches both truncated and extra writes.
		assertArrayEquals(data, Files.readAllBytes(clip(3).toPath()));
		AlertDialog complete = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(complete.isShowing());
		assertEquals("동영상 다운로드가 완료되었습니다", shadowOf(complete).getTitle().toString());
		// Once the file exists, the same tile opens the player instead of the download dialog.
		main.findViewById(R.id.movie_3).performClick();
		assertEquals(VideoView.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void failedDownloadShowsDialog0WhoseOkRemovesPartialFile() throws Exception {
		// Binding and then closing a socket leaves a port with nothing listening, so the proxied
		// connection is refused and the download fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			proxy(closed.getLocalPort());
		}
		PororoMain main = startMain();

		tapAndAcceptDownload(main, R.id.movie_2);
		awaitDownload(main);

		AlertDialog failed = (AlertDialog)shadowOf(main).getDialogById(0);
		assertTrue(failed.isShowing());
		// A clip file is written after the failure, so the test can see that the OK button deletes
		// it.
		putClip(2);
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(clip(2).exists());
	}

	@Test
	public void clipMissingOnServerShowsDialog0AndNoCompleteAlert() throws Exception {
		// Only clip 1 is served, so tile 2's request gets a 404.
		serve(1, 10);
		PororoMain main = startMain();

		tapAndAcceptDownload(main, R.id.movie_2);
		awaitDownload(main);

		assertTrue(shadowOf(main).getDialogById(0).isShowing());
		// Dialog 0 is also the latest dialog, which shows no completion alert followed it.
		assertEquals(shadowOf(main).getDialogById(0), ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadWithStorageNotMountedShowsDialog1() throws Exception {
		// Overrides the mounted state set in setUp before the screen starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		PororoMain main = startMain();

		tapAndAcceptDownload(main, R.id.movie_4);
		awaitDownload(main);

		assertTrue(shadowOf(main).getDialogById(1).isShowing());
		assertFalse(clip(4).exists());
	}

	@Test(timeout = 60_000)
	public void progressCancelDeletesPartialFile() throws Exception {
		// The clip is large enough that the thread is still writing when the test takes hold of
		// the queue.
		serve(1, 300_000);
		PororoMain main = startMain();
		tapAndAcceptDownload(main, R.id.movie_1);
		// Busy-waits until the download thread has created the file.
		while (!clip(1).exists())
			Thread.sleep(1);

		// Holding the main queue stops the download thread at its next progress post, mid-file.
		synchronized (getMainLooper().getQueue()) {
			// A length under 300000 confirms the thread is still mid-file.
			assertTrue(clip(1).length() < 300_000);
			// The queue's monitor is reentrant, so this thread can still run the looper while the
			// download thread waits to post.
			idle();
			main.mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
		}
		// Leaving the block lets the download thread post again and run to its end.
		awaitDownload(main);

		assertFalse(main.mProgressDialog.isShowing());
		assertFalse(clip(1).exists());
	}

	@Test
	public void longPressDeletesExistingClipOrSaysThereIsNone() throws IOException {
		PororoMain main = startMain();
		// With no clip stored, a long press shows dialog 4.
		main.findViewById(R.id.movie_2).performLongClick();
		assertTrue(shadowOf(main).getDialogById(4).isShowing());

		putClip(2);
		main.findViewById(R.id.movie_2).performLongClick();
		((AlertDialog)shadowOf(main).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(clip(2).exists());
	}

	@Test
	public void backAsksToQuitAndOnlyOkCloses() {
		PororoMain main = startMain();
		main.onBackPressed();
		AlertDialog quit = (AlertDialog)shadowOf(main).getDialogById(99);
		// The negative button only dismisses the dialog, so the screen keeps running.
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(quit.isShowing());
		assertFalse(main.isFinishing());

		// showDialog reuses the dialog it created for id 99, so quit still refers to the dialog on
		// screen.
		main.onBackPressed();
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void lockedScreenHoldsMusicAndDownloadsUntilUnlock() throws Exception {
		byte[] data = serve(4, 30_000);
		KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
		// Makes the keyguard report restricted input mode, as on a locked screen.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		ActivityController<PororoMain> controller = Robolectric.buildActivity(PororoMain.class).setup();
		PororoMain main = controller.get();
		MediaPlayer music = players.get(0);
		// A pause and resume cycle while locked must leave the music stopped.
		controller.pause().resume();
		assertFalse(music.isPlaying());
		tapAndAcceptDownload(main, R.id.movie_4);
		awaitDownload(main);
		// The download thread ends while locked without writing any file.
		assertFalse(clip(4).exists());

		shadowOf(keyguard).setinRestrictedInputMode(false);
		// After unlocking, the user-present broadcast is what restarts the music and lets the next
		// download write the file.
		context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertTrue(music.isPlaying());
		tapAndAcceptDownload(main, R.id.movie_4);
		awaitDownload(main);
		assertArrayEquals(data, Files.readAllBytes(clip(4).toPath()));
	}

	@Test
	public void couponOpensPopupThatCopiesCodeAndThenShowsUsedDialog() {
		ActivityController<PororoMain> controller = Robolectric.buildActivity(PororoMain.class).setup();
		PororoMain main = controller.get();
		main.findViewById(R.id.main_coupon).performClick();
		Intent intent = nextStarted();
		assertEquals(PororoPopup.class.getName(), intent.getComponent().getClassName());
		// Pausing matches the main screen being covered by the popup.
		controller.pause();
		PororoPopup popup = Robolectric.buildActivity(PororoPopup.class, intent).setup().get();

		popup.findViewById(R.id.copy).performClick();
		String code = ((TextView)popup.findViewById(R.id.edit)).getText().toString();
		ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
		assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Copying marks the coupon as used under key use in the APP1 preferences, which main reads
		// on the next tap.
		assertTrue(context.getSharedPreferences("APP1", Context.MODE_PRIVATE).getBoolean("use", false));
		assertEquals(1, ShadowToast.shownToastCount());
		popup.findViewById(R.id.exit).performClick();
		assertTrue(popup.isFinishing());

		// Once the coupon is used, the tap shows dialog 55 and starts no popup.
		controller.resume();
		main.findViewById(R.id.main_coupon).performClick();
		assertTrue(shadowOf(main).getDialogById(55).isShowing());
		assertNull(nextStarted());
	}

	private PororoMain startMain() {
		return Robolectric.buildActivity(PororoMain.class).setup().get();
	}

	/**
	 * Builds both screens, because the intro has one link to the companion app and the main screen
	 * has two.
	 */
	private View[] companionLinks() {
		PororoIntro intro = Robolectric.buildActivity(PororoIntro.class).setup().get();
		PororoMain main = startMain();
		return new View[] {intro.findViewById(R.id.intro_tv), main.findViewById(R.id.main_tv), main.findViewById(R.id.main_tv_text)};
	}

	private static IntentFilter view(String scheme) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		return filter;
	}

	private void addActivity(String packageName, IntentFilter filter) {
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		// Each added package gets one activity named after it, with a .Main suffix.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		packageManager.addActivityIfNotPresent(component);
		packageManager.addIntentFilterForActivity(component, filter);
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private File clip(int n) {
		// Builds the same path the app checks for a stored clip, so tests can create, read or
		// expect the absence of clip n.
		return new File(Environment.getExternalStorageDirectory() + context.getString(R.string.vod_subpath) + "f_" + n + ".mp4");
	}

	private File putClip(int n) throws IOException {
		File clip = clip(n);
		clip.getParentFile().mkdirs();
		// The content is irrelevant, because only the file's existence decides whether a tile
		// plays.
		Files.write(clip.toPath(), new byte[16]);
		return clip;
	}

	/** Puts a clip of the given size in the stand-in's folder, starts it and points the clip host at it. */
	private byte[] serve(int n, int size) throws IOException {
		byte[] data = new byte[size];
		// Seeding with n makes the bytes repeatable for each clip.
		new Random(n).nextBytes(data);
		// The file is served under .tayo3/free/, the path the app requests for clip n.
		Path file = folder.getRoot().toPath().resolve(".tayo3/free/f_" + n + ".mp4");
		Files.createDirectories(file.getParent());
		Files.write(file, data);
		// Port 0 lets the system pick a free port, which is then read back for the proxy.
		server = ClipServer.start(folder.getRoot().toPath(), 0);
		proxy(server.getAddress().getPort());
		return data;
	}

	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Taps the tile and the download dialog's yes, and runs the main looper until the download thread starts. */
	private static void tapAndAcceptDownload(PororoMain main, int tile) {
		// The download thread is set only after queued main-looper tasks run, so tasks are run one
		// at a time until the field holds a new thread.
		Thread previous = main.threadDownload;
		main.findViewById(tile).performClick();
		((AlertDialog)shadowOf(main).getDialogById(3)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (main.threadDownload == previous)
			shadowOf(getMainLooper()).runOneTask();
	}

	/** Runs the main looper, as the UI thread would, until the download thread ends. */
	private static void awaitDownload(PororoMain main) throws InterruptedException {
		// Sleeping yields to the download thread, and idling runs whatever it posts, such as
		// progress updates and dialogs.
		while (main.threadDownload.isAlive()) {
			idle();
			Thread.sleep(1);
		}
		// A final idle runs whatever the thread posted just before it ended.
		idle();
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}
}
