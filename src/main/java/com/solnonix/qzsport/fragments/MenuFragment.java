/*
 * Drives the sliding-menu panel. Home and history swap the main content through
 * MainActivity.switchContent, while profile and settings close the menu and open their activities.
 * The login button starts a device-ID login whose result is shown as a toast. The button is
 * visible only while SharedPreferenceUtil reports the user as logged out, and this is re-checked
 * on each resume and after each login attempt.
 */
package com.solnonix.qzsport.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solnonix.android.sdk.NetManager;
import com.solnonix.android.sdk.constants.CommonType;
import com.solnonix.android.sdk.lsn.OnResponseListener;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.ui.MainActivity;
import com.solnonix.qzsport.ui.ProfileActivity;
import com.solnonix.qzsport.ui.SettingActivity;

/**
 * 侧滑菜单：首页、历史记录、个人资料、设置，未登录时可用设备号登录
 */
public class MenuFragment extends Fragment implements View.OnClickListener {

	private View login_btn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		view.findViewById(R.id.menu_home_btn).setOnClickListener(this);
		view.findViewById(R.id.menu_history_btn).setOnClickListener(this);
		view.findViewById(R.id.menu_profile_btn).setOnClickListener(this);
		view.findViewById(R.id.menu_setting_btn).setOnClickListener(this);
		login_btn = view.findViewById(R.id.menu_login_btn);
		login_btn.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-evaluated on resume, so a login done elsewhere hides the button when the menu
		// returns.
		showLoginState();
	}

	private void showLoginState() {
		login_btn.setVisibility(SharedPreferenceUtil.isLogin(getActivity()) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// The host must be MainActivity, since switchContent and the sliding menu are reached
		// through it.
		final MainActivity main = (MainActivity) getActivity();
		switch (v.getId()) {
		case R.id.menu_home_btn:
			// A fresh home fragment is built each time, and its menu icon listener is set before
			// switchContent, so it is in place when the fragment creates its view.
			SportCenterFragment home = new SportCenterFragment();
			home.setMenuIconLsn(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					main.showProfile();
				}
			});
			main.switchContent(home);
			break;
		case R.id.menu_history_btn:
			main.switchContent(new GpsAnalysisFragment());
			break;
		case R.id.menu_profile_btn:
			// Returns the sliding menu to the content view before starting the activity.
			main.getSlidingMenu().showContent();
			startActivity(new Intent(main, ProfileActivity.class));
			break;
		case R.id.menu_setting_btn:
			main.getSlidingMenu().showContent();
			startActivity(new Intent(main, SettingActivity.class));
			break;
		case R.id.menu_login_btn:
			NetManager.getInstance(main).doLogin(CommonType.DEVICEID, new OnResponseListener<String>() {
				@Override
				public void onComplete(final boolean isOK, String result, int code, String errMsg) {
					showResult(isOK);
				}

				@Override
				public void onInternError(int errorCode, String errorMessage) {
					// Internal errors are reported as a failed login.
					showResult(false);
				}
			});
			break;
		}
	}

	/** 登录结果在网络线程回来，转到界面线程显示 */
	private void showResult(final boolean isOK) {
		final FragmentActivity activity = getActivity();
		// The fragment may already be detached when the response arrives; in that case nothing is
		// shown.
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, isOK ? R.string.menu_login_ok : R.string.menu_login_fail, Toast.LENGTH_SHORT).show();
				// The button is touched only while the fragment is still attached when the posted
				// task runs.
				if (isAdded()) {
					showLoginState();
				}
			}
		});
	}
}
