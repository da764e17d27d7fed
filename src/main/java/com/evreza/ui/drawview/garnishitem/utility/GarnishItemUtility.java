package com.evreza.ui.drawview.garnishitem.utility;

import com.evreza.utility.FileUtility;

import java.util.ArrayList;

/**
 * Names in the border tree: <root>/catthumb/<catalogue>.png, <root>/<catalogue>/thumb/<border>.png
 * and the border's pictures <root>/<catalogue>/<border>/<picture>.
 */
public class GarnishItemUtility
{
	// ".../catthumb/Xmas.png" gives "Xmas".
	public static String GetCatalogFolderName(String strCatalogThumbPath)
	{
		return FileUtility.ChangeFileExt(FileUtility.GetFileName(strCatalogThumbPath), "");
	}

	// ".../Xmas/thumb/B01.png" gives "B01".
	public static String GetGarnishFolderName(String strThumbPath, int iType)
	{
		return GetCatalogFolderName(strThumbPath);
	}

	// A border's picture has its thumbnail's name: ".../Xmas/thumb/B01.png" gives "B01.png", the
	// picture in ".../Xmas/B01/".
	public static ArrayList<String> GetAllGarnishPictureName(String strThumbPath, int iType)
	{
		ArrayList<String> strNames = new ArrayList<String>();
		strNames.add(FileUtility.GetFileName(strThumbPath));
		return strNames;
	}
}
