package com.evreza.ui.collageview;

import java.util.ArrayList;

/**
 * A collage template: the size of the sheet in pixels and its slots, in the order of the file.
 */
public class CollageInfoGroup
{
	float m_fPhotoWidth = 0;
	float m_fPhotoHeight = 0;
	ArrayList<CollageInfo> m_CollageInfoList = new ArrayList<CollageInfo>();

	public float GetPhotoWidth()
	{
		return m_fPhotoWidth;
	}

	public float GetPhotoHeight()
	{
		return m_fPhotoHeight;
	}

	public int GetCollageNumbers()
	{
		return m_CollageInfoList.size();
	}

	public CollageInfo GetCollageInfo(int iIndex)
	{
		return m_CollageInfoList.get(iIndex);
	}

	public void Clear()
	{
		m_CollageInfoList.clear();
	}
}
