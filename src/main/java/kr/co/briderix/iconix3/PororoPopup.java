/*
 * Popup that copies the text of a TextView to the clipboard. Before copying, it stores a boolean
 * "use" flag in the private preferences file APP1. Both the copy and the exit button play a click
 * sound from a one-stream SoundPool, and exit just finishes the activity. onDestroy releases the
 * pool and recycles the view tree.
 */
package kr.co.briderix.iconix3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class PororoPopup extends Activity {
	private SoundPool soundPool;
	private int sound;
	private ImageView copy;
	private ImageView exit;
	private TextView edit;
	private ClipboardManager clipboard;
	UnlockReceiver unlockReceiver;
	/**
	 * Name of the preferences file that holds the "use" flag written on copy.
	 */
	public static final String PREFERENCE_FILENAME1 = "APP1"; 
	private SharedPreferences setting1 = null; 
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
		sound = soundPool.load(this, R.raw.menu, 1);
		// The legacy android.text ClipboardManager, which only supports setText with plain text.
		clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		exit = (ImageView)findViewById(R.id.exit);
		copy = (ImageView)findViewById(R.id.copy);
		edit = (TextView)findViewById(R.id.edit);
	
		
		
		
		exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Plays at full volume with no loop before the popup closes.
				soundPool.play(sound, 1, 1, 0, 0, 1);
					finish();
				}
			});
		
		copy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// The "use" flag is committed synchronously before
				// copying, so it is stored even if the copy then fails.
				setting1 = getSharedPreferences(PREFERENCE_FILENAME1, MODE_PRIVATE);  
				SharedPreferences.Editor editor = setting1.edit();       
	            editor.putBoolean("use",true);        
	            editor.commit();
				
	            soundPool.play(sound, 1, 1, 0, 0, 1);
	            // Copies the TextView's current text as a plain string. The toast then tells the
	            // user to paste it in the other app.
	            clipboard.setText(edit.getText().toString());
				Toast.makeText(PororoPopup.this, "복사 되었습니다.\n뽀로로tv로 이동후 붙여넣기 하세요.", Toast.LENGTH_LONG).show();
			
			}
				
		});
	}
	
	@Override
    protected void onDestroy() {
        // The pool is released first, then the views are recycled, and super.onDestroy() runs
        // last.
        soundPool.release();
        soundPool = null;
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
        super.onDestroy();
    }
	
	//리시버 소스
    private class UnlockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // Unregistering the same receiver twice throws, so the field is cleared right
                // after the call.
                if( unlockReceiver != null ){
                    unregisterReceiver(unlockReceiver);
                    unlockReceiver = null;
                }
            }
        }       
    }
}
