/*
 * Stand-in for the channel SDK's exit listener; the SDK itself can't be had here.
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlineExitListener
{
	void onSDKExit(boolean isExit);
	void onNoExiterProvide();
}
