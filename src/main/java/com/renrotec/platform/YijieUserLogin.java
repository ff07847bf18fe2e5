package com.renrotec.platform;

import android.util.Log;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

public class YijieUserLogin implements SFOnlineLoginListener {
	@Override
	public void onLoginFailed(String data, Object obj) {
		// A failed login clears the token, resets login_state_ to 0 and raises need_login_flag.
		YijieHelper.__.token_ = "";
		YijieHelper.__.login_state_ = 0;
		PlatformHelper.need_login_flag = true;
		Log.d("Yijie", "Login Fail");
	}

	@Override
	public void onLoginSuccess(SFOnlineUser user, Object obj) {
		if (YijieHelper.__.helper != null) {
			YijieHelper.__.helper.setOnlineUser(user);
			YijieHelper.__.helper.setLogin(true);
		}
		// A different channel account logged in: drop the previous session
		if ((YijieHelper.__.account_id_ != null) && !YijieHelper.__.account_id_.equals("") && !YijieHelper.__.account_id_.equals(user.getChannelUserId()))
		{
			YijieHelper.__.token_ = "";
			YijieHelper.__.pid_ = "";
			YijieHelper.__.login_state_ = 0;
			PlatformHelper.need_login_flag = true;
		}
		
		// This always overwrites token_, so the account-switch branch above effectively leaves
		// only pid_ cleared and the flag raised. Shape:
		// {"app":"<productCode>","sdk":"<channelId>","uin":"<uid>","token":"<token>","ver":"<versionName>"}.
		YijieHelper.__.token_ = String.format("{\"%s\":\"%s\",\"%s\":\"%s\",\"%s\":\"%s\",\"%s\":\"%s\",\"%s\":\"%s\"}", 
			"app", user.getProductCode(),
			"sdk", user.getChannelId(),
			"uin", user.getChannelUserId(),
			"token", user.getToken(),
			"ver", SiriusActivity.instance.versionName);
			
		// Stored only after the comparison above, so the next login is checked against this
		// account.
		YijieHelper.__.account_id_ = user.getChannelUserId();
	    YijieHelper.__.login_state_ = 1;
		
		Log.d("Yijie", "Login Success");
	}

	@Override
	public void onLogout(Object obj) {
		Log.d("Yijie", "onLogout");
		// Nothing is reset unless helper exists. When it does, the session is cleared and login
		// reopens 200 ms later.
		if(YijieHelper.__.helper != null){
			YijieHelper.__.helper.setOnlineUser(null);
			YijieHelper.__.helper.setLogin(false);
			YijieHelper.__.token_ = "";
			YijieHelper.__.pid_ = "";
			YijieHelper.__.login_state_ = 0;
			PlatformHelper.need_login_flag = true;
			YijieHelper.__.helper.getHandler(SiriusActivity.instance).postDelayed(new Runnable() {
				@Override
				public void run() {
					SFOnlineHelper.login(SiriusActivity.instance, "Login");
				}
			}, 200);
		}
	}
}
