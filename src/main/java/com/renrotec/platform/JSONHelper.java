package com.renrotec.platform;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps JSON objects to maps and to objects with getters and setters, on org.json.
 */
public class JSONHelper 
{
	/**
	 * A map class gets every member as it stands, nested objects as JSONObject.
	 */
	public static <T> T parseObject(String text, Class<T> cls) throws JSONException
	{
		return parseObject(new JSONObject(text), cls);
	}
	
	/**
	 * Fills a new object through the setters named after the members; members without a setter
	 * are skipped.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T parseObject(JSONObject json, Class<T> cls) throws JSONException
	{
		try 
		{
			T object = cls.newInstance();
			for (Iterator<String> iter = json.keys(); iter.hasNext();)
			{
				String key = iter.next();
				if (object instanceof Map)
				{
					((Map<String, Object>) object).put(key, json.get(key));
					continue;
				}
				for (Method m : cls.getMethods())
				{
					if (m.getName().equals("set" + Character.toUpperCase(key.charAt(0)) + key.substring(1)) && m.getParameterTypes().length == 1)
					{
						Class<?> type = m.getParameterTypes()[0];
						if (type == long.class)
							m.invoke(object, json.getLong(key));
						else if (type == int.class)
							m.invoke(object, json.getInt(key));
						else if (type == boolean.class)
							m.invoke(object, json.getBoolean(key));
						else if (type == String.class)
							m.invoke(object, json.getString(key));
						else
							m.invoke(object, json.get(key));
					}
				}
			}
			return object;
		}
		catch (JSONException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new JSONException(e.toString());
		}
	}
	
	public static String toJSON(Object object)
	{
		return String.valueOf(toValue(object));
	}
	
	/**
	 * Maps and objects with getters become JSONObject; strings, numbers and booleans stay.
	 */
	private static Object toValue(Object object)
	{
		if (object == null || object instanceof String || object instanceof Number || object instanceof Boolean)
			return object;
		HashMap<String, Object> members = new HashMap<String, Object>();
		if (object instanceof Map)
		{
			for (Map.Entry<?, ?> e : ((Map<?, ?>) object).entrySet())
				members.put(String.valueOf(e.getKey()), toValue(e.getValue()));
			return new JSONObject(members);
		}
		try 
		{
			for (Method m : object.getClass().getMethods())
			{
				String name = m.getName();
				if (name.startsWith("get") && name.length() > 3 && !name.equals("getClass") && m.getParameterTypes().length == 0)
					members.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), toValue(m.invoke(object)));
			}
		}
		catch (Exception e) 
		{
			throw new RuntimeException(e);
		}
		return new JSONObject(members);
	}
}
