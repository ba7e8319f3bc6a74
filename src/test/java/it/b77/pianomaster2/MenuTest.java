/*
 * Robolectric tests that build each menu screen (main menu, song list, level screen, custom play,
 * settings and packages) with the intent the app would use, then check its views and the intents
 * it starts. Scores are written through DbAdapter before the screen that reads them is built.
 * Shared preferences under PREFS_NAME carry state between screens, such as the remembered play
 * level and the custom play values. Each started intent is taken from the shadow activity's queue,
 * so each click is followed by one read of that queue.
 */
package it.b77.pianomaster2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The menu screens, each started the way the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * The Robolectric application, whose preferences and database every helper and screen here
	 * share.
	 */
	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The same preferences file the activities use, so values written here are the ones the
	 * screens read.
	 */
	private static SharedPreferences prefs() {
		return context().getSharedPreferences(PianoMasterActivity.PREFS_NAME, 0);
	}

	/**
	 * Opens the database, writes one score row for the song and level, and closes it, so a screen
	 * built afterwards reads the row back.
	 */
	private static void storeScore(int songId, long points, int rating, int maxCombo, int playLevel) {
		DbAdapter db = new DbAdapter(context()).open();
		db.updateScore(songId, points, rating, maxCombo, playLevel);
		db.close();
	}

	/**
	 * Removes and returns the oldest intent the activity started, or null if none is left, so two
	 * calls in a row return two successive starts.
	 */
	private static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void mainMenuLoadsSoundsThenOpensEachScreen() throws Exception {
		// A fresh process: the sounds are not loaded yet.
		Field instance = SoundManager.class.getDeclaredField("_instance");
		// The write needs access checks turned off; clearing the static singleton makes the menu
		// start loading the sounds again instead of reusing a set loaded by an earlier test.
		instance.setAccessible(true);
		instance.set(null, null);

		PianoMasterActivity menu = Robolectric.buildActivity(PianoMasterActivity.class).setup().get();
		// The default "0" would fail the range check, so passing it proves the menu stored a key
		// count between 7 and 14.
		int keyNumber = Integer.parseInt(prefs().getString(PianoMasterActivity.PREFS_PARAM_KEY_NUMBER, "0"));
		assertTrue(keyNumber >= 7 && keyNumber <= 14);

		// The loading thread posts progress and completion to the UI thread.
		for (int i = 0; i < 500 && !SoundManager.getInstance().isInitialized(); i++) {
			// Up to 500 polls 10 ms apart (about five real seconds) while the loading thread
			// works; the loading layout must stay visible on every poll before the sounds are
			// ready.
			assertEquals(View.VISIBLE, menu.findViewById(R.id.layLoading).getVisibility());
			Thread.sleep(10);
		}
		assertTrue(SoundManager.getInstance().isInitialized());
		// Runs the progress and completion messages the thread posted; without it the views would
		// still show the loading state.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, ((ProgressBar) menu.findViewById(R.id.progressBar1)).getProgress());
		assertEquals(View.GONE, menu.findViewById(R.id.layLoading).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.layMain).getVisibility());

		// Each click starts exactly one activity, which nextStarted removes at once, so the
		// following check sees only the next button's intent.
		menu.findViewById(R.id.btnStart).performClick();
		assertEquals(SongSelectionActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
		menu.findViewById(R.id.btnBuy).performClick();
		assertEquals(PackageSelectionActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
		menu.findViewById(R.id.btnSettings).performClick();
		assertEquals(SettingsActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
	}

	@Test
	public void songListShowsEverySongWithItsRatingsAndOpensItsLevelScreen() {
		// A stored rating of 5 for song 2, so that song's entry must show the rating text at index
		// 5.
		storeScore(2, 900, 5, 10, PianoMasterActivity.PLAY_LEVEL_SLOWER);
		SongSelectionActivity list = Robolectric.buildActivity(SongSelectionActivity.class).setup().get();
		String[] names = list.getResources().getStringArray(R.array.song_names);
		int[] durations = list.getResources().getIntArray(R.array.song_duration);
		String[] ratings = list.getResources().getStringArray(R.array.rating);
		LinearLayout songs = (LinearLayout) list.findViewById(R.id.song_list);
		// One entry per song, with a spacer between entries.
		assertEquals(2 * names.length - 1, songs.getChildCount());

		// Entries use the song id as their view id, so id 2 is the second song, whose name and
		// duration sit at array index 1.
		View song = list.findViewById(2);
		assertEquals(names[1], ((TextView) song.findViewById(R.id.txtTitle)).getText().toString());
		// Seconds shown as minutes and two-digit seconds, e.g. 125 becomes "2:05".
		assertEquals(durations[1] / 60 + ":" + String.format("%02d", durations[1] % 60),
				((TextView) song.findViewById(R.id.txtDuration)).getText().toString());
		assertEquals(ratings[5], ((TextView) song.findViewById(R.id.txtScores0)).getText().toString());
		// A level with no stored score shows a dash instead of a rating.
		assertEquals("-", ((TextView) song.findViewById(R.id.txtScores1)).getText().toString());
		assertEquals(View.VISIBLE, list.findViewById(1).findViewById(R.id.ico_status).getVisibility());

		song.performClick();
		Intent levels = nextStarted(list);
		assertEquals(PlayLevelSelectionActivity.class.getName(), levels.getComponent().getClassName());
		assertEquals(2, levels.getIntExtra(PianoMasterActivity.KEY_SONG_ID, 0));
	}

	@Test
	public void levelScreenShowsTheSavedScoreAndStartsTheChosenLevel() {
		storeScore(1, 1234, 6, 17, PianoMasterActivity.PLAY_LEVEL_WAIT);
		Intent start = new Intent(context(), PlayLevelSelectionActivity.class).putExtra(PianoMasterActivity.KEY_SONG_ID, 1);
		PlayLevelSelectionActivity screen = Robolectric.buildActivity(PlayLevelSelectionActivity.class, start).setup().get();
		// Nothing remembered yet: listen is chosen, and it has no ratings.
		assertTrue(((ToggleButton) screen.findViewById(R.id.btn_play_level_auto)).isChecked());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.view_ratings).getVisibility());

		// The toggles act as one group: choosing level 1 unchecks listen and shows that level's
		// description and the points and max combo stored above.
		screen.findViewById(R.id.btn_play_level_1).performClick();
		assertFalse(((ToggleButton) screen.findViewById(R.id.btn_play_level_auto)).isChecked());
		assertEquals(screen.getString(R.string.lbl_play_level_1_desc), text(screen, R.id.lbl_play_level));
		assertEquals("1234", text(screen, R.id.txtCurrentPoints));
		assertEquals("17", text(screen, R.id.txtCurrentMaxCombo));

		screen.findViewById(R.id.btn_select_play_level).performClick();
		Intent game = nextStarted(screen);
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(1, game.getIntExtra(PianoMasterActivity.KEY_SONG_ID, 0));
		assertTrue(game.getBooleanExtra(PianoMasterActivity.KEY_WAIT_KEY_PRESS, false));
		assertEquals(200L, game.getLongExtra(PianoMasterActivity.KEY_NOTE_TIME, 0));
		// Starting the game also remembers the chosen level, stored as 0, which the next visit
		// reads back.
		assertEquals(0, prefs().getInt(PianoMasterActivity.PREFS_PARAM_LAST_PLAY_LEVEL, -1));

		// The remembered level is chosen on the next visit; custom play opens its settings.
		screen = Robolectric.buildActivity(PlayLevelSelectionActivity.class, start).setup().get();
		assertTrue(((ToggleButton) screen.findViewById(R.id.btn_play_level_1)).isChecked());
		// With custom chosen, the play button opens the custom settings instead of the game.
		screen.findViewById(R.id.btn_play_level_custom).performClick();
		screen.findViewById(R.id.btn_select_play_level).performClick();
		assertEquals(CustomPlayActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void customPlayStartsTheGameWithTheStoredValues() {
		Intent start = new Intent(context(), CustomPlayActivity.class).putExtra(PianoMasterActivity.KEY_SONG_ID, 3);
		CustomPlayActivity screen = Robolectric.buildActivity(CustomPlayActivity.class, start).setup().get();
		// Opening the screen stores its defaults.
		assertEquals("1", prefs().getString(PianoMasterActivity.CUSTOM_PLAY_PREF_SONG_SPEED, null));
		assertEquals("0", prefs().getString(PianoMasterActivity.CUSTOM_PLAY_PREF_HAND, null));
		// Only hand and transposition are changed, so the intent must carry them while speed and
		// note time keep the stored defaults 1 and 200.
		prefs().edit().putString(PianoMasterActivity.CUSTOM_PLAY_PREF_HAND, "1")
				.putString(PianoMasterActivity.CUSTOM_PLAY_PREF_TRANSPOSITION, "-2").commit();

		// The listener is called directly with the item registered under the key
		// "CustomPlayStart".
		Preference startItem = screen.findPreference("CustomPlayStart");
		startItem.getOnPreferenceClickListener().onPreferenceClick(startItem);
		Intent game = nextStarted(screen);
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(3, game.getIntExtra(PianoMasterActivity.KEY_SONG_ID, 0));
		assertEquals(1, game.getIntExtra(PianoMasterActivity.KEY_PLAY_HAND, 0));
		assertEquals(-2, game.getIntExtra(PianoMasterActivity.KEY_TRANSPOSITION, 0));
		assertEquals(1.0, game.getDoubleExtra(PianoMasterActivity.KEY_SONG_SPEED, 0), 0);
		assertEquals(200L, game.getLongExtra(PianoMasterActivity.KEY_NOTE_TIME, 0));
		assertEquals(PianoMasterActivity.PLAY_LEVEL_CUSTOM, game.getIntExtra(PianoMasterActivity.KEY_PLAY_LEVEL, 0));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsEditTheGamePreferences() {
		// False is passed as the default, so each flag reading true shows the values were already
		// stored before any change here.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		String[] keys = { PianoMasterActivity.PREFS_PARAM_SHOW_STARS, PianoMasterActivity.PREFS_PARAM_SHOW_HIT,
				PianoMasterActivity.PREFS_PARAM_SHOW_COMBO, PianoMasterActivity.PREFS_PARAM_SHOW_WRONG,
				PianoMasterActivity.PREFS_PARAM_SHOW_TIME, PianoMasterActivity.PREFS_PARAM_SHOW_NOTE_NAMES };
		for (String key : keys) {
			assertTrue(key, prefs().getBoolean(key, false));
		}
		((CheckBoxPreference) settings.findPreference(PianoMasterActivity.PREFS_PARAM_SHOW_NOTE_NAMES)).setChecked(false);
		assertFalse(prefs().getBoolean(PianoMasterActivity.PREFS_PARAM_SHOW_NOTE_NAMES, true));
		assertNotNull(settings.findPreference(PianoMasterActivity.PREFS_PARAM_KEY_NUMBER));
		assertEquals("market://details?id=it.b77.pianomaster2",
				settings.findPreference("rate").getIntent().getDataString());
	}

	@Test
	public void packagesCloseLaunchOrOpenTheMarket() {
		// The three images behave differently: one opens the store page when its package is not
		// installed, one launches an installed package, and one closes the screen.
		PackageSelectionActivity packages = Robolectric.buildActivity(PackageSelectionActivity.class).setup().get();
		packages.findViewById(R.id.img_special_mozart).performClick();
		Intent market = nextStarted(packages);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=it.b77.pianomastermozart", market.getDataString());

		ActivityInfo chopin = new ActivityInfo();
		chopin.packageName = "it.b77.pianomasterchopin";
		chopin.name = "Main";
		// Registers a launcher activity for that package with the shadow package manager, so the
		// screen finds the package installed and launches it.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = chopin;
		shadowOf(packages.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(chopin.packageName), launcher);
		packages.findViewById(R.id.img_special_chopin).performClick();
		Intent launched = nextStarted(packages);
		assertEquals(new ComponentName(chopin.packageName, "Main"), launched.getComponent());
		// Exactly the new-task flag, with no other flag set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launched.getFlags());

		packages.findViewById(R.id.img_special_full).performClick();
		assertTrue(packages.isFinishing());
	}
}
