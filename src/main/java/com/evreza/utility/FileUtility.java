package com.evreza.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

/**
 * Static file helpers for the app's working folders under getExternalFilesDir().
 */
public class FileUtility
{
	private static long m_lLastNameTime = 0;

	public static boolean CreateFolder(String strFolder)
	{
		File folder = new File(strFolder);
		return folder.isDirectory() || folder.mkdirs();
	}

	public static boolean DeleteFile(String strPath)
	{
		if (strPath == null)
			return false;
		return new File(strPath).delete();
	}

	// Deletes the folder with everything inside it.
	public static boolean DeleteALLFolder(String strFolder)
	{
		if (strFolder == null)
			return false;
		return DeleteALL(new File(strFolder));
	}

	private static boolean DeleteALL(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				DeleteALL(child);
		}
		return file.delete();
	}

	// Renames a file or folder; the new name stays in the same parent folder.
	public static boolean ReNameFile(String strPath, String strNewName)
	{
		if (strPath == null)
			return false;
		File file = new File(strPath);
		return file.renameTo(new File(file.getParentFile(), strNewName));
	}

	public static boolean FileExist(String strPath)
	{
		return strPath != null && new File(strPath).exists();
	}

	public static String GetFileName(String strPath)
	{
		return new File(strPath).getName();
	}

	public static String GetFolderFullPath(String strPath)
	{
		return new File(strPath).getParent();
	}

	public static String ChangeFileExt(String strName, String strExt)
	{
		int iDot = strName.lastIndexOf('.');
		return (iDot < 0 ? strName : strName.substring(0, iDot)) + strExt;
	}

	/**
	 * Makes a name that no earlier call gave: a time stamp, then the tag, then the given name.
	 * A name that is only an extension, such as ".xml", follows the tag directly.
	 */
	public static synchronized String GetNewName(String strName, String strTag)
	{
		long lTime = Math.max(System.currentTimeMillis(), m_lLastNameTime + 1);
		m_lLastNameTime = lTime;
		String strTime = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date(lTime));
		return strTime + strTag + (strName.startsWith(".") ? strName : "_" + strName);
	}

	public static boolean SaveBitmap(String strPath, Bitmap bitmap, Bitmap.CompressFormat format)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(strPath);
			return bitmap.compress(format, 100, out);
		}
		catch (IOException e)
		{
			return false;
		}
		finally
		{
			if (out != null)
			{
				try { out.close(); } catch (IOException e) { }
			}
		}
	}

	// True when the external storage can be written.
	public static boolean SDCardState()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String GetSDAppRootPath(Context context)
	{
		return context.getExternalFilesDir(null).getAbsolutePath();
	}

	// A path under the app's folder on the card; any other path is taken as an asset path.
	public static boolean IsFromSDCard(Context context, String strPath)
	{
		return strPath != null && strPath.startsWith(GetSDAppRootPath(context));
	}
}
