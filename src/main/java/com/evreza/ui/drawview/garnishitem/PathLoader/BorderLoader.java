package com.evreza.ui.drawview.garnishitem.PathLoader;

import android.content.Context;
import android.os.AsyncTask;

import com.evreza.ui.drawview.garnishitem.security.GarnishSecurity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the thumbnails of one folder in the background: the files in the folder on the card
 * first, then the files in the folder of the assets. When a GarnishSecurity is given, only the
 * paths it verifies are kept. The caller's list is refilled on the UI thread, then the listener
 * is told; after Stop nothing more is delivered.
 */
public class BorderLoader
{
	private Context m_Context = null;
	private GarnishSecurity m_GarnishSecurity = null;
	private LoadFinishListener m_LoadFinishListener = null;

	private String m_strSDCardFolder = null;
	private String m_strAssetsFolder = null;
	private ArrayList<String> m_strPathList = null;

	private LoadTask m_LoadTask = null;
	private boolean m_bStop = false;

	public BorderLoader(Context context, GarnishSecurity garnishSecurity,
			LoadFinishListener loadFinishListener)
	{
		m_Context = context;
		m_GarnishSecurity = garnishSecurity;
		m_LoadFinishListener = loadFinishListener;
	}

	public void LoadThumbnailFromSDCardAndAssets(String strSDCardFolder, String strAssetsFolder,
			ArrayList<String> strPathList)
	{
		m_strSDCardFolder = strSDCardFolder;
		m_strAssetsFolder = strAssetsFolder;
		m_strPathList = strPathList;
	}

	public void execute()
	{
		m_LoadTask = new LoadTask();
		m_LoadTask.execute();
	}

	public void Stop()
	{
		m_bStop = true;

		if (m_LoadTask != null)
		{
			m_LoadTask.cancel(false);
		}
	}

	private ArrayList<String> LoadPathList()
	{
		ArrayList<String> strPathList = new ArrayList<String>();

		File[] files = new File(m_strSDCardFolder).listFiles();
		if (files != null)
		{
			Arrays.sort(files);
			for (File file : files)
			{
				if (file.isFile())
				{
					strPathList.add(file.getPath());
				}
			}
		}

		try
		{
			String[] strNames = m_Context.getAssets().list(m_strAssetsFolder);
			Arrays.sort(strNames);
			for (String strName : strNames)
			{
				strPathList.add(m_strAssetsFolder + "/" + strName);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (m_GarnishSecurity != null)
		{
			for (int i = strPathList.size() - 1; i >= 0; i--)
			{
				if (m_GarnishSecurity.CheckItemVerify(strPathList.get(i)) == false)
				{
					strPathList.remove(i);
				}
			}
		}

		return strPathList;
	}

	private class LoadTask extends AsyncTask<Void, Void, ArrayList<String>>
	{
		@Override
		protected ArrayList<String> doInBackground(Void... params)
		{
			return LoadPathList();
		}

		@Override
		protected void onPostExecute(ArrayList<String> strPathList)
		{
			if (m_bStop)
			{
				return;
			}

			m_strPathList.clear();
			m_strPathList.addAll(strPathList);

			m_LoadFinishListener.BeforeLoadFinish();
			m_LoadFinishListener.LoadFinish();
		}
	}
}
