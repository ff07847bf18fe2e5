package com.renrotec.platform;

import android.app.Activity;
import android.os.Handler;

import com.snowfish.cn.ganga.helper.SFOnlineUser;

/**
 * Keeps the channel user and the login flag that the login listener hands over.
 */
public class LoginHelper {
	private static LoginHelper instance_ = null;

	private SFOnlineUser online_user_ = null;
	private boolean login_ = false;

	public static synchronized LoginHelper instance() {
		if (instance_ == null)
			instance_ = new LoginHelper();
		return instance_;
	}

	public void setOnlineUser(SFOnlineUser user) { online_user_ = user; }

	public void setLogin(boolean login) { login_ = login; }

	/**
	 * A Handler on the activity's main thread.
	 */
	public Handler getHandler(Activity activity) {
		return new Handler(activity.getMainLooper());
	}
}
