/*
 * Routes platform calls to one login backend and one store backend, chosen from subclasses that
 * register themselves on construction. The first helper built in each role becomes current, and
 * all helpers are kept by tag so ChangeLoginPlatform or ChangeStorePlatform can switch later.
 * ParsePlatformJson reads platform.json from the assets to set the tag, debug flag, address,
 * payment id and custom data, and it loads the listed helper classes. The static methods forward
 * to the current helper's imp_ methods and return a fixed fallback when no helper holds that role.
 * All state is static and shared by every caller.
 */
package com.renrotec.platform;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlatformHelper 
{
	/**
	 * Set only from the customdata key of platform.json. While it is null, GetCustomData returns
	 * an empty string.
	 */
	private static JSONObject json_custom_data = null;
	
	/**
	 * These defaults stay in place when platform.json lacks the key or cannot be read.
	 */
	private static String platform_tag = "ML";
	private static boolean platform_debug = false;
	private static String platform_address = "ws://127.0.0.1:810";
	private static PlatformHelper login_helper = null;
	private static String platform_current_login_name = "";
	/**
	 * Tags of every login-capable helper, each followed by a comma: registering A and then B gives
	 * A,B,.
	 */
	private static String platform_login_names = "";
	private static PlatformHelper store_helper = null;
	private static String platform_current_store_name = "";
	private static String platform_store_names = "";

	private static String json_paymentid = "";
	
	protected static String server_id = "";
	
	/**
	 * Read and reset by NeedLogin. It is protected, so subclasses and this package can set it.
	 */
	protected static boolean need_login_flag = false;
	
    /**
     * The init, login and purchase state sets share one scale: 0 none, 1 success, 2 waiting, -1
     * failure. The static getters return the failure value when no helper holds the role.
     */
    public static final int kInitState_None = 0;
    public static final int kInitState_Success = 1;
    public static final int kInitState_Waiting = 2;
    public static final int kInitState_Failure = -1;

    public static final int kLoginState_None = 0;
    public static final int kLoginState_Success = 1;
    public static final int kLoginState_Waiting = 2;
    public static final int kLoginState_Failure = -1;

    public static final int kPurchaseState_None = 0;
    public static final int kPurchaseState_Success = 1;
    public static final int kPurchaseState_Waiting = 2;
    public static final int kPurchaseState_Failure = -1;
	
	/**
	 * Helpers keyed by the tag passed to their constructor; one object may sit in both maps.
	 */
	private static HashMap<String, PlatformHelper> login_dic_ = new HashMap<String, PlatformHelper>();
	private static HashMap<String, PlatformHelper> store_dic_ = new HashMap<String, PlatformHelper>();
	private static HashMap<String, String> extra_data_ = new HashMap<String, String>();

    /**
     * Forwards to the login helper, then to the store helper unless it is the same object, so a
     * helper in both roles gets one call. The boolean that onActivityResult returns is discarded.
     */
    public static void CallActivityResult(int requestCode, int resultCode, Intent data)
	{
    	if (login_helper != null)
    		login_helper.onActivityResult(requestCode, resultCode, data);
    	if (store_helper != null)
    	{
    		if (login_helper != store_helper)
    			store_helper.onActivityResult(requestCode, resultCode, data);
    	}
	}

    public static void CallCreate(Bundle icicle)
	{
    	if (login_helper != null)
    		login_helper.onCreate(icicle);
    	if (store_helper != null && login_helper != store_helper)
    		store_helper.onCreate(icicle);
	}
	
	/**
	 * Switches only to a tag already registered for login. An unknown tag returns false and leaves
	 * the current helper and name unchanged.
	 */
	public static boolean ChangeLoginPlatform(String login)
	{
		PlatformHelper helper = login_dic_.get(login);
		if (helper == null)
			return false;
		platform_current_login_name = login;
		login_helper = helper;
		return true;
	}
	
	public static boolean ChangeStorePlatform(String store)
	{
		PlatformHelper helper = store_dic_.get(store);
		if (helper == null)
			return false;
		platform_current_store_name = store;
		store_helper = helper;
		return true;
	}
	
	public static void ClearPurchaseState() 
	{
		if (store_helper != null)
			store_helper.imp_ClearPurchaseState();
	}
	
	/**
	 * Calls imp_Destroy on every registered helper and then empties both maps. After that,
	 * ChangeLoginPlatform and ChangeStorePlatform return false until helpers register again.
	 */
	public static void Destroy() 
	{
		for (PlatformHelper helper : login_dic_.values())
			helper.imp_Destroy();
		
		// A helper in both roles was destroyed above already.
		for (PlatformHelper helper : store_dic_.values())
			if (!login_dic_.containsValue(helper))
				helper.imp_Destroy();
		login_dic_.clear();
		store_dic_.clear();
	}
	
	public static boolean EnableLogin()
	{
		if (login_helper == null)
			return false;
		return login_helper.imp_EnableLogin();
	}
	
	public static boolean EnablePayment() 
	{
		if (store_helper == null)
			return false;
		return store_helper.imp_EnablePayment();
	}
	
	public static void EnterUserCenter()
	{
		if (login_helper != null)
			login_helper.imp_EnterUserCenter();
	}

    public static void GameEntry() 
    {
        if (login_helper != null)
        	login_helper.imp_GameEntry();
    }
    
    /**
     * Returns the value stored under tag inside the customdata object. A missing tag makes
     * getString throw JSONException, which is logged and turned into an empty string.
     */
    public static String GetCustomData(String tag)
	{
		if (json_custom_data == null)
			return "";
		try 
		{
			return json_custom_data.getString(tag);
		} 
		catch (JSONException e) 
		{
			Log.d("PlatformHelper", e.toString());
			return "";
		}
	}
	
	/**
	 * With no login helper, debug mode is reported as on.
	 */
	public static boolean GetDebugMode()
    {
    	if (login_helper == null)
    		return true;
        return login_helper.imp_GetDebugMode();
    }
    
    public static String GetExtraData(String key)
    {
    	return extra_data_.containsKey(key) ? extra_data_.get(key) : "";
    }
    
    /**
     * Requires SiriusActivity.instance to be set. Unlike ReadPlatformJson, nothing here catches
     * the NullPointerException that would occur otherwise.
     */
    public static String GetGameVersion() 
    {
        return SiriusActivity.instance.versionName;
    }
    
    public static int GetInitState() 
    {
        if (login_helper == null)
            return kInitState_Failure;
        return login_helper.imp_GetInitState();
    }
    
    public static int GetInitStoreState() 
    {
        if (store_helper == null)
            return kInitState_Failure;
        return store_helper.imp_GetInitStoreState();
    }
    
    public static String GetJsonPaymentId()
    {
    	return json_paymentid;
    }
    
    public static String GetLoginPlatformCurrentName()
    {
    	return platform_current_login_name;
    }
    
    public static String GetLoginPlatformNames()
    {
    	return platform_login_names;
    }
    
    public static int GetLoginState() 
    {
        if (login_helper == null) 
            return kLoginState_Failure;
        return login_helper.imp_GetLoginState();
    }
    
    public static String GetPlatformAddress() 
    {
        return platform_address;
    }
    
    public static String GetPlatformTag() 
    {
        return platform_tag;
    }

    public static String GetPurchaseReceipt()
    {
    	String value = "";
    	if (store_helper == null)
    		return value;
    	value = store_helper.imp_GetPurchaseReceipt();
    	Log.d("PlatformHelper", "Purchase GetPurchaseReceipt() = " + value);
		return value;
    }
    
    /**
     * Starts from the failure value, so a missing store helper reads as failed. Only the final
     * states Success and Failure are logged, so repeated calls while a purchase is waiting add no
     * log lines.
     */
    public static int GetPurchaseState() 
    {
    	int state = kPurchaseState_Failure;
    	if (store_helper != null)
    	{
    		state = store_helper.imp_GetPurchaseState();
    		if (state == kPurchaseState_Success || state == kPurchaseState_Failure)
    			Log.d("PlatformHelper", "Purchase GetPurchaseState() = " + state);
    	}
        return state;
    }
    
    public static String GetSessionId()
    {
        return login_helper == null ? "" : login_helper.imp_GetSessionId();
    }
    
    public static boolean GetStoreDebugMode() 
    {
        return store_helper == null ? true : store_helper.imp_GetDebugMode();
    }
    
    public static String GetStorePlatformCurrentName()
    {
    	return platform_current_store_name;
    }
    
    public static String GetUserId()
    {
        return login_helper == null ? "" : login_helper.imp_GetUserId();
    }
    
    /**
     * Passes platform_debug, which stays false unless ParsePlatformJson ran first and found a
     * debug key.
     */
    public static void InitSDK()
    {
        if (login_helper != null) 
            login_helper.imp_InitSDK(platform_debug);
    }
    
    public static void InitStore() 
    {
        if (store_helper != null)
            store_helper.imp_InitStoreSDK(platform_debug);
    }
    
    public static void Login(boolean need)
    {
        if (login_helper != null)
            login_helper.imp_Login(need);
    }

    public static void Logout()
    {
    	if (login_helper != null)
    		login_helper.imp_Logout();
    }
    
    /**
     * Returns true at most once each time need_login_flag is set: the first call after that resets
     * it to false.
     */
    public static boolean NeedLogin()
    {
    	boolean need = need_login_flag;
    	if (need)
    		need_login_flag = false;
    	return need;
    }
    
    /**
     * Applies each recognised top-level key of platform.json in the object's key order and ignores
     * unknown keys. A JSONException, such as a key holding the wrong type, stops the loop, and
     * keys applied before it keep their new values.
     */
    public static void ParsePlatformJson()
	{
    	String content = ReadPlatformJson();
		try 
		{
			JSONObject jData = new JSONObject(content);
			Iterator<String> iter = jData.keys();

			while (iter.hasNext()) 
			{
				String key = iter.next();
				if (key.equals("name")) 
				{
	                platform_tag = jData.getString(key);
	                Log.d("PlatformHelper", "platform_tag = " + platform_tag);
	            } 
				else if (key.equals("debug"))
				{
	                platform_debug = jData.getBoolean(key);
	                Log.d("PlatformHelper", "platform_debug = " + String.valueOf(platform_debug));
	            } 
				else if (key.equals("address")) 
				{
	                platform_address = jData.getString(key);
	                Log.d("PlatformHelper", "platform_address = " + platform_address);
	            } 
				else if (key.equals("json_paymentid")) 
				{
	                json_paymentid = jData.getString(key);
	                Log.d("PlatformHelper", "json_paymentid = " + json_paymentid);
	            } 
				else if (key.equals("helpers"))
				{
					// Each entry is a helper tag; the tag ML loads no class.
					JSONArray list = jData.getJSONArray(key);
	                for (int i = 0; i < list.length(); i++) 
	                {
	                	String tag = list.getString(i);
	                	Log.d("PlatformHelper", tag);
	                	if (tag.compareTo("ML") == 0)
	                		continue;
	                    try 
	                    {
	                    	// Loads the class named by the tag plus "Helper" in this package: tag
	                    	// "Foo" gives com.renrotec.platform.FooHelper. A missing class is
	                    	// logged and skipped.
	                    	Class cl = Class.forName("com.renrotec.platform." + tag + "Helper");
	                    	Log.d("PlatformHelper", "Get Platform : " + cl.getName());
	                    	// Class.forName above also initializes the class, so its static
	                    	// initializers run. The lookup uses the full class name, such as
	                    	// com.renrotec.platform.FooHelper, rather than the short tag. It fills
	                    	// a role only while that role is still empty.
	                    	if (login_helper == null)
	                    		login_helper = login_dic_.get(cl.getName());
	                    	if (store_helper == null)
	                    		store_helper = store_dic_.get(cl.getName());
	                    } 
	                    catch (ClassNotFoundException e)
	                    {
	                        e.printStackTrace();
	                    }
	                }
	            } 
				else if (key.equals("customdata"))
					json_custom_data = jData.getJSONObject(key);
	        }
		}
		catch (JSONException ex) 
		{
            ex.printStackTrace();
        }
	}
	
    public static void Purchase(String string)
    {
    	Log.d("PlatformHelper", "Purchase " + string);
        if (store_helper != null)
            store_helper.imp_Purchase(string);
    }

	public static boolean Quit()
	{
		if (login_helper == null)
			return false;
		return login_helper.imp_Quit();
	}
	
    /**
     * Joins the asset's lines with no separator, so line breaks are dropped. Any failure,
     * including a missing file or a null activity instance, yields an empty JSON object, and
     * parsing then keeps all defaults.
     */
    private static String ReadPlatformJson() 
	{
		String json = "{}";
		try 
		{
			InputStreamReader inputReader =  new InputStreamReader(SiriusActivity.instance.getResources().getAssets().open("platform.json"));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line="";
			json = "";
			while((line = bufReader.readLine()) != null)
				json += line;
			bufReader.close();
		}
		catch (Exception e) 
		{
			json = "{}";
		}
		return json;
	}
    
    /**
     * Sends one request and returns the response body as a single string without line breaks. A
     * null content_type sends no body. Otherwise text is written as the body with that
     * Content-Type, which turns an HTTP connection into a POST. Errors are logged and return the
     * lines read so far, or an empty string. The call blocks until the response is read.
     */
    protected static String Request(String url, String content_type, String text)
	{
		String ret = "";
		try 
		{
			URL rurl = new URL(url);
			URLConnection connection = rurl.openConnection();
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");
			connection.setDoInput(true);
			
			if (content_type != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", content_type);
				// Opening the output stream already connects, so the body goes out before the
				// explicit connect below.
				OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
				os.write(text);
				os.flush();
				os.close();
			}
			
			connection.connect();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			ret = "";
	        while ((line = reader.readLine()) != null)
	        	ret += line;
	        reader.close();
		} 
		catch (Exception e) 
		{
			Log.d("PlatformHelper", "Http Request Error");
			e.printStackTrace();
		}
		return ret;
	}
    
    /**
     * Replaces any earlier value for key. GetExtraData returns an empty string for keys that were
     * never set.
     */
    public static void SetExtraData(String key, String value)
    {
    	if (extra_data_.containsKey(key))
    		extra_data_.remove(key);
    	extra_data_.put(key, value);
    }
    
    public static void SetServerId(String id) 
    {
        server_id = id;
    }

    public static void SetUserId(String id)
    {
    	if (login_helper != null)
    		login_helper.imp_SetUserId(id);
    }

	public static void UpdateInfo(String json)
	{
		if (login_helper != null)
			login_helper.imp_UpdateInfo(json);
	}
	
	/**
	 * True once any login-capable helper has been selected.
	 */
	public static boolean Valid()
    {
    	return login_helper != null;
    }
    
	public static void onPause()
    {
    	if (login_helper != null)
    		login_helper.imp_Pause();
    }
    
    public static void onResume()
    {
    	if (login_helper != null)
    		login_helper.imp_Resume();
    }
    
    public static void onStop()
    {
    	if (login_helper != null)
    		login_helper.imp_Stop();
    }
    
    protected abstract void imp_ClearPurchaseState();
    
    protected abstract void imp_Destroy();
    
    protected abstract boolean imp_EnableLogin();
    
    protected abstract boolean imp_EnablePayment();
	
	protected abstract void imp_EnterUserCenter();
    
    protected abstract void imp_GameEntry();

    protected abstract boolean imp_GetDebugMode();
    
    protected abstract int imp_GetInitState();

    protected abstract int imp_GetInitStoreState();

    protected abstract int imp_GetLoginState(); 
    
    protected abstract String imp_GetPurchaseReceipt();
    
    protected abstract int imp_GetPurchaseState();
    
    protected abstract String imp_GetSessionId();
    
    protected abstract String imp_GetUserId();

    protected abstract void imp_InitSDK(boolean debug);

    protected abstract void imp_InitStoreSDK(boolean debug);

    protected abstract void imp_Login(boolean need);

	protected abstract void imp_Logout();

    protected abstract void imp_Pause();

    protected abstract void imp_Purchase(String string);
    
    protected abstract boolean imp_Quit();

    protected abstract void imp_Resume();

    protected abstract void imp_SetUserId(String id);

    protected abstract void imp_Stop();
    
    protected abstract void imp_UpdateInfo(String json);
    
    /**
     * Registers the new helper from inside the constructor. imp_EnableLogin and imp_EnablePayment
     * are called here, before any subclass constructor body runs, and their answers decide the
     * roles. Later helpers in a role only join the maps and name lists. Registering a tag twice
     * replaces its map entry but appends the tag to the names string again.
     */
    protected PlatformHelper(String tag)
    {
    	if (imp_EnableLogin())
    	{
    		if (login_helper == null)
    		{
    			platform_current_login_name = tag;
    			login_helper = this;
    		}
    		platform_login_names += tag + ",";
    		login_dic_.put(tag, this);
    	}
    	
    	if (imp_EnablePayment())
    	{
    		if (store_helper == null)
    		{
    			platform_current_store_name = tag;
    			store_helper = this;
    		}
    		platform_store_names += tag + ",";
    		store_dic_.put(tag, this);
    	}
    }
    
    /**
     * The default does nothing and returns false. A subclass overrides this method and onCreate to
     * receive the activity callbacks that CallActivityResult and CallCreate forward.
     */
    protected boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	return false;
	}
    
    protected void onCreate(Bundle icicle)
	{
	}
}
