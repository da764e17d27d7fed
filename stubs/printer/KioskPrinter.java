// Stand-in for the kiosk photo printer that PoolActivity sends photos to over Wi-Fi, a device that
// can't be had here. It listens on this machine and answers each step of PoolActivity.StartCommand's
// protocol as the printer would: every reply is 9 bytes, with bytes 6 and 7 zero for OK. It refuses
// a wrong code and every job step before the right code, and keeps each photo it receives whole, as
// 001.jpg, 002.png ... in its folder.
// Start: java stubs/printer/KioskPrinter.java [port (8888)] [code (1234)] [folder (printed)]
package printer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class KioskPrinter
{
	private static final int STATUS_OK = 0;
	private static final int STATUS_WRONG_CODE = 1;
	private static final int STATUS_REFUSED = 2;

	private final String m_strCode;
	private final File m_Folder;
	private final List<Socket> m_Sockets = new ArrayList<Socket>();
	private ServerSocket m_ServerSocket = null;
	private int m_iPhotoCount = 0;

	public KioskPrinter(String strCode, File folder)
	{
		m_strCode = strCode;
		m_Folder = folder;
	}

	public static void main(String[] args) throws Exception
	{
		int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
		String strCode = args.length > 1 ? args[1] : "1234";
		File folder = new File(args.length > 2 ? args[2] : "printed");
		iPort = new KioskPrinter(strCode, folder).Start(iPort);
		System.out.println("Printer on port " + iPort + ", code " + strCode + ", photos kept in " + folder.getAbsolutePath());
		Thread.currentThread().join();
	}

	/** Listens on the port (0 takes a free one) and returns the port. */
	public int Start(int iPort) throws IOException
	{
		m_Folder.mkdirs();
		m_ServerSocket = new ServerSocket(iPort);
		Thread accept = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket socket = m_ServerSocket.accept();
						synchronized (m_Sockets)
						{
							m_Sockets.add(socket);
						}
						Thread serve = new Thread(new Runnable()
						{
							public void run()
							{
								Serve(socket);
							}
						});
						serve.setDaemon(true);
						serve.start();
					}
				}
				catch (IOException e)
				{
					// Stopped.
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return m_ServerSocket.getLocalPort();
	}

	/** Switches the printer off: it stops listening and drops every connection. */
	public void Stop()
	{
		try
		{
			m_ServerSocket.close();
			synchronized (m_Sockets)
			{
				for (Socket socket : m_Sockets)
					socket.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void Serve(Socket socket)
	{
		boolean bVerified = false;
		int iFormat = 1;
		long lSize = 0;
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			// "HiTi", version 0 9, then the command, or the first two digits of a code.
			byte[] head = new byte[8];
			while (true)
			{
				try
				{
					in.readFully(head);
				}
				catch (EOFException e)
				{
					break;
				}
				int iStatus = STATUS_OK;
				int iCommand = ((head[6] & 0xFF) << 8) | (head[7] & 0xFF);
				if (iCommand == 0x0201)
				{
					// Create job: format code at byte 18, file size at bytes 29-32.
					byte[] job = Read(in, 46);
					iFormat = job[10];
					lSize = Number(job, 21);
					photo.reset();
				}
				else if (iCommand == 0x0202)
					Read(in, 7);
				else if (iCommand == 0x0401)
					Read(in, 26);
				else if (iCommand == 0x0403)
					photo.write(Read(in, (int) Number(Read(in, 5), 1)));
				else if (iCommand == 0x0402)
				{
					Read(in, 1);
					if (bVerified && photo.size() == lSize)
						Keep(photo.toByteArray(), iFormat);
					else
						iStatus = STATUS_REFUSED;
				}
				else
				{
					byte[] rest = Read(in, 3);
					bVerified = new String(new byte[] { head[6], head[7], rest[0], rest[1] }, "US-ASCII").equals(m_strCode);
					iStatus = bVerified ? STATUS_OK : STATUS_WRONG_CODE;
				}
				if (!bVerified && iStatus == STATUS_OK)
					iStatus = STATUS_REFUSED;
				out.write(new byte[] { 'H', 'i', 'T', 'i', 0, 9, (byte) (iStatus >> 8), (byte) iStatus, (byte) 0xFF });
				out.flush();
			}
			socket.close();
		}
		catch (IOException e)
		{
			// The connection was dropped.
		}
	}

	private synchronized void Keep(byte[] data, int iFormat) throws IOException
	{
		String strExt = iFormat == 3 ? "png" : iFormat == 4 ? "bmp" : iFormat == 5 ? "tif" : "jpg";
		m_iPhotoCount++;
		FileOutputStream file = new FileOutputStream(new File(m_Folder, String.format("%03d.%s", m_iPhotoCount, strExt)));
		file.write(data);
		file.close();
	}

	private static byte[] Read(DataInputStream in, int iLength) throws IOException
	{
		byte[] data = new byte[iLength];
		in.readFully(data);
		return data;
	}

	/** The 4-byte big-endian number at the offset. */
	private static long Number(byte[] data, int iOffset)
	{
		long lNumber = 0;
		for (int i = iOffset; i < iOffset + 4; i++)
			lNumber = (lNumber << 8) | (data[i] & 0xFF);
		return lNumber;
	}
}
