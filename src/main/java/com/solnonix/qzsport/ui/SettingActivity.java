/*
 * Builds the settings screen: title bar, rows that open other screens or start services, two
 * notification toggles stored in the "others" preferences, and a bottom popup for deleting local
 * data. Every clickable row and popup button uses this activity as its listener, so onClick routes
 * them all by view id. The version check sends a network request whose callback posts codes to a
 * UI-thread Handler, which shows the update dialog or a toast. The pedometer connection and the
 * upload-finished receiver are active only between onResume and onPause, and the receiver
 * refreshes the last-backup label while the screen is visible.
 */
package com.solnonix.qzsport.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.jpush.android.api.JPushInterface;

import com.solnonix.android.sdk.NetManager;
import com.solnonix.android.sdk.constants.CommonType;
import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.entity.AppUpdate;
import com.solnonix.android.sdk.lsn.OnResponseListener;
import com.solnonix.android.sdk.step.Pedometer;
import com.solnonix.android.sdk.utils.LocalUtils;
import com.solnonix.android.sdk.utils.LogUtil;
import com.solnonix.android.sdk.utils.NotifyManager;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.android.sdk.utils.VersionUtil;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.checkfunc.CheckActivity;
import com.solnonix.qzsport.fragments.SportCenterFragment;
import com.solnonix.qzsport.lsn.DialogCallBack;
import com.solnonix.qzsport.utils.DateUtil;
import com.solnonix.qzsport.utils.DialogUtil;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;

import org.codehaus.jackson.type.TypeReference;

public class SettingActivity extends BaseServiceActivity implements View.OnClickListener{
	private RelativeLayout version_rl, about_rl, upload_data_rl, check_rl, intr_rl, sys_msg_rl, advise_rl, comment_rl;
	private ToggleButton noti_tb, msg_tb;
	private TextView version_tv, upload_time_tv, noti_tip_tv, delete_tv, upload_tv, cancel_tv;
	private Intent intent;
	private PopupWindow popWindow;
	/**
	 * Created in onCreate and reused across resumes; connected in onResume and disconnected in
	 * onPause.
	 */
	Pedometer mPedometer ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initRes();
		mPedometer = new Pedometer();
	}
	
	@Override
	protected void onResume() {
		// Registration here is paired with unregistration in onPause, so syncReceiver only updates
		// the label while the activity is in the foreground.
		mPedometer.connect(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(CommonType.UPLOAD_END_ACTION);
		registerReceiver(syncReceiver, filter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Must mirror onResume exactly: unregistering a receiver that is not registered makes
		// Android throw IllegalArgumentException.
		mPedometer.disconnect(this);
		unregisterReceiver(syncReceiver);
		super.onPause();
	}

	/**
	 * Wires every view once and seeds the toggles and the backup label from stored preferences;
	 * runs before mPedometer exists, so nothing here may use it.
	 */
	private void initRes(){
		getTitleBar().setBackColor(Color.TRANSPARENT);
		getTitleBar().setTitle(getString(R.string.setting_title));
		getTitleBar().setTitleColor(getResources().getColor(R.color.setting_color));
		getTitleBar().setRightIcon(-1, null);
		getTitleBar().setLeftIcon(R.drawable.blue_arrow_left, this);

		check_rl = (RelativeLayout) findViewById(R.id.check_rl);
		check_rl.setOnClickListener(this);

		version_tv= (TextView) findViewById(R.id.version_tv);
		// If the version name lookup fails, version_tv keeps whatever text the layout gives it.
		try {
			String versionName = VersionUtil.getVersionName(SettingActivity.this);
			version_tv.setText(String.format(getString(R.string.setting_vesion_num), versionName));
		} catch (Exception e) {
			e.printStackTrace();
		}

		noti_tip_tv = (TextView) findViewById(R.id.noti_tip_tv);

		version_rl = (RelativeLayout) findViewById(R.id.version_rl);
		version_rl.setOnClickListener(this);

		about_rl = (RelativeLayout) findViewById(R.id.about_rl);
		about_rl.setOnClickListener(this);
		about_rl.setVisibility(View.GONE);

		advise_rl = (RelativeLayout) findViewById(R.id.advise_rl);
		advise_rl.setOnClickListener(this);
		advise_rl.setVisibility(View.GONE);

		intr_rl = (RelativeLayout) findViewById(R.id.intr_rl);
		intr_rl.setOnClickListener(this);
		
		comment_rl = (RelativeLayout) findViewById(R.id.comment_rl);
		comment_rl.setOnClickListener(this);
		
		sys_msg_rl = (RelativeLayout) findViewById(R.id.sys_msg_rl);
		sys_msg_rl.setOnClickListener(this);
		
		upload_data_rl = (RelativeLayout) findViewById(R.id.upload_data_rl);
		upload_data_rl.setOnClickListener(this);

		upload_time_tv = (TextView) findViewById(R.id.upload_time_tv);
		long sync_time = SharedPreferenceUtil.getLastBackupDataTime(this);
		// A stored time of 0 or less means no backup has been recorded, so the label is hidden
		// instead of showing a formatted date.
		if(sync_time > 0){
			String datetime = DateUtil.formatYYMMdd(sync_time);
			upload_time_tv.setText(String.format(getResources().getString(R.string.upload_time), datetime));
			upload_time_tv.setVisibility(View.VISIBLE);
		}else{
			upload_time_tv.setVisibility(View.GONE);
		}

		boolean isNotifiMsg = SharedPreferenceUtil.getBoolean("others", this, "notification_msg");
		msg_tb = (ToggleButton) findViewById(R.id.msg_tb);
		msg_tb.setChecked(isNotifiMsg);
		msg_tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The choice is saved first, then the JPushInterface push service is resumed or
				// stopped to match it.
				SharedPreferenceUtil.save("others", SettingActivity.this, "notification_msg", isChecked);
				if(isChecked){
					JPushInterface.resumePush(getApplicationContext());
				}else{
					JPushInterface.stopPush(getApplicationContext());
				}
			}
		});

		boolean isNotifi = SharedPreferenceUtil.getBoolean("others", SettingActivity.this, "notification_step");
		noti_tb = (ToggleButton) findViewById(R.id.noti_tb);
		noti_tb.setChecked(isNotifi);
		noti_tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// Sums today's common walk steps from the start to the end of the current day
					// and casts the long total to int for the notification.
					long mStepTotal = DBManager.getInstance(mContext).queryCommonWalkSteps(mContext, com.solnonix.android.sdk.utils.DateUtil.getDayStartTimer(System.currentTimeMillis()),com.solnonix.android.sdk.utils.DateUtil.getDayEndTimer(System.currentTimeMillis()));
					NotifyManager.getInstance(SettingActivity.this).updateStepsNotify((int)mStepTotal);
				}else{
					// Switching off removes the step notification by its fixed id; the preference
					// is saved after either branch.
					NotifyManager.getInstance(SettingActivity.this).getNoticationManager().cancel(NotifyManager.NOTIFY_ID_STEPS_UPDATE);
				}
				SharedPreferenceUtil.save("others", SettingActivity.this, "notification_step", isChecked);
			}
		});
		// Builds the popup now, so popWindow is non-null before any popup button or delete_rl
		// click reaches onClick.
		initPopupWindow();
		
		// Below API 14 the step-notification toggle is replaced by a tip text.
		if(Build.VERSION.SDK_INT< Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			noti_tip_tv.setVisibility(View.VISIBLE);
			noti_tb.setVisibility(View.GONE);
		}else{
			noti_tip_tv.setVisibility(View.GONE);
			noti_tb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_iv_left:
			finish();
			break;
		case R.id.version_rl:
			TCAgent.onEvent(this, "settings", "set_update");
			Toast.makeText(mContext, getString(com.solnonix.android.sdk.R.string.version_check),100).show();
			// isChecking stops a second request while one is pending; the handler clears it on
			// CHECK_ERROR or on NEW_VERSION with a parsed appUpdate.
			if(!isChecking){
				checkVersion();
				isChecking = true;
			}
			break;
		case R.id.about_rl:
			TCAgent.onEvent(this, "settings", "set_about");
			intent = new Intent(mContext, AboutActivity.class);
			startActivity(intent);
			break;
		// btn_pick_photo is the popup's delete button (delete_tv); deletion runs in the
		// background, so the popup closes before it finishes.
		case R.id.btn_pick_photo:
			doDeleteDataAndLogout();
			popWindow.dismiss();
			break;
		case R.id.btn_cancel:
			popWindow.dismiss();
			break;
		case R.id.intr_rl:
			TCAgent.onEvent(this, "settings", "set_desc");
			intent = new Intent(mContext, WelcomeActivity.class);
			intent.putExtra("isSign", true);
			startActivity(intent);
			break;
		case R.id.upload_data_rl: {
			TCAgent.onEvent(this, "settings", "set_bk");
			if(SharedPreferenceUtil.isLogin(this)){
				// Starts the sync service by its action string; sync_auto=false marks this as a
				// manual upload. Users who are not logged in only get a toast.
				Intent intent = new Intent("com.solnonix.qzsport.action_start_sync_sport_data"); 
				intent.putExtra("sync_auto", false);
				startService(intent);
			}else{
				LocalUtils.showToast(this, R.string.toast_not_login);
			}
			break;
		}

		case R.id.check_rl:
			// Writes -1 to sp_check_item_key with a synchronous commit before CheckActivity
			// starts, so the new screen reads the reset value.
			SharedPreferences spf = getSharedPreferences("sp_check_flag",Context.MODE_PRIVATE);
			spf.edit().putInt("sp_check_item_key",-1).commit();
			
			startActivity(new Intent(this, CheckActivity.class));
			break;
		case R.id.sys_msg_rl:
			TCAgent.onEvent(this, "settings", "set_msg");
			break;
		case R.id.comment_rl:
			TCAgent.onEvent(this, "settings", "set_score");
			break;
			
		case R.id.advise_rl:
			TCAgent.onEvent(this, "settings", "set_feedback");
			intent = new Intent(mContext, AdviseActivity.class);
			startActivity(intent);
			break;
		// btn_take_photo carries the upload label set in initPopupWindow, but here it only closes
		// the popup.
		case R.id.btn_take_photo:
			popWindow.dismiss();
			break;
		case R.id.delete_rl:
			// Shows the popup pinned to the bottom of the window that holds the clicked view.
			popWindow.showAtLocation(v, android.view.Gravity.BOTTOM, 0, 0);
			break;

		default:
			break;
		}
	}

	//删除本地数据
	private void doDeleteDataAndLogout(){
		// Clears the database off the UI thread; onPostExecute then runs on the UI thread, resets
		// the pedometer and broadcasts UPDATE_DATA_ACTION to receivers of SportCenterFragment's
		// update action.
		AsyncTask<Integer, Integer, Boolean> mTask = new AsyncTask<Integer, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Integer... params) {
				DBManager.getInstance(SettingActivity.this).deleteAll();
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					mPedometer.clearAll();
					Intent intent = new Intent(SportCenterFragment.UPDATE_DATA_ACTION);
					SettingActivity.this.sendBroadcast(intent);
				}
				super.onPostExecute(result);
			}
		};
		mTask.execute();
	}
	
	/**
	 * Repeats initRes's label logic each time an upload-end broadcast arrives, reading the backup
	 * time just stored.
	 */
	BroadcastReceiver syncReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			long sync_time = SharedPreferenceUtil.getLastBackupDataTime(SettingActivity.this);
			if(sync_time>0){
				String datetime = DateUtil.formatYYMMdd(sync_time);
				upload_time_tv.setText(String.format(getResources().getString(R.string.upload_time), datetime));
				upload_time_tv.setVisibility(View.VISIBLE);
			}else{
				upload_time_tv.setVisibility(View.GONE);
			}
		}
	};

	private boolean isChecking = false;
	/**
	 * Message codes for handler; they only need to be distinct from each other so handleMessage
	 * can tell them apart.
	 */
	public final int NEW_VERSION = 8720;
	public final int CHECK_ERROR = 8721;
	public final int NO_VERSION = 8722;
	public AppUpdate appUpdate = null;
	/**
	 * Constructed with the activity on the main thread, so handleMessage runs on the main looper
	 * and may touch views even when the network callback posts from another thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEW_VERSION:
				if(appUpdate != null){
					isChecking = false;
					int currentCode = VersionUtil.getCurrentLocalVersion(SettingActivity.this);
					// The dialog appears only when the server code is strictly higher, e.g. server
					// 12 against local 11; equal codes fall through to NO_VERSION.
					if(appUpdate.getVersionCode() > currentCode){
						LogUtil.d("wxf", "new_version");
						DialogUtil.createDialog(SettingActivity.this, getString(com.solnonix.android.sdk.R.string.version_title), appUpdate.getVersionDes(), new DialogCallBack() {

							@Override
							public void ok() {
								Intent intent = new Intent("com.solnonix.qzsport.action_down_app_data"); 
								intent.putExtra("apkUrl", appUpdate.getApkUrl());
								// The download service names the file from the version code, e.g.
								// code 12 gives "12.apk".
								intent.putExtra("apkName", appUpdate.getVersionCode()+".apk");
								startService(intent);
							}

							@Override
							public void cancel() {
							}
						}, getString(com.solnonix.android.sdk.R.string.version_ok), getString(R.string.cancel));
					}else{
						handler.sendEmptyMessage(NO_VERSION);
					}
				}
				break;

			case CHECK_ERROR:
				isChecking = false;
				Toast.makeText(getApplicationContext(), com.solnonix.android.sdk.R.string.version_check_fail, Toast.LENGTH_LONG).show();
				break;
			case NO_VERSION:
				Toast.makeText(getApplicationContext(), com.solnonix.android.sdk.R.string.no_version, Toast.LENGTH_LONG).show();
				break;
			}

		}

	};


	//检查版本升级
	private void checkVersion() {
		// Parses a successful response with Jackson into the appUpdate field, then signals
		// NEW_VERSION; transport errors, a not-OK result and parse exceptions all become
		// CHECK_ERROR.
		NetManager.getInstance(this).doUpdateAppVersion(new OnResponseListener<String>() {

			@Override
			public void onInternError(int errorCode, String errorMessage) {
				handler.sendEmptyMessage(CHECK_ERROR);
			}

			@Override
			public void onComplete(boolean isOK, String result,	int errorCode, String errorMsg) {
				if (isOK) {
					try {
						appUpdate = objectMapper.readValue(result, new TypeReference<AppUpdate>() {});
						handler.sendEmptyMessage(NEW_VERSION);
					} catch (Exception e) {
						handler.sendEmptyMessage(CHECK_ERROR);
						LogUtil.e("wxf", e.toString());
					}
				} else {
					handler.sendEmptyMessage(CHECK_ERROR);
				}
			}
		});
	}

	private void installAPK(String path) {
		// Hands the APK file to whichever activity handles the package-archive MIME type, normally
		// the system installer.
		Uri uri = Uri.fromFile(new File(path));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	private void initPopupWindow() {
		// Inflates the confirmation menu once; this activity handles all three button clicks
		// through onClick.
		popWindow = new PopupWindow(SettingActivity.this);

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mMenuView = inflater.inflate(R.layout.alert_dialog, null);

		final LinearLayout layout = (LinearLayout) mMenuView.findViewById(R.id.ll_show_del);

		final TextView tip_title = (TextView) mMenuView.findViewById(R.id.tip_title);
		upload_tv = (TextView) mMenuView.findViewById(R.id.btn_take_photo);//上传数据
		delete_tv = (TextView) mMenuView.findViewById(R.id.btn_pick_photo);
		cancel_tv = (TextView) mMenuView.findViewById(R.id.btn_cancel);

		tip_title.setText(getResources().getString(R.string.exit_tip));
		upload_tv.setText(getResources().getString(R.string.setting_upload));
		delete_tv.setText(getResources().getString(R.string.setting_del));

		delete_tv.setOnClickListener(this);
		cancel_tv.setOnClickListener(this);
		upload_tv.setOnClickListener(this);


		popWindow.setContentView(mMenuView);

		popWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popWindow.setFocusable(true);
		popWindow.setAnimationStyle(R.style.PopupAnimation);

		// Background of the popup window, drawn in the transparent_50 colour resource.
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent_50));
		popWindow.setBackgroundDrawable(dw);

		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch released above pop_layout's top edge (the area outside the visible menu)
				// closes the popup; returning true consumes every touch on the menu view.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						popWindow.dismiss();
					}
				}
				return true;
			}
		});
		// The window stays unshown until a delete_rl click calls showAtLocation.
		popWindow.dismiss();

	}

}
