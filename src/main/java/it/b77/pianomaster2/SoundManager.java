/*
 * Process-wide singleton that loads 44 piano samples into a SoundPool and plays notes by index.
 * Init must run first: it loads samples 0 to 43 in order, reports progress to PianoMasterActivity
 * after each one, then sets mInitialized and calls onSoundInitComplete. playSound does nothing
 * until that flag is set. After that, each pair of note indexes shares one sample, with the odd
 * index played one semitone higher, so 88 indexes are covered.
 */
package it.b77.pianomaster2;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public final class SoundManager
{
	/**
	 * Created lazily on the first getInstance call and then reused.
	 */
	private static SoundManager	_instance				= null;
	private SoundPool			mSoundPool;
	private AudioManager		mAudioManager;
	private Context				mContext				= null;
	/**
	 * Sample ids returned by SoundPool.load, indexed by sample number; slots 0 to 43 are filled.
	 */
	private int[]				mSoundPoolMap;
	/**
	 * Set only at the end of Init; playSound checks it before touching the pool.
	 */
	private boolean				mInitialized			= false;

	/**
	 * Private so that getInstance is the only way to get an instance.
	 */
	private SoundManager()
	{
	}

	public static SoundManager getInstance()
	{
		if (_instance == null)
			_instance = new SoundManager();
		return _instance;
	}

	public boolean isInitialized()
	{
		return mInitialized;
	}

	public void Init(Context context, PianoMasterActivity pianoMasterActivity)
	{
		mContext = context;
		// Allows up to 16 sounds playing at once on the music stream.
		mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new int[50];

		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

		// Progress values climb in roughly even steps per sample to 100 at the last load.
		pianoMasterActivity.onProgressUpdate(2);

		// Every sample is loaded at priority 1, and each returned id is kept for playSound.
		mSoundPoolMap[0] =  mSoundPool.load(context, R.raw.note_a0,     1);
		pianoMasterActivity.onProgressUpdate(2);
		mSoundPoolMap[1] =  mSoundPool.load(context, R.raw.note_b0,     1);
		pianoMasterActivity.onProgressUpdate(4);
		mSoundPoolMap[ 2] = mSoundPool.load(context, R.raw.note_db1,     1);
		pianoMasterActivity.onProgressUpdate(6);
		mSoundPoolMap[ 3] = mSoundPool.load(context, R.raw.note_eb1,     1);
		pianoMasterActivity.onProgressUpdate(9);
		mSoundPoolMap[ 4] = mSoundPool.load(context, R.raw.note_f1,     1);
		pianoMasterActivity.onProgressUpdate(11);
		mSoundPoolMap[ 5] = mSoundPool.load(context, R.raw.note_g1,     1);
		pianoMasterActivity.onProgressUpdate(13);
		mSoundPoolMap[ 6] = mSoundPool.load(context, R.raw.note_a1,     1);
		pianoMasterActivity.onProgressUpdate(15);
		mSoundPoolMap[ 7] = mSoundPool.load(context, R.raw.note_b1,     1);
		pianoMasterActivity.onProgressUpdate(18);
		mSoundPoolMap[ 8] = mSoundPool.load(context, R.raw.note_db2,     1);
		pianoMasterActivity.onProgressUpdate(20);
		mSoundPoolMap[ 9] = mSoundPool.load(context, R.raw.note_eb2,     1);
		pianoMasterActivity.onProgressUpdate(22);
		mSoundPoolMap[10] = mSoundPool.load(context, R.raw.note_f2,     1);
		pianoMasterActivity.onProgressUpdate(25);
		mSoundPoolMap[11] = mSoundPool.load(context, R.raw.note_g2,     1);
		pianoMasterActivity.onProgressUpdate(27);
		mSoundPoolMap[12] = mSoundPool.load(context, R.raw.note_a2,     1);
		pianoMasterActivity.onProgressUpdate(29);
		mSoundPoolMap[13] = mSoundPool.load(context, R.raw.note_b2,     1);
		pianoMasterActivity.onProgressUpdate(31);
		mSoundPoolMap[14] = mSoundPool.load(context, R.raw.note_db3,     1);
		pianoMasterActivity.onProgressUpdate(34);
		mSoundPoolMap[15] = mSoundPool.load(context, R.raw.note_eb3,     1);
		pianoMasterActivity.onProgressUpdate(36);
		mSoundPoolMap[16] = mSoundPool.load(context, R.raw.note_f3,     1);
		pianoMasterActivity.onProgressUpdate(38);
		mSoundPoolMap[17] = mSoundPool.load(context, R.raw.note_g3,     1);
		pianoMasterActivity.onProgressUpdate(40);
		mSoundPoolMap[18] = mSoundPool.load(context, R.raw.note_a3,     1);
		pianoMasterActivity.onProgressUpdate(43);
		mSoundPoolMap[19] = mSoundPool.load(context, R.raw.note_b3,     1);
		pianoMasterActivity.onProgressUpdate(45);
		mSoundPoolMap[20] = mSoundPool.load(context, R.raw.note_db4,     1);
		pianoMasterActivity.onProgressUpdate(47);
		mSoundPoolMap[21] = mSoundPool.load(context, R.raw.note_eb4,     1);
		pianoMasterActivity.onProgressUpdate(50);
		mSoundPoolMap[22] = mSoundPool.load(context, R.raw.note_f4,     1);
		pianoMasterActivity.onProgressUpdate(52);
		mSoundPoolMap[23] = mSoundPool.load(context, R.raw.note_g4,     1);
		pianoMasterActivity.onProgressUpdate(54);
		mSoundPoolMap[24] = mSoundPool.load(context, R.raw.note_a4,     1);
		pianoMasterActivity.onProgressUpdate(56);
		mSoundPoolMap[25] = mSoundPool.load(context, R.raw.note_b4,     1);
		pianoMasterActivity.onProgressUpdate(59);
		mSoundPoolMap[26] = mSoundPool.load(context, R.raw.note_db5,     1);
		pianoMasterActivity.onProgressUpdate(61);
		mSoundPoolMap[27] = mSoundPool.load(context, R.raw.note_eb5,     1);
		pianoMasterActivity.onProgressUpdate(63);
		mSoundPoolMap[28] = mSoundPool.load(context, R.raw.note_f5,     1);
		pianoMasterActivity.onProgressUpdate(65);
		mSoundPoolMap[29] = mSoundPool.load(context, R.raw.note_g5,     1);
		pianoMasterActivity.onProgressUpdate(68);
		mSoundPoolMap[30] = mSoundPool.load(context, R.raw.note_a5,     1);
		pianoMasterActivity.onProgressUpdate(70);
		mSoundPoolMap[31] = mSoundPool.load(context, R.raw.note_b5,     1);
		pianoMasterActivity.onProgressUpdate(72);
		mSoundPoolMap[32] = mSoundPool.load(context, R.raw.note_db6,     1);
		pianoMasterActivity.onProgressUpdate(75);
		mSoundPoolMap[33] = mSoundPool.load(context, R.raw.note_eb6,     1);
		pianoMasterActivity.onProgressUpdate(77);
		mSoundPoolMap[34] = mSoundPool.load(context, R.raw.note_f6,     1);
		pianoMasterActivity.onProgressUpdate(79);
		mSoundPoolMap[35] = mSoundPool.load(context, R.raw.note_g6,     1);
		pianoMasterActivity.onProgressUpdate(81);
		mSoundPoolMap[36] = mSoundPool.load(context, R.raw.note_a6,     1);
		pianoMasterActivity.onProgressUpdate(84);
		mSoundPoolMap[37] = mSoundPool.load(context, R.raw.note_b6,     1);
		pianoMasterActivity.onProgressUpdate(86);
		mSoundPoolMap[38] = mSoundPool.load(context, R.raw.note_db7,     1);
		pianoMasterActivity.onProgressUpdate(88);
		mSoundPoolMap[39] = mSoundPool.load(context, R.raw.note_eb7,     1);
		pianoMasterActivity.onProgressUpdate(90);
		mSoundPoolMap[40] = mSoundPool.load(context, R.raw.note_f7,     1);
		pianoMasterActivity.onProgressUpdate(93);
		mSoundPoolMap[41] = mSoundPool.load(context, R.raw.note_g7,     1);
		pianoMasterActivity.onProgressUpdate(95);
		mSoundPoolMap[42] = mSoundPool.load(context, R.raw.note_a7,     1);
		pianoMasterActivity.onProgressUpdate(97);
		mSoundPoolMap[43] = mSoundPool.load(context, R.raw.note_b7,     1);
		pianoMasterActivity.onProgressUpdate(100);
		// Set before the callback so code run from onSoundInitComplete sees isInitialized return
		// true.
		mInitialized = true;
		pianoMasterActivity.onSoundInitComplete();
	}

	/**
	 * Synchronized so calls from several threads play one at a time on this instance.
	 */
	public synchronized void playSound(int index)
	{
		if (mInitialized)
		{
			int sound;
			float speed;
			// Index 4 plays sample 2 at rate 1.0, and index 5 plays sample 2 raised a semitone;
			// indexes 0 to 87 map onto the 44 loaded samples.
			if ((index % 2) == 0)
			{
				sound = index / 2;
				speed = 1.0f;
			}
			else
			{
				// Odd indexes play the sample one semitone higher
				sound = index / 2;
				// Playback rate equal to the twelfth root of two, which raises the pitch by one
				// semitone.
				speed = 1.0594631f;
			}
			
			// Full left and right volume, priority 1, no loop, at the chosen rate.
			mSoundPool.play(mSoundPoolMap[sound], 1, 1, 1, 0, speed);
		}
	}
}
