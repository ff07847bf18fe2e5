/*
 * Stand-in for the channel SDK's login listener; the SDK itself can't be had here.
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlineLoginListener
{
	void onLoginSuccess(SFOnlineUser user, Object obj);
	void onLoginFailed(String data, Object obj);
	void onLogout(Object obj);
}
