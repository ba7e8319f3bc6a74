/*
 * Shows one image for the full app and one for each song pack. Tapping an image launches that
 * package if it is installed, or opens its store page if it is not. Tapping the running app's own
 * image just closes this screen.
 */
package it.b77.pianomaster2;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class PackageSelectionActivity extends Activity implements View.OnClickListener {

	private static final String PACKAGE_NAME_FULL = "it.b77.pianomaster2";
	private static final String PACKAGE_NAME_BEETHOVEN = "it.b77.pianomasterbeethoven";
	private static final String PACKAGE_NAME_CHOPIN = "it.b77.pianomasterchopin";
	private static final String PACKAGE_NAME_MOZART = "it.b77.pianomastermozart";
	private static final String PACKAGE_NAME_WORLD = "it.b77.pianomasterworld";
	private static final String PACKAGE_NAME_CHRISTMAS = "it.b77.pianomasterchristmas2";

	/**
	 * replaceFirst puts the package name in place of %s; package names contain no $ or backslash,
	 * so the replacement is inserted literally.
	 */
	private static final String MARKET_URL="market://details?id=%s";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.package_selection);
		
		// force volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// link images to click events
		findViewById(R.id.img_special_full).setOnClickListener(this);
		findViewById(R.id.img_special_beethoven).setOnClickListener(this);
		findViewById(R.id.img_special_chopin).setOnClickListener(this);
		findViewById(R.id.img_special_mozart).setOnClickListener(this);
		findViewById(R.id.img_special_world).setOnClickListener(this);
		findViewById(R.id.img_special_christmas).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String strPackage;
		// Unknown ids fall back to the full app.
		switch (v.getId()){
		case R.id.img_special_full:
			strPackage = PACKAGE_NAME_FULL;
			break;
		case R.id.img_special_beethoven:
			strPackage = PACKAGE_NAME_BEETHOVEN;
			break;
		case R.id.img_special_chopin:
			strPackage = PACKAGE_NAME_CHOPIN;
			break;
		case R.id.img_special_mozart:
			strPackage = PACKAGE_NAME_MOZART;
			break;
		case R.id.img_special_world:
			strPackage = PACKAGE_NAME_WORLD;
			break;
		case R.id.img_special_christmas:
			strPackage = PACKAGE_NAME_CHRISTMAS;
			break;
		default:
			strPackage = PACKAGE_NAME_FULL;
			break;
		}
		
		// Choosing the running package returns to the previous screen instead of relaunching
		// itself.
		if (strPackage.equals(getPackageName())){
			finish();
		} else {
			try {
				// getLaunchIntentForPackage returns null for a package that is not installed, so
				// setFlags throws and the catch opens the store page instead. NEW_TASK starts the
				// other app in its own task.
				Intent i = getPackageManager().getLaunchIntentForPackage(strPackage);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} catch (Exception e) {
				// package not installed: open its market page
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL.replaceFirst("%s", strPackage)));
				// CLEAR_WHEN_TASK_RESET lets the store page be cleared from this task when the
				// task is reset.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(i);
			}
		}
		
	}

}
