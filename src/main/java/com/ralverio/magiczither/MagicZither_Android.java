/*
 * Hosts the native game in a Cocos2d-x activity and gives it static Java entry points for sound,
 * web pages, store links, progress and update dialogs, and request signing. onCreate records the
 * instance and context, may show a remote-config notice and a banner ad, builds Handlers on the UI
 * thread, and starts a thread that loads every sample into one SoundPool under the class lock. The
 * static play methods take that same lock, check that sp exists and that the index is in range,
 * scale volume to the current music-stream level and play from one of four key-to-sound-ID maps.
 * Static methods hand their UI work to the handlers built in onCreate, so they depend on onCreate
 * having run first. showUpdateAppTips stores its arguments in static fields that the update
 * handler reads to build either a forced or an optional update dialog.
 */
package com.ralverio.magiczither;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.jalritec.dialog.ConfirmDialog;
import com.jalritec.dialog.CustomDialogInterface;
import com.jalritec.menu.DialogCreator;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.webview.WebViewActivity;
import com.qiniu.android.utils.UrlSafeBase64;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class MagicZither_Android extends Cocos2dxActivity{
	private Cocos2dxGLSurfaceView mGLView;
	/**
	 * Set in onCreate; used as the context for the progress dialog.
	 */
	private static Context mContext;
	/**
	 * Built on the UI thread in onCreate, so URLs sent from DownloadAPK's worker thread are opened
	 * on the UI thread.
	 */
	private static Handler handler_url;
	
	/**
	 * Invoked by showUpdateAppTips, which first fills the five m* fields that its handler reads.
	 */
	public static Handler updateHandler;
	
	// 单例
	public static MagicZither_Android instance = null;
	
	/**
	 * Chooses the signing key in getApiToken: the debug key when true, otherwise the release key.
	 */
	public static boolean IS_DEBUG = false;
	
    static 
    {
         // Loads the native library named game once, when the class is initialised and before any
         // instance or native call exists; Android maps the name to libgame.so.
         System.loadLibrary("game");
    }
    private LinearLayout layout2;
	/**
	 * Editor for the data preferences; addAd uses it to store the latest notice version it has
	 * shown.
	 */
	private SharedPreferences.Editor sharedata;
    /**
     * Shared by showProgress, hideProgress and initSound, which each check it for null and
     * isShowing before dismissing it.
     */
    private static ProgressDialog dialog;
    
    private static final String CLIENTID = "14";//渠道号
	/**
	 * Algorithm name used by both hmacsha1Sign and getSignature for the Mac and its key spec.
	 */
	private static final String HMAC_SHA1 = "HmacSHA1";
	
    private static final String TAG = "MagicZither";
	private AdView adView, adView2;
	private LinearLayout layout;
	/**
	 * Each of these is created in onCreate on the UI thread, and static methods post messages to
	 * them, so a call made before onCreate finds them null.
	 */
	private static Handler handler_initSound,handler_showAd,handler_Ad,handler_hideAd,handler_hideProgress;
	/**
	 * Created only when ads are not paid for; the timer in addAdmobAd posts to it to hide adView2.
	 */
	private static Handler handler2;
	private Timer timer;
	// 各声音播放时的音量
    private static AudioManager am;
    /**
     * The one pool behind every play method; null until initSound runs, which is what the play
     * methods test before playing.
     */
    private static SoundPool sp;
    /**
     * Each map takes a key number to the sound ID that SoundPool.load returned for one raw
     * resource.
     */
    private static HashMap<Integer, Integer> spMap_piano,spMap_forte,spMap_porte,spMap_songBook;
    /**
     * Written by onResume and onPause, and readable by other code as a public flag.
     */
    public static boolean isPaused = false;
    
    // 更新提示的参数
    private static String mTitle = "";
	/**
	 * mTitle to mRequired stage the arguments of showUpdateAppTips until the UI thread builds the
	 * dialog from them.
	 */
	private static String mDetails = "";
	private static String mLink = "";
	private static String mBvrs = "";
	private static String mRequired = "";
    
    /**
     * Order matters: the context and instance go first because the handlers and the sound thread
     * use them, and the Handlers must be created here on the UI thread so their messages run
     * there.
     */
    protected void onCreate(Bundle savedInstanceState) 
    {
    	
    	super.onCreate(savedInstanceState);
    	mContext = this;  
    	// 单例
        instance = this;
    	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕常亮
        
        // Receives a Bundle with a url string from DownloadAPK; any exception from startURL, such
        // as when no app can view the link, is caught and dropped.
        handler_url=new Handler(){
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
        	try
        	{
        		String url=msg.getData().getString("url");
        		startURL(url);
        	}catch(Exception e)
        	{
        		
        	}
			}
        };
        
        // Runs before the handlers are made, and may show the notice dialog and add the banner
        // overlay.
        addAd();
        
        /**********初始化音乐*************************************************************************************/
        //showProgress 
        handler_initSound = new Handler(){
			public void handleMessage(Message msg) {
					// Indeterminate and not cancelable, so the user cannot close it; it stays
					// until hideProgress or initSound dismisses it.
					dialog=ProgressDialog.show(mContext, "加载中", "请稍候……", true, false); 
			}
        };
        
        handler_hideProgress = new Handler(){
			public void handleMessage(Message msg) {
				// dialog is null until showProgress has opened one
				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
        };
        
        SharedPreferences sp = getSharedPreferences("iapPayed",Activity.MODE_PRIVATE); 
        // Same purchase test as in addAd: the handler exists only when neither allPayed nor
        // adsPayed is true in the iapPayed preferences.
        if ((!sp.getBoolean("allPayed", false))&&(!sp.getBoolean("adsPayed", false)))
	    {
	    	handler2 = new Handler()
			{
	       		public void handleMessage(Message msg) {
	       			adView2.setVisibility( View.INVISIBLE );
	       		}
			};
	    }
        // Sound loading runs on a background thread so that 100-plus SoundPool loads do not hold
        // up onCreate. It holds the class lock, which the play methods take too, so a note played
        // meanwhile waits until sp, am and the maps are complete.
        new Thread(new Runnable() 
        {
            public void run() 
            {
                    //初始化声音
                	synchronized (MagicZither_Android.class) {
                		initSound();
                	}
            }
        }).start();
        
        // showUpdateAppTips calls handleMessage directly instead of sending a message, so this
        // code runs on the caller's thread, and runOnUiThread moves the dialog onto the UI thread.
        updateHandler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				runOnUiThread( new Runnable() {
					
					public void run() {
						MagicZither_Android.showUpdateDialog(mTitle, mDetails, mLink, mBvrs, mRequired);
						
					}
				});
			} 
        };
    }
    
    /**
     * Shows a one-time notice driven by Umeng online parameters, then adds a top banner ad unless
     * the user has paid to remove ads.
     */
    public void addAd()
    {
    	  /**********友盟推送广告*******************************************************************************************************/
        SharedPreferences mySharedPreferences = getSharedPreferences("data", Activity.MODE_PRIVATE); 
        // The last notice version shown; 0.0 if none has been stored yet.
        float version_umeng = mySharedPreferences.getFloat("version_umeng", 0.0f);
        String is_notification_umengString = MobclickAgent.getConfigParams(this, "is_notification_umeng"); 
        String version_umengString = MobclickAgent.getConfigParams(this, "version_umeng"); 
        String welcome_umengString = MobclickAgent.getConfigParams(this, "welcome_umeng");
        final String link_umengString =MobclickAgent.getConfigParams(this, "link_umeng");
        
        // The version string is parsed only when the flag equals YES, because && stops at a false
        // first test. Example: stored 0.0 and remote 1.5 shows the notice and stores 1.5, so it
        // reappears only when the remote value rises above 1.5.
        if(is_notification_umengString.equals("YES") && (Float.valueOf(version_umengString.trim())>version_umeng))
          {
     	  sharedata = getSharedPreferences("data", Activity.MODE_PRIVATE).edit();
     	  // Saved before the dialog appears, so the notice counts as shown whether the user
     	  // follows the link or cancels.
     	  sharedata.putFloat("version_umeng", Float.valueOf(version_umengString.trim()));
     	  sharedata.commit();
     	  
     	  Dialog dialog=new AlertDialog.Builder(this).setTitle("新消息")
     	    .setMessage(welcome_umengString)
     	    .setPositiveButton("跳转", new DialogInterface.OnClickListener(){
  
     		public void onClick(DialogInterface dialog, int which) {
     			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(link_umengString));
     			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     	        // Names the stock browser component explicitly; only a device without it lets the
     	        // system choose a handler for the link.
     	        it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
     	        try {
     	        	startActivity(it);
     	        } catch (ActivityNotFoundException e) {
     	        	// Clearing the component turns the explicit intent back into an implicit one,
     	        	// so any app that can view the URI may handle it.
     	        	it.setComponent(null);
     	        	startActivity(it);
     	        }
     		}
     	    
     	    })
     	    
     	    .setNegativeButton("取消", new DialogInterface.OnClickListener(){
     	    public void onClick(
     	    DialogInterface dialog,
     	    int which) {
     	    }
     	    
     	    })
     	    .create();
     	  dialog.show();
        }
        /******************************************************/

		SharedPreferences sp = getSharedPreferences("iapPayed",Activity.MODE_PRIVATE); 
	    // Purchase flags stored in the iapPayed preferences; either one being true stops the
	    // banner from being added.
	    if ((!sp.getBoolean("allPayed", false))&&(!sp.getBoolean("adsPayed", false)))
	    {
    	// Admob广告
    	
    	    layout2 = new LinearLayout(this);
			// The LinearLayout fills the window as an extra content view laid over the game view,
			// and its gravity puts the banner at top centre.
			WindowManager.LayoutParams layou = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
			addContentView(layout2, layou);
		    layout2.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_AD_UNIT_ID");
					layout2.addView(adView);
			adView.loadAd(new AdRequest());
	    }
    }
    
    
    /**Admob 广告*/
    public void addAdmobAd()
	{	 	       
		// Moves from 380 pixels below its final place to that place; with the 2000 ms duration set
		// below, the slide lasts two seconds.
		final Animation myAnimation1 = new TranslateAnimation(0, 0, 380, 0);
		timer=new Timer();
		 final TimerTask task=new TimerTask(){
			@Override
			public void run(){
				Message message = new Message();
				// handler2 runs on the UI thread, where adView2 can be changed; the timer thread
				// itself never touches the view.
				MagicZither_Android.handler2.sendMessage(message);
			}
		};
		layout = new LinearLayout(this);
		WindowManager.LayoutParams layou = new WindowManager.LayoutParams(
		WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		addContentView(layout, layou);
		layout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		adView2 = new AdView(this, AdSize.IAB_MRECT, "YOUR_ADMOB_AD_UNIT_ID");
			layout.addView(adView2);
			adView2.loadAd(new AdRequest());
			myAnimation1.setDuration(2000);
		layout.setAnimation(myAnimation1);
			adView2.setAdListener(new AdListener(){
					// The listener may receive many ads, but a TimerTask can be scheduled only
					// once, so this flag lets only the first ad schedule it.
					private boolean hideScheduled = false;
					@Override
				public void onReceiveAd(Ad ad) {
					Log.i("Animation","Animation Start !");
					// Starts once the first ad has been received; a task can be scheduled only
					// once. After 8 s, and then every 8 s, handler2 is told to make adView2
					// invisible.
					if (!hideScheduled) {
						timer.schedule(task, 8000, 8000);
						hideScheduled = true;
					}
					// Runs for every ad received, so each new ad slides in again.
					myAnimation1.start();
				}
				@Override
				public void onFailedToReceiveAd(Ad ad,AdRequest.ErrorCode errorCode) {}
				@Override
				public void onDismissScreen(Ad ad) {}
				@Override
				public void onLeaveApplication(Ad ad) {}
				@Override
				public void onPresentScreen(Ad ad) {}
			});
	}
    
    	/**
    	 * tag picks one of the nine URLs, so it must be 0 to 8; any other index throws inside the
    	 * worker thread before a message is sent.
    	 */
    	public static void DownloadAPK(final int tag){
    		Log.i("DownloadAPK", String.valueOf(tag));
    	    	final String[] url = new String[]{
    	    					"http://android.myapp.com/myapp/down.jsp?apkName=com.ralverio.magiczither",
    	    					"http://android.myapp.com/myapp/detail.htm?apkName=com.meetfuture.coolacousticguitar",
    	    					"http://android.myapp.com/myapp/detail.htm?apkName=com.meetfuture.coolelectricguitar",
    	    					"http://android.myapp.com/myapp/detail.htm?apkName=com.meetfuture.coolkeyboard",
    	    					"http://android.myapp.com/myapp/detail.htm?apkName=com.meetfuture.coolbass",
    	    					"http://android.myapp.com/myapp/detail.htm?apkName=com.meetfuture.cooldrum",
    	    					"http://android.myapp.com/myapp/detail.htm?apkName=com.meetstudio.app.lute",
    	    					"http://android.myapp.com/myapp/detail.htm?apkName=com.meetfuture",
    	    					"http://android.myapp.com/myapp/detail.htm?apkName=com.meetstudio.app.Zither",
    	    					};
    	    	
    	    	// The worker thread only builds the message; handler_url opens the link on the UI
    	    	// thread.
    	    	new Thread(new Runnable() {      
    	    	 public void run() {      
    	    	  Message message = new Message();      
    	    	  Bundle bundle = new Bundle();      
    	    	  bundle.putString("url", url[tag]);
    	    	  message.setData(bundle);      
    	    	  handler_url.sendMessage(message);         
    	    	 }
    	    	}).start();;           
    	    }     
    	
    	/**
    	 * Sends a plain ACTION_VIEW intent and leaves the system to choose the app that handles
    	 * it.
    	 */
    	public void startURL(String url) {       
    	  Intent intent = new Intent();      
    	  intent.setAction(Intent.ACTION_VIEW);     
    	      
    	  Uri content_url = Uri.parse(url);      
    	  intent.setData(content_url);      
    	 
    	  startActivity(intent);    	
    	 } 		

    @Override
	protected void onResume() {
		Log.i("onResume", "onResume");
		// Cleared here and set in onPause, so it reads true only while the activity is in the
		// background.
		isPaused = false;
		// Umeng counts session time between this call and the matching one in onPause.
		MobclickAgent.onResume(this); //统计时长
		super.onResume();
	}
	
	protected void onPause() {
		Log.i("onPause", "onPause");
		isPaused = true;
		MobclickAgent.onPause(this); //统计时长
		super.onPause();
	}
	
	protected void onDestroy() {
		// The ad hide timer's thread would otherwise outlive the activity.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
    
/**********声音系列方法*************************************************************************************************/
    public void initSound() 
	{
    	// 初始化声音池
		sp = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);	
		spMap_piano = new HashMap<Integer, Integer>();
		spMap_porte = new HashMap<Integer, Integer>();
		spMap_forte = new HashMap<Integer, Integer>();
		spMap_songBook = new HashMap<Integer, Integer>();
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// Piano keys 1 to 14 and 15 to 24 each take their own set of res_ files, and keys 24 and
		// 25 both load res_23.
		spMap_piano.put(1, sp.load(this, R.raw.res_1, 1));
		spMap_piano.put(2, sp.load(this, R.raw.res_3, 1));
		spMap_piano.put(3, sp.load(this, R.raw.res_5, 1));
		spMap_piano.put(4, sp.load(this, R.raw.res_6, 1));
		spMap_piano.put(5, sp.load(this, R.raw.res_8, 1));
		spMap_piano.put(6, sp.load(this, R.raw.res_10, 1));
		spMap_piano.put(7, sp.load(this, R.raw.res_12, 1));
		spMap_piano.put(8, sp.load(this, R.raw.res_13, 1));
		spMap_piano.put(9, sp.load(this, R.raw.res_15, 1));
		spMap_piano.put(10, sp.load(this, R.raw.res_17, 1));
		spMap_piano.put(11, sp.load(this, R.raw.res_18, 1));
		spMap_piano.put(12, sp.load(this, R.raw.res_20, 1));
		spMap_piano.put(13, sp.load(this, R.raw.res_22, 1));
		spMap_piano.put(14, sp.load(this, R.raw.res_24, 1));
		spMap_piano.put(15, sp.load(this, R.raw.res_2, 1));
		spMap_piano.put(16, sp.load(this, R.raw.res_4, 1));
		spMap_piano.put(17, sp.load(this, R.raw.res_7, 1));
		spMap_piano.put(18, sp.load(this, R.raw.res_9, 1));
		spMap_piano.put(19, sp.load(this, R.raw.res_11, 1));
		spMap_piano.put(20, sp.load(this, R.raw.res_14, 1));
		spMap_piano.put(21, sp.load(this, R.raw.res_16, 1));
		spMap_piano.put(22, sp.load(this, R.raw.res_19, 1));
		spMap_piano.put(23, sp.load(this, R.raw.res_21, 1));
		spMap_piano.put(24, sp.load(this, R.raw.res_23, 1));
		spMap_piano.put(25, sp.load(this, R.raw.res_23, 1));

		// Song-book key n always loads res_n, for n from 1 to 46.
		spMap_songBook.put(1, sp.load(this, R.raw.res_1, 1));
		spMap_songBook.put(2, sp.load(this, R.raw.res_2, 1));
		spMap_songBook.put(3, sp.load(this, R.raw.res_3, 1));
		spMap_songBook.put(4, sp.load(this, R.raw.res_4, 1));
		spMap_songBook.put(5, sp.load(this, R.raw.res_5, 1));
		spMap_songBook.put(6, sp.load(this, R.raw.res_6, 1));
		spMap_songBook.put(7, sp.load(this, R.raw.res_7, 1));
		spMap_songBook.put(8, sp.load(this, R.raw.res_8, 1));
		spMap_songBook.put(9, sp.load(this, R.raw.res_9, 1));
		spMap_songBook.put(10, sp.load(this, R.raw.res_10, 1));
		spMap_songBook.put(11, sp.load(this, R.raw.res_11, 1));
		spMap_songBook.put(12, sp.load(this, R.raw.res_12, 1));
		spMap_songBook.put(13, sp.load(this, R.raw.res_13, 1));
		spMap_songBook.put(14, sp.load(this, R.raw.res_14, 1));
		spMap_songBook.put(15, sp.load(this, R.raw.res_15, 1));
		spMap_songBook.put(16, sp.load(this, R.raw.res_16, 1));
		spMap_songBook.put(17, sp.load(this, R.raw.res_17, 1));
		spMap_songBook.put(18, sp.load(this, R.raw.res_18, 1));
		spMap_songBook.put(19, sp.load(this, R.raw.res_19, 1));
		spMap_songBook.put(20, sp.load(this, R.raw.res_20, 1));
		spMap_songBook.put(21, sp.load(this, R.raw.res_21, 1));
		spMap_songBook.put(22, sp.load(this, R.raw.res_22, 1));
		spMap_songBook.put(23, sp.load(this, R.raw.res_23, 1));
		spMap_songBook.put(24, sp.load(this, R.raw.res_24, 1));
		spMap_songBook.put(25, sp.load(this, R.raw.res_25, 1));
		spMap_songBook.put(26, sp.load(this, R.raw.res_26, 1));
		spMap_songBook.put(27, sp.load(this, R.raw.res_27, 1));
		spMap_songBook.put(28, sp.load(this, R.raw.res_28, 1));
		spMap_songBook.put(29, sp.load(this, R.raw.res_29, 1));
		spMap_songBook.put(30, sp.load(this, R.raw.res_30, 1));
		spMap_songBook.put(31, sp.load(this, R.raw.res_31, 1));
		spMap_songBook.put(32, sp.load(this, R.raw.res_32, 1));
		spMap_songBook.put(33, sp.load(this, R.raw.res_33, 1));
		spMap_songBook.put(34, sp.load(this, R.raw.res_34, 1));
		spMap_songBook.put(35, sp.load(this, R.raw.res_35, 1));
		spMap_songBook.put(36, sp.load(this, R.raw.res_36, 1));
		spMap_songBook.put(37, sp.load(this, R.raw.res_37, 1));
		spMap_songBook.put(38, sp.load(this, R.raw.res_38, 1));
		spMap_songBook.put(39, sp.load(this, R.raw.res_39, 1));
		spMap_songBook.put(40, sp.load(this, R.raw.res_40, 1));
		spMap_songBook.put(41, sp.load(this, R.raw.res_41, 1));
		spMap_songBook.put(42, sp.load(this, R.raw.res_42, 1));
		spMap_songBook.put(43, sp.load(this, R.raw.res_43, 1));
		spMap_songBook.put(44, sp.load(this, R.raw.res_44, 1));
		spMap_songBook.put(45, sp.load(this, R.raw.res_45, 1));
		spMap_songBook.put(46, sp.load(this, R.raw.res_46, 1));
		
		// Forte and porte share one layout: five groups of five files whose last digit runs 1, 2,
		// 3, 5, 6, so a key is (group - 1) * 5 plus position. Example: key 9 is group 2, position
		// 4, forte_2_5; key 21 is the only file of group 5.
		spMap_forte.put(1, sp.load(this, R.raw.forte_1_1, 1));
		spMap_forte.put(2, sp.load(this, R.raw.forte_1_2, 1));
		spMap_forte.put(3, sp.load(this, R.raw.forte_1_3, 1));
		spMap_forte.put(4, sp.load(this, R.raw.forte_1_5, 1));
		spMap_forte.put(5, sp.load(this, R.raw.forte_1_6, 1));
		spMap_forte.put(6, sp.load(this, R.raw.forte_2_1, 1));
		spMap_forte.put(7, sp.load(this, R.raw.forte_2_2, 1));
		spMap_forte.put(8, sp.load(this, R.raw.forte_2_3, 1));
		spMap_forte.put(9, sp.load(this, R.raw.forte_2_5, 1));
		spMap_forte.put(10, sp.load(this, R.raw.forte_2_6, 1));
		spMap_forte.put(11, sp.load(this, R.raw.forte_3_1, 1));
		spMap_forte.put(12, sp.load(this, R.raw.forte_3_2, 1));
		spMap_forte.put(13, sp.load(this, R.raw.forte_3_3, 1));
		spMap_forte.put(14, sp.load(this, R.raw.forte_3_5, 1));
		spMap_forte.put(15, sp.load(this, R.raw.forte_3_6, 1));
		spMap_forte.put(16, sp.load(this, R.raw.forte_4_1, 1));
		spMap_forte.put(17, sp.load(this, R.raw.forte_4_2, 1));
		spMap_forte.put(18, sp.load(this, R.raw.forte_4_3, 1));
		spMap_forte.put(19, sp.load(this, R.raw.forte_4_5, 1));
		spMap_forte.put(20, sp.load(this, R.raw.forte_4_6, 1));
		spMap_forte.put(21, sp.load(this, R.raw.forte_5_1, 1));
		
		spMap_porte.put(1, sp.load(this, R.raw.porte_1_1, 1));
		spMap_porte.put(2, sp.load(this, R.raw.porte_1_2, 1));
		spMap_porte.put(3, sp.load(this, R.raw.porte_1_3, 1));
		spMap_porte.put(4, sp.load(this, R.raw.porte_1_5, 1));
		spMap_porte.put(5, sp.load(this, R.raw.porte_1_6, 1));
		spMap_porte.put(6, sp.load(this, R.raw.porte_2_1, 1));
		spMap_porte.put(7, sp.load(this, R.raw.porte_2_2, 1));
		spMap_porte.put(8, sp.load(this, R.raw.porte_2_3, 1));
		spMap_porte.put(9, sp.load(this, R.raw.porte_2_5, 1));
		spMap_porte.put(10, sp.load(this, R.raw.porte_2_6, 1));
		spMap_porte.put(11, sp.load(this, R.raw.porte_3_1, 1));
		spMap_porte.put(12, sp.load(this, R.raw.porte_3_2, 1));
		spMap_porte.put(13, sp.load(this, R.raw.porte_3_3, 1));
		spMap_porte.put(14, sp.load(this, R.raw.porte_3_5, 1));
		spMap_porte.put(15, sp.load(this, R.raw.porte_3_6, 1));
		spMap_porte.put(16, sp.load(this, R.raw.porte_4_1, 1));
		spMap_porte.put(17, sp.load(this, R.raw.porte_4_2, 1));
		spMap_porte.put(18, sp.load(this, R.raw.porte_4_3, 1));
		spMap_porte.put(19, sp.load(this, R.raw.porte_4_5, 1));
		spMap_porte.put(20, sp.load(this, R.raw.porte_4_6, 1));
		spMap_porte.put(21, sp.load(this, R.raw.porte_5_1, 1));
		
		// load only queues decoding, which SoundPool finishes in the background, so a sound may
		// not play until its decoding is done.
		Log.i("initSound", "Done");
		
		// Closes the progress dialog that showProgress opened, if one was opened and is still up,
		// once all loads have been queued.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}
    
	// 播放方法 -----------------------------------------------------
	public static synchronized void playSoundOfXian(int fileNum) 
	{
		// Nothing plays before the sound loader has run, nor for a key the map lacks.
		if ((sp == null) || (fileNum < 0) || (fileNum > 20))
		{
			return;
		}
		// 获取系统最大音量和实际音量
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的音乐音乐最大音量
		float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的音乐音乐当前音量
		// Scales playback to the music stream's current setting, the same for both channels.
		// Example: volume 7 of a maximum 15 gives about 0.47.
		float volumnRatio = audioCurrentVolumn / audioMaxVolumn;
		// Callers pass a zero-based index. fileNum 0 plays key 1 (forte_1_1), and fileNum 20 plays
		// key 21 (forte_5_1).
		sp.play(spMap_forte.get(fileNum+1), 
				volumnRatio,// 左声道
				volumnRatio,// 右声道
				1, // 优先级, 0为最低
				0, // 循环次数，0无不循环，-1无永远循环
				1// 回放速度，（0.5-2.0之间），1为正常速度
				);
	}
	
	/**
	 * Same as playSoundOfXian but reads the porte map: fileNum 0 to 20 plays keys 1 to 21.
	 */
	public static synchronized void playSoundOfXianPorte(int fileNum) 
	{
		if ((sp == null) || (fileNum < 0) || (fileNum > 20))
		{
			return;
		}
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volumnRatio = audioCurrentVolumn / audioMaxVolumn;
		sp.play(spMap_porte.get(fileNum+1), 
				volumnRatio,// 左声道
				volumnRatio,// 右声道
				1, // 优先级, 0为最低
				0, // 循环次数，0无不循环，-1无永远循环
				1// 回放速度，（0.5-2.0之间），1为正常速度
				);
	}
	
	/**
	 * The key is fileNum + 1, so the accepted range 2 to 45 plays keys 3 to 46. Example: fileNum
	 * 10 plays res_11.
	 */
	public static synchronized void playSoundOfSongBook(int fileNum) 
	{
		Log.i("playSoundOfSongBook", String.valueOf(fileNum));
		// Values below 2 or above 45 are ignored, as is any value before the sounds are loaded.
		if ((sp == null) || (fileNum < 2) || (fileNum > 45))
		{
			return;
		}
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volumnRatio = audioCurrentVolumn / audioMaxVolumn;
		sp.play(spMap_songBook.get(fileNum+1), 
				volumnRatio,// 左声道
				volumnRatio,// 右声道
				1, // 优先级, 0为最低
				0, // 循环次数，0无不循环，-1无永远循环
				1// 回放速度，（0.5-2.0之间），1为正常速度
				);
	}
	
	/**
	 * Accepts 1 to 25 and uses fileNum as the key itself; keys 24 and 25 both play res_23.
	 */
	public static synchronized void playSoundOfPiano(int fileNum) 
	{
		Log.i("playSoundOfPiano", ("fileNum = " + fileNum));
		// The piano map holds keys 1 to 25.
		if ((sp == null) || (fileNum < 1) || (fileNum > 25))
		{
			return;
		}
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volumnRatio = audioCurrentVolumn / audioMaxVolumn;
		// Unlike the forte and porte methods, fileNum is used as the key directly.
		sp.play(spMap_piano.get(fileNum), 
				volumnRatio,// 左声道
				volumnRatio,// 右声道
				1, // 优先级, 0为最低
				0, // 循环次数，0无不循环，-1无永远循环
				1// 回放速度，（0.5-2.0之间），1为正常速度
				);
	}
	
	/**
	 * Same lookup as playSoundOfXian, but only fileNum 1 to 20 are accepted, so the keys played
	 * run from 2 (forte_1_2) to 21; pitch is passed to SoundPool unchanged as the playback rate.
	 */
	public static synchronized void playSoundOfXianWithPitch(int fileNum, float pitch) 
	{
		Log.i("Sound", ("Num = " + String.valueOf(fileNum) + " Pitch = " + String.valueOf(pitch)));
		// fileNum 20 plays the last forte key, 21.
		if ((sp == null) || (fileNum < 1) || (fileNum > 20))
		{
			return;
		}
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volumnRatio = audioCurrentVolumn / audioMaxVolumn;
		sp.play(spMap_forte.get(fileNum+1), 
				volumnRatio,// 左声道
				volumnRatio,// 右声道
				1, // 优先级, 0为最低
				0, // 循环次数，0无不循环，-1无永远循环
				pitch// 回放速度，（0.5-2.0之间），1为正常速度
				);
	}
	
	/**
	 * Works from a note number: index = midiNote - 2, and only indexes 1 to 44 play, so midiNote 3
	 * to 46 play song-book keys 1 to 44. The rate is pitch / 2. Example: midiNote 10 with pitch
	 * 2.0 plays res_8 at normal speed 1.0.
	 */
	public static synchronized void playPianoKeyWithPitch(int midiNote, float pitch) 
	{
		Log.i("playPianoKeyWithPitch", ("Num = " + String.valueOf(midiNote) + " Pitch = " + String.valueOf(pitch)));
		int index = midiNote - 2;
		if ((sp == null) || (index < 1) || (index > 44))
		{
			return;
		}
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		float volumnRatio = audioCurrentVolumn / audioMaxVolumn;
		sp.play(spMap_songBook.get(index), 
				volumnRatio,// 左声道
				volumnRatio,// 右声道
				1, // 优先级, 0为最低
				0, // 循环次数，0无不循环，-1无永远循环
				pitch / 2// 回放速度，（0.5-2.0之间），1为正常速度
				);
	}
	
	// 显示加载进度对话框
	public static void showProgress(final int tag)
	{
		 new Thread(new Runnable() {      
	    	 public void run() {      
		    	   Message message = new Message();    
		    	   handler_initSound.sendMessage(message);         
	    	 }
		}).start();;           
	}   
	    
	/**
	 * Closes the dialog on the UI thread through handler_hideProgress; when no dialog exists or it
	 * is already closed, nothing happens.
	 */
	public static void hideProgress(int tag)
	{
		 new Thread(new Runnable() {      
	    	   public void run() {      
		    	   Message message = new Message();    
		    	   handler_hideProgress.sendMessage(message);         
		    	}
		 }).start();;  
	} 
	
	// 打开网页Activity
	public static void transWith(String url)
	{
		Log.i("transWith", "url = " + url);
    	Context context = MagicZither_Android.getContext();
    	context.startActivity(WebViewActivity.createActivity(context, url));
	}
	
	// 获取API TOKEN
	public static String getApiToken(String url, String appId, String apiVersion)
	{
	    String encodedUrlString = UrlSafeBase64.encodeToString(url);
	    // The JSON is built by string joining, so a quote in appId or apiVersion would make it
	    // invalid; the url is Base64 encoded first, so it cannot break the quoting.
	    String jsonString = "{\"url\":\"";
	    jsonString += encodedUrlString;
	    jsonString += ("\",\"appId\":\"" + appId);
	    jsonString += ("\",\"apiVersion\":\"" + apiVersion + "\"");
	    jsonString += "}";
	    
	    try
	    {
	        // Parsed only as a check: a JSONException is printed and signing goes on with the same
	        // string.
	        new JSONObject(jsonString);
	    }catch (JSONException e)
	    {
	        e.printStackTrace();
	    }
	    // The Base64 text of the JSON, not the JSON itself, is the message that gets signed.
	    String encodedJsonString = UrlSafeBase64.encodeToString(jsonString);
	    String HMAC_SHA1_KEY = "YOUR_DEBUG_HMAC_KEY";
	    if (!IS_DEBUG)
	    {
	    	HMAC_SHA1_KEY = "YOUR_HMAC_KEY";
	    }
	    try {
	        //key为秘钥
	        byte[] hmacsha1SignBytes = hmacsha1Sign(encodedJsonString, HMAC_SHA1_KEY);
	        return  UrlSafeBase64.encodeToString(hmacsha1SignBytes);
	    } catch (InvalidKeyException e) {
	        e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
     * hmac-sha1 方式签名
     * @param msg 要签名的内容
     * @param key 秘钥
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws UnsupportedEncodingException
     */
    private static byte[] hmacsha1Sign(String msg, String key) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException
    {
        Mac mac = Mac.getInstance(HMAC_SHA1);
        SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1);
        mac.init(secret);
        byte[] signBytes = mac.doFinal(msg.getBytes());
        return signBytes;
    }
	
	/**
	 * Signs data with key by HMAC-SHA1 and returns what MD5.encode gives for the 20-byte result.
	 */
	public static String getSignature(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException 
	{
		SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA1);
		Mac mac = Mac.getInstance(HMAC_SHA1);
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(data);
		return MD5.encode(rawHmac);
	}
	
	/**
	 * True for null or "", but false for a string of spaces.
	 */
	public static boolean isEmpty(String string)
	{
		return (string == null) || string.length() == 0;
	}
	
	/**
	 * The fields are static and shared, so a second call before the first dialog is built replaces
	 * the values the first call would have shown.
	 */
	public static void showUpdateAppTips(String title, String details, String link, String bvrs, String required) 
	{
		// 赋值
		mTitle = title;
		mDetails = details;
		mLink = link;
		mBvrs = bvrs;
		mRequired = required;
		updateHandler.handleMessage(null);
	}
	
	/**
	 * required chooses between a forced single-button dialog and an optional two-button one; an
	 * optional prompt is shown only when bvrs differs from the version saved last time.
	 */
	private static void showUpdateDialog(final String title, final String details, final String link, final String bvrs, final String required)
	{
		// 获取上次的bvrs
		String lastBvrs = AccountInfoManager.sharedManager().getUpdateBvrs();
		boolean requred;
		// Integer.valueOf throws NumberFormatException for a null or non-numeric required; 1 makes
		// the update forced, and any other number makes it optional.
		if (Integer.valueOf(required) == 1)
		{
			requred = true;
		}
		else
		{
			requred = false;
		}
		
		// Comparison ignores case. Example: saved 1.2 and bvrs 1.3 on an optional update shows the
		// dialog once, and once 1.3 is saved it is not shown again for 1.3.
		if ((requred) || (bvrs != null && !lastBvrs.equalsIgnoreCase(bvrs)))
		{
			// 弹窗口提示
			if (requred)
			{
				ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getContext());
				builder.setTitle(title);
				builder.setContent(details);
				builder.setCancelAble(false);
				builder.setSingleButton("更新", new CustomDialogInterface() {
					@Override
					public void onClick(View v) 
					{
						AccountInfoManager.sharedManager().saveUpdateBrs(bvrs);
						MagicZither_Android.toLink(link);
						// Builds the same dialog again after the link opens, so a forced update
						// keeps prompting each time the button is pressed.
						MagicZither_Android.showUpdateDialog(title, details, link, bvrs, required);
					}
				});
				ConfirmDialog dialog = builder.create();
				dialog.show();
			}
			else
			{
				DialogCreator mDialogCreator = new DialogCreator(getContext(), title, details);
				mDialogCreator.setOnEnsureListener(new OnEnsureListener() {
					
					@Override
					public void ensure(boolean sure) 
					{
						// Saves bvrs whichever button is chosen, so pressing Ignore also silences
						// this version.
						AccountInfoManager.sharedManager().saveUpdateBrs(bvrs);
						if (sure)
						{
							MagicZither_Android.toLink(link);
						}
					}
				});
				mDialogCreator.setEnsureButtonText("更新");
				mDialogCreator.setCanelButtonText("忽略");
				mDialogCreator.showDialog();
			}
		}
	}
	
	// 跳转链接方法
	public static void toLink(String link)
	{
		// Null or empty links are skipped; any other string is opened with whatever app handles
		// ACTION_VIEW for it.
		if (!TextUtils.isEmpty(link))
		{
			// 跳转到链接
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(link));
			getContext().startActivity(intent);
		}
	}
}
