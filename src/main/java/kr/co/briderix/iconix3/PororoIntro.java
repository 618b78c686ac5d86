/*
 * Splash screen with two image buttons, both playing the same click sound from a one-stream
 * SoundPool. The first button opens PororoMain and closes this screen. The second launches the app
 * with package kr.co.iconix.pororotv if it is installed and launchable; otherwise it opens that
 * app's store listing. onDestroy frees the sound pool and the view tree.
 */
package kr.co.briderix.iconix3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class PororoIntro extends Activity {
	private SoundPool soundPool;
	private int sound;
	private ImageView intro_go;
	private ImageView intro_tv;
	/**
	 * Cleared by UnlockReceiver after it unregisters itself. The null check there keeps it from
	 * unregistering twice.
	 */
	UnlockReceiver unlockReceiver;
	
	
	  //패키지가 인스톨되어 있는지 확인
	  private boolean isPororoTv(Context context, String packName) {
	  // Walks every installed application and returns true at the first one whose package name
	  // contains packName, as long as packName itself has a launch intent. For example, an
	  // installed "a.b.c.demo" matches packName "a.b.c" only if "a.b.c" is launchable.
	  PackageManager pm = context.getPackageManager();
	  List<ApplicationInfo> appList = pm.getInstalledApplications(0);
	  int nSize = appList.size();
	  for(int i = 0; i < nSize; i++) {
	  ApplicationInfo app = appList.get(i);
	  if (app.packageName.indexOf(packName) != -1 && pm.getLaunchIntentForPackage(packName) != null) {
	  return true;
	  }
	  }
	  return false;
	  }
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_intro);
		// One simultaneous stream on the music stream. The last argument is the unused quality
		// value.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
		// The load is asynchronous; the returned id is what play() later takes.
		sound = soundPool.load(this, R.raw.menu, 1);
		intro_go = (ImageView)findViewById(R.id.intro_go);
		intro_tv = (ImageView)findViewById(R.id.intro_tv);
		
		//메인버튼클릭
		intro_go.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Full left and right volume, priority 0, no loop (0) and normal rate (1).
				soundPool.play(sound, 1, 1, 0, 0, 1);
					Intent go = new Intent(PororoIntro.this,PororoMain.class);
						startActivity(go);
						// Finishing the intro means Back from the main screen does not return
						// here.
						finish();
				}
			});
		
		//TV버튼클릭
		intro_tv.setOnClickListener(new View.OnClickListener() {
			
		   public void onClick(View view)
		   {
		    soundPool.play(sound, 1, 1, 0, 0, 1);
		    if(isPororoTv(PororoIntro.this, "kr.co.iconix.pororotv")) //뽀로로TV가 설치되어 있다면 실행 시킴
		    {
		    		      
		    	Log.i("asdwww", "1");
		    	
		     Intent intent =  getPackageManager().getLaunchIntentForPackage("kr.co.iconix.pororotv");
		     startActivity(intent);
		    }
		    else //뽀로로TV가 없을 경우 스토어로 연결시킴
		    {
		    	Log.i("asdwww", "스토어 링크");
		     try
		     {
		      // The market: scheme opens the store app. If no activity handles it,
		      // ActivityNotFoundException is thrown and the web page below is opened instead.
		      startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=kr.co.iconix.pororotv")));
		     }
		     catch (ActivityNotFoundException anfe)
		     {
		      startActivity(new Intent(Intent.ACTION_VIEW,
		        Uri.parse("http://play.google.com/store/apps/details?id=kr.co.iconix.pororotv")));
		     }
		    }
		   }
		  });
			
		
	}

	
	@Override
    protected void onDestroy() {
        // The pool is released and nulled before the views are recycled and super.onDestroy()
        // runs.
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
            // Only the user-present (unlocked) broadcast is acted on; other actions are ignored.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                if( unlockReceiver != null ){
                    unregisterReceiver(unlockReceiver);
                    unlockReceiver = null;
                }
            }
        }       
    }
}
