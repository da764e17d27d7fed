package com.evreza.io.net.wifi;

/**
 * One print job as the printer's create-job request describes it: job id, file format code,
 * copies, file size in bytes (counted down while sending), quality, type, media size and texture.
 */
public class JobInfo
{
	public short shJobId = 0;
	public byte bFrmt = 0;
	public short shCopies = 0;
	public long lSize = 0;
	public byte bQlty = 0;
	public byte bType = 0;
	public byte bMSize = 0;
	public byte bTxtr = 0;
}
