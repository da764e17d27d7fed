package com.evreza.io.net.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.evreza.debug.LogManager;
import com.evreza.likoda.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the printers' Wi-Fi networks (SSIDs starting with R.string.SSID) in a scan and joins one.
 */
public class WifiConnect
{
	private static final int SCAN_WAIT = 500;
	private static final int SCAN_TRIES = 8;

	LogManager LOG = null;
	Context m_Context = null;
	WifiManager m_WifiManager = null;
	ArrayList<String> m_WifiSSIDList = new ArrayList<String>();
	/** Set when OpenWifi switched Wi-Fi on, so CloseWifi only switches off what it switched on. */
	boolean m_bOpenWifi = false;

	public WifiConnect(Context context, WifiManager wifiManager)
	{
		m_Context = context;
		m_WifiManager = wifiManager;
		LOG = new LogManager(Integer.parseInt(context.getString(R.string.WifiConnect_DEBUG_LOG)));
	}

	public boolean OpenWifi()
	{
		if (m_WifiManager.isWifiEnabled())
			return true;
		m_bOpenWifi = m_WifiManager.setWifiEnabled(true);
		LOG.i("OpenWifi", String.valueOf(m_bOpenWifi));
		return m_bOpenWifi;
	}

	/**
	 * Starts a scan and reads its results until a printer shows or about 4 s have passed. Blocks,
	 * so it runs off the UI thread. Returns how many printers were found.
	 */
	public int GetHitiWifi()
	{
		String strPrefix = m_Context.getString(R.string.SSID);
		m_WifiSSIDList.clear();
		m_WifiManager.startScan();
		for (int i = 0; i < SCAN_TRIES && m_WifiSSIDList.isEmpty(); i++)
		{
			try
			{
				Thread.sleep(SCAN_WAIT);
			}
			catch (InterruptedException e)
			{
				break;
			}
			List<ScanResult> results = m_WifiManager.getScanResults();
			for (ScanResult result : results)
			{
				if (result.SSID != null && result.SSID.startsWith(strPrefix) && !m_WifiSSIDList.contains(result.SSID))
					m_WifiSSIDList.add(result.SSID);
			}
		}
		LOG.i("GetHitiWifi", m_WifiSSIDList.toString());
		return m_WifiSSIDList.size();
	}

	public ArrayList<String> getWifiSSIDList()
	{
		return m_WifiSSIDList;
	}

	/**
	 * Adds the network and asks to join it; the caller waits for the connection itself.
	 */
	public boolean Connect(String strSSID, String strPassword, WifiCipherType type)
	{
		if (!OpenWifi())
			return false;
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + strSSID + "\"";
		if (type == WifiCipherType.WIFICIPHER_NOPASS)
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int iNetId = m_WifiManager.addNetwork(config);
		LOG.i("Connect", strSSID + " " + iNetId);
		return (iNetId != -1) && m_WifiManager.enableNetwork(iNetId, true);
	}

	public void CloseWifi()
	{
		if (m_bOpenWifi)
		{
			m_WifiManager.setWifiEnabled(false);
			m_bOpenWifi = false;
		}
	}
}
