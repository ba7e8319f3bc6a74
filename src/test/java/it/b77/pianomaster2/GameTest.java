package it.b77.pianomaster2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game, started the way PlayLevelSelectionActivity starts it and driven through
 * GameActivity's own renderer on the real clock.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private static final GL10 GL = StubGL10.create();

	@Before
	public void sevenKeys() {
		useSevenKeys();
	}

	static void useSevenKeys() {
		context().getSharedPreferences(PianoMasterActivity.PREFS_NAME, 0).edit()
				.putString(PianoMasterActivity.PREFS_PARAM_KEY_NUMBER, "7").commit();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The game intent the level screen makes for a song and a level toggle. */
	private static Intent levelIntent(int songId, int toggle) {
		Intent start = new Intent(context(), PlayLevelSelectionActivity.class).putExtra(PianoMasterActivity.KEY_SONG_ID, songId);
		PlayLevelSelectionActivity screen = Robolectric.buildActivity(PlayLevelSelectionActivity.class, start).setup().get();
		screen.findViewById(toggle).performClick();
		screen.findViewById(R.id.btn_select_play_level).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	/** {time at speed 1, midi} of a channel's notes. */
	private static List<int[]> notes(int rawId, int channel) throws Exception {
		List<int[]> notes = new ArrayList<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(context().getResources().openRawResource(rawId)));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && Integer.parseInt(f[1]) == channel) {
				notes.add(new int[] { Integer.parseInt(f[0]), Integer.parseInt(f[2]) });
			}
		}
		in.close();
		return notes;
	}

	/** Points for a hit (gap + wait) ms off: within 0.3, 0.6, 1 note time perfect, great, good. */
	private static long points(long gapPlusWait, long noteTime) {
		long d = 10 * gapPlusWait;
		return d <= 3 * noteTime ? 130 : d <= 6 * noteTime ? 115 : d <= 10 * noteTime ? 100 : 0;
	}

	private static int rating(long score, long maxScore) {
		double r = 1.0 * score / maxScore;
		int rating = 0;
		for (double step : new double[] { 0.2, 0.4, 0.6, 0.7, 0.8, 0.9, 0.95 }) {
			rating += r >= step ? 1 : 0;
		}
		return rating;
	}

	/** A game on screen: its activity, GL view, renderer and logic. */
	private static final class Game {
		final ActivityController<GameActivity> controller;
		GameActivity activity;
		View view;
		GameRenderer renderer;
		Object logic;
		int w;
		int h;

		Game(Intent intent) {
			assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
			controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
			attach();
		}

		void attach() {
			activity = controller.get();
			view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			// The surface is as big as the view, so the touch and GL coordinates agree.
			w = view.getWidth();
			h = view.getHeight();
			assertTrue(w > 0 && h > 0);
			renderer = field(activity, "mGameRenderer");
			logic = field(renderer, "mGameLogic");
			renderer.onSurfaceCreated(GL, null);
			renderer.onSurfaceChanged(GL, w, h);
		}

		void frame() {
			// A real sleep: Robolectric's SystemClock.sleep only moves its own clock.
			try {
				Thread.sleep(3);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			renderer.onDrawFrame(GL);
		}

		void frames(int n) {
			for (int i = 0; i < n; i++) {
				frame();
			}
		}

		/** Frames until the song time reaches t; fails after a generous real-time limit. */
		void until(long t) {
			for (long end = System.currentTimeMillis() + t - songTime() + 10000; songTime() < t;) {
				assertTrue("song stuck at " + songTime(), System.currentTimeMillis() < end);
				frame();
			}
		}

		long songTime() {
			return field(logic, "mSongTime");
		}

		long score() {
			return field(logic, "mScore");
		}

		SongArea songArea() {
			return field(logic, "mSongArea");
		}

		PianoKey key(int midi) {
			PianoKeyboard keyboard = field(logic, "mKeyboard");
			return keyboard.getPianoKeys()[midi - keyboard.getNoteFirstKey()];
		}

		/** Screen x of a key's middle (black: its upper part) at the current keyboard offset. */
		float x(int midi) {
			boolean black = PianoKeyboard.isBlack(midi);
			return (key(midi).getxOffset() - songArea().getKeyBoardOffset() + (black ? 0.3f : 0.5f)) * w / 7;
		}

		/** Frames until the key is on screen. */
		void show(int midi) {
			for (int i = 0; x(midi) < 0 || x(midi) >= w; i++) {
				assertTrue("key off screen", i < 1000);
				frame();
			}
		}

		void touchKey(int midi, boolean release) {
			show(midi);
			touch(MotionEvent.ACTION_DOWN, x(midi), (PianoKeyboard.isBlack(midi) ? 0.72f : 0.93f) * h);
			if (release) {
				touch(MotionEvent.ACTION_UP, x(midi), 0.93f * h);
			}
		}

		void touch(int action, float x, float y) {
			long now = SystemClock.uptimeMillis();
			MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}

		void back() {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}

		/** Frames until the game ends with the scores screen, whose intent it returns. */
		Intent playToScores() {
			for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end;) {
				frame();
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null) {
					return next;
				}
			}
			throw new AssertionError("no scores screen");
		}
	}

	private static void assertScores(Intent scores, long points, int rating, int maxCombo) {
		assertEquals(ViewHighScoresActivity.class.getName(), scores.getComponent().getClassName());
		assertEquals(points, scores.getLongExtra(PianoMasterActivity.KEY_SCORES, -1));
		assertEquals(rating, scores.getIntExtra(PianoMasterActivity.KEY_RATING, -1));
		assertEquals(maxCombo, scores.getIntExtra(PianoMasterActivity.KEY_MAX_COMBO, -1));
	}

	@Test
	public void waitLevelHoldsAtEachNoteScoresTheTouchesAndAutoplaysTheLeftHand() throws Exception {
		Game game = new Game(levelIntent(1, R.id.btn_play_level_1));
		List<int[]> right = notes(R.raw.joy, 0);
		assertEquals(62, right.size());
		long expected = 0;
		for (int n = 0; n < right.size(); n++) {
			long t = right.get(n)[0];
			game.until(t);
			if (n == 0) {
				game.frames(8);
			}
			// The song holds at the note until its key is touched.
			assertEquals(t, game.songTime());
			if (n == 40) {
				// A wrong key scores nothing, breaks the combo, does not release the song.
				game.touchKey(wrongKey(game, right, n), true);
				assertEquals(expected, game.score());
				game.frame();
				assertEquals(t, game.songTime());
			}
			// The touch uses the song and wait times of the last frame.
			game.show(right.get(n)[1]);
			long wait = field(game.logic, "mWaitTime");
			assertTrue("real-time stall of " + wait + " ms", wait <= 200);
			expected += points(wait, 200);
			game.touchKey(right.get(n)[1], true);
			assertEquals(expected, game.score());
		}
		SongArea area = game.songArea();
		Intent scores = game.playToScores();
		assertTrue(game.songTime() > 28800);
		assertScores(scores, expected, rating(expected, 62 * 130), 40);
		// The left hand was played for the player, the right hand was not.
		assertNull(area.getNoteToBePlayed(Long.MAX_VALUE, 1));
		assertNotNull(area.getNoteToBePlayed(Long.MAX_VALUE, 0));
	}

	/** A visible white key no coming note of the player uses near note n. */
	private static int wrongKey(Game game, List<int[]> notes, int n) {
		for (int midi = 21; midi <= 108; midi++) {
			boolean used = false;
			for (int k = n; k < notes.size() && notes.get(k)[0] <= notes.get(n)[0] + 200; k++) {
				used |= notes.get(k)[1] == midi;
			}
			float x = game.x(midi);
			if (!used && !PianoKeyboard.isBlack(midi) && x >= 0 && x < game.w) {
				return midi;
			}
		}
		throw new AssertionError("no wrong key");
	}

	@Test
	public void noWaitLevelCountsUntouchedNotesAsMissed() throws Exception {
		Game game = new Game(levelIntent(3, R.id.btn_play_level_2));
		List<int[]> right = notes(R.raw.alouette, 0);
		long expected = 0;
		// The first and third notes are touched in time, the second is missed and breaks the combo.
		for (int n : new int[] { 0, 2 }) {
			long t = right.get(n)[0];
			game.until(t - 10);
			game.show(right.get(n)[1]);
			long gap = Math.abs(game.songTime() - t);
			assertTrue("real-time stall", gap <= 200);
			expected += points(gap, 200);
			game.touchKey(right.get(n)[1], true);
			assertEquals(expected, game.score());
		}
		assertScores(game.playToScores(), expected, 0, 1);
	}

	@Test
	public void listenLevelPlaysEveryNoteIgnoresTouchesAndCloses() throws Exception {
		Game game = new Game(levelIntent(2, R.id.btn_play_level_auto));
		int[] first = notes(R.raw.clair, 0).get(0);
		game.until(first[0] - 10);
		game.touchKey(first[1], true);
		game.until(first[0] + 50);
		assertEquals(0, game.score());
		// Autoplay shows the player's key pressed; a touched key is not.
		assertTrue(game.key(first[1]).isPressed());
		int other = first[1] - 2;
		game.touchKey(other, false);
		assertFalse(game.key(other).isPressed());

		SongArea area = game.songArea();
		for (long end = System.currentTimeMillis() + 40000; !game.activity.isFinishing();) {
			assertTrue("listen game did not close", System.currentTimeMillis() < end);
			game.frame();
		}
		assertTrue(game.songTime() > 28000);
		assertNull(shadowOf(game.activity).getNextStartedActivity());
		assertNull(area.getNoteToBePlayed(Long.MAX_VALUE, -1));
		assertEquals(0, game.score());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void customPlayValuesChangeWhatIsPlayedAndScored() throws Exception {
		Intent custom = levelIntent(1, R.id.btn_play_level_custom);
		CustomPlayActivity screen = Robolectric.buildActivity(CustomPlayActivity.class, custom).setup().get();
		context().getSharedPreferences(PianoMasterActivity.PREFS_NAME, 0).edit()
				.putBoolean(PianoMasterActivity.CUSTOM_PLAY_PREF_WAIT_KEYPRESS, false)
				.putString(PianoMasterActivity.CUSTOM_PLAY_PREF_SONG_SPEED, "1.25")
				.putString(PianoMasterActivity.CUSTOM_PLAY_PREF_NOTE_TIME, "400")
				.putString(PianoMasterActivity.CUSTOM_PLAY_PREF_HAND, "1")
				.putString(PianoMasterActivity.CUSTOM_PLAY_PREF_TRANSPOSITION, "2")
				.putBoolean(PianoMasterActivity.CUSTOM_PLAY_PREF_ACCOMPAINMENT, false).commit();
		Preference start = screen.findPreference("CustomPlayStart");
		start.getOnPreferenceClickListener().onPreferenceClick(start);
		Game game = new Game(shadowOf(screen).getNextStartedActivity());

		// The left hand's first note, 2000 ms 48 at speed 1, comes at 1600 ms as 50.
		int[] left = notes(R.raw.joy, 1).get(0);
		long t = Math.round(left[0] / 1.25);
		game.until(t - 320);
		game.touchKey(left[1], true);
		assertEquals(0, game.score());
		game.show(left[1] + 2);
		long gap = t - game.songTime();
		// Out of the default 200 ms window, inside the 400 ms one.
		assertTrue("real-time stall", gap > 200 && gap <= 400);
		game.touchKey(left[1] + 2, true);
		assertEquals(points(gap, 400), game.score());

		// With no accompaniment the right hand is not autoplayed.
		game.until(t + 100);
		assertNotNull(game.songArea().getNoteToBePlayed(game.songTime(), 0));
	}

	@Test
	public void pauseResumeRecreateRetryAndExit() throws Exception {
		Intent intent = levelIntent(1, R.id.btn_play_level_2);
		Game game = new Game(intent);
		int[] first = notes(R.raw.joy, 0).get(0);
		game.until(first[0] - 10);
		game.touchKey(first[1], true);
		long score = game.score();
		assertTrue(score > 0);

		// A touch on the top of the screen pauses: the dialog shows and the song time stops.
		game.touch(MotionEvent.ACTION_DOWN, game.w / 2f, 0.3f * game.h);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		long paused = game.songTime();
		game.frames(20);
		assertEquals(paused, game.songTime());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		game.until(paused + 100);

		// Back pauses too; a re-created game comes back paused with its score and song time.
		game.back();
		assertTrue(dialog.isShowing());
		paused = game.songTime();
		game.controller.recreate();
		game.attach();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		game.frames(20);
		assertEquals(paused, game.songTime());
		assertEquals(score, game.score());

		// Retry finishes and starts the same game again.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.activity.isFinishing());
		Intent retry = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), retry.getComponent().getClassName());
		for (String key : intent.getExtras().keySet()) {
			assertEquals(key, intent.getExtras().get(key), retry.getExtras().get(key));
		}

		// Exit just closes.
		Game again = new Game(retry);
		again.back();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.activity.isFinishing());
		assertNull(shadowOf(again.activity).getNextStartedActivity());
	}
}
