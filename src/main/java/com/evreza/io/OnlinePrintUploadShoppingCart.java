/*
 * Builds a two-stage print-order upload from the shopping cart, posts it, and reacts to the
 * server's reply on the UI thread. The constructor loads the cart rows from the database and
 * restores the saved edit and upload state. A start method sets the mode and launches a worker
 * thread, which assembles form fields, posts them through PostGetResponse, and sends the reply
 * string to a Handler. The item-info stage creates and saves an order time id that the detail
 * stage reads back, so info must run before detail. Photos whose custom border path contains the
 * channel_1 string are split out of their cart rows by extraPhotoBorder and sent as extra items
 * after the regular ones.
 */
package com.evreza.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evreza.debug.LogManager;
import com.evreza.jni.hello.Hello;
import com.evreza.likoda.GlobalImageEditInfo;
import com.evreza.likoda.GlobalPrintOption;
import com.evreza.likoda.MemberActivity;
import com.evreza.likoda.R;
import com.evreza.sql.shoppingcart.ShoppingCartDbAdapter;
import com.evreza.sql.shoppingcart.ShoppingCartItem;
import com.evreza.utility.UserInfo;
import com.evreza.utility.UtilityAppInfo;
import com.evreza.utility.UtilityConstant;
import com.evreza.utility.UtilityFolderFunction;
import com.evreza.utility.UtilityMobileInfo;
import com.evreza.utility.UtilityValueConvert;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class OnlinePrintUploadShoppingCart {

	/**
	 * Created in initLogManager, which runs in the constructor right after the context is set, so
	 * it is non-null for every other method.
	 */
	private LogManager LOG = null;

	private Activity		m_Activity		= null;
	private Context         m_Context		= null;
	
	//
	private UploadShoppingCartItemThread	m_UploadShoppingCartItemThread		= null;
	/**
	 * Created lazily on the first start call. Handler() with no Looper binds to the calling
	 * thread, so that first call must come from a thread with a Looper, normally the main thread;
	 * handleMessage then runs there.
	 */
	private UploadShoppingCartItemHandler	m_UploadShoppingCartItemHandler		= null;

	private ShoppingCartItem m_ShoppingCartItem							= null;
	/**
	 * Snapshot of the cart rows taken once in the constructor. Each row map is read by the keys
	 * "_id", "type", "size", "texture", "total" and "number", and later database changes are not
	 * seen here.
	 */
	private ArrayList<HashMap<String, Object>> m_DbItemArrayList 		= null;
	/**
	 * Cached once and used as the loop bound by both builders and by getShoppingCartCount.
	 */
	private int m_DbItemArrayListSize 									= 0;
	private UtilityValueConvert m_UtilityValueConvert 					= null;
	private UtilityFolderFunction m_UtilityFolderFunction 				= null;
	private UtilityMobileInfo m_UtilityMobileInfo 						= null;
	private UtilityAppInfo m_UtilityAppInfo 							= null;
	
	private GlobalImageEditInfo m_GlobalImageEditInfo 					= null;	
	
	/**
	 * Restored from storage in the constructor; supplies the album pid and the per-photo ids for
	 * the detail stage, and is cleared by deleteUploadInfo.
	 */
	public OnlinePrintUploadInfo m_onlinePrintUploadInfo 				 		= null;
	/**
	 * Holds the temporary thumbnail ids, the thumbnail album pid and the order time id shared
	 * between the info stage, the detail stage and the response handler.
	 */
	public OnlinePrintUploadInfoForThumbnail m_onlinePrintUploadInfoForThumbnail = null;
	
	// online print shoppingcart
	// The system property likoda.orderserver points the shop at another host (README).
	public final String ONLINE_WEB_PATH = 
			System.getProperty("likoda.orderserver", "https://www.photoorder.example");	
	/**
	 * Endpoint for the first stage; the reply is handled under MSG_RESPONSE_SEND_ITEM_INFO.
	 */
	private final String UPLOAD_SHOPPINGCART_ITEMINFO_PATH = 
			ONLINE_WEB_PATH + "/mlikoda/onlineshop/selectroute";
	/**
	 * Endpoint for the second stage; the reply is handled under MSG_RESPONSE_SEND_ITEM_DETAIL.
	 */
	private final String UPLOAD_SHOPPINGCART_ITEMDETAIL_PATH = 
			ONLINE_WEB_PATH + "/mlikoda/onlineshop/reupload";
	public static final String SELECTROUTE_WEB_PATH = 
		    "/mlikoda/onlineshop/selectroute";	
	public static final String STORE2_WEB_PATH =
		    "/mlikoda/onlineshop/store2";	
	public static final String REUPLOAD_WEB_PATH =
		    "/mlikoda/onlineshop/reupload";
	public static final String SELECTROUTE2_WEB_PATH = 
		    "/mlikoda/onlineshop/selectroute2/";
	public static final String SELECTROUTE3_WEB_PATH = 
		    "/mlikoda/onlineshop/selectroute3/";
	public static final String SELECTROUTE4_WEB_PATH = 
		    "/mlikoda/onlineshop/selectroute4/";	

	// take away
	private final String SHOW_TAKEWAY_WEB_PATH = 
			ONLINE_WEB_PATH + "/mlikoda/onlineshop/selectroute2/" + 
			"?idata=%1$s&latitude=%2$s&longitude=%3$s&cno=%4$s";
	
	// pay at store
	private final String SHOW_PAY_STORE2_WEB_PATH = 
			ONLINE_WEB_PATH + "/mlikoda" + 
            "/onlineshop/store2" + "?timestamp=%1$s";
	
	//MyFamiPort
	private static final String PROMOTION_MYFAMIPORT= "&promotion=family1";
	
	/**
	 * Mode values stored in m_uploadShoppingcartItemMode and compared in
	 * UploadShoppingCartItemThread.run; any other value makes the thread do nothing.
	 */
	private static final int UPLOAD_SHOPPINGCART_ITEM_INFO		= 1;
	private static final int UPLOAD_SHOPPINGCART_ITEM_DETAIL	= 2;
	
	/**
	 * Message.what codes telling handleMessage which stage a reply belongs to.
	 */
	private static final int MSG_RESPONSE_SEND_ITEM_INFO   	= 100;
	private static final int MSG_RESPONSE_SEND_ITEM_DETAIL 	= 101;
	
	/**
	 * Marker searched for in the reply body by getServerResponseAttr; the text after it, up to the
	 * next double quote, is parsed as the integer response code.
	 */
	private final String SERVER_RESPONSE_ATTR = "SERVER_RESPONSE_Attr:";
	private final String SERVER_RESPONSE_CONTENT = "_Content:";
	
	//mode
	private int m_uploadShoppingcartItemMode = -1;
	/**
	 * volatile because the caller thread reads it in startUploadShoppingCartItem and the worker
	 * thread writes it.
	 */
	private volatile boolean m_bRun = false; // leave thread(true:running)
	
	//MyFamiPort
	boolean m_isExistFamiBorder	 = false;
	/**
	 * Cursor into the global selected-photo list, shared by every extraPhotoBorder call and never
	 * rewound in this class. It only advances while the photo at the cursor belongs to the row
	 * being processed, so photos must be grouped by row in cart order for a row to find its
	 * photos.
	 */
	int m_photoIndex = 0; //Photo index for Edit
	/**
	 * Item count sent as data2; set by whichever of getShoppingCartItemInfo or
	 * getShoppingCartItemDetail ran last, as cart rows plus border items minus skipped rows.
	 */
	int m_shoppingcartItemSize = 0;	
	/**
	 * The lists from here to m_extraThumbnailBorderIndex are parallel: index k in each describes
	 * the k-th cart row that has at least one border photo, in the order extraPhotoBorder found
	 * them.
	 */
	private ArrayList<Long> m_extraThumbnailRowid 						= null;
	private ArrayList<String> m_extraThumbnailType 						= null;
	private ArrayList<String> m_extraThumbnailSize						= null;
	private ArrayList<String> m_extraThumbnailMatte						= null;
	/**
	 * Number of border photos in the row; the detail stage subtracts it from the row's "number".
	 */
	private ArrayList<Integer> m_extraThumbnailPhotoNumber				= null;
	/**
	 * Sum of the border photos' copies; the info stage subtracts it from the row's "total".
	 */
	private ArrayList<Integer> m_extraThumbnailCopies 					= null;
	private ArrayList<String> m_extraThumbnailId						= null;
	/**
	 * Photo-index list for the row extraPhotoBorder is currently scanning; replaced on every call.
	 */
	private ArrayList<Integer> m_extraThumbnailBorderIndex				= null;
	/**
	 * Maps a cart rowid to the global photo indices of its border photos; read by the detail stage
	 * to look up photo ids and copies.
	 */
	private HashMap<Long, ArrayList<Integer>> m_extraThumbnailBorderIndexHashmap = null;
		
	/**
	 * The activity is later cast to MemberActivity for dialogs, location and navigation, so it
	 * must be one. The edit info is restored for all cart rows before any per-photo lookups
	 * happen.
	 */
	public OnlinePrintUploadShoppingCart(Activity activity)
	{
		m_Activity = activity;
		m_Context = m_Activity.getApplicationContext();

		/* init. log manager */
		initLogManager();
		
		// create Tool
		m_UtilityValueConvert = new UtilityValueConvert(m_Context);
		m_UtilityFolderFunction = new UtilityFolderFunction(m_Context);
		m_UtilityMobileInfo = new UtilityMobileInfo(m_Context);
		m_UtilityAppInfo = new UtilityAppInfo(m_Context);
		
		m_ShoppingCartItem = new ShoppingCartItem(m_Context);
		m_DbItemArrayList = m_ShoppingCartItem.getItem();
		m_DbItemArrayListSize = m_DbItemArrayList.size();
		
		m_GlobalImageEditInfo = new GlobalImageEditInfo(m_Context);
		m_GlobalImageEditInfo.restoreForShoppingCartAllItem(m_DbItemArrayList);
		
		m_onlinePrintUploadInfo = new OnlinePrintUploadInfo(m_Context);
		m_onlinePrintUploadInfo.restore();
		
		m_onlinePrintUploadInfoForThumbnail = new OnlinePrintUploadInfoForThumbnail(m_Context);
		m_onlinePrintUploadInfoForThumbnail.restore();
		//MyFamiPort
		m_extraThumbnailRowid = new ArrayList<Long>();
		m_extraThumbnailPhotoNumber = new ArrayList<Integer>();
		m_extraThumbnailCopies = new ArrayList<Integer>();
		m_extraThumbnailType = new ArrayList<String>();
		m_extraThumbnailMatte = new ArrayList<String>();
		m_extraThumbnailSize = new ArrayList<String>();
		m_extraThumbnailId = new ArrayList<String>();
		m_extraThumbnailBorderIndex = new ArrayList<Integer>();
		m_extraThumbnailBorderIndexHashmap = new HashMap<Long, ArrayList<Integer>>();
	}

	/**
	 * Integer.parseInt throws NumberFormatException if the string resource is not a plain integer,
	 * which would abort the constructor.
	 */
	private void initLogManager()
	{
		String log_tag 		= m_Context.getString(R.string.OnlinePrintUploadShoppingCart_DEBUG_LOG);
		int log_switch 		= Integer.parseInt( log_tag );
		String TAG 			= this.getClass().getSimpleName();
		LOG = new LogManager(log_switch, "MyLog: " + TAG);
	} // end initLogManager

	/**
	 * Public entry for stage one; the reply arrives in handleMessage as
	 * MSG_RESPONSE_SEND_ITEM_INFO.
	 */
	public void startUploadShoppingCartItemInfo()
	{
		LOG.d("startUploadShoppingCartItemInfo()");
		
		setUploadShoppingcartItemMode(UPLOAD_SHOPPINGCART_ITEM_INFO);
		startUploadShoppingCartItem();
	}
	
	/**
	 * Public entry for stage two. It reads the order time id saved by stage one, so stage one must
	 * have completed first.
	 */
	public void startUploadShoppingCartItemDetail()
	{	
		LOG.d("startUploadShoppingCartItemDetail()");
		
		setUploadShoppingcartItemMode(UPLOAD_SHOPPINGCART_ITEM_DETAIL);
		startUploadShoppingCartItem();
	}
	
	/**
	 * The mode is set by the caller before this runs. If a thread is already running, the call is
	 * ignored, and the mode change it made may be picked up by the running thread if that thread
	 * has not yet read the mode.
	 */
	public void startUploadShoppingCartItem()
	{
		if(m_UploadShoppingCartItemHandler == null)
		{
			m_UploadShoppingCartItemHandler = new UploadShoppingCartItemHandler();
		}
		
		// m_bRun is set here before the thread starts, so a second call cannot start another
		// thread while one is pending or running.
		if(!m_bRun)
		{
			m_bRun = true;
			m_UploadShoppingCartItemThread = new UploadShoppingCartItemThread();
			m_UploadShoppingCartItemThread.start();
		}
	}
	
	private void setUploadShoppingcartItemMode(int mode)
	{
		LOG.d("setUploadShoppingcartItemMode():"+ mode);
		m_uploadShoppingcartItemMode = mode;
	}
	
	/**
	 * Runs on the worker thread. The reply, or null on failure, goes to the Handler so the UI work
	 * happens on the Handler's thread.
	 */
	private void uploadShoppingCartItemInfo()
	{
		LOG.d("uploadShoppingCartItemInfo()");
		
		String strWebPath = UPLOAD_SHOPPINGCART_ITEMINFO_PATH;
		List<NameValuePair> paramList = getItemInfoParamList();

		String strResponse = PostGetResponse(strWebPath,paramList);

		// show dialog in main thread
		Message rspMsg = new Message();
		rspMsg.what = MSG_RESPONSE_SEND_ITEM_INFO;
		rspMsg.obj = strResponse;
		// sendMessage only queues the message, so paramList can be cleared right after; the reply
		// string does not depend on it.
		m_UploadShoppingCartItemHandler.sendMessage(rspMsg);
		paramList.clear();
		
		LOG.i("uploadShoppingCartItemInfo(): strResponse: " + strResponse);
	}
	
	/* **************************************************************************
	 * function: PostGetResponse
	 * 
	 * description: Send Post Data and Get Response
	 * return: Response Data
	 * ************************************************************************** */
	public String PostGetResponse(String ServerUrl, List<NameValuePair> ParamList)
	{	    
	    // The client is created per call and shut down in the finally block, so no connection is
	    // reused between the two stages.
	    HttpClient httpClient = new DefaultHttpClient();
		// On API level 28 and above, the https scheme is registered explicitly with the default
		// SSL socket factory on port 443 before the request.
		if (Build.VERSION.SDK_INT >= 28) {
			httpClient.getConnectionManager().getSchemeRegistry()
					.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		}

		if(ParamList == null)
			return null;
		
		try {		
			HttpPost post 					= new HttpPost( ServerUrl );
			// Every value is percent-encoded as UTF-8, so the "&", ":" and "," inside data3 or
			// detail travel as part of a single form value and do not split the form.
			UrlEncodedFormEntity entity		= new UrlEncodedFormEntity(ParamList, "UTF-8");

			post.setHeader("content-type", "application/x-www-form-urlencoded");
			post.setEntity(entity);				
			
			HttpResponse response = httpClient.execute( post );
			
			/* checking response */
	        if (response.getStatusLine().getStatusCode() == 200) 
	        {
	               // The body is trimmed before use; getServerResponseAttr searches this string.
	               String strResponseResult		= EntityUtils.toString( response.getEntity() ).trim();
        
	               Log.i("Get Response", strResponseResult);
	               
	               return strResponseResult;
	        }
	        else
	        {
	        	return response.getStatusLine().toString();
	        }

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The finally block runs on both return paths as well as after a caught exception.
			httpClient.getConnectionManager().shutdown();
		}
		// null is returned on any I/O or encoding failure. The handler then shows a network
		// error.
		return null;
	}	
	
	/**
	 * Runs on the worker thread for stage two; posts the reply under
	 * MSG_RESPONSE_SEND_ITEM_DETAIL.
	 */
	private void uploadShoppingCartItemDetail()
	{
		LOG.d("uploadShoppingCartItemDetail()");
		
		String strWebPath = UPLOAD_SHOPPINGCART_ITEMDETAIL_PATH;
		List<NameValuePair> paramList = getItemDetailParamList();
		
		String strResponse = PostGetResponse(strWebPath,paramList);
		
		// show dialog in main thread
		Message rspMsg = new Message();
		rspMsg.what = MSG_RESPONSE_SEND_ITEM_DETAIL;
		rspMsg.obj = strResponse;
		m_UploadShoppingCartItemHandler.sendMessage(rspMsg);
		paramList.clear();
		
		LOG.i("uploadShoppingCartItemDetail(): strResponse: " + strResponse);
	}

	/**
	 * Has side effects: it builds the item string, which sets m_shoppingcartItemSize and fills the
	 * border lists, and it creates and saves a new order time id. The form fields are data1 to
	 * data5, in that order.
	 */
	private List<NameValuePair> getItemInfoParamList()
	{ 		
		LOG.d("getItemInfoParamList()");
		
		String access_token  	= null;
		String item_info 		= null;
		String item_file_size 	= null;
		String order_time_id 	= null;
		
		final int USERID        = 9998;   	
    	final int PASSWORD      = 9998;
    	
    	// 0. generate user id and password
    	String userID 			= Hello.SayGoodBye(m_Context,USERID);
    	String userPwd 			= Hello.SayHello(m_Context,PASSWORD);
    	
    	// 1. make access_token
    	access_token            = UserInfo.MakeAutoLoginString( m_Context, userID, userPwd, false );
    	
    	// 2. makeItemInfo
    	item_info = getShoppingCartItemInfo();
    	// Read only after getShoppingCartItemInfo has run, because that call sets the count.
    	item_file_size = String.valueOf(m_shoppingcartItemSize);
    	
    	// 3. getOrderTimeId
    	order_time_id = m_UtilityMobileInfo.createOrderTimeId();
    	// Saved to storage so the detail stage and the take-away URL read the same id, even
    	// through a new instance whose constructor restores it.
    	m_onlinePrintUploadInfoForThumbnail.setOrderTimeId(order_time_id);
    	m_onlinePrintUploadInfoForThumbnail.save();
    	
    	//
    	List<NameValuePair> paramList = new ArrayList<NameValuePair>();
    	
    	paramList.add(new BasicNameValuePair("data1", access_token));
    	paramList.add(new BasicNameValuePair("data2", item_file_size));
    	paramList.add(new BasicNameValuePair("data3", item_info));
    	paramList.add(new BasicNameValuePair("data4", "android"));
    	paramList.add(new BasicNameValuePair("data5", order_time_id));
    	
    	// the access token is a login credential and is not written to the log
    	LOG.e("getItemInfoParamList(): data1: <hidden>");
    	LOG.e("getItemInfoParamList(): data2: " + item_file_size);
    	LOG.e("getItemInfoParamList(): data3: " + item_info);
    	LOG.e("getItemInfoParamList(): data4: " + "android");
    	LOG.e("getItemInfoParamList(): data5: " + order_time_id);
    	
    	return paramList;
	}
	
	/**
	 * Builds the stage-two form fields: the saved order time id, the item count and the per-photo
	 * detail string.
	 */
	private List<NameValuePair> getItemDetailParamList()
	{ 
		LOG.d("getItemDetailParamList()");
		
		// itemDetail
		String item_detail 			= null;
		String item_file_size 		= null;
		String order_time_id		= null;
    	
    	// makeItemDetail
    	order_time_id = m_onlinePrintUploadInfoForThumbnail.getOrderTimeId();
    	// Called before the count is read, because it recomputes m_shoppingcartItemSize.
    	item_detail = getShoppingCartItemDetail();
    	item_file_size = String.valueOf(m_shoppingcartItemSize);
    	
    	//
    	List<NameValuePair> paramList = new ArrayList<NameValuePair>();
    	paramList.add(new BasicNameValuePair("data1", order_time_id));
    	paramList.add(new BasicNameValuePair("data2", item_file_size));
    	paramList.add(new BasicNameValuePair("detail", item_detail));
    	
    	LOG.e("getItemDetailParamList(): data1: " + order_time_id);
    	LOG.e("getItemDetailParamList(): data2: " + item_file_size);
    	LOG.e("getItemDetailParamList(): detail: " + item_detail);
    	
    	return paramList;
	}

	/**
	 * Builds "&"-joined entries of the form
	 * "data3-N:type:T,matte:M,size:S,count:C,albumId:A,thumbnailId:I", one per cart row and one
	 * per border item. For example, take three rows where row two has total 2 and both copies
	 * bordered. Row two gets count 0 and is skipped, so skip is 1, row three is numbered 3 and the
	 * border item 3+0+1-1=3, and the item count is 3+1-1=3.
	 */
	private String getShoppingCartItemInfo()
	{
		LOG.d("getShoppingCartItemInfo()");
		
		String strItemInfo = "";
		String strActualType = "";
		String strTextureCode = "";
		String strSizeCode = "";
		int shoppingcartCopy = 0;
		int shoppingCartTotal = 0;
		int rowid_skip = 0;
		int skip = 0; // number of shopping cart items left out

		ArrayList<String> albumThumbnailIdList = new ArrayList<String>();
		//MyFamiPort
		String thumbnail_id = null;
		// The thumbnail ids are matched to cart rows by position, so the i-th id belongs to the
		// i-th row.
		int albumThumbnailNum = m_onlinePrintUploadInfoForThumbnail.getTempThumbnailNum();
		for(int i = 0; i < albumThumbnailNum; i++)
		{
			albumThumbnailIdList.add(m_onlinePrintUploadInfoForThumbnail.getTempThumbnailId(i));
		}
		String albumThumbnailPid = m_onlinePrintUploadInfoForThumbnail.getTempThumbnailAlbumPid();
		
		int shoppingCartSize = m_DbItemArrayListSize;
		int albumThumbnailIdSize = albumThumbnailIdList.size();
		for(int i = 0; i < shoppingCartSize; i++)
		{
			long rowid = (Long)m_DbItemArrayList.get(i).get("_id");
			//MyFamiPort
			String img_type = (String)m_DbItemArrayList.get(i).get("type");
			String frame_size = (String)m_DbItemArrayList.get(i).get("size");
			String texture = (String)m_DbItemArrayList.get(i).get("texture");
			
			// Rows past the end of the id list get a null id, which string concatenation writes as
			// "null".
			if(albumThumbnailIdSize >= (i+1))
				thumbnail_id = albumThumbnailIdList.get(i);
			else 
			    thumbnail_id = null;
			
			//MyFamiPort(for border photo)
			extraPhotoBorder(rowid, img_type, frame_size, texture, thumbnail_id);
			if(m_extraThumbnailRowid.contains(rowid))
			{
				int extraindex = m_extraThumbnailRowid.indexOf(rowid);
				rowid_skip = m_extraThumbnailCopies.get(extraindex);
			}
			else
				rowid_skip = 0; //Clear Flag
			
			//
			shoppingcartCopy = (Integer)m_DbItemArrayList.get(i).get("total");
			// Border copies are counted as their own item, so they are taken out of the row's
			// total here. For example, a total of 5 with 2 border copies sends count 3.
			shoppingCartTotal = shoppingcartCopy - rowid_skip;
			
			//MyFamiPort
            if(shoppingCartTotal <= 0)
            {
            	skip++;
            }
    		else {
    			//
    			strActualType = m_UtilityValueConvert.ConvertTypeGlobalValueToCode(img_type);
    			strTextureCode = String.valueOf(m_UtilityValueConvert.ConvertTextureStringToGlobalValue(texture));
    			strSizeCode = m_UtilityValueConvert.ConvertSizeGlobalValueToCode(frame_size);
    			//
    			strItemInfo += "data3" + "-" + (i+1-skip) + ":" + 
    						   "type" + ":" + strActualType + "," +
    						   "matte" + ":" + strTextureCode + "," +
    						   "size" + ":" + strSizeCode + "," +
    						   "count" + ":" + shoppingCartTotal + "," +
    						   "albumId" + ":" + albumThumbnailPid + "," +
    						   "thumbnailId" + ":" + thumbnail_id;
    			// + sign
    			if( (shoppingCartSize-1) > i )
    				strItemInfo += "&";
    		}
		}
		
		//MyFamiPort(for border)
		int extraCnt = m_extraThumbnailRowid.size();
		for(int j = 0; j < extraCnt; j++)
		{
			// Border items always use the border type code and the two-argument size conversion
			// instead of the row's own type.
			String img_type = GlobalPrintOption.TYPE_BORDER_CODE;
			String texture = m_extraThumbnailMatte.get(j);
			String frame_size = m_extraThumbnailSize.get(j);
		   	int copies = m_extraThumbnailCopies.get(j);
		   	String photoId = m_extraThumbnailId.get(j);
			strTextureCode = String.valueOf(m_UtilityValueConvert.ConvertTextureStringToGlobalValue(texture));
			strSizeCode = m_UtilityValueConvert.ConvertSizeGlobalValueToCode(frame_size, img_type);
			
			String borderPhoto = "data3" + "-" + (shoppingCartSize + j+1-skip) + ":" + 
					   			 "type" + ":" + img_type + "," +
					   			 "matte" + ":" + strTextureCode + "," +
				       			 "size" + ":" + strSizeCode + "," +
				       			 "count" + ":" + copies + "," +
				       			 "albumId" + ":" + albumThumbnailPid + "," +
				       			 "thumbnailId" + ":" + photoId;
			// The first border entry gets a leading "&" only when cart entries were already
			// written without a trailing one. Every border entry except the last gets a trailing "&".
			if( ((extraCnt -1) > j))
				if((j == 0) && !strItemInfo.equals("") && !strItemInfo.endsWith("&")) {
					strItemInfo = strItemInfo + "&" + borderPhoto + "&";
				} else {
					strItemInfo = strItemInfo + borderPhoto + "&";
				}
			else {
				if((j == 0) && !strItemInfo.equals("") && !strItemInfo.endsWith("&"))
					strItemInfo = strItemInfo + "&" + borderPhoto;
				else
					strItemInfo = strItemInfo + borderPhoto;
			}
		}
		
		// Same count formula as the detail stage, so data2 agrees between the stages when the
		// border lists match.
		m_shoppingcartItemSize = shoppingCartSize + extraCnt - skip;
		
		return strItemInfo;
	}
	
	/**
	 * Builds, for each item, a header "dataN-0:photoCount&" followed by one
	 * "dataN-K:type:..,size:..,albumPid:..,photoId:..,buynum:.." per photo. The global photo index
	 * is i+j+page_skip, where i+page_skip equals the photos in earlier rows. For example, with
	 * rows of 3 and 2 photos, row 0 uses indices 0 to 2, page_skip becomes 2, and row 1 uses
	 * 1+0+2=3 and 4.
	 */
	private String getShoppingCartItemDetail()
	{
		LOG.d("getShoppingCartItemDetail()");

	    String albumPid = m_onlinePrintUploadInfo.getAlbumPid();
	    String photoId = "0";
	    String strDetail = "";
	    int photoNum = 0;
		int page_skip = 0;
	    int rowid_skip = 0;	    
		int skip = 0;
		// Copies per global photo index, read by the same index as the photo id.
		ArrayList<Integer> AllCopiesArray =  m_GlobalImageEditInfo.getAllCopies();
	    
		//
		int shoppingCartSize = m_DbItemArrayListSize;
		for(int i = 0; i < shoppingCartSize; i++)
		{

			long rowid = (Long)m_DbItemArrayList.get(i).get("_id");
			photoNum = (Integer)m_DbItemArrayList.get(i).get("number");
			String type = (String)m_DbItemArrayList.get(i).get("type");
			String frame_size = (String)m_DbItemArrayList.get(i).get("size");
			String texture = (String)m_DbItemArrayList.get(i).get("texture");
			//MyFamiPort(for border photo)
			extraPhotoBorder(rowid, type, frame_size, texture, null);
			if(m_extraThumbnailRowid.contains(rowid))
			{
				int extraindex = m_extraThumbnailRowid.indexOf(rowid);
				// Here the number of border photos is subtracted, while the info stage subtracts
				// their copies.
				rowid_skip = m_extraThumbnailPhotoNumber.get(extraindex);
			}
			else
				rowid_skip = 0; //Clear Flag
			
		    //
		    photoNum = photoNum - rowid_skip;
		    if(photoNum <= 0)
		    {
		    	skip++;
		    	// A skipped row still adds its photo count minus one to page_skip, so the indices
		    	// of later rows stay aligned.
		    	if((Integer)m_DbItemArrayList.get(i).get("number") > 0)
		    		page_skip += (Integer)m_DbItemArrayList.get(i).get("number") - 1;
		    } else {	    
			    type = m_UtilityValueConvert.ConvertTypeGlobalValueToCode(type);
			    frame_size = m_UtilityValueConvert.ConvertSizeGlobalValueToCode(frame_size);
			    strDetail += "data" + (i+1-skip) + "-" + "0" + ":" + photoNum + "&";
			    // Border photos are left out of this row, and j+1-border_skip keeps K contiguous,
			    // so the photos after a border photo move down by one.
			    int border_skip = 0; // photos with a FamiPort custom border in this item
			    for(int j = 0; j < (Integer)m_DbItemArrayList.get(i).get("number"); j++)
			    {
			    	//detect if Custom Border exist
			    	try {
			    		//MyFamiPort(for border photo)
			    		if(m_GlobalImageEditInfo.getIsEdited(i+j+page_skip)&&
			    				m_GlobalImageEditInfo.getIsCustomBorder(i+j+page_skip)&&
			    				m_GlobalImageEditInfo.getCustomBorderPath(i+j+page_skip) != null&&
			    				m_GlobalImageEditInfo.getCustomBorderPath(i+j+page_skip)
			    					.indexOf(m_Context.getString(R.string.channel_1)) > -1)
			    		{
			    			border_skip++;
			    			continue;
			    		}
						photoId = m_onlinePrintUploadInfo.getPhotoId(i+j+page_skip);
						
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						photoId = null;
					}
				    //item detail
				    strDetail += "data" + (i+1-skip) + "-" + (j+1-border_skip) + ":" + 
									   "type" + ":" + type + "," +
									   "size" + ":" + frame_size + "," +
									   "albumPid" + ":" + albumPid + "," +
									   "photoId" + ":" + photoId + "," +
									   "buynum" + ":" + AllCopiesArray.get(i+j+page_skip);
				    // + sign
				    //MyFamiPort(for border photo)
				    if( ((shoppingCartSize-1) > i) ||
				    		(((Integer)m_DbItemArrayList.get(i).get("number")-1-border_skip) > j) )
				    	strDetail += "&";
			    }
			    if((Integer)m_DbItemArrayList.get(i).get("number") > 0)
			    	page_skip += (Integer)m_DbItemArrayList.get(i).get("number") - 1;
		    }
		}
		
		//MyFamiPort(for border photo)
		int extraCnt = m_extraThumbnailRowid.size();
		// Border items are numbered after the cart rows, minus skipped rows, matching the info
		// stage.
		for(int i = 0; i < extraCnt; i++)
		{
		    long rowid = m_extraThumbnailRowid.get(i);
			String type = GlobalPrintOption.TYPE_BORDER_CODE;
			String texture = m_extraThumbnailMatte.get(i);
			String frame_size = m_extraThumbnailSize.get(i);
		    photoNum = m_extraThumbnailPhotoNumber.get(i);
			m_UtilityValueConvert.ConvertTextureStringToGlobalValue(texture);
			frame_size = m_UtilityValueConvert.ConvertSizeGlobalValueToCode(frame_size, type);
			// Indices recorded by extraPhotoBorder for this row; the list has exactly photoNum
			// entries, so the loop below stays in range.
			ArrayList<Integer> photoIndexList = m_extraThumbnailBorderIndexHashmap.get(rowid);
			String itemHeader = "data" + (i+1+shoppingCartSize-skip) + "-" + "0" + ":" + 
					                     photoNum + "&";
			// Same joining rule as in the item info: a leading "&" only before the first border
			// item, and only if detail text already exists without a trailing one.
			if( (i == 0) && !strDetail.equals("") && !strDetail.endsWith("&"))
					itemHeader = "&" + itemHeader;
			strDetail += itemHeader;
			for(int j = 0; j < photoNum; j++)
			{
				int index = photoIndexList.get(j);
				try{
					photoId = m_onlinePrintUploadInfo.getPhotoId(index);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					photoId = null;
			    }
				// Copies are looked up by the global index, so buynum matches the copies of that
				// photo.
				int BuyNum = AllCopiesArray.get(index);
				//item detail
				strDetail+= "data" + (i+1+shoppingCartSize-skip) + "-" + (j+1) + ":" + 
					                     "type" + ":" + type + "," +
					                     "size" + ":" + frame_size + "," +
					                     "albumPid" + ":" + albumPid + "," +
					                     "photoId" + ":" + photoId + "," +
					                     "buynum" + ":" + BuyNum;
				// + sign
				if( ((extraCnt-1) > i) || ((photoNum-1) > j) )
					strDetail += "&";
			}
		}
		m_shoppingcartItemSize = shoppingCartSize + extraCnt - skip;
	    return strDetail;
	}
	
	/**
	 * Re-reads the cart rows from the database, not the snapshot, and removes each row together
	 * with its in-memory edit data and temporary folder. The adapter is closed only after the
	 * loop.
	 */
	private void deleteShoppingCartInfo()
	{
		LOG.d("deleteShoppingCartInfo()");
		
		ShoppingCartDbAdapter shoppingCartAdapter;
		
		//
		ArrayList<HashMap<String, Object>> arrayList;
		long rowID;
		//
		shoppingCartAdapter = new ShoppingCartDbAdapter(m_Activity);
		//
		ShoppingCartItem dbItem = new ShoppingCartItem(m_Activity);
		arrayList = dbItem.getItem();
		for(int i = 0; i < arrayList.size(); i++)
		{
			rowID = (Long)arrayList.get(i).get("_id");
			//
			shoppingCartAdapter.deleteMyDb(rowID);

			// clear global(memory)
			m_GlobalImageEditInfo.clearEditInfoForShoppingCart(rowID);
			m_GlobalImageEditInfo.ClearGlobalVariableForShoppingCart(rowID);           
            // delete each IDtemp folder(just for shoppingcart)
			m_UtilityFolderFunction.deleteIdTempFolder(rowID);  
		}
		
		//
		shoppingCartAdapter.close();
	}
	
	/**
	 * Runs after a successful stage two. It clears the thumbnail album in the activity, then the
	 * cart rows, the folder and the saved upload info, leaving nothing for a later upload to
	 * reuse.
	 */
	public void deleteUploadInfo()
	{
		LOG.d("deleteUploadInfo()");
		
		// 0. delete album Info In MemberActivity
		((MemberActivity)m_Activity).deleteThumbnailAlbumByUploadPhotoSuccess();
		
		// 1. delete shoppingcart item info
		deleteShoppingCartInfo();
		
		// 2. delete Likoda folder
		m_UtilityFolderFunction.deleteLikodaFolder();
		
		// 3. clearAll
		m_onlinePrintUploadInfo.clear();
		m_onlinePrintUploadInfoForThumbnail.clear();
	}
	
	/**
	 * Runs one stage per start. The info stage calls checkImageBorder first, so
	 * m_isExistFamiBorder is set before the reply handler builds the take-away URL. m_bRun is
	 * reset at the end so the next start can launch a new thread.
	 */
	class UploadShoppingCartItemThread extends Thread
	{
        @Override
        public void run() 
        {
        	LOG.d("UploadShoppingCartItemThread()");
        	LOG.i("uploadShoppingcartItemMode:" + m_uploadShoppingcartItemMode);
        	
        	m_bRun = true;

            if(m_bRun)
            {
            	if(m_uploadShoppingcartItemMode == UPLOAD_SHOPPINGCART_ITEM_INFO)
            	{
            		//MyFamiPort
            		checkImageBorder();
            		uploadShoppingCartItemInfo();
            	}
            	else if(m_uploadShoppingcartItemMode == UPLOAD_SHOPPINGCART_ITEM_DETAIL)
            	{
            		uploadShoppingCartItemDetail();
            	}
            	
            }

            m_bRun = false;
            
            m_UploadShoppingCartItemHandler.removeCallbacks(m_UploadShoppingCartItemThread);
        } // end run()		
	}// end thread
	
	/**
	 * Handles replies on the thread that created it. A null reply is checked before the message
	 * type, so a failure in either stage shows the network error and closes the loading dialog.
	 */
	@SuppressLint("HandlerLeak")
	class UploadShoppingCartItemHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			//
			String strResponse;
			
			// A failed request posts null: the user is told, and the loading dialog closes.
			if( msg.obj == null )
			{
				((MemberActivity)m_Activity).ShowJSAlertDialog(m_Context.getString(R.string.someInternetErrorHappen), null);
				if( ((MemberActivity)m_Activity).m_LoadingDialog != null )
					((MemberActivity)m_Activity).m_LoadingDialog.dismiss();
				return;
			}
			
			//
			if( msg.what == MSG_RESPONSE_SEND_ITEM_INFO ) 
			{
				// Response codes not listed below are ignored.
				if(msg.obj instanceof String)
				{
				    strResponse = (String)msg.obj;
				    
				    // -1 means no marker was found, and the raw reply text is shown as the alert
				    // message.
				    int iAttr = getServerResponseAttr(strResponse);
				    switch(iAttr)
				    {
					    case -1:
					    	LOG.i("iAttr:" + iAttr);
					    	
				    		LOG.i("ShowJSAlertDialog():" + strResponse);
				    		
				    		((MemberActivity)m_Activity).ShowJSAlertDialog(strResponse, null);
					    	break;
				    	case UtilityConstant.SERVER_RESPONSE_USER_INFO_ERROR:
				    		LOG.i("iAttr:" + iAttr);
				    		String str = m_Context.getResources().getString(R.string.error_account);
				    		((MemberActivity)m_Activity).ShowJSAlertDialog(str, null);
				    		((MemberActivity)m_Activity).m_LoadingDialog.dismiss();
				    		LOG.i("ShowJSAlertDialog():" + str);
				    		break;
				    	case UtilityConstant.SERVER_RESPONSE_SHOW_TAKEWAY_WEB:
				    		LOG.i("iAttr:" + iAttr);
				    		String orderTimeId = m_onlinePrintUploadInfoForThumbnail
																			.getOrderTimeId();						    		
				    		// Falls back to fixed coordinates when the activity has no location,
				    		// so the URL is always formatted with numbers.
				    		MyLocation myLocation = getMyLocation();
				    		String strAppVersion = m_UtilityAppInfo.getVersionName();
				    		// The positional arguments fill the idata, latitude, longitude and cno
				    		// query values of the take-away URL, in that order.
				    		String strUlr = String.format(SHOW_TAKEWAY_WEB_PATH, 
				    				orderTimeId, myLocation.latitude, myLocation.longitude, strAppVersion);
				    		//MyFamiPort
				    		if(m_isExistFamiBorder) 
				    			strUlr = strUlr + PROMOTION_MYFAMIPORT;
				    		
				    		
				    		((MemberActivity)m_Activity).showTakeway(strUlr);
				    		((MemberActivity)m_Activity).stopGPS();
				    		LOG.e("url:" + strUlr);
				    		break;
				    }
				}
			}
			else if( msg.what == MSG_RESPONSE_SEND_ITEM_DETAIL ) 
			{
				
				if(msg.obj instanceof String)
				{
				    strResponse = (String)msg.obj;
				    
				    int iAttr = getServerResponseAttr(strResponse);
				    switch(iAttr)
				    {
					    case -1:
					    	LOG.i("iAttr:" + iAttr);
					    	
				    		LOG.i("ShowJSAlertDialog():" + strResponse);
				    		
				    		((MemberActivity)m_Activity).ShowJSAlertDialog(strResponse, null);
					    	break;
				    	case UtilityConstant.SERVER_RESPONSE_REUPLOAD_SUCCESS:
				    		LOG.i("iAttr:" + iAttr);
				    		
				    		String pay_time = m_onlinePrintUploadInfoForThumbnail
																.getOrderTimeId();
				    		
				    		// The pay-at-store URL carries the order time id as its timestamp
				    		// value.
				    		String strUlr = String.format(SHOW_PAY_STORE2_WEB_PATH, pay_time);				    		
				    		
				    		((MemberActivity)m_Activity).showStoreUploadSuccess(strUlr);
				    		
				    		// Runs after the success page is shown; this empties the cart and
				    		// clears the saved ids, so the order time id must be read before this
				    		// call.
				    		deleteUploadInfo();
				    		
				    		LOG.e("url:" + strUlr);
				    		break;
				    	case UtilityConstant.SERVER_RESPONSE_REUPLOAD_FAIL:
				    		LOG.i("iAttr:" + iAttr);
				    		
				    		LOG.i("ShowJSAlertDialog():" + strResponse);
				    		
				    		((MemberActivity)m_Activity).ShowJSAlertDialog(strResponse, null);
				    		break;	
				    }			    
				}
			}
		} // end handleMessage();
		
	}// end m_UploadShoppingCartItemHandler
	
	/**
	 * Returns the row count of the constructor snapshot, not a live database count.
	 */
	public int getShoppingCartCount()
	{
		return m_DbItemArrayListSize;
	}
	
	/**
	 * For example, for the reply body '<i id="SERVER_RESPONSE_Attr:3">', the text from the marker
	 * onward is split on double quotes into 'SERVER_RESPONSE_Attr:3' and '>', and the code is 3.
	 * If the text between the marker and the next quote is not an integer, parseInt throws.
	 */
	private int getServerResponseAttr(String strResponse)
	{
		LOG.d("getServerResponseAttr()");
		
		String message = strResponse;
		String strMessageArrray[];
		
		int iRet = -1;
		String strAttrCode = "";
		
		LOG.i("message = " + message);
		
		if(message.contains(SERVER_RESPONSE_ATTR))
		{
		    int startIndex = 0;
		    startIndex = message.indexOf(SERVER_RESPONSE_ATTR);
		    // The text before the marker is dropped, so a quote earlier in the page cannot affect
		    // the split.
		    message = message.substring(startIndex, message.length());
		    
		    strMessageArrray = message.split("\"");
		    
		    for(int index = 0; index < strMessageArrray.length; index++)
		    {
			    LOG.i("strAttrCodeArray:" + strMessageArrray[index]);
			    
			    if(strMessageArrray[index].contains(SERVER_RESPONSE_ATTR))
			    {
			    	startIndex = strMessageArrray[index].indexOf(SERVER_RESPONSE_ATTR);
			    	startIndex += SERVER_RESPONSE_ATTR.length();
			    	strAttrCode = strMessageArrray[index].substring(startIndex, strMessageArrray[index].length());
			    	LOG.i("strAttrCode:" + strAttrCode);
			    	iRet = Integer.parseInt(strAttrCode);
			        break;
			    }
		    }
		}
		
		LOG.i("iRet:" + iRet);
		return iRet;
	}
	
	/**
	 * The activity may return null; MyLocation turns that into default coordinates.
	 */
	private MyLocation getMyLocation()
	{
		Location location = ((MemberActivity)m_Activity).getUserLocation(); //could be null
		
		MyLocation myLocation = new MyLocation(location);
		
		return myLocation;
	}
	
	/**
	 * Holds the latitude and longitude for the take-away URL; when the location is null it uses
	 * fixed default coordinates.
	 */
	class MyLocation
	{
		double latitude, longitude;
		public MyLocation(Location location)
		{
			if(location != null)
			{
				LOG.d("locatoin not null");
				
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			} 
			else 
			{
				LOG.d("locatoin is null");
				latitude = 25.047924;
				longitude = 121.517081;
			}
			
			LOG.i("latitude:" + latitude);
			LOG.i("longitude:" + longitude);
		}
	}
	//MyFamiPort
	private void checkImageBorder()
	{
		LOG.d("checkImageBorder");
		int selectPhotoNum = m_GlobalImageEditInfo.getSelectAllPhotoNum();
		
		for(int index = 0; ((index < selectPhotoNum) && !m_isExistFamiBorder); index++)
		{
			if(m_GlobalImageEditInfo.getIsEdited(index)) 
			{
				String border = m_GlobalImageEditInfo.getCustomBorderPath(index);
				if(border != null) {
					if (border.indexOf(m_Context.getString(R.string.channel_1)) > -1) //FAMIPHOTO 
						m_isExistFamiBorder = true;
				}
			}
		}
		LOG.i("isOnlyFamiStore: " + m_isExistFamiBorder);
	}
	//MyFamiPort
	private void extraPhotoBorder(long rowid, String imgType, String frame_size, String texture, String thumbnailId)
	{
		LOG.d("extraPhotoBorder");
		// A fresh list is made on every call, so each rowid in the hashmap gets its own list. Rows
		// with no border photos are not put in it.
		m_extraThumbnailBorderIndex = new ArrayList<Integer>();
		ArrayList<Integer> AllCopiesArray =  m_GlobalImageEditInfo.getAllCopies();
		int AllCopiesArrayCnt = AllCopiesArray.size();
		String type = null;
		String matte = null;
		String size = null;
		String thumbnailid = null;
		int BuyNum = 0;
		int PhotoNum = 0;
		long R_id = -1;
		
		// Stops at the first photo of another row or at the end of the selection; that position is
		// kept for the next call, so rows must be processed in the order their photos appear.
		while(
				(m_photoIndex < m_GlobalImageEditInfo.getSelectAllPhotoNum())&&
				(m_GlobalImageEditInfo.getRowid(m_photoIndex) == rowid))
		{
			if(m_GlobalImageEditInfo.getIsEdited(m_photoIndex)) 
			{
				String border = m_GlobalImageEditInfo.getCustomBorderPath(m_photoIndex);
				if(border != null) {
					if (border.indexOf(m_Context.getString(R.string.channel_1)) > -1) //FAMIPHOTO 
					{
						// Copies are added only when the copies list reaches this index; a missing
						// entry counts as zero copies while the photo is still counted.
						if(AllCopiesArrayCnt > m_photoIndex)
							BuyNum += AllCopiesArray.get(m_photoIndex);
						PhotoNum++;
						m_extraThumbnailBorderIndex.add(m_photoIndex);
						R_id = rowid;
						type = imgType;
						matte = texture;
						size = frame_size;
						thumbnailid = thumbnailId;
					}
				}
			}
			m_photoIndex++;
		}
		// A row with no border photos adds nothing, so the parallel lists and the map hold only
		// rows that have at least one border photo.
		if(PhotoNum > 0)
			m_extraThumbnailBorderIndexHashmap.put(rowid, m_extraThumbnailBorderIndex);
		if(PhotoNum > 0)
		{
			m_extraThumbnailRowid.add(R_id);
			m_extraThumbnailType.add(type);
			m_extraThumbnailSize.add(size);
			m_extraThumbnailMatte.add(matte);
			m_extraThumbnailPhotoNumber.add(PhotoNum);
			m_extraThumbnailCopies.add(BuyNum);
			m_extraThumbnailId.add(thumbnailid);
		}
	}
}
