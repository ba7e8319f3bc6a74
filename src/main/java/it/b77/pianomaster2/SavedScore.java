/*
 * Holds one stored score: song, points, rating, max combo, date, play level, and global and
 * country positions. All values are set once by the constructor and read through getters.
 */
package it.b77.pianomaster2;

public class SavedScore
{
	private int		mSongID;
	private long	mPoints;
	private int		mRating;
	private int		mMaxCombo;
	private long	mScoreDate;
	private int		mPlayLevel;
	private long	mGlobalPosition;
	private long	mCountryPosition;
	
	public int getSongID()
	{
		return mSongID;
	}

	public long getPoints()
	{
		return mPoints;
	}

	public int getRating()
	{
		// PlayLevelSelectionActivity uses this value as an index into its rating colour and rating
		// name arrays.
		return mRating;
	}

	public int getMaxCombo()
	{
		return mMaxCombo;
	}
	
	public long getScoreDate()
	{
		return mScoreDate;
	}

	public int getPlayLevel()
	{
		return mPlayLevel;
	}
	
	public long getGlobalPosition()
	{
		return mGlobalPosition;
	}
	
	public long getCountryPosition()
	{
		return mCountryPosition;
	}
	
	public SavedScore(int songID, long points, int rating, int maxCombo, long scoreDate, int playLevel,
			long globalPosition, long countryPosition)
	{
		mSongID = songID;
		mPoints = points;
		mRating = rating;
		mMaxCombo = maxCombo;
		mScoreDate = scoreDate;
		mPlayLevel = playLevel;
		mGlobalPosition = globalPosition;
		mCountryPosition = countryPosition;
	}
}
