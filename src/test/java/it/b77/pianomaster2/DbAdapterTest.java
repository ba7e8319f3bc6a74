/*
 * Checks the scores store through DbAdapter on a Robolectric application context, each test
 * opening its own adapter and tearDown closing it. Scores are keyed by song and level, and a later
 * update replaces the earlier one. Ratings come back as five slots, -1 for unplayed levels. A
 * version-1 file is upgraded on open, keeping its rows and setting positions to -1.
 */
package it.b77.pianomaster2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scores table's own rules. */
@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private DbAdapter db;

	@After
	public void tearDown() {
		// db stays null when a test fails before opening the adapter, so close is skipped then.
		if (db != null) db.close();
	}

	@Test
	public void updateScoreInsertsThenOverwrites() {
		db = new DbAdapter(ctx).open();
		assertNull(db.getScore(1, 0));
		// Song 2 is stored first so its check shows that overwriting song 1 leaves it alone.
		db.updateScore(2, 70, 4, 8, 0);
		db.updateScore(1, 100, 2, 5, 0);
		db.updateScore(1, 50, 1, 3, 0);
		SavedScore s = db.getScore(1, 0);
		assertEquals(50, s.getPoints());
		assertEquals(1, s.getRating());
		assertEquals(3, s.getMaxCombo());
		assertEquals(-1, s.getGlobalPosition());
		assertEquals(70, db.getScore(2, 0).getPoints());
	}

	@Test
	public void ratingsHaveOneSlotPerLevel() {
		db = new DbAdapter(ctx).open();
		db.updateScore(1, 100, 3, 5, 0);
		db.updateScore(1, 900, 7, 40, 2);
		db.updateScore(2, 500, 5, 9, 1);
		// The level is the index: level 0 holds rating 3, level 2 holds 7, and song 2's level-1
		// score stays out.
		assertArrayEquals(new int[] {3, -1, 7, -1, -1}, db.getRatings(1));
		assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, db.getRatings(3));
	}

	@Test
	public void upgradeFromVersionOneKeepsScores() {
		// The version-1 file goes where the adapter opens its database, so open below upgrades it
		// instead of starting empty.
		File path = ctx.getDatabasePath("data");
		path.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
		v1.execSQL("create table scores (song_id integer not null, play_level integer not null, "
				+ "points integer not null, rating integer not null, max_combo integer not null, "
				+ "score_date integer not null, primary key (song_id, play_level));");
		v1.setVersion(1);
		v1.execSQL("insert into scores values (2, 1, 700, 5, 30, 1234)");
		v1.close();

		db = new DbAdapter(ctx).open();
		SavedScore s = db.getScore(2, 1);
		assertEquals(700, s.getPoints());
		assertEquals(5, s.getRating());
		assertEquals(30, s.getMaxCombo());
		assertEquals(1234, s.getScoreDate());
		assertEquals(-1, s.getGlobalPosition());
		assertEquals(-1, s.getCountryPosition());
	}
}
