// Stand-in for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId), which gets
// its push token from Google's servers and can't be had here. The token is made on this device,
// once a run; only the calls the app makes.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static FirebaseInstanceId s_Instance = null;

	private String m_Token = null;

	public static synchronized FirebaseInstanceId getInstance()
	{
		if (s_Instance == null)
			s_Instance = new FirebaseInstanceId();
		return s_Instance;
	}

	public synchronized String getToken()
	{
		if (m_Token == null)
			m_Token = UUID.randomUUID().toString();
		return m_Token;
	}
}
