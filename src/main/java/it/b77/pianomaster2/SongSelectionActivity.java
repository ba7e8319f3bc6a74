/*
 * Builds a horizontal list with one card per song_names entry. It reads the other fields from
 * parallel resource arrays and each card's per-level ratings from DbAdapter. Each card's view id
 * is set to its song id, so onClick can pass it on to PlayLevelSelectionActivity. Two buttons
 * scroll the list by half its width, and the database and typed arrays are released at the end of
 * onCreate.
 */
package it.b77.pianomaster2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SongSelectionActivity extends Activity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.songselection);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Copy strings arrays from our resources
		TypedArray ArrayRatingColors = getResources().obtainTypedArray(R.array.rating_color);
		// Both typed arrays are recycled at the end of onCreate, after every card has been
		// coloured.
		TypedArray ArrayDifficultyColors = getResources().obtainTypedArray(R.array.difficulty_color);
		String[] ArraySongNames = getResources().getStringArray(R.array.song_names);
		int[] ArraySongIds = getResources().getIntArray(R.array.song_ids);
		String[] arraySongAuthors = getResources().getStringArray(R.array.song_authors);
		int[] ArraySongDifficulty = getResources().getIntArray(R.array.song_difficulty);
		int[] ArraySongDuration = getResources().getIntArray(R.array.song_duration);
		int[] ArraySongNew = getResources().getIntArray(R.array.song_new);
		String[] ArrayDifficulties = getResources().getStringArray(R.array.difficulties);
		String[] arrayRating = getResources().getStringArray(R.array.rating);

		// Open the DB
		DbAdapter db = new DbAdapter(getApplicationContext());
		db.open();

		// Now count all the songs and build the layout dinamically
		LinearLayout songList = (LinearLayout)findViewById(R.id.song_list); 

		// The count comes from song_names, so every other song array must be at least this long
		// for index i.
		for (int i = 0, n = ArraySongNames.length; i < n; i++)
		{
			// Add the spacing
			if (i != 0)
			{
				// An empty padded TextView spaces the cards apart; none is added before the first
				// card.
				View v = new TextView(getApplicationContext());
				v.setPadding(10, 0, 0, 0);
				songList.addView(v);
			}

			View v = getLayoutInflater().inflate(R.layout.song_presentation, null);

			int id = ArraySongIds[i]; 
			// The card's id becomes the song id, which onClick reads back.
			v.setId(id);

			TextView t = (TextView)v.findViewById(R.id.txtTitle);
			t.setText(ArraySongNames[i]); 

			ImageView im = (ImageView)v.findViewById(R.id.ico_status);
			// A nonzero flag shows the new icon; otherwise GONE removes the icon from the layout.
			if (ArraySongNew[i] != 0)
			{
				im.setImageResource(R.drawable.icon_new);
			}
			else
			{
				im.setVisibility(View.GONE);
			}

			TextView t1 = (TextView)v.findViewById(R.id.txtAuthor);
			t1.setText(arraySongAuthors[i]);

			TextView t2 = (TextView)v.findViewById(R.id.txtDuration);
			// Duration in seconds is shown as m:ss, so 125 becomes 2 and 5, then 2:05 after
			// padding.
			int d = ArraySongDuration[i];
			String min = Integer.toString(d / 60);
			String sec = Integer.toString(d % 60);
			if (sec.length() < 2)
			{
				sec = "0" + sec;
			}
			t2.setText(min + ":" + sec);

			TextView t3 = (TextView)v.findViewById(R.id.txtDifficulty);
			d = ArraySongDifficulty[i];
			// The difficulty value indexes both the difficulties names and difficulty_color.
			t3.setText(ArrayDifficulties[d]);

			// The card's background must be a GradientDrawable for this cast to succeed.
			GradientDrawable songBackground = (GradientDrawable)v.findViewById(R.id.backgroundDifficulty).getBackground();
			songBackground.setColor(ArrayDifficultyColors.getColor(d, 0));

			// One entry per level index; a negative entry means no rating has been stored for that
			// level.
			int ratings[] = db.getRatings(id);

			TextView t4	= (TextView)v.findViewById(R.id.txtScores0);
			int r = ratings[PianoMasterActivity.PLAY_LEVEL_SLOWER];
			// An unrated level shows a dash in the first rating colour.
			if (r < 0)
			{
				t4.setText("-");
				t4.setTextColor(ArrayRatingColors.getColor(0, 0));
			}
			else
			{
				t4.setText(arrayRating[r]);
				t4.setTextColor(ArrayRatingColors.getColor(r, 0));
			}
			
			t4	= (TextView)v.findViewById(R.id.txtScores1);
			r = ratings[PianoMasterActivity.PLAY_LEVEL_WAIT];
			if (r < 0)
			{
				t4.setText("-");
				t4.setTextColor(ArrayRatingColors.getColor(0, 0));
			}
			else
			{
				t4.setText(arrayRating[r]);
				t4.setTextColor(ArrayRatingColors.getColor(r, 0));
			}

			t4 = (TextView)v.findViewById(R.id.txtScores2);
			r = ratings[PianoMasterActivity.PLAY_LEVEL_NO_WAIT];
			if (r < 0)
			{
				t4.setText("-");
				t4.setTextColor(ArrayRatingColors.getColor(0, 0));
			}
			else
			{
				t4.setText(arrayRating[r]);
				t4.setTextColor(ArrayRatingColors.getColor(r, 0));
			}
			
			v.setOnClickListener(this);

			songList.addView(v);
		}
		
		findViewById(R.id.btn_scroll_left).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.song_scroll_view);
				// Moves half the visible width per press; the negative amount scrolls left.
				sv.smoothScrollBy(-(sv.getWidth() / 2), 0);
			}
			
		});
		
		findViewById(R.id.btn_scroll_right).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				HorizontalScrollView sv = (HorizontalScrollView) findViewById(R.id.song_scroll_view);
				sv.smoothScrollBy((sv.getWidth() / 2), 0);
			}
			
		});

		// Closed only after the loop, because every card needs its getRatings call.
		db.close();
		ArrayRatingColors.recycle();
		ArrayDifficultyColors.recycle();
	}

	@Override
	public void onClick(View v)
	{
		// The tapped view is a card whose id was set to its song id.
		Intent i = new Intent(this, PlayLevelSelectionActivity.class);
		i.putExtra(PianoMasterActivity.KEY_SONG_ID, v.getId());
		startActivity(i);
	}
}
