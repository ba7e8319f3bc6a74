package it.b77.pianomaster2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Scores database access helper class. Reads and stores the saved score of a
 * song for each play level.
 */
public class DbAdapter {

    public static final String KEY_SONG_ID = "song_id";
    public static final String KEY_PLAY_LEVEL = "play_level";
    public static final String KEY_POINTS = "points";
    public static final String KEY_RATING = "rating";
    public static final String KEY_MAX_COMBO = "max_combo";
    public static final String KEY_DATE = "score_date";
    public static final String KEY_COUNTRY_POSITION = "country_position";
    public static final String KEY_GLOBAL_POSITION = "global_position";

    private static final String TAG = "PianoMasterDBAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_CREATE =
        "create table scores (song_id integer not null, play_level integer not null, points integer not null, rating integer not null, max_combo integer not null, score_date integer not null, global_position integer DEFAULT -1 NOT NULL, country_position integer DEFAULT -1 NOT NULL, primary key (song_id, play_level));";

    private static final String DATABASE_NAME = "data";
    private static final String DATABASE_TABLE_SCORES = "scores";
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;


    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the scores database, creating or upgrading it if needed.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    public SavedScore getScore(int songID, int playLevel){
    	SavedScore score;
    	// Projection order fixes the cursor indexes below: 0 date, 1 max combo, 2 points, 3
    	// rating, 4 global and 5 country position.
    	Cursor c = mDb.query(DATABASE_TABLE_SCORES, new String[]{KEY_DATE,KEY_MAX_COMBO,KEY_POINTS,KEY_RATING,KEY_GLOBAL_POSITION,KEY_COUNTRY_POSITION}, KEY_SONG_ID+"=? AND "+KEY_PLAY_LEVEL+"=?", new String[]{String.valueOf(songID),String.valueOf(playLevel)}, null, null, null);
    	// Returns null when the song has no saved score at this level.
    	if(c.getCount() == 0){
    		score = null;
    		c.close();
    	}else{
    		c.moveToFirst();
    		score = new SavedScore(songID, c.getLong(2), c.getInt(3), c.getInt(1), c.getLong(0), playLevel,c.getLong(4), c.getLong(5));
    		c.close();
    	}
    	return(score);
    }
    
    public int[] getRatings(int songID){
    	// One slot per play level 0..4, with -1 meaning no score saved; a stored level outside
    	// 0..4 throws ArrayIndexOutOfBoundsException.
    	int[] ratings = {-1,-1,-1,-1,-1};
    	Cursor c = mDb.query(DATABASE_TABLE_SCORES, new String[]{KEY_PLAY_LEVEL,KEY_RATING}, KEY_SONG_ID+"=?", new String[]{String.valueOf(songID)}, null, null, null);
    	while(c.moveToNext()){
    		ratings[c.getInt(0)] = c.getInt(1);
    	}
    	c.close();
    	return(ratings);
    }
    
    /**
     * Overwrites any previous score for this song and level and stamps it with the current time in
     * epoch milliseconds.
     */
    public void updateScore(int songID, long points, int rating, int maxCombo, int playLevel){
    	ContentValues scoreValues = new ContentValues();
    	scoreValues.put(KEY_DATE, System.currentTimeMillis());
    	scoreValues.put(KEY_MAX_COMBO, maxCombo);
    	scoreValues.put(KEY_POINTS, points);
    	scoreValues.put(KEY_RATING, rating);
    	
    	// Update first; the primary key on (song_id, play_level) allows at most one row to match.
    	int result = mDb.update(DATABASE_TABLE_SCORES, scoreValues, KEY_SONG_ID+"=? AND "+KEY_PLAY_LEVEL+"=?", new String[]{String.valueOf(songID),String.valueOf(playLevel)});
    	// No row matched, so insert one with the key columns added; the position columns take
    	// their default of -1.
    	if(result == 0){
    		scoreValues.put(KEY_SONG_ID, songID);
    		scoreValues.put(KEY_PLAY_LEVEL, playLevel);
    		// Throws SQLException if the insert fails, instead of returning -1.
    		mDb.insertOrThrow(DATABASE_TABLE_SCORES, null, scoreValues);
    	}
    }
    
    

    public void close() {
        mDbHelper.close();
    }


    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /** Called when no database exists in disk and the helper class needs
         to create a new one. */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        /** Called when there is a database version mismatch meaning that
         the version of the database on disk needs to be upgraded to
         the current version. */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Log the version upgrade.
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // Version 1 only lacks the two position columns, so they are added and saved scores
            // are kept; any other older version loses all scores.
            if(oldVersion == 1){
            	db.execSQL("ALTER TABLE "+DATABASE_TABLE_SCORES+" ADD COLUMN "+KEY_GLOBAL_POSITION+" integer DEFAULT -1 NOT NULL");
            	db.execSQL("ALTER TABLE "+DATABASE_TABLE_SCORES+" ADD COLUMN "+KEY_COUNTRY_POSITION+" integer DEFAULT -1 NOT NULL");
            }else{
	            // Kill the old tables and create a new one.
	            db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_SCORES);
	            
	            onCreate(db);
            }
        }
    }

}
