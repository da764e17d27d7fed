package com.evreza.ui.collageview;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a collage template from the assets:
 * <pre>
 * &lt;collage width="1800" height="1200"&gt;
 *     &lt;item x="54" y="125" width="295" height="413" group="1"/&gt;
 * &lt;/collage&gt;
 * </pre>
 * Sizes are pixels of the sheet; items are the slots, listed in ascending group order.
 */
public class CollageParser
{
	/**
	 * Gives null when the file can't be read or holds no slot.
	 */
	public static CollageInfoGroup GetCollageInfoGroup(Context context, String strAssetPath)
	{
		InputStream is = null;

		try
		{
			is = context.getAssets().open(strAssetPath);

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			CollageInfoGroup collageInfoGroup = new CollageInfoGroup();

			for (int iEvent = parser.getEventType(); iEvent != XmlPullParser.END_DOCUMENT; iEvent = parser.next())
			{
				if (iEvent != XmlPullParser.START_TAG)
				{
					continue;
				}

				if (parser.getName().equals("collage"))
				{
					collageInfoGroup.m_fPhotoWidth = GetFloat(parser, "width");
					collageInfoGroup.m_fPhotoHeight = GetFloat(parser, "height");
				}
				else if (parser.getName().equals("item"))
				{
					CollageInfo collageInfo = new CollageInfo();
					collageInfo.m_fX = GetFloat(parser, "x");
					collageInfo.m_fY = GetFloat(parser, "y");
					collageInfo.m_fWidth = GetFloat(parser, "width");
					collageInfo.m_fHeight = GetFloat(parser, "height");
					collageInfo.m_iGroup = Integer.parseInt(parser.getAttributeValue(null, "group"));
					collageInfoGroup.m_CollageInfoList.add(collageInfo);
				}
			}

			return collageInfoGroup.GetCollageNumbers() > 0 ? collageInfoGroup : null;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			// A missing or malformed number
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	private static float GetFloat(XmlPullParser parser, String strName)
	{
		return Float.parseFloat(parser.getAttributeValue(null, strName));
	}
}
