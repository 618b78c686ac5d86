/*
 * One-shot player screen: onCreate starts an asynchronous prepare, onPrepared hides the indicator
 * and starts playback, onCompletion finishes the activity, and onDestroy releases the player. The
 * surface callback attaches the display on its own schedule, so it may arrive before or after
 * preparation.
 */
package kr.co.briderix.iconix3;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * Plays the clip file named by the "video_path" extra on the surface, shows the progress
 * indicator until the clip is ready, and closes when the clip ends.
 */
public class VideoView extends Activity implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private MediaPlayer player;
	private View progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);
		progress = findViewById(R.id.progress_indicator);
		((SurfaceView)findViewById(R.id.surface_view)).getHolder().addCallback(this);

		// The player is created once per activity and owned by it, and onDestroy is the only place
		// it is released.
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(getIntent().getStringExtra("video_path"));
			// prepareAsync returns at once, so the progress indicator stays visible until
			// onPrepared runs.
			player.prepareAsync();
		} catch (IOException e) {
			Log.i("snail", "video has IOException : " + e.getMessage());
			// A path that cannot be opened closes the screen at once, before any listener fires.
			finish();
		}
	}

	// The video shows once the surface is there; until then only the sound plays.
	public void surfaceCreated(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onPrepared(MediaPlayer mp) {
		progress.setVisibility(View.GONE);
		mp.start();
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Releasing before super.onDestroy also stops a clip that has not reached its end when the
		// screen is left.
		player.release();
		super.onDestroy();
	}
}
