/*
 * Main menu screen that plays looping background music and a click sound, shows four clip tiles,
 * and links to another app and a coupon screen. Tapping a tile plays its mp4 from external storage
 * or offers to download it, and a long press offers to delete it. Every tile handler first stores
 * the chosen clip in vod_num, which later dialog buttons, the download worker and cancelDownload
 * read. A daemon worker thread streams the clip over HTTP into the file and posts Runnables
 * through handler for the progress, completion and failure dialogs. mResumed gates the download
 * and is set in onResume or, when the screen is locked, only after the user unlocks it.
 */
package kr.co.briderix.iconix3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class PororoMain extends Activity implements View.OnClickListener, View.OnLongClickListener{
	/**
	 * Name of the private preferences file whose "use" flag onResume copies into coupon_use.
	 */
	public static final String PREFERENCE_FILENAME1 = "APP1";
	private MediaPlayer mp = null;
	private ImageView main_tv;
	private ImageView main_text;
	private AnimatedImageView main_cha;
	private ImageView movie_1;
	private ImageView movie_2;
	private ImageView movie_3;
	private ImageView movie_4;
	private ImageView main_coupon;
	private Animation mAni2;
	/**
	 * Set by the last tile click and read later by dialog buttons, the download thread and cancelDownload,
	 * so all of them act on the most recently chosen clip.
	 */
	private int vod_num = 0;
	private SharedPreferences setting1 = null;
	/**
	 * Refreshed from preferences on every onResume; when true the coupon button shows dialog 55
	 * instead of opening PororoPopup.
	 */
	private boolean coupon_use=false;
	private SoundPool soundPool;
	private int sound;

	/**
	 * Kept as fields, not locals, so connectClose can close the stream and connection from the
	 * cancel button on the UI thread while the worker is still reading.
	 */
	InputStream is = null;
	FileOutputStream fos = null;

	ProgressDialog mProgressDialog;
	/**
	 * Both lengths are in bytes and the dialog works in kilobytes; for a 5,242,880-byte clip the
	 * max becomes 5120 and progress climbs to the same value.
	 */
	private int totalDownloadLength = 0;
	private int nowDownloadLength = 0;
	/**
	 * Cleared when the worker starts and set back to true when the progress dialog is shown on the
	 * UI thread. cancelDownload also clears it after deleting a file. The completion alert is posted only
	 * while it is still true.
	 */
	private boolean isDownloadComplete = true;
	/**
	 * Only ever set to true, here in onResume when the keyguard is not up or in UnlockReceiver;
	 * the download starts and its read loop continues only while it is true.
	 */
	private boolean mResumed = false;
	HttpURLConnection conn = null;

	Thread threadDownload;

	PowerManager mPm = null;
	PowerManager.WakeLock mWakeLock = null;
	WifiManager.WifiLock wifiLock = null;
	WifiManager wifiManager = null;

	/**
	 * Matches by substring, but counts packName as present only when it has a launch intent, which
	 * the caller starts.
	 */
	private boolean isPororoTv(Context ctx,String packName){
	    boolean isExist = false;

		PackageManager packMan = ctx.getPackageManager();
		List<ApplicationInfo> list = packMan.getInstalledApplications(0);
		int nSize = list.size();
		for(int i=0;i<nSize;i++)
		{
		ApplicationInfo appinfo = list.get(i);
		// The substring test uses each installed package, but the launch-intent test always uses
		// packName itself.
		if(appinfo.packageName.indexOf(packName) != -1 && packMan.getLaunchIntentForPackage(packName) != null)
		{
			isExist = true;
			break;
		}
		}

		return isExist;
	}

	/**
	 * Built while the activity is constructed on the main thread, so every Runnable the worker
	 * posts here runs on the UI thread.
	 */
	final Handler handler = new Handler();

	/**
	 * Posted by the worker before any download, so a new dialog is built for each download, and
	 * the later posts that set its max and progress and dismiss it act on that dialog.
	 */
	final Runnable mProgressBar = new Runnable(){
		public void run(){
			Log.i("snail", "pause path : " );
			isDownloadComplete= true;
			mProgressDialog= new ProgressDialog(PororoMain.this);
			mProgressDialog.setMessage(" 동영상을 다운로드 중입니다. \n" +
					"동영상 다운로드중에는 앱을 강제로 종료하지 마시기 바랍니다.\n" +
					"다운로드를 취소하시려면 취소버튼을 클릭하세요.");
			mProgressDialog.setTitle("동영상 다운로드");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// Closing the stream first makes the worker's blocked read fail, so it stops
					// writing before cancelDownload deletes the partial file.
					connectClose();
					cancelDownload();
				}
			});
			mProgressDialog.show();
			Log.i("snail", "pause path : "+mProgressDialog.isShowing());
		}
	};

	/**
	 * The alert is skipped when the activity is not resumed, so no dialog is built on a window
	 * that is not showing.
	 */
	final Runnable mDownloadComplete = new Runnable(){
		public void run(){
			if(mResumed){
				isDownloadComplete= false;

			new AlertDialog.Builder(PororoMain.this)
			.setTitle("동영상 다운로드가 완료되었습니다")
			.setPositiveButton("확인",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
			}
		}
	};

	/**
	 * Posted once per buffer read, so the UI thread receives one progress update per chunk of up
	 * to 3000 bytes.
	 */
	final Runnable mProgressDownView = new Runnable(){
		public void run(){
			mProgressDialog.setProgress(nowDownloadLength/1024);
		}
	};

	final Runnable mDownloadFail = new Runnable(){
		public void run(){
			// The cancel button has already dismissed the dialog and closed the stream under the worker.
			if(mProgressDialog!=null && !mProgressDialog.isShowing())
				return;
			if(mProgressDialog!=null)
				mProgressDialog.dismiss();
			showDialog(0);
		}
	};

	/**
	 * Posted when external storage is not mounted; dialog 1 asks the user to check the SD card.
	 */
	final Runnable mExternalStorageFail = new Runnable(){
		public void run(){
			if(mProgressDialog!=null)
				mProgressDialog.dismiss();
			showDialog(1);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_main);

		// A pool of one stream holds the menu click sound; every click handler plays the same
		// sound id at full volume without looping.
		this.soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
		this.sound = soundPool.load(this, R.raw.menu, 1);


		// Background music loops until onPause pauses it; onResume or UnlockReceiver restarts it.
		mp = MediaPlayer.create(this, R.raw.bgm);
		mp.setLooping(true);
		mp.start();

		main_tv=(ImageView)findViewById(R.id.main_tv);
		main_text=(ImageView)findViewById(R.id.main_tv_text);

		movie_1=(ImageView)findViewById(R.id.movie_1);
		movie_2=(ImageView)findViewById(R.id.movie_2);
		movie_3=(ImageView)findViewById(R.id.movie_3);
		movie_4=(ImageView)findViewById(R.id.movie_4);

		main_cha = (AnimatedImageView)findViewById(R.id.main_cha);
		main_cha.setImageResource(R.anim.cha_ani);

		movie_1.setOnClickListener(this);
		movie_2.setOnClickListener(this);
		movie_3.setOnClickListener(this);
		movie_4.setOnClickListener(this);

		movie_1.setOnLongClickListener(this);
		movie_2.setOnLongClickListener(this);
		movie_3.setOnLongClickListener(this);
		movie_4.setOnLongClickListener(this);





		mAni2 = AnimationUtils.loadAnimation(this, R.anim.series);
		main_tv.setAnimation(mAni2);


		// If the companion app is installed and launchable, it is started; otherwise its store
		// page opens through the market scheme, and if no activity handles that scheme, through
		// the web store address.
		main_text.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) {
				soundPool.play(sound, 1f, 1f, 0, 0, 1f);
				if( isPororoTv(PororoMain.this, "kr.co.iconix.pororotv") ){//있는지 없는지

					Log.i("asdwww","1");
					Intent intent = getPackageManager()
					.getLaunchIntentForPackage("kr.co.iconix.pororotv");
					startActivity(intent);

				}else{

					Log.i("asdwww","스토어 링크");
					try{
						startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=kr.co.iconix.pororotv")));
					}catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=kr.co.iconix.pororotv")));
					}

				}

			}

		});

		// Same behaviour as the text image above, so both views lead to the same app or store
		// page.
		main_tv.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) {
				soundPool.play(sound, 1f, 1f, 0, 0, 1f);
				if( isPororoTv(PororoMain.this, "kr.co.iconix.pororotv") ){//있는지 없는지

					Log.i("asdwww","1");
					Intent intent = getPackageManager()
					.getLaunchIntentForPackage("kr.co.iconix.pororotv");
					startActivity(intent);

				}else{

					Log.i("asdwww","스토어 링크");
					try{
						startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=kr.co.iconix.pororotv")));
					}catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=kr.co.iconix.pororotv")));
					}

				}

			}

		});

		main_coupon=(ImageView)findViewById(R.id.main_coupon);
		main_coupon.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) {
				soundPool.play(sound, 1f, 1f, 0, 0, 1f);
				if(coupon_use)
					showDialog(55);
				else
					startActivity(new Intent(PororoMain.this, PororoPopup.class));
			}

		});

	}

	/**
	 * Returns true so the long press is consumed and the ordinary tap handler does not also start
	 * playback or a download.
	 */
	public boolean onLongClick(View v)
	{
		soundPool.play(sound, 1f, 1f, 0, 0, 1f);
		switch (v.getId())
		{

		case R.id.movie_1:
			vod_num=1;
			break;
		case R.id.movie_3:
			vod_num=3;
			break;
		case R.id.movie_2:
			vod_num=2;
			break;
		case R.id.movie_4:
			vod_num=4;
			break;

		}

		// The subpath string is placed directly between the storage root and the file name, so it
		// must begin and end with a separator; vod_num 3 gives root + subpath + "f_3.mp4".
		String path=Environment.getExternalStorageDirectory()+getString(R.string.vod_subpath)+"f_" + vod_num + ".mp4";
		File files = new File(path);

		// Dialog 2 confirms deletion of the existing file; dialog 4 says there is nothing to
		// delete.
		if (files.exists())
			showDialog(2);
		else
			showDialog(4);

		return true;
	}


	/**
	 * Creates the clip directory before anything else, then plays the chosen clip if its file
	 * exists, passing the full path as "video_path" to VideoView, or asks through dialog 3 whether
	 * to download it.
	 */
	public void onClick(View v) {
		soundPool.play(sound, 1f, 1f, 0, 0, 1f);
		String path2;
		path2=Environment.getExternalStorageDirectory()+getString(R.string.vod_subpath);
		File outDir = new File(path2);
		if(!outDir.isDirectory())
		{
			Log.i("asdwww","오프닝 앤딩 폴더생성");
			outDir.mkdirs();
		}
		switch (v.getId()) {

		case R.id.movie_1:
			vod_num=1;
			break;
		case R.id.movie_3:
			vod_num=3;
			break;
		case R.id.movie_2:
			vod_num=2;
			break;
		case R.id.movie_4:
			vod_num=4;
			break;
		}


		String path=Environment.getExternalStorageDirectory()+getString(R.string.vod_subpath)+"f_" + vod_num + ".mp4";
		File files = new File(path);
		if (files.exists()) {
			Intent intent=new Intent(this, VideoView.class);
			intent.putExtra("video_path", path);
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivity(intent);
		}
		else{
			showDialog(3);
		}

	}




	/**
	 * Deletes whatever part of the current clip was written; isDownloadComplete is cleared only
	 * when a file was actually found and deleted.
	 */
	public void cancelDownload(){
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();

		String dirPath = Environment.getExternalStorageDirectory()+ getString(R.string.vod_subpath);
		String path = dirPath + "f_" + vod_num + ".mp4";
		Log.i("snail", "pause path : " +path);

		File delFile = new File(path);
		if(delFile.exists()){
			delFile.delete();
			Log.i("snail", "다운로드 취소 삭제 : " +path);
			this.isDownloadComplete = false;
		}

	}

	/**
	 * Worker flow: check that storage is mounted, create the directory, post the progress dialog,
	 * download only when the file is missing and the activity is resumed, post the dismiss, then
	 * post the completion alert if the flag is still set.
	 */
	private void downloadMovie(){
		threadDownload = new Thread(new Runnable() {

			public void run() {

				Log.i("asdwww","다운ㅋㅋ");
				// Cleared here and set again by mProgressBar on the UI thread, so cancelDownload
				// is the only path in this code that leaves it false at the check below.
				isDownloadComplete= false;
				String path = "";
				try{
					Log.i("asdwww","다운하는거?");
					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state)){
						String dirPath = Environment.getExternalStorageDirectory().getPath() + getString(R.string.vod_subpath);
						Log.i("asdwww",dirPath);
						if (!new File(dirPath).exists()){
							new File(dirPath).mkdirs();
						}
						Log.i("asdwww","이건?");
						handler.post(mProgressBar);
						path = dirPath + "f_" + vod_num + ".mp4";

						// When the file already exists or the activity is not resumed, no request
						// is made and the progress dialog is just shown and dismissed.
						if (!new File(path).exists() && mResumed) {
							Log.i("asdwww","여기도?");
							Log.i("asdwww",path);

							// Replaces the dialog message with one that adds a warning about
							// mobile data charges before the transfer starts.
							handler.post(new Runnable(){
							public void run(){
								mProgressDialog.setMessage("동영상을 다운로드 중입니다. \n" +
										"데이터 요금제에 따라 데이터요금이 발생할수있습니다.\n" +
										"동영상 다운로드중에는 앱을 강제로 종료하지 마시기 바랍니다.\n" +
										"다운로드를 취소하시려면 취소버튼을 클릭하세요.");
							}});
							// The remote file name matches the local one, so vod_num 2 fetches
							// f_2.mp4 and saves it as f_2.mp4.
							DownloadMovieURL("http://www.video-host.example/.tayo3/free/f_" + vod_num + ".mp4", path);
						}

						// Posted after mProgressBar, so the handler's queue order guarantees the
						// dialog exists when this dismiss runs.
						handler.post(new Runnable(){
							public void run(){
								if(mProgressDialog.isShowing()){
									mProgressDialog.dismiss();
								}
							}
						});

						if(isDownloadComplete){
							handler.post(mDownloadComplete);
						}
					}else{
						handler.post(mExternalStorageFail);
					}
				} catch (MalformedURLException e) {
					Log.i("snail", "movie download has MalformedURLException : " + e.getMessage());
					fileDel(path);
					handler.post(mDownloadFail);
				} catch (FileNotFoundException e) {
					Log.i("snail", "movie download has FileNotFoundException : " + e.getMessage());
					handler.post(mDownloadFail);
				} catch (IOException e){
					Log.i("snail", "movie download has IOException : " + e.getMessage());
					handler.post(mDownloadFail);
				} catch (Exception e) {
					Log.i("snail", "movie download has Exception : " + e.toString());
					handler.post(mDownloadFail);
				} finally {
					// Runs on success and on every failure, so the stream and connection are
					// closed even when DownloadMovieURL throws before reaching its own close.
					connectClose();
				}

			}});
		// A daemon thread does not keep the process alive if only it is left running.
		threadDownload.setDaemon(true);
		threadDownload.start();
	}

	public void fileDel(String filePath){
		File delFile = new File(filePath);
		if(delFile.exists()){
			delFile.delete();
		}
	}

	/**
	 * A response other than 200 writes no file and throws, so the worker shows dialog 0.
	 * getContentLength gives -1 when the length is unknown, which makes the progress max 0.
	 */
	private void DownloadMovieURL(String call_url, String filePath) throws Exception {
	    URL videourl = new URL(call_url);

	    // Stored in the field so connectClose can disconnect it from the UI thread during a
	    // cancel.
	    conn = (HttpURLConnection) videourl.openConnection();
	    if (conn != null) {
	    	Log.i("asdww","aaaaaaaaaaaaaaaaaaaaa");
	    	conn.setConnectTimeout(7000);
	    	conn.setUseCaches(false);
	    	// Asking for the response code sends the request, so the 7-second connect timeout
	    	// applies here.
	    	if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.i("asdww","bbbbbbbbbbbbbbbbbbb");
	    		totalDownloadLength = conn.getContentLength();
	    		Log.i("snail", "down : 0_1 " + totalDownloadLength);
	    		is = conn.getInputStream();
				handler.post(new Runnable(){
					public void run(){
						mProgressDialog.setMax(totalDownloadLength/1024);
					}
				});
	    		fos = new FileOutputStream(filePath);
	    		// Each pass reads up to 3000 bytes, sleeps 1 ms, adds the count, posts a progress
	    		// update, then writes the chunk; the loop also ends early once mResumed is false.
	    		byte buffer [] = new byte[3000];
	    		int readCount = 0;
	    		nowDownloadLength = 0;
	    		while (((readCount = is.read(buffer))  != -1) && (mResumed)) {
					Thread.sleep(1);
				    nowDownloadLength += readCount;
	    			handler.post(mProgressDownView);
	    			fos.write(buffer, 0, readCount);
	    		}
	    	}
	    	else throw new IOException("HTTP " + conn.getResponseCode());
	    	// The worker's finally block calls connectClose again, so the close can happen twice
	    	// on success.
	    	connectClose();
	    }
	}

	/**
	 * Each close has its own try so one failure does not skip the others; errors are ignored and
	 * the fields are not reset to null.
	 */
	private void connectClose(){
		try{if (is != null) is.close();}catch (Exception e) {}
		try{if (fos != null) fos.close();}catch (Exception e) {}
		try{if (conn != null)  conn.disconnect();}catch (Exception e) {}
	}

	/**
	 * showDialog builds each id once per activity and reuses the dialog afterward, so the button
	 * listeners must read vod_num when clicked, not capture it at creation; an unknown id returns
	 * null.
	 */
	protected Dialog onCreateDialog(int id){
		Dialog dialog1 = null;
		
		
		if (id==0){
			dialog1 = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("동영상 다운로드 실패. 네트워크 상태를 확인해주세요.")
			.setPositiveButton("확인", new DialogInterface.OnClickListener(){
				// Removes the partial file of the clip that failed, then dismisses the progress
				// dialog if it is still up.
				public void onClick(DialogInterface dialog, int whichButton){
					String dirPath = Environment.getExternalStorageDirectory()
					+ getString(R.string.vod_subpath);
					String path = dirPath + "f_" + vod_num + ".mp4";
					File delFile = new File(path);
						if(delFile.exists())
							delFile.delete();
						if(mProgressDialog != null && mProgressDialog.isShowing())
							mProgressDialog.dismiss();
					}
				}).create();
		}else if(id==1){
			dialog1 = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("SD카드 상태를 확인해 주세요.")
			.setPositiveButton("확인", null).create();
		}else if(id ==2){
			dialog1 = new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle("동영상을 삭제 하시겠습니까?")
					.setPositiveButton("예",
							new DialogInterface.OnClickListener() {
							// Deletes the file for the most recently long-pressed tile, since the
							// cached dialog reads vod_num on each click.
							public void onClick(DialogInterface dialog,int which) {
							String dirPath = Environment.getExternalStorageDirectory() + getString(R.string.vod_subpath);
							String path = dirPath + "f_" + vod_num + ".mp4";
							File delFile = new File(path);
							if(delFile.exists())
								delFile.delete();
							}
						}
					)
					.setNegativeButton("아니요",
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}
					).create();
		}else if(id ==3){
				dialog1 = new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle("동영상을 다운받으시겠습니까?")
						.setPositiveButton("예",
								new DialogInterface.OnClickListener() {
								// Starts a new worker thread for whichever tile was tapped last.
								public void onClick(DialogInterface dialog,int which) {
									downloadMovie();
									Log.i("asdwww","다운");
								}
							}
						)
						.setNegativeButton("아니요",
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}
									).create();
		}else if(id==4){
			dialog1 = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("삭제하실 동영상이 존재하지 않습니다.")
			.setPositiveButton("확인", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){}
				}).create();
		}else if (id ==99){
			dialog1 = new AlertDialog.Builder(this)
			.setTitle("종료")
			.setMessage("타요앱을 종료 하시겠습니까?")
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					finish();
					System.gc();
				}
			})
			.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					dialog.dismiss();
				}
			}).create();
		}else if (id ==55){
			// Shown when the stored coupon flag says the coupon was already used.
			dialog1 = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("이미 사용한 쿠폰입니다.")
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){}
			})
			.create();


		}

		return dialog1;
	}
	/**
	 * Back does not close the screen directly; dialog 99 asks for confirmation first.
	 */
	public void onBackPressed() {
		showDialog(99);
	}
	public void onPause(){
		super.onPause();
		if(mp != null)
			mp.pause();
	}
	
	protected void onResume() {
		super.onResume();
		setting1=getSharedPreferences(PREFERENCE_FILENAME1, MODE_PRIVATE);
		coupon_use=setting1.getBoolean("use", false);
		
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);  
		  
		// While the keyguard is up, mResumed and the music are deferred to UnlockReceiver; any
		// receiver left from an earlier locked resume is unregistered before a new one replaces
		// it.
		if(keyguardManager.inKeyguardRestrictedInputMode() ) {  
		    // it is locked  
			IntentFilter unlockReceiverfilter = new IntentFilter();
			unlockReceiverfilter.addAction(Intent.ACTION_USER_PRESENT);
	    	if(unlockReceiver != null)
	    		unregisterReceiver(unlockReceiver);
	    	unlockReceiver = new UnlockReceiver();
	    	registerReceiver(unlockReceiver,unlockReceiverfilter);
	    	Log.i("asdwww","lock");
		}else{
	    	mResumed = true;
			if(!mp.isPlaying())
				mp.start();
		}
	}
	
	UnlockReceiver unlockReceiver;
	/**
	 * On ACTION_USER_PRESENT it marks the activity resumed, restarts the music, then unregisters
	 * itself and nulls the field so onDestroy does not unregister it again.
	 */
	private class UnlockReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent){
			if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
				mResumed = true;
				if(mp != null && !mp.isPlaying())
					mp.start();
				 
				if(unlockReceiver != null){
					unregisterReceiver(unlockReceiver);
					unlockReceiver = null;	
				}
			}
		}
	}

	/**
	 * Releases the sound pool and media player, removes a pending unlock receiver, and passes the
	 * decor view to RecycleUtils.recursiveRecycle before the superclass teardown.
	 */
	protected void onDestroy() {

		soundPool.release();
		soundPool = null;
		mp.release();
		mp = null;
		if(unlockReceiver != null)
			unregisterReceiver(unlockReceiver);

		RecycleUtils.recursiveRecycle(getWindow().getDecorView());

		System.gc();

		super.onDestroy();
	}

}
