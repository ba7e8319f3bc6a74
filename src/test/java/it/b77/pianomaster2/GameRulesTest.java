package it.b77.pianomaster2;

import static it.b77.pianomaster2.GameTest.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's rules, on the song "joy" (right hand: 2000 E4, 2400 E4, 2800 F4, 3200 G4, 3600 G4,
 * 4000 F4, 4400 E4, 4800 D4 ...) with 7 white keys, C4 first, on a 700 px wide screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

	private static final int C4 = 60, D4 = 62, E4 = 64, F4 = 65, G4 = 67;

	@Before
	public void sevenKeys() {
		GameTest.useSevenKeys();
	}

	private static SongArea joy(Bundle saved) {
		return new SongArea(context(), 1, 1.0, 200, 0, 0, saved);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = GameLogic.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** Records the effects GameLogic asks for. */
	private static final class Effects extends ParticleManager {
		final List<String> stars = new ArrayList<>();
		final List<Integer> combos = new ArrayList<>();
		int wrong;

		Effects() {
			super(context());
		}

		@Override
		public synchronized void addStars(float x, float y, int type, int count) {
			stars.add(type + "x" + count);
		}

		@Override
		public synchronized void setCombo(int combo) {
			combos.add(combo);
		}

		@Override
		public synchronized void addWrong(float x, float y) {
			wrong++;
		}
	}

	/** Touches a white key at that song time and wait time; returns the score. */
	private static long touch(GameLogic logic, int midi, long songTime, long waitTime) throws Exception {
		set(logic, "mSongTime", songTime);
		set(logic, "mWaitTime", waitTime);
		// White key middle at offset 23 (C4), in the white-only band of the 400 px high screen.
		logic.pointerDown(0, (PianoKeyboard.keyXOffset(midi) - 23 + 0.5f) * 100, 372);
		logic.pointerUp(0);
		return GameTest.<Long> field(logic, "mScore");
	}

	@Test
	public void hitBandsAndComboLevels() throws Exception {
		Bundle options = new Bundle();
		options.putInt(PianoMasterActivity.KEY_SONG_ID, 1);
		GameLogic logic = new GameLogic(options, null, context(), null);
		logic.setScreenSize(700, 400);
		Effects effects = new Effects();
		set(logic, "mParticleManager", effects);

		assertEquals(130, touch(logic, E4, 2060, 0)); // 60 ms off, the edge of perfect
		assertEquals(245, touch(logic, E4, 2520, 0)); // the 2400 note, 120 ms off: still great
		assertEquals(345, touch(logic, F4, 2620, 0)); // 180 ms early: good
		assertEquals(475, touch(logic, G4, 3200, 0));
		assertEquals(605, touch(logic, G4, 3600, 0));
		assertTrue(effects.combos.isEmpty());
		// Five hits in a row reach combo level 1: the combo shows and stars double.
		assertEquals(735, touch(logic, F4, 4000, 0));
		assertEquals(6, (int) GameTest.<Integer> field(logic, "mMaxCombo"));
		// A wrong key scores nothing and resets the combo.
		assertEquals(735, touch(logic, C4, 4100, 0));
		assertEquals(1, effects.wrong);
		// Waiting counts: 150 ms of wait is good, 250 ms is too far and resets the combo.
		assertEquals(835, touch(logic, E4, 4400, 150));
		assertEquals(835, touch(logic, D4, 4800, 250));
		assertEquals(0, (int) GameTest.<Integer> field(logic, "mComboCount"));
		assertEquals(6, (int) GameTest.<Integer> field(logic, "mMaxCombo"));
		assertEquals(List.of(6), effects.combos);
		assertEquals(List.of("0x1", "1x1", "2x1", "0x1", "0x1", "0x2", "2x1"), effects.stars);
	}

	@Test
	public void songHoldsAtTheNextNoteToPressAndDrainsMissedOnes() {
		SongArea area = joy(null);
		float[] cell = new float[2];
		// Wait mode holds the song at the first right-hand note not yet pressed.
		assertEquals(1500, area.getSongStopTime(1500));
		assertEquals(2000, area.getSongStopTime(2500));
		// A note is missed once its window (200 ms) has passed; a missed note no longer holds.
		assertTrue(area.getMissed(2200, cell) < 0);
		assertEquals(1.005f, area.getMissed(2201, cell), 1e-6);
		assertTrue(area.getMissed(2201, cell) < 0);
		assertEquals(2400, area.getSongStopTime(2500));
		// Pressed notes are neither held at nor missed; every passed one is drained.
		assertEquals(0f, area.testHit(G4 - 21, 3200, 0, cell), 0);
		assertTrue(area.getMissed(3700, cell) >= 0);
		assertTrue(area.getMissed(3700, cell) >= 0);
		assertTrue(area.getMissed(3700, cell) < 0);
		assertEquals(3600, area.getSongStopTime(10000));
	}

	@Test
	public void keyboardFindsTheKeyUnderTheFinger() {
		PianoKeyboard keyboard = new PianoKeyboard(context(), 23);
		keyboard.setKeyBoardSize(700, 140);
		PianoKey[] keys = keyboard.getPianoKeys();
		assertEquals(C4 - 21, keyboard.pointerDown(0, 50, 10));
		assertTrue(keys[C4 - 21].isPressed());
		// Sliding the finger onto another key releases the first.
		assertEquals(D4 - 21, keyboard.pointerDown(0, 150, 10));
		assertFalse(keys[C4 - 21].isPressed());
		// C#4 (left edge 0.3 white keys left of D4) covers the upper part only.
		assertEquals(C4 + 1 - 21, keyboard.pointerDown(1, 90, 100));
		assertEquals(C4 - 21, keyboard.pointerDown(2, 90, 30));
		keyboard.pointerUp(1);
		assertFalse(keys[C4 + 1 - 21].isPressed());
		assertEquals(71 - 21, keyboard.pointerDown(3, 699, 10));
		assertEquals(-1, keyboard.pointerDown(3, 700, 10));
		assertEquals(-1, keyboard.pointerDown(3, -1, 10));
		assertEquals(-1, keyboard.pointerDown(3, 50, 141));
		// Scrolled to A3.
		keyboard.setKeyboardOffset(21);
		assertEquals(57 - 21, keyboard.pointerDown(3, 50, 10));
	}

	@Test
	public void songAreaStateSurvivesRecreation() {
		SongArea area = joy(null);
		float[] cell = new float[2];
		assertEquals(23f, area.getKeyBoardOffset(), 0);
		area.testHit(E4 - 21, 2000, 0, cell);
		area.testHit(E4 - 21, 2400, 0, cell);
		assertEquals(48, area.getNoteToBePlayed(2000, 1).getMidiNumber());
		// G3 at 20400 pulls the keyboard left, one white key per 100 ms.
		assertEquals(22f, area.moveKeyboard(18400, 100), 0);
		Bundle saved = new Bundle();
		area.onSaveInstanceState(saved);

		SongArea restored = joy(saved);
		assertEquals(22f, restored.getKeyBoardOffset(), 0);
		assertEquals(2800, restored.getSongStopTime(10000));
		assertTrue(restored.testHit(E4 - 21, 2400, 0, cell) < 0);
		assertNull(restored.getNoteToBePlayed(2000, 1));
		assertEquals(43, restored.getNoteToBePlayed(3600, 1).getMidiNumber());
	}
}
