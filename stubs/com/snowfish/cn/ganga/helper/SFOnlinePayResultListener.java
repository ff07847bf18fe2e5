/*
 * Stand-in for the channel SDK's payment listener; the SDK itself can't be had here.
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener
{
	void onSuccess(String result);
	void onFailed(String reason);
	void onOderNo(String orderNo);
}
