/*
 * Implements PlatformHelper on top of SFOnlineHelper. Login, logout, payment, role reporting and
 * quit go through the SDK, and their results are kept in fields the base class reads through the
 * imp_ getters. Start sets up the single sharedHelper against SiriusActivity.instance, and
 * lifecycle hooks reach the SDK only once init_state_ is 1. Payment results reach the game through
 * both purchase_state_ and the "OnSdkPayResult" extra data value.
 */
package com.renrotec.platform;

import android.util.Log;

import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public class YijieHelper extends PlatformHelper {

	static YijieHelper sharedHelper = new YijieHelper();
	
	protected YijieHelper() {
		super("Yijie");
	}
	/**
	 * State codes used here: 2 in progress, 1 done or success, 0 idle or cleared, -1 failed
	 * (purchase only).
	 */
	public int init_state_ = 0;
	public int login_state_ = 0;
	private int purchase_state_ = 0;
	public String pid_="";
	public String account_id_ = "";
	public String token_ = "";
	private String receipt_ = "";
	/**
	 * When true, the pay listener settles results; when false, imp_Resume counts a pending
	 * purchase as a success instead.
	 */
	private boolean isHaveSdkPayCallback=true;
	
	@Override
	protected int imp_GetInitState() { return init_state_; }
	@Override
	protected int imp_GetInitStoreState() { return init_state_; }
	@Override
	protected int imp_GetLoginState() { return login_state_; }
	@Override
	protected int imp_GetPurchaseState() { return purchase_state_; }
	@Override
	protected void imp_ClearPurchaseState() { purchase_state_ = 0;}
	@Override
	protected boolean imp_GetDebugMode() { return false; }
	@Override
	protected boolean imp_EnableLogin() { return true; }
	@Override
	protected boolean imp_EnablePayment() { return true; }
	@Override
	protected String imp_GetPurchaseReceipt() { return receipt_; }
	@Override
	protected void imp_InitSDK(boolean debug) { return; }
	@Override
	protected void imp_InitStoreSDK(boolean debug) { return; }
	@Override
	protected void imp_EnterUserCenter(){ }
	@Override
	protected void imp_GameEntry(){ }
	
	
	private static void printLog(String msg){
		Log.d("Yijie",msg);
	}
	
	
	
	/**
	 * Must run after SiriusActivity.onCreate has set instance, as YijieSiriusActivity does.
	 * init_state_ reads 2 while the SDK is set up and 1 afterwards.
	 */
	public static void Start(){
		printLog("sdk InitSDK");
		sharedHelper.init_state_ = 2;
		SFOnlineHelper.onCreate(SiriusActivity.instance);
		sharedHelper.setLoginListener();
		SetExtraData("quitWaitCallback","1");
		
		sharedHelper.init_state_ = 1;
		printLog("sdk InitSDK success");
		
	}
	
	@Override
	protected boolean imp_Quit() {
		printLog("imp_Quit");
		// Returning false leaves quitting to imp_UpdateInfo("Quit") and QuitSdk.
		return false;
	}
	
	
	
	
	protected void QuitSdk() {
		printLog("QuitSdk");
		// "quitCallbackResult" is "1" when the exit call starts. A confirmed onSDKExit finishes
		// the activity and ends the process, while onNoExiterProvide changes the value to "2".
		SetExtraData("quitCallbackResult", "1");
		SFOnlineHelper.exit(SiriusActivity.instance,
				new SFOnlineExitListener() {
		   	public void onSDKExit(boolean isExit) {    
					if(isExit){
		   		SetExtraData("quitCallbackResult", "1");
						printLog("onSDKExit");
						SiriusActivity.instance.finish();
		       System.exit(0);  
					}
		   }

		   @Override
		   public void onNoExiterProvide() { 
					printLog("onNoExiterProvide");
		   		SetExtraData("quitCallbackResult", "2");
				}  
			});
	}

	@Override
	protected void imp_SetUserId(String userId) { 
		
	}
	
	//登陆
	@Override
	protected void imp_Login(boolean need) { 
		printLog("imp_Login");
		login();
	}
	
	//注销
	@Override
	protected void imp_Logout() { 
		// Token and login state are cleared and need_login_flag is raised before the SDK logout
		// call.
		token_="";
		login_state_ = 0;
		need_login_flag = true;
		SFOnlineHelper.logout(SiriusActivity.instance, "LoginOut");
	}
	
	@Override
	protected String imp_GetUserId() { return account_id_; }
	@Override
	protected String imp_GetSessionId() { return token_; }
	
	
	
	
	
	//充值
	@Override
	protected void imp_Purchase(final String name){ 
		// name is JSON with int id, string product and int price. The state is set to pending on
		// the calling thread, and parsing and payment then run on the UI thread.
		printLog("imp_Purchase: name = "+name);
		purchase_state_ = 2;
		
		SiriusActivity.instance.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject jo = new JSONObject(name);
					int id = jo.getInt("id");
					String desc = jo.getString("product");
					int price =jo.getInt("price");
					
					// For example, pid "P", usrid "42", server_id "3", id 7 and a clock of 1000
					// seconds give "P-42-3-7-1000".
					String orderid = GetExtraData("pid")+"-"+GetExtraData("usrid");
					orderid=orderid+"-"+server_id;
					orderid=orderid+"-"+id;
					orderid=orderid+"-"+System.currentTimeMillis()/1000;
					
					printLog("imp_Purchase orderid: "+orderid);
					String notifyUri = GetCustomData("NotifyUri");
					
					// The value is "-1" before the SDK call, so a read before any callback sees a
					// failure.
					PlatformHelper.SetExtraData("OnSdkPayResult","-1");
					printLog("imp_Purchase address: "+notifyUri);
					// The price is multiplied by 100, so 6 is passed as 600.
					SFOnlineHelper.pay(SiriusActivity.instance, price*100, desc, 1, orderid, notifyUri,
							new SFOnlinePayResultListener() {
								
								@Override
								public void onSuccess(String result) {
									// With isHaveSdkPayCallback true, every callback updates the
									// state; otherwise only a still-pending purchase is updated.
									if(isHaveSdkPayCallback || purchase_state_ == 2){
										PlatformHelper.SetExtraData("OnSdkPayResult","1");
										purchase_state_ = 1;
									}
									printLog("sdk imp_Purchase success");
								}
								
								@Override
								public void onOderNo(String orderNo) {
									printLog("sdk imp_Purchase onOderNo："+orderNo);
									
								}
								
								@Override
								public void onFailed(String reason) {
									if(isHaveSdkPayCallback || purchase_state_ == 2){
										PlatformHelper.SetExtraData("OnSdkPayResult","-1");
										purchase_state_ = -1;
									}
									printLog("sdk imp_Purchase failure："+reason);
								}
							});
					// The receipt is the order id, stored once pay returns and not on success.
					receipt_ = orderid;
					
				} catch (JSONException e) {
					// Malformed product JSON fails the purchase without calling the SDK.
					PlatformHelper.SetExtraData("OnSdkPayResult","-1");
					purchase_state_ = -1;
					e.printStackTrace();
					return;
				}
			}
		});
	}
	@Override
	protected void imp_Destroy() { 
		if(init_state_ == 1){
			SFOnlineHelper.onDestroy(SiriusActivity.instance);
		}
	}
	protected void imp_Pause(){ 
		if(init_state_ == 1){
			SFOnlineHelper.onPause(SiriusActivity.instance);
		}
	}
	protected void imp_Resume() {
		if(init_state_ == 1){
			SFOnlineHelper.onResume(SiriusActivity.instance);
			// Without SDK pay callbacks, a purchase still pending at resume counts as a success.
			if(!isHaveSdkPayCallback){
				if(purchase_state_ == 2){
					PlatformHelper.SetExtraData("OnSdkPayResult","1");
					purchase_state_ = 1;
				}
			}

			String result = GetExtraData("OnSdkPayResult");
			printLog("imp_Resume purchase_state:"+purchase_state_+"  result:"+result);
			// A "0" result is settled to "1" if the purchase state is 1 and to "-1" otherwise;
			// other values are left unchanged.
			if(result.equals("0")){
				if(purchase_state_!=1){
					PlatformHelper.SetExtraData("OnSdkPayResult","-1");
				}else{
					PlatformHelper.SetExtraData("OnSdkPayResult","1");
				}
			}
		}
	}
	protected void imp_Stop() {
		if(init_state_ == 1){
			SFOnlineHelper.onStop(SiriusActivity.instance);
		}
	}

	@Override
	protected void imp_UpdateInfo(String action){
		
		// "Quit" runs the SDK exit flow, "isShowMemberCenter" and "Exit" do nothing, and every
		// other action reports role data.
		if(action.equals("Quit")){
			QuitSdk();
			return;
		}
		if(action.equals("isShowMemberCenter")){ 
			return;
		}
		if(action.equals("Exit")){ 
			return;
		}
		
		String roleLevel = GetExtraData("level");
		String roleId = GetExtraData("usrid");//角色id
		String roleName = GetExtraData("nickname");
		String zoneName = GetExtraData("ServerName");
		
		String zoneId =  server_id;
		
		String GameVipLevel = GetExtraData("viplevel");
		// setRoleData is sent only for CreateRole and EntryGame. setData goes out as "createrole",
		// "levelup" or "enterServer". Other actions build the object but send nothing.
		if(action.equals("CreateRole") || action.equals("EntryGame")){
			SFOnlineHelper.setRoleData(SiriusActivity.instance, roleId, roleName, roleLevel, zoneId, zoneName);
		}
		try {
			JSONObject obj = new JSONObject();
			obj.put("roleId", roleId);
			obj.put("roleName", roleName);
			obj.put("roleLevel", roleLevel);
			obj.put("zoneId", zoneId);
			obj.put("zoneName", zoneName);
			obj.put("balance", "0");
			obj.put("vip", GameVipLevel);
			obj.put("partyName", "无帮派");
			obj.put("roleCTime", "21322222");
			obj.put("roleLevelMTime", "54456556");

			
			if(action.equals("CreateRole")){
				SFOnlineHelper.setData(SiriusActivity.instance, "createrole", obj.toString());
			}else if(action.equals("LevelUp")){
				SFOnlineHelper.setData(SiriusActivity.instance, "levelup", obj.toString());
			}else if(action.equals("EntryGame")){
				SFOnlineHelper.setData(SiriusActivity.instance, "enterServer", obj.toString());
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
	}
	
	public void login(){
		// Marks login in progress (2) before asking the SDK to show its login.
		login_state_ = 2;
		SFOnlineHelper.login(SiriusActivity.instance, "Login");
	}
	
	public void onRestart(){
		// Forwarded only after Start has finished; YijieSiriusActivity.onRestart calls this.
		if(init_state_ == 1){
			SFOnlineHelper.onRestart(SiriusActivity.instance);
		}
	}
	
	public  void setLoginListener(){
		// Registers a new YijieUserLogin with the SDK and caches LoginHelper.instance() in the
		// static helper.
		lglogin=new YijieUserLogin();
		
		SFOnlineHelper.setLoginListener(SiriusActivity.instance, lglogin);

		helper=LoginHelper.instance();
		
	}
	
	static YijieUserLogin lglogin =null;
	static LoginHelper helper = null;
	
}
