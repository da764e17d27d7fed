// Stand-in for the native library behind com.evreza.jni.hello.Hello, which hides the app's keys
// and can't be had here. It holds no hidden text: it answers what a test's own call set for a
// number with SetHello or SetGoodBye, and an empty string otherwise.
package com.evreza.jni.hello;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

public class Hello
{
	private static final Map<Integer, String> m_Hello = new HashMap<Integer, String>();
	private static final Map<Integer, String> m_GoodBye = new HashMap<Integer, String>();

	public static String SayHello(Context context, int number)
	{
		String text = m_Hello.get(number);
		return text == null ? "" : text;
	}

	public static String SayGoodBye(Context context, int number)
	{
		String text = m_GoodBye.get(number);
		return text == null ? "" : text;
	}

	// For tests only.
	public static void SetHello(int number, String text)
	{
		m_Hello.put(number, text);
	}

	// For tests only.
	public static void SetGoodBye(int number, String text)
	{
		m_GoodBye.put(number, text);
	}
}
