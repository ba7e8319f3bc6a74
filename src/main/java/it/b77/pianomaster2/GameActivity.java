/*
 * Runs one game: a GLSurfaceView drawn by a GameRenderer that is built from the intent's extras
 * and any saved state. Touches in the lower part of the view go to the renderer as pointer down
 * and up events, while touches higher up pause the game. The mGamePaused flag is shared by
 * pauseGame, onPause, onResume and the dialog's cancel listener, so the renderer is paused once
 * and resumed only through the dialog. When the renderer reports the end, the result is handled on
 * the UI thread: a listen game simply closes, and any other level opens the high scores screen
 * with a rating.
 */
package it.b77.pianomaster2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;

public class GameActivity extends Activity {
	
	private boolean mGamePaused;
	private boolean mGameOver;
	private AlertDialog mPauseDialog;
	private GLSurfaceView glView;
	private GameRenderer mGameRenderer;
	private Bundle mGameOptions;
	private int mPlayLevel;
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if(mGameRenderer != null){
    		// The renderer saves its own state and gets it back through its constructor below.
    		mGameRenderer.onSaveInstanceState(outState);
    	}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPauseDialog = null;
		mGameOptions = this.getIntent().getExtras();
		mGamePaused = false;
		mGameOver = false;
		mPlayLevel = mGameOptions.getInt(PianoMasterActivity.KEY_PLAY_LEVEL);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		glView = new GLSurfaceView(this);
		// Asks for 8 bits per colour channel and alpha, with no depth or stencil buffer. Any
		// exception is swallowed so creation still continues.
		try {
			glView.setEGLConfigChooser(8,8,8,8, 0,0); 
			glView.getHolder().setFormat(PixelFormat.RGB_888);
		} catch (Exception e) {
		}
		mGameRenderer = new GameRenderer(getApplicationContext(), mGameOptions, savedInstanceState, this);
		glView.setRenderer(mGameRenderer);
		setContentView(glView);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A recreated activity starts paused, so the player resumes through the dialog instead of
		// the song going on at once.
		if(savedInstanceState != null){
			pauseGame();
		}
		
		glView.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				final int touchPointers = event.getPointerCount();
				final int rawAction = event.getAction();
				final int action = rawAction & MotionEvent.ACTION_MASK;
				// The high bits of the action give the index of the pointer that changed. It is
				// used below with getPointerId, getX and getY.
				final int index = (rawAction >> MotionEvent.ACTION_POINTER_ID_SHIFT);
				int pointerId;
				switch(action){
				case(MotionEvent.ACTION_POINTER_UP):
					// Free only one pointer
					if(mPlayLevel == PianoMasterActivity.PLAY_LEVEL_LISTEN){
						break;
					}
					pointerId = event.getPointerId(index);
					mGameRenderer.pointerUp(pointerId);
					break;
				case(MotionEvent.ACTION_POINTER_DOWN):
					// Touch with more fingers
					pointerId = event.getPointerId(index);
					float x = event.getX(index);
					float y = event.getY(index);
					// The top 60% of the view pauses the game and the rest is the playing area.
					// With a height of 800, any y below 480 pauses; in listen mode, touches lower
					// down are ignored.
					if(y < glView.getHeight()*0.6){
						pauseGame();
					}else{
						if(mPlayLevel != PianoMasterActivity.PLAY_LEVEL_LISTEN){
							mGameRenderer.pointerDown(pointerId, x, y);
						}
					}
					break;
				// The first finger down. Every pointer in the event is checked with the same pause
				// or press rule.
				case(MotionEvent.ACTION_DOWN):
					// Touch pointers
					for(int p = 0; p < touchPointers; p++){
						pointerId = event.getPointerId(p);
						x = event.getX(p);
						y = event.getY(p);
						if(y < glView.getHeight()*0.6){
							pauseGame();
						}else{
							if(mPlayLevel != PianoMasterActivity.PLAY_LEVEL_LISTEN){
								mGameRenderer.pointerDown(pointerId, x, y);
							}
						}
					}
					break;
				// Up and cancel release every pointer still in the event, so no key stays held in
				// the renderer.
				case(MotionEvent.ACTION_UP):
				case(MotionEvent.ACTION_CANCEL):
					// Free pointers
					if(mPlayLevel == PianoMasterActivity.PLAY_LEVEL_LISTEN){
						break;
					}
					for(int p = 0; p < touchPointers; p++){
						pointerId = event.getPointerId(p);
						mGameRenderer.pointerUp(pointerId);
					}
					break;
				}
				// The event is always consumed, so the view keeps getting the later pointer events
				// of the gesture.
				return true;
			}
		});
	}
	
	/**
	 * Setting mGameOver first stops onPause from pausing a finished game. The rest is posted with
	 * runOnUiThread so it runs on the main thread whatever thread calls this.
	 */
	public void onGameOver(final long score, final long maxScore, final int maxCombo){
		mGameOver = true;
		this.runOnUiThread(new Runnable(){
			public void run() {
				if(mPlayLevel == PianoMasterActivity.PLAY_LEVEL_LISTEN)
					finish();
				else{ // Play
			    	final Intent i = new Intent(GameActivity.this, ViewHighScoresActivity.class);
			    	i.putExtras(mGameOptions);
			    	i.putExtra(PianoMasterActivity.KEY_SCORES, score);
			    	i.putExtra(PianoMasterActivity.KEY_RATING, getRating(score,maxScore));
			    	i.putExtra(PianoMasterActivity.KEY_MAX_COMBO, maxCombo);
			    	startActivity(i);
				}
			}
		});
	}
	
	/**
	 * Maps score over maxScore to a rating from 0 to 7. For example, 850 of 1000 gives 0.85, which
	 * fails the 0.8 test but passes the 0.9 test, so the rating is 5; anything at or above 0.95
	 * gives 7.
	 */
	private int getRating(long score, long maxScore){
		final double ratio = (double)score / maxScore;
		return(ratio < 0.2 ? 0 : (ratio < 0.4 ? 1 : (ratio < 0.6 ? 2 : (ratio < 0.7 ? 3 : (ratio < 0.8 ? 4 : (ratio < 0.9 ? 5 : (ratio < 0.95 ? 6 : 7))))))); 
	}

	@Override
    protected void onResume(){
    	super.onResume();
    	glView.onResume();
    	// onPause dismisses the dialog, so a paused game shows it again on return, unless the
    	// activity is closing.
    	if(mGamePaused && !isFinishing()){
    		if(mPauseDialog == null)
    			mPauseDialog = createPauseDialog();
    		mPauseDialog.show();
    	}
    }

    @Override
    protected void onPause(){
    	if(mPauseDialog != null && mPauseDialog.isShowing())
    		mPauseDialog.dismiss();
    	// Leaving the screen while the game runs pauses it, but not after game over or while
    	// finishing.
    	if(!mGamePaused && !mGameOver && !isFinishing()){
    		mGamePaused = true;
    		mGameRenderer.pauseGame();
    	}
    	super.onPause();
    	glView.onPause();
    }
    
    @Override
    public void onBackPressed(){
    	// Back opens the pause dialog instead of leaving; exit is a dialog button.
    	pauseGame();
    }

    public void pauseGame(){
    	// The guard means repeated touches in the pause area neither pause twice nor stack
    	// dialogs.
    	if(!mGamePaused){
        	mGamePaused = true;
        	mGameRenderer.pauseGame();
        	if(mPauseDialog == null)
        		mPauseDialog = createPauseDialog();
        	mPauseDialog.show();
    	}
    }
    
    /**
     * Built once and reused. Since it is cancelable, resume, back and touching outside all go
     * through the cancel listener, which is the only place the game resumes.
     */
    private AlertDialog createPauseDialog(){
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.message_game_paused)
    	       .setCancelable(true)
    	       .setPositiveButton(R.string.btn_resume, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, final int id) {
    	                dialog.cancel();
    	           }
    	       })
    	       .setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, final int id) {
    	        	   GameActivity.this.finish();
    	           }
    	       })
    	       .setNeutralButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, int id) {
    	        	   // Retry closes this activity and starts the same intent again, giving a
    	        	   // fresh game with the same options.
    	        	   GameActivity.this.finish();
          		    	Intent i = GameActivity.this.getIntent();
          		    	GameActivity.this.startActivity(i);
    	           }
    	       })
    	       .setOnCancelListener(new OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							mGamePaused = false;
							mGameRenderer.resumeGame();
							dialog.dismiss();
						}})
    	       ;
    	return(builder.create());
    }
}
