package com.evreza.ui.drawview.garnishitem.security;

import android.content.Context;

import com.evreza.ui.drawview.garnishitem.utility.GarnishItemUtility;
import com.evreza.utility.FileUtility;

import java.io.File;
import java.io.IOException;

/**
 * Verifies a border catalogue before its borders are listed: the catalogue thumbnail
 * ".../catthumb/Xmas.png" is good when the folder ".../Xmas/thumb" holds borders, on the card or
 * in the assets.
 */
public class GarnishSecurity
{
	// The screens make this before their onCreate, so the assets are reached only when checking.
	private Context m_Context = null;

	public GarnishSecurity(Context context)
	{
		m_Context = context;
	}

	public boolean CheckItemVerify(String strCatalogPath)
	{
		String strFolder = FileUtility.GetFolderFullPath(strCatalogPath).replace("/catthumb", "")
				+ "/" + GarnishItemUtility.GetCatalogFolderName(strCatalogPath) + "/thumb";

		String[] strNames = new File(strFolder).list();
		if (strNames == null || strNames.length == 0)
		{
			try
			{
				strNames = m_Context.getAssets().list(strFolder);
			}
			catch (IOException e)
			{
				return false;
			}
		}

		return strNames != null && strNames.length > 0;
	}
}
