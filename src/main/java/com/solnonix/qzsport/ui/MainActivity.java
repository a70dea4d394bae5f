/*
 * Runs the app's main screen as a sliding-menu activity: the front view holds a swappable content
 * fragment (sport center by default) and the behind view holds the menu fragment. onCreate starts
 * the step service, restores or creates the content fragment, wires the menu icon to open and
 * close the menu, then asks the server for version data. The network callback parses that JSON
 * into appUpdate and posts NEW_VERSION to the handler, which offers a download when the server's
 * version code is higher than the installed one. onResume reopens the database and may ask for a
 * profile; onKeyDown exits only after two back presses within two seconds.
 */
package com.solnonix.qzsport.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.solnonix.android.sdk.NetManager;
import com.solnonix.android.sdk.R;
import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.db.UserInfo;
import com.solnonix.android.sdk.entity.AppUpdate;
import com.solnonix.android.sdk.lsn.OnResponseListener;
import com.solnonix.android.sdk.step.StepService;
import com.solnonix.android.sdk.utils.AlarmUtils;
import com.solnonix.android.sdk.utils.HarwkinLogUtils;
import com.solnonix.android.sdk.utils.LogUtil;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.android.sdk.utils.VersionUtil;
import com.solnonix.qzsport.QzSportApplication;
import com.solnonix.qzsport.fragments.MenuFragment;
import com.solnonix.qzsport.fragments.SportCenterFragment;
import com.solnonix.qzsport.lsn.DialogCallBack;
import com.solnonix.qzsport.utils.DialogUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class MainActivity extends BaseSlidingFragmentActivity{

	private Fragment mContent;
	private ImageView mMenuView;
	/**
	 * Message codes for the handler; only NEW_VERSION leads to any action.
	 */
	public final int NEW_VERSION = 8720;
	public final int MERGE_DATA = 8721;
	private  Activity activity;
	public AppUpdate  appUpdate = null;
	private  ObjectMapper objectMapper;
	/**
	 * Built with no looper argument, so it binds to the thread creating the activity, the main
	 * thread; the network callback posts here so the dialog is shown on the UI thread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case NEW_VERSION:
				if(appUpdate != null){
					int currentCode = VersionUtil.getCurrentLocalVersion(MainActivity.this);
					// Example: server code 12 against installed 11 shows the dialog; an equal or
					// lower server code shows nothing.
					if(appUpdate.getVersionCode()>currentCode){
						LogUtil.d("wxf", "new_version");
						DialogUtil.createDialog(activity, getString(R.string.version_title), appUpdate.getVersionDes(),new DialogCallBack() {
							
							@Override
							public void ok() {
								Toast.makeText(MainActivity.this, "开始下载..", 500).show();
								// The download service is started by action string; the file is
								// named after the version code, e.g. "12.apk".
								Intent intent = new Intent("com.solnonix.qzsport.action_down_app_data");
								intent.putExtra("apkUrl", appUpdate.getApkUrl());
								intent.putExtra("apkName", appUpdate.getVersionCode()+".apk");
								startService(intent);
							}
							
							@Override
							public void cancel() {
								
							}
						},  
						getString(R.string.version_ok), 
						getString(com.solnonix.eggplantsport.R.string.cancel));
					}
				}
				break;
			case MERGE_DATA:
				break;
			}
		};
		
	};	

	public MainActivity() {
		super(-1);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is cleared first, so this branch runs only on the first visit to this page.
		if(SharedPreferenceUtil.isFirstTimeEnterMainPage(this)){
			SharedPreferenceUtil.setIsFirstTimeEnterMainPage(this, false);
			// 启动一次步数service
			startService(new Intent(this, StepService.class));
		}
		// After rotation or recreation the fragment comes back from the fragment manager under the
		// same key that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		}

		if (mContent == null) {
			mContent = new SportCenterFragment();
		}
		activity = this;
		// Turning off FAIL_ON_UNKNOWN_PROPERTIES lets extra fields in the server JSON be skipped
		// instead of making readValue throw; it must be set before checkVersion runs.
		objectMapper = new ObjectMapper();
		objectMapper.getDeserializationConfig().set(
				DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		// set the Above View
		setContentView(com.solnonix.eggplantsport.R.layout.content_frame);
		mMenuView = (ImageView) findViewById(com.solnonix.eggplantsport.R.id.image_my);
		mMenuView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TCAgent.onEvent(MainActivity.this, "home_page", "sc_menu");
				showProfile();
			}
		});
		// the content restored after a rotation may be the history page
		if (mContent instanceof SportCenterFragment) {
			((SportCenterFragment) mContent).setMenuIconLsn(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TCAgent.onEvent(MainActivity.this, "home_page", "sc_menu");
					showProfile();
				}
			});
		}

		// a restored content is already back in its place
		if (!mContent.isAdded()) {
			getSupportFragmentManager().beginTransaction()
					.replace(com.solnonix.eggplantsport.R.id.home_content_fragment, mContent).commit();
		}

		// set the Behind View
		setBehindContentView(com.solnonix.eggplantsport.R.layout.menu_frame);
		// The menu fragment is created anew and replaced on every onCreate, unlike the content
		// fragment.
		getSupportFragmentManager().beginTransaction()
				.replace(com.solnonix.eggplantsport.R.id.menu_frame, new MenuFragment()).commit();

		// customize the SlidingMenu
		QzSportApplication.slidingMenu = getSlidingMenu();
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		initAll();
		checkVersion();
		Log.d("wxf",
				"android.os.Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
		if (SharedPreferenceUtil.isLogin(this)) {
			startService(new Intent("com.solnonix.qzsport.action_start_download_sport_data"));
		}
		AlarmUtils.setEveryDayAlarmBefore(this, 8, 0);
	}

	@Override
	protected void onDestroy() {
		// Flushes buffered log data before the activity goes away.
		HarwkinLogUtils.getInstance().flush();
		super.onDestroy();
	}
	private DBManager dbManager;
	@Override
	protected void onResume() {
		super.onResume();
		// Any earlier instance is destroyed before asking for one again, so each resume works with
		// a freshly obtained DBManager.
		if(dbManager!=null){
			dbManager.destroy();
		}
		dbManager = DBManager.getInstance(this);
		boolean isProfile =SharedPreferenceUtil.getBoolean("others", this, "profile");
		UserInfo info = dbManager.findUserInfo();
		// Prompts only when no user info is stored and the "profile" flag is true; cancel sets the
		// flag false, ending the prompts, while ok leaves it set, so the prompt returns on a later
		// resume if the profile is still missing.
		if(info==null && isProfile){
			DialogUtil.createDialog(
					this,
					getString(com.solnonix.eggplantsport.R.string.tip),
					getString(com.solnonix.eggplantsport.R.string.profile_msg),
					new DialogCallBack() {

						@Override
						public void ok() {
							Intent intent = new Intent(MainActivity.this,
									ProfileActivity.class);
							MainActivity.this.startActivity(intent);
						}

						@Override
						public void cancel() {
							SharedPreferenceUtil.save(
									"others", activity,
									"profile", false);
						}
					}, getString(com.solnonix.eggplantsport.R.string.profile_ok),
					getString(com.solnonix.eggplantsport.R.string.profile_cancel));
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores whichever fragment switchContent last set, so that page is restored after
		// rotation.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Records the fragment in mContent so it is the one saved in onSaveInstanceState, then closes
	 * the menu to show it.
	 */
	public void switchContent(Fragment fragment) {
		mContent = fragment;
		getSupportFragmentManager().beginTransaction()
				.replace(com.solnonix.eggplantsport.R.id.home_content_fragment, fragment).commit();
		getSlidingMenu().showContent();
	}
	
	/**
	 * Toggles the menu: hides it if open, opens it otherwise.
	 */
	public void showProfile(){
		if (getSlidingMenu().isMenuShowing()) {
			getSlidingMenu().showContent();
		} else {
			getSlidingMenu().showMenu();
		}
	}

	private void initAll() {
		// 开启service
		startService(new Intent(this, StepService.class));
	}
	
	private void checkVersion(){
		NetManager.getInstance(this).doUpdateAppVersion(new OnResponseListener<String>() {
			
			// Internal errors are ignored, so a failed request just means no update prompt this
			// time.
			@Override
			public void onInternError(int resultCode, String execpetion) {

			}
			
			@Override
			public void onComplete(boolean isOK, String result, int returnCode,
					String errMsg) {
				if(isOK){
					try {
						LogUtil.d("wxf", "version="+result);
						// appUpdate is assigned before the message is sent, so the handler sees
						// the parsed value; on a parse failure it is only logged and nothing is
						// sent.
						appUpdate = objectMapper.readValue(
								result, new TypeReference<AppUpdate>() {
								});
						handler.sendEmptyMessage(NEW_VERSION);
					} catch (Exception e) {
						LogUtil.e("wxf", e.toString());
					}
				}
				
			}
		});
	}
	
	private void installAPK(String apkPath){
	    // Opens the file with the package-archive MIME type so the system installer handles it.
	    Uri uri = Uri.fromFile(new File(apkPath));
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(uri, "application/vnd.android.package-archive"); 
	    startActivity(intent);
	}
	/**
	 * Time of the last back press that showed the toast; starting at 0 makes the first press
	 * always show it.
	 */
	private long firstTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secondTime = System.currentTimeMillis();
			// Example: a press at 10000 ms shows the toast; one at 11500 ms (1500 ms later)
			// finishes the activity, while one at 13000 ms (3000 ms later) shows the toast again
			// and becomes the new reference.
			if (secondTime - firstTime > 2000) { 
				Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;
				return true;
			} else { 
				finish();
				
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	

}
