/*
 * Robolectric tests of the scores screen, built from an intent carrying the same extras as the end
 * of a game, against a scores table written and read through DbAdapter. A test may store a score
 * for SONG at a level first, then show the screen and check the stored row, the labels, the sound
 * played and the intents started. Sounds are checked through a media player creation listener
 * registered in setUp, which records every player the screen makes. The Facebook tests clear the
 * static active session before and after each test. One test also sets up the build brand, the
 * app's flags, a proxy activity and a content provider so that the Facebook SDK finds its app
 * installed.
 */
package it.b77.pianomaster2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The scores screen as GameActivity.onGameOver opens it, on a scores table filled through
 * DbAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
	// The second song, so a lookup that falls back to the first song's name shows.
	private static final int SONG = 2;
	/**
	 * The package the Facebook SDK looks for; its proxy activity name and provider authority are
	 * built from it.
	 */
	private static final String FACEBOOK = "com.facebook.katana";

	private Application app;
	/**
	 * Filled by the creation listener, so its size is the number of players the screen created.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The active session is static state of the SDK, so clearing it keeps one test's session
		// from reaching another.
		Session.setActiveSession(null);
		// Every media source reports a 600 ms duration and no preparation delay, so the screen's
		// player can load and start its sound.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@After
	public void tearDown() {
		Session.setActiveSession(null);
	}

	/** The intent of GameActivity.onGameOver, over the extras PlayLevelSelectionActivity gives. */
	private Intent gameOver(int level, long points, int rating, int maxCombo) {
		Intent i = new Intent(app, ViewHighScoresActivity.class);
		// Keys are written as literal strings, so a change of the constants behind them would show
		// up here; the wait flag is true only for level 0.
		i.putExtra("it.b77.pianomaster.song_id", SONG);
		i.putExtra("it.b77.pianomaster.wait_key_press", level == 0);
		i.putExtra("it.b77.pianomaster.song_speed", 1.0d);
		i.putExtra("it.b77.pianomaster.note_time", 200L);
		i.putExtra("it.b77.pianomaster.play_level", level);
		i.putExtra("it.b77.pianomaster.scores", points);
		i.putExtra("it.b77.pianomaster.rating", rating);
		i.putExtra("it.b77.pianomaster.max_combo", maxCombo);
		return i;
	}

	private ViewHighScoresActivity show(Intent i) {
		return Robolectric.buildActivity(ViewHighScoresActivity.class, i).setup().get();
	}

	private void store(int level, long points, int rating, int maxCombo) {
		DbAdapter db = new DbAdapter(app).open();
		db.updateScore(SONG, points, rating, maxCombo, level);
		db.close();
	}

	/**
	 * Returns null when the song and level have no row, which the custom-level test relies on.
	 */
	private SavedScore stored(int level) {
		DbAdapter db = new DbAdapter(app).open();
		SavedScore s = db.getScore(SONG, level);
		db.close();
		return s;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Exactly one player was created, from the given raw resource, and it was started.
	 */
	private void assertPlayed(int rawId) {
		assertEquals(1, players.size());
		assertEquals(rawId, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	// 1. First score of a song and level

	@Test
	public void firstScoreIsStoredAndShownAsTop() {
		Activity a = show(gameOver(0, 500, 4, 12));
		SavedScore s = stored(0);
		assertEquals(500, s.getPoints());
		assertEquals(4, s.getRating());
		assertEquals(12, s.getMaxCombo());
		assertEquals(app.getString(R.string.lbl_current_score_top), text(a, R.id.txtCurrentScore));
		assertEquals("500", text(a, R.id.txtCurrentPoints));
		// Without an earlier score the previous points show a dash, and the no-top sound plays
		// even though the label says top.
		assertEquals("-", text(a, R.id.txtPreviousPoints));
		assertPlayed(R.raw.app_no_top);
	}

	// 2. Better, equal and custom-level scores

	@Test
	public void betterScoreReplacesStoredOneAsTop() {
		// 301 beats 300 by a single point, so a strictly higher score replaces the stored one.
		store(1, 300, 2, 5);
		Activity a = show(gameOver(1, 301, 3, 9));
		assertEquals(301, stored(1).getPoints());
		assertEquals(app.getString(R.string.lbl_current_score_top), text(a, R.id.txtCurrentScore));
		assertEquals("300", text(a, R.id.txtPreviousPoints));
		assertPlayed(R.raw.app_top);
	}

	@Test
	public void equalScoreKeepsStoredOneAsNoTop() {
		store(1, 400, 3, 9);
		// An equal score is not stored: rating 3 and combo 9 stay, not 2 and 5, and the screen
		// shows the stored rating's text.
		Activity a = show(gameOver(1, 400, 2, 5));
		SavedScore s = stored(1);
		assertEquals(3, s.getRating());
		assertEquals(9, s.getMaxCombo());
		assertEquals(app.getString(R.string.lbl_current_score_no_top), text(a, R.id.txtCurrentScore));
		assertEquals("400", text(a, R.id.txtPreviousPoints));
		assertEquals(app.getResources().getStringArray(R.array.rating)[3], text(a, R.id.txtPreviousRating));
		assertPlayed(R.raw.app_no_top);
	}

	@Test
	public void customLevelNeverStores() {
		// Level 4 is the custom level: nothing is stored and no previous score is shown.
		Activity a = show(gameOver(4, 500, 4, 12));
		assertNull(stored(4));
		assertEquals("-", text(a, R.id.txtPreviousPoints));
	}

	// 3. Re-creation

	@Test
	public void recreatedScreenKeepsPreviousScoreWithoutTheTable() {
		store(0, 300, 2, 5);
		ActivityController<ViewHighScoresActivity> c =
				Robolectric.buildActivity(ViewHighScoresActivity.class, gameOver(0, 400, 3, 9)).setup();
		// The table is overwritten with 999 before the screen is re-created; the re-created screen
		// still shows 300 and top and creates no second player, so it keeps its first result
		// instead of reading the table again.
		store(0, 999, 7, 40);
		c.recreate();
		assertEquals("300", text(c.get(), R.id.txtPreviousPoints));
		assertEquals(app.getString(R.string.lbl_current_score_top), text(c.get(), R.id.txtCurrentScore));
		assertEquals(999, stored(0).getPoints());
		assertEquals(1, players.size());
	}

	// 4. Navigation

	@Test
	public void tryAgainRestartsGameWithSameExtras() {
		Intent shown = gameOver(1, 500, 4, 12);
		Activity a = show(shown);
		a.findViewById(R.id.btnTryAgain).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		Bundle expected = shown.getExtras();
		// Same key set and same values, so the game restarts with exactly the extras it ended
		// with.
		assertEquals(new TreeSet<>(expected.keySet()), new TreeSet<>(next.getExtras().keySet()));
		for (String key : expected.keySet())
			assertEquals(key, expected.get(key), next.getExtras().get(key));
	}

	@Test
	public void backAndBackToMenuOpenMenuClearingTop() {
		Activity a = show(gameOver(1, 500, 4, 12));
		a.onBackPressed();
		a.findViewById(R.id.btnBackToMenu).performClick();
		// Back and the menu button each start one intent; the loop removes both and needs
		// CLEAR_TOP on each, whatever other flags are set.
		for (int n = 0; n < 2; n++) {
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(PianoMasterActivity.class.getName(), next.getComponent().getClassName());
			assertTrue("CLEAR_TOP", (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
	}

	// 5. Share as text

	@Test
	public void shareSendsScoreTextThroughChooser() {
		Activity a = show(gameOver(0, 500, 4, 12));
		a.findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// Song name at index 1 for SONG 2, the level-1 label for level 0, the rating text at index
		// 4, and the points as a long.
		String expected = String.format(app.getString(R.string.msg_share),
				app.getResources().getStringArray(R.array.song_names)[1],
				app.getString(R.string.btn_play_level_1),
				app.getResources().getStringArray(R.array.rating)[4],
				500L);
		assertEquals(expected, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// 6. Share on Facebook

	@Test
	public void facebookWithoutAppShowsError() {
		Activity a = show(gameOver(0, 500, 4, 12));
		a.findViewById(R.id.btnFacebook).performClick();
		// No Facebook app is installed here, so an error toast shows and the button stays usable.
		assertEquals(app.getString(R.string.msg_error_facebook), ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.btnFacebook).isEnabled());
	}

	/** Versions the SDK 3.23.1 knows (NativeProtocol.KNOWN_PROTOCOL_VERSIONS). */
	private static final int[] VERSIONS = {20121101, 20130502, 20130618, 20131107, 20140204,
			20140324, 20140701, 20141001, 20141028, 20141107, 20141218};

	/** The installed Facebook app's version provider. */
	public static class PlatformProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One "version" column with a row per known version, whatever URI, projection or
			// selection is asked for.
			MatrixCursor c = new MatrixCursor(new String[] {"version"});
			for (int v : VERSIONS)
				c.addRow(new Object[] {v});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The SDK trusts any Facebook app when a debuggable app runs on a "generic" build. */
	private void installFacebook() {
		// Per the comment above, this brand together with the debuggable flag lets the SDK accept
		// the app without checking its signature.
		ShadowBuild.setBrand("generic");
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ComponentName platform = new ComponentName(FACEBOOK, FACEBOOK + ".ProxyActivity");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(platform);
		// The platform action with the default category makes the SDK's intent resolve to the
		// proxy activity.
		IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(platform, filter);
		// Registers the provider under the authority the SDK queries for the supported versions.
		Robolectric.setupContentProvider(PlatformProvider.class, FACEBOOK + ".provider.PlatformProvider");
	}

	@Test
	public void facebookAppGetsScoreAndResultReenablesButton() throws Exception {
		installFacebook();
		Activity a = show(gameOver(0, 500, 4, 12));
		a.findViewById(R.id.btnFacebook).performClick();
		// The button stays disabled until the result of the call comes back.
		assertFalse(a.findViewById(R.id.btnFacebook).isEnabled());

		ShadowActivity.IntentForResult call = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(FACEBOOK, call.intent.getPackage());
		// The call's arguments carry the action as JSON, whose piano_song object holds the title,
		// the points as a string, the rating text and the level label.
		Bundle args = call.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
		JSONObject song = new JSONObject(args.getString("ACTION")).getJSONObject("piano_song");
		assertEquals(app.getResources().getStringArray(R.array.song_names)[1], song.getString("title"));
		assertEquals("500", song.getString("points"));
		assertEquals(app.getResources().getStringArray(R.array.rating)[4], song.getString("rating"));
		assertEquals(app.getString(R.string.btn_play_level_1), song.getString("level"));

		// The Facebook app answers with the call's own bridge arguments and no error.
		Intent result = new Intent();
		// The result copies the call's extras so the bridge arguments match, and adds empty result
		// arguments, which means no error.
		result.putExtras(call.intent);
		result.putExtra("com.facebook.platform.protocol.RESULT_ARGS", new Bundle());
		shadowOf(a).receiveResult(call.intent, Activity.RESULT_OK, result);
		// Delivering the result enables the button again and shows no toast.
		assertTrue(a.findViewById(R.id.btnFacebook).isEnabled());
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
