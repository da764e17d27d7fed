package com.evreza.ui.drawview.garnishitem.parser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Xml;

import com.evreza.bitmapmanager.BitmapMonitor;
import com.evreza.bitmapmanager.BitmapMonitorResult;
import com.evreza.ui.drawview.garnishitem.GarnishItem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the garnish list that DrawView.SaveGarnish2XML writes:
 * <pre>
 * &lt;garnish width="295" height="413"&gt;
 *     &lt;item type="1" mode="2" uri="file://..." path="..." width="551" height="413" matrix="9 values"/&gt;
 * &lt;/garnish&gt;
 * </pre>
 * The root holds the output size, and each item its bitmap's size and its matrix in output
 * pixels. A photo (uri) is made again from its picture, as the editor made it; any other item is
 * read from its saved file (path).
 */
public class GarnishItemXMLCreator
{
	/**
	 * The items, with their matrices scaled to an output of iOutWidth x iOutHeight.
	 */
	public static ArrayList<GarnishItem> ReadGarnishXML(InputStream is, Context context, int iOutWidth, int iOutHeight)
			throws IOException, XmlPullParserException
	{
		ArrayList<GarnishItem> garnishItemArray = new ArrayList<GarnishItem>();
		XmlPullParser parser = Xml.newPullParser();
		float fOutScale = 1;

		parser.setInput(is, "UTF-8");

		for (int iEvent = parser.getEventType(); iEvent != XmlPullParser.END_DOCUMENT; iEvent = parser.next())
		{
			if (iEvent != XmlPullParser.START_TAG)
			{
				continue;
			}

			if (parser.getName().equals("garnish"))
			{
				fOutScale = iOutWidth / Float.parseFloat(parser.getAttributeValue(null, "width"));
			}
			else if (parser.getName().equals("item"))
			{
				String strUri = parser.getAttributeValue(null, "uri");
				String strPath = parser.getAttributeValue(null, "path");
				BitmapMonitorResult result = (strUri != null)
						? BitmapMonitor.CreateCroppedBitmapNew(context, Uri.parse(strUri), iOutWidth, iOutHeight)
						: BitmapMonitor.CreateBitmap(strPath, false, null);

				if (!result.IsSuccess())
				{
					throw new IOException(result.GetError(context));
				}

				Bitmap bitmap = result.GetBitmap();
				GarnishItem item = new GarnishItem(context, Integer.parseInt(parser.getAttributeValue(null, "type")));
				int iResult = item.InitUIView(bitmap, new PointF(0, 0), 1,
						strUri, Integer.parseInt(parser.getAttributeValue(null, "mode")));

				if (iResult != 0)
				{
					bitmap.recycle();
					throw new IOException(BitmapMonitorResult.GetError(context, iResult));
				}

				String[] strValues = parser.getAttributeValue(null, "matrix").split(" ");
				float[] fValues = new float[9];

				for (int i = 0; i < 9; i++)
				{
					fValues[i] = Float.parseFloat(strValues[i]);
				}

				// The bitmap may come out at another size than the saved one
				Matrix matrix = item.GetMatrix();
				matrix.setValues(fValues);
				matrix.preScale(Float.parseFloat(parser.getAttributeValue(null, "width")) / bitmap.getWidth(),
						Float.parseFloat(parser.getAttributeValue(null, "height")) / bitmap.getHeight());
				matrix.postScale(fOutScale, fOutScale);

				item.SetORGPath(strPath);
				bitmap.recycle();
				garnishItemArray.add(item);
			}
		}

		return garnishItemArray;
	}
}
