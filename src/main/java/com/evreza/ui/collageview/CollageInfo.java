package com.evreza.ui.collageview;

/**
 * One slot of a collage template: its place and size on the sheet in pixels, and its group.
 * Groups are 1-based; the slots of one group show the same photo.
 */
public class CollageInfo
{
	float m_fX = 0;
	float m_fY = 0;
	float m_fWidth = 0;
	float m_fHeight = 0;
	int m_iGroup = 1;

	public float GetWidth()
	{
		return m_fWidth;
	}

	public float GetHeight()
	{
		return m_fHeight;
	}

	public int GetGroup()
	{
		return m_iGroup;
	}
}
