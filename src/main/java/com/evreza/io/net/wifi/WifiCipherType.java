package com.evreza.io.net.wifi;

/**
 * Security of the network that WifiConnect.Connect joins; the printers' networks are open.
 */
public enum WifiCipherType
{
	WIFICIPHER_NOPASS
}
