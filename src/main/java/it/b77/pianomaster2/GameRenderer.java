/*
 * Connects the GL surface to GameLogic. Each frame it updates game state, clears the buffers and
 * draws. A surface change sets a pixel-sized orthographic projection and passes the size on, and
 * surface creation sets fixed GL state. Touch, pause, resume and save calls from the activity are
 * forwarded to the GameLogic built in the constructor.
 */
package it.b77.pianomaster2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

	private Context mContext;
	
	private Bundle mGameOptions;
	
	private GameLogic mGameLogic;
	
	private GameActivity mGameActivity;

	public GameRenderer(Context ctx, Bundle options, Bundle savedInstanceState, GameActivity gameAct){
		mContext = ctx;
		mGameActivity = gameAct;
		mGameOptions = options;
		mGameLogic = new GameLogic(mGameOptions, savedInstanceState, mContext, mGameActivity);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// State is advanced before drawing so each frame shows the current song time.
		mGameLogic.updatePhisics();
		
		// clear the color and depth buffers
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        
        mGameLogic.draw(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Define the viewable scene.
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

		// One unit per pixel with the origin at the bottom-left, which is why GameLogic flips
		// touch y.
		GLU.gluOrtho2D(gl, 0, width, 0, height);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        // initialize the renderables with the right size
        mGameLogic.setScreenSize(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// setup the surface
        gl.glClearColor(0.3f, 0.3f, 0.3f, 1.0f);

        gl.glShadeModel(GL10.GL_FLAT);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        // With depth testing off, layering depends only on the draw order in GameLogic.draw.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        
        // enables transparency
        gl.glEnable(GL10.GL_BLEND);
        // Standard alpha blending, so transparent parts of textures let earlier layers show
        // through.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
        // enable textures
		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glDisable(GL10.GL_DITHER);

		gl.glDisable(GL10.GL_LIGHTING);
	
		mGameLogic.initGl(gl);
	}
	
	public void pointerDown(int playerId, float xScreen, float yScreen){
		if (mGameLogic != null){
			mGameLogic.pointerDown(playerId, xScreen, yScreen);
		}
	}

	public void pointerUp(int playerId){
		if (mGameLogic != null){
			mGameLogic.pointerUp(playerId);
		}
	}
	
	public void pauseGame(){
		if (mGameLogic != null){
			mGameLogic.pauseGame();
		}
	}
	
	public void resumeGame(){
		if (mGameLogic != null){
			mGameLogic.resumeGame();
		}
	}
	
	public void onSaveInstanceState(Bundle outState){
		if (mGameLogic != null){
			mGameLogic.onSaveInstanceState(outState);
		}
	}
}
