/*
 * Listens for login results from the SFOnline SDK and records them in the shared
 * YijieHelper.sharedHelper fields and PlatformHelper.need_login_flag. A failure clears the token,
 * sets login_state_ to 0 and sets need_login_flag to true. A success builds a JSON token string
 * from the user's fields and sets login_state_ to 1. A logout with a non-null helper clears the
 * same state and then asks the SDK to log in again 200 ms later.
 */
package com.renrotec.platform;

import android.util.Log;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

public class YijieUserLogin implements SFOnlineLoginListener {
	@Override
	public void onLoginFailed(String data, Object obj) {
		YijieHelper.sharedHelper.token_ = "";
		YijieHelper.sharedHelper.login_state_ = 0;
		PlatformHelper.need_login_flag = true;
		Log.d("Yijie", "Login Fail");
	}

	@Override
	public void onLoginSuccess(SFOnlineUser user, Object obj) {
		// When helper is null only the SDK user bookkeeping is skipped; the token, account and
		// state below are still updated.
		if (YijieHelper.sharedHelper.helper != null) {
			YijieHelper.sharedHelper.helper.setOnlineUser(user);
			YijieHelper.sharedHelper.helper.setLogin(true);
		}
		// A different channel account logged in: drop the previous session
		if ((YijieHelper.sharedHelper.account_id_ != null) && !YijieHelper.sharedHelper.account_id_.equals("") && !YijieHelper.sharedHelper.account_id_.equals(user.getChannelUserId()))
		{
			YijieHelper.sharedHelper.token_ = "";
			YijieHelper.sharedHelper.pid_ = "";
			YijieHelper.sharedHelper.login_state_ = 0;
			PlatformHelper.need_login_flag = true;
		}
		
		// For example, app P1, sdk S2, uin U3, token T4 and ver 1.0 give
		// {"app":"P1","sdk":"S2","uin":"U3","token":"T4","ver":"1.0"}.
		YijieHelper.sharedHelper.token_ = String.format("{\"%s\":\"%s\",\"%s\":\"%s\",\"%s\":\"%s\",\"%s\":\"%s\",\"%s\":\"%s\"}", 
			"app", user.getProductCode(),
			"sdk", user.getChannelId(),
			"uin", user.getChannelUserId(),
			"token", user.getToken(),
			"ver", SiriusActivity.instance.versionName);
			
		// This is stored after the comparison above, so the next success is checked against this
		// account.
		YijieHelper.sharedHelper.account_id_ = user.getChannelUserId();
	    YijieHelper.sharedHelper.login_state_ = 1;
		
		Log.d("Yijie", "Login Success");
	}

	@Override
	public void onLogout(Object obj) {
		Log.d("Yijie", "onLogout");
		if(YijieHelper.sharedHelper.helper != null){
			YijieHelper.sharedHelper.helper.setOnlineUser(null);
			YijieHelper.sharedHelper.helper.setLogin(false);
			YijieHelper.sharedHelper.token_ = "";
			YijieHelper.sharedHelper.pid_ = "";
			YijieHelper.sharedHelper.login_state_ = 0;
			PlatformHelper.need_login_flag = true;
			// The new login runs on the helper's handler after 200 ms, not inside this callback.
			YijieHelper.sharedHelper.helper.getHandler(SiriusActivity.instance).postDelayed(new Runnable() {
				@Override
				public void run() {
					SFOnlineHelper.login(SiriusActivity.instance, "Login");
				}
			}, 200);
		}
	}
}
