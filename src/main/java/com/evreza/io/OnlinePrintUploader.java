/*
 * Uploads a shopping-cart print order to the print server. It parses the server's order reply into
 * a token, user token and album id, renders each selected photo to a JPEG on external storage,
 * posts each file as a multipart form and records the returned photo ids.
 * CreateUploadPhotoAsyncTask renders and saves the photos, then starts
 * UploadPhoto_Multipart_AsyncTask, while UploadPhoto_TempThumbnail_Multipart_AsyncTask uploads
 * small thumbnails on a separate path. Progress lives in persisted upload-info objects, so
 * resumeUploadPhotoProcedure can continue from the stored indexes. The take way and flow state
 * pick URLs, follow-up callbacks and which album a cancel deletes.
 */
package com.evreza.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evreza.debug.LogManager;
import com.evreza.debug.TimeRecoder;
import com.evreza.debug.TrafficStatsRecoder;
import com.evreza.image.BitmapExporter;
import com.evreza.image.BitmapMonitor;
import com.evreza.image.PhotoPaperResolution;
import com.evreza.io.net.HttpPostTool;
import com.evreza.likoda.GlobalImageEditInfo;
import com.evreza.likoda.GlobalPrintOption;
import com.evreza.likoda.MemberActivity;
import com.evreza.likoda.R;
import com.evreza.sql.shoppingcart.ShoppingCartItem;
import com.evreza.utility.UtilityMobileInfo;
import com.evreza.utility.UtilityValueConvert;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Progress, errors and completion are passed to the screen by casting the Activity to
 * MemberActivity, so the Activity given to the constructor needs to be a MemberActivity for them
 * to arrive.
 */
public class OnlinePrintUploader
{
    /**
     * Null until initLogManager runs from the constructor; every method logs through it.
     */
    private LogManager LOG = null;

    /**
     * Markers searched in the server's order reply. The parse methods take the text between a
     * marker and the next delimiter, for example in a reply of the form
     * token=ab&user_token=cd&app_order_id=5&album_pid=77.
     */
    private final String SERVER_RESPONSE_TOKEN = "token=";
    private final String SERVER_RESPONSE_USER_TOKEN = "&user_token=";
    private final String SERVER_RESPONSE_APP_ORDER_ID = "&app_order_id=";
    private final String SERVER_RESPONSE_ALBUM_PID = "&album_pid=";
    /**
     * These quote-terminated markers match attributes in XML upload replies such as
     * photo_id="4521"; the value runs up to the next double quote.
     */
    private final String SERVER_RESPONSE_PHOTO_PID = "photo_id=\"";
    private final String SERVER_RESPONSE_UPLOAD_INDEX = "uploadindex=\"";
    private final String SERVER_RESPONSE_UPLOAD_MSG = "msg=\"";

    //----- Online Print Website -----//
    public static final String ONLINE_PRINFAN_WEB_PATH = "https://www.printshop.example";

    // The system property likoda.orderserver points the shop at another host (README).
    public final String ONLINE_PRINT_WEB_PATH = System.getProperty("likoda.orderserver", "https://www.printshop.example");
    /**
     * This is a static compile-time constant, unlike the instance host field above, so static
     * fields can be built from it.
     */
    public static final String ONLINE_PRINT_API_PATH = "http://api.photoprint.example";

    /**
     * Instance fields initialise in declaration order. This path and every path below see the
     * resolved host only because ONLINE_PRINT_WEB_PATH is declared above them; moved below, they
     * would start with "null".
     */
    public final String UPLOAD_PATH = ONLINE_PRINT_WEB_PATH + "/mshop/pay/upload" + "/kiosk_id/8888/browser_type/app/version/2";

    /**
     * Base of the pay page URL that getPayContentURL extends with option segments.
     */
    private final String PAY_CONTENT_PATH = ONLINE_PRINT_WEB_PATH + "/mobile/pay/paycontent" + "/CreateOrder/1";
    /**
     * getHandMadeAlbumPayContentURL and getCardStickerPayContentURL append the item type number
     * directly after this trailing slash.
     */
    private final String CUSTOM_PAY_CONTENT_PATH = ONLINE_PRINT_WEB_PATH + "/mobile/pay/paycontent" + "/item_type/";
    /**
     * Endpoint that DeleteAlbumRunnable posts to when an upload is cancelled.
     */
    private final String DELETE_ALBUM_API = ONLINE_PRINT_WEB_PATH + "/mshop/api/albumdelete";

    //----- Upload Photo -----//
    public static final int UPLOAD_FLOW_STATE_THUMBNAIL = 1;
    /**
     * Values stored in m_uploadFlowState; DeleteAlbumRunnable uses them to pick which album and
     * token set to send.
     */
    public static final int UPLOAD_FLOW_STATE_EDITED_PHOTO = 2;

    //----- Take Way -----//
    public static final int TAKE_WAY_STORE = 1;
    /**
     * Values for m_takeWay: store pickup versus home delivery. They pick the upload URL, the
     * completion callback and whether cancel deletes the album.
     */
    public static final int TAKE_WAY_HOME = 2;

    //----- Hide Album/No Hide Album -----//
    private static final String HIDE_ALBUM = "/status/P/pwd/";
    /**
     * Status segments appended to UPLOAD_PATH by the getPrepareUpload URL methods and the URL
     * fields below.
     */
    private static final String NOHIDE_ALBUM = "/status/O";
    private static final String DEFAULT_PW = "";

    //----- URL -----//
    private final String UPLOAD_PATH_HIDE_ALBUM = UPLOAD_PATH + HIDE_ALBUM;
    private final String UPLOAD_PATH_NOHIDE_ALBUM = UPLOAD_PATH + NOHIDE_ALBUM;
    /**
     * A relative path with no host; unlike the fields around it, it is not joined to
     * ONLINE_PRINT_WEB_PATH here.
     */
    public  static String ORDER_DETAIL_TAKEWAY_HOME_URL = "/mshop/onlineshop/orderfinishdetail";

    //----- URL for Take Way Home -----//
    private String UPLOAD_TAKEWAY_HOME_FINISH_URL = ONLINE_PRINT_WEB_PATH + "/mshop/onlineshop/orderfinish";
    /**
     * Posted with an empty form body before each photo upload to fetch the uploadindex value (see
     * getUploadIndex).
     */
    private String UPLOAD_API_FOR_START = ONLINE_PRINT_WEB_PATH + "/shop/shoppingapi/uploadphotostart";
    /**
     * Upload URL used instead of the album upload endpoint when m_takeWay is TAKE_WAY_HOME.
     */
    private String UPLOAD_API_FOR_TAKEWAY_HOME = ONLINE_PRINT_WEB_PATH + "/shop/shoppingapi/appuploadphoto";
    //----- URL for Take Way Store -----//
    private static String UPLOAD_API_FOR_TAKEWAY_STORE = ONLINE_PRINT_API_PATH + "/restapi/album/%1$s/photo";

    /**
     * The Activity is kept for dialogs and MemberActivity callbacks; m_context is its application
     * context and serves resources, files and preferences.
     */
    private Activity m_activity = null;
    private Context m_context = null;

    /**
     * Shared by all three tasks. getThumbnail reinitialises it for a single cart row, which
     * replaces the all-items state that the edited-photo tasks read.
     */
    private GlobalImageEditInfo m_GlobalImageEditInfo = null;
    private GlobalPrintOption m_GlobalPrintOption = null;

    /**
     * Persisted state of the edited-photo flow: token set, album id, create and upload indexes,
     * saved file paths, sample sizes and returned photo ids. It is restored in the constructor and
     * saved after each upload.
     */
    public OnlinePrintUploadInfo m_onlinePrintUploadInfo = null;
    /**
     * Same role for the thumbnail flow, with its own album id and a list of collected thumbnail
     * ids.
     */
    public OnlinePrintUploadInfoForThumbnail m_onlinePrintUploadInfoForThumbnail = null;

    /**
     * Kept so the cancel button can flag whichever edited-photo task exists.
     */
    private CreateUploadPhotoAsyncTask m_createUploadPhotoAsyncTask = null;
    private UploadPhoto_Multipart_AsyncTask m_uploadPhoto_multipart_AsyncTask = null;
    private UploadPhoto_TempThumbnail_Multipart_AsyncTask m_uploadPhoto_tempThumbnail_multipart_AsyncTask = null;

    /**
     * Built once by createAlertDialog_photoUploading and reused by later runs. The progress bar,
     * timer, hint and button views below belong to it and stay null until it is built.
     */
    private AlertDialog m_AlertDialog_photoUploading = null;

    private View m_View_photoUploading = null;
    private ProgressBar m_ProgressBar_photoUploading = null;
    private TextView m_TextView_timer = null;
    private TextView m_TextView_photoUploadingHint = null;
    private Button m_Button_cancelUpload = null;

    /**
     * Cart rows loaded once in the constructor. Each row is a map keyed by column name, such as
     * _id, type, size, texture, isWhiteBorder and displayMode. The size is cached below, so later
     * cart changes are not seen by this instance.
     */
    private ArrayList<HashMap<String, Object>> m_DbItemArrayList = null;
    /**
     * Paper size strings indexed like the selected photos; getSelectPhotoSize reads the entry at
     * the render index.
     */
    private ArrayList<String> m_SelectPhotoSizeArrayList = null;
    private ShoppingCartItem m_ShoppingCartItem = null;
    private int m_DbItemArrayListSize = 0;

    private UtilityValueConvert m_UtilityValueConvert = null;
    private UtilityMobileInfo m_UtilityMobileInfo = null;

    /**
     * Stays -1 until a parse method or setUploadFlowState sets it. For -1, DeleteAlbumRunnable
     * matches neither flow and builds no request body.
     */
    private int m_uploadFlowState = -1;
    /**
     * Store pickup until setTakeWay changes it.
     */
    private int m_takeWay = TAKE_WAY_STORE;

    /**
     * Loads the cart, the print options and both upload-info objects from storage. Calling
     * restore() on the upload infos is what lets resumeUploadPhotoProcedure continue a run started
     * by an earlier instance.
     */
    public OnlinePrintUploader(Activity activity)
    {
        m_activity = activity;
        m_context = m_activity.getApplicationContext();

        initLogManager();

        m_ShoppingCartItem = new ShoppingCartItem(m_context);
        m_DbItemArrayList = m_ShoppingCartItem.getItem();
        m_DbItemArrayListSize = m_DbItemArrayList.size();
        m_SelectPhotoSizeArrayList = m_ShoppingCartItem.getSelectPhotoSize();

        m_GlobalImageEditInfo = new GlobalImageEditInfo(m_context);
        m_GlobalPrintOption = new GlobalPrintOption(m_context);
        m_GlobalPrintOption.restore();

        m_onlinePrintUploadInfo = new OnlinePrintUploadInfo(m_context);
        m_onlinePrintUploadInfo.restore();

        m_onlinePrintUploadInfoForThumbnail = new OnlinePrintUploadInfoForThumbnail(m_context);
        m_onlinePrintUploadInfoForThumbnail.restore();

        m_UtilityValueConvert = new UtilityValueConvert(m_context);
        m_UtilityMobileInfo = new UtilityMobileInfo(m_context);
    }

    private void initLogManager()
    {
        // The log priority comes from a string resource. A value that is not an integer makes
        // parseInt throw NumberFormatException here, inside the constructor.
        int iPriority = Integer.parseInt(m_context.getString(R.string.OnlinePrintUploader_DEBUG_LOG));
        String strTag = this.getClass().getSimpleName();
        // msgTag is a static constant declared near the end of the class. Static initialisation
        // finishes before any instance exists, so it is already set here.
        LOG = new LogManager(iPriority, msgTag + strTag);
    }

    /**
     * Entry point for the store-pickup flow. It parses the order reply, stores the tokens and
     * album id, resets the upload index to 0 (keeping the stored create index) and starts
     * rendering. It returns early while a run is marked started, so a second reply cannot launch a
     * parallel run.
     */
    public void parseGetOrderNUploadPhoto(String message)
    {
        LOG.d("parseGetOrderNUploadPhoto(...)");

        LOG.i("isStartUploadPhotoProcedure:" + m_onlinePrintUploadInfo.isStartUploadPhotoProcedure());
        if(m_onlinePrintUploadInfo.isStartUploadPhotoProcedure())return;
        if(message==null)return;

        // Clears the shared edit info and refills it with every cart item, dropping any single-row
        // state left by the thumbnail task.
        m_GlobalImageEditInfo.initEditInfo();
        m_GlobalImageEditInfo.restoreForShoppingCartAllItem(m_DbItemArrayList);

        // Set before parsing, so a cancel during this run deletes the edited-photo album rather
        // than the thumbnail one.
        setUploadFlowState(UPLOAD_FLOW_STATE_EDITED_PHOTO);
        try
        {
            String token = parseToken(message);
            String userToken = parseUserToken(message);
            String albumPid = parseAlbumPid(message);

            m_onlinePrintUploadInfo.setToken(token);
            m_onlinePrintUploadInfo.setUserToken(userToken);
            m_onlinePrintUploadInfo.setAlbumPid(albumPid);
            m_onlinePrintUploadInfo.setIsStartUploadPhotoProcedure(true);
            m_onlinePrintUploadInfo.setUploadPhotoIndex(0);
            m_onlinePrintUploadInfo.setPhotoNum(m_GlobalImageEditInfo.getSelectAllPhotoNum());
            // Passes the persisted create index, which is not reset here, together with the upload
            // index just set to 0.
            startUploadPhotoProcedure
                (
                    m_onlinePrintUploadInfo.getCreateUploadPhotoIndex(),
                    m_onlinePrintUploadInfo.getUploadPhotoIndex()
                );
        }
        catch (NullPointerException ex)
        {
            LOG.e(ex);
        }
    }

    /**
     * Home-delivery counterpart of parseGetOrderNUploadPhoto. There is no reply to parse, so the
     * token, user token and album id are stored as empty strings.
     * startUploadPhotoProcedureForPayHome does not check them.
     */
    public void parseGetOrderNUploadPhotoForPayHome()
    {
        LOG.d("parseGetOrderNUploadPhotoForPayHome()");

        LOG.i("isStartUploadPhotoProcedure:" + m_onlinePrintUploadInfo.isStartUploadPhotoProcedure());
        if(m_onlinePrintUploadInfo.isStartUploadPhotoProcedure())return;

        m_GlobalImageEditInfo.initEditInfo();
        m_GlobalImageEditInfo.restoreForShoppingCartAllItem(m_DbItemArrayList);

        setUploadFlowState(UPLOAD_FLOW_STATE_EDITED_PHOTO);
        try
        {
            String token = "";
            String userToken = "";
            String albumPid = "";

            m_onlinePrintUploadInfo.setToken(token);
            m_onlinePrintUploadInfo.setUserToken(userToken);
            m_onlinePrintUploadInfo.setAlbumPid(albumPid);
            m_onlinePrintUploadInfo.setIsStartUploadPhotoProcedure(true);
            m_onlinePrintUploadInfo.setUploadPhotoIndex(0);
            m_onlinePrintUploadInfo.setPhotoNum(m_GlobalImageEditInfo.getSelectAllPhotoNum());
            startUploadPhotoProcedureForPayHome
                (
                    m_onlinePrintUploadInfo.getCreateUploadPhotoIndex(),
                    m_onlinePrintUploadInfo.getUploadPhotoIndex()
                );
        }
        catch (NullPointerException ex)
        {
            LOG.e(ex);
        }
    }

    /**
     * Returns the text between the first "token=" and "&user_token="; the example reply gives ab.
     * If "&user_token=" is missing, the end index is -1 and substring throws
     * StringIndexOutOfBoundsException, which the callers' NullPointerException handler does not
     * catch.
     */
    private String parseToken(String message)
    {
        String token = message.substring(message.indexOf(SERVER_RESPONSE_TOKEN) + SERVER_RESPONSE_TOKEN.length(),
                message.indexOf(SERVER_RESPONSE_USER_TOKEN));
        LOG.i("token parsed, length = " + token.length());
        return new String(token);
    }

    /**
     * Starts right after "&user_token=" and ends at the next "&" searched from one character
     * further on, so the value needs at least one character. The example reply gives cd. With no
     * "&" after it, the end index is -1 and substring throws.
     */
    private String parseUserToken(String message)
    {
        int iStart = message.indexOf(SERVER_RESPONSE_USER_TOKEN) + SERVER_RESPONSE_USER_TOKEN.length();
        String userToken = message.substring(iStart, message.indexOf("&", iStart + 1));
        LOG.i("userToken parsed, length = " + userToken.length());
        return new String(userToken);
    }

    /**
     * Returns the text between "&app_order_id=" and "&album_pid="; the example reply gives 5.
     */
    private String parseAppOrderId(String message)
    {
        String appOrderId = message.substring(message.indexOf(SERVER_RESPONSE_APP_ORDER_ID) + SERVER_RESPONSE_APP_ORDER_ID.length(),
                message.indexOf(SERVER_RESPONSE_ALBUM_PID));
        LOG.i("appOrderId = " + appOrderId);
        return new String(appOrderId);
    }

    /**
     * Takes everything after "&album_pid=" to the end of the message, so album_pid has to be the
     * last field. The example reply gives 77.
     */
    public String parseAlbumPid(String message)
    {
        String albumPid = message.substring(message.indexOf(SERVER_RESPONSE_ALBUM_PID) + SERVER_RESPONSE_ALBUM_PID.length());
        LOG.i("albumPid = " + albumPid);
        return new String(albumPid);
    }



//    =============================================================================================================
//
//      Upload Temp Thumbnails
//
//    =============================================================================================================

    public void parseGetOrderTempThumbnailUploadPhoto(String message)
    {
        // Entry point for the thumbnail flow. It parses the same reply format into the thumbnail
        // info, sets the target count to the number of cart rows and starts the thumbnail task at
        // row 0. It returns early while a thumbnail run is marked started or when the message is
        // null.
        LOG.d("parseGetOrderTempThumbnailUploadPhoto(...)");
        LOG.i("message:" + (message == null ? "null" : "received"));

        LOG.i("isStartUploadPhotoProcedure:" + m_onlinePrintUploadInfoForThumbnail.isStartUploadPhotoProcedure());
        if(m_onlinePrintUploadInfoForThumbnail.isStartUploadPhotoProcedure())return;
        if(message==null)return;

        // Switches the flow state, so a later deleteAlbum targets the temporary thumbnail album.
        setUploadFlowState(UPLOAD_FLOW_STATE_THUMBNAIL);
        try
        {
            String token = parseToken(message);
            String userToken = parseUserToken(message);
            String albumPid = parseAlbumPid(message);

            m_onlinePrintUploadInfoForThumbnail.setToken(token);
            m_onlinePrintUploadInfoForThumbnail.setUserToken(userToken);
            m_onlinePrintUploadInfoForThumbnail.setTempThumbnailAlbumPid(albumPid);
            m_onlinePrintUploadInfoForThumbnail.setIsStartUploadPhotoProcedure(true);
            m_onlinePrintUploadInfoForThumbnail.setUploadPhotoIndex(0);
            m_onlinePrintUploadInfoForThumbnail.setTempThumbnailNum(m_DbItemArrayListSize);

            // The task receives the values back from the info object just filled and keeps its own
            // copies for the whole run.
            m_uploadPhoto_tempThumbnail_multipart_AsyncTask = new UploadPhoto_TempThumbnail_Multipart_AsyncTask(

                                 m_onlinePrintUploadInfoForThumbnail.getToken(),
                                 m_onlinePrintUploadInfoForThumbnail.getUserToken(),
                                 m_onlinePrintUploadInfoForThumbnail.getTempThumbnailAlbumPid()
                    );

            // The argument is the starting row; doInBackground reads it as uploadIndex[0].
            m_uploadPhoto_tempThumbnail_multipart_AsyncTask.execute(0);
        }
        catch (NullPointerException ex)
        {
            LOG.e(ex);
        }
    }

    /**
     * Uploads one JPEG thumbnail per cart row, in row order, retries each one up to three times
     * and collects the returned photo ids in the thumbnail info. It does not show the progress
     * dialog. Its progress text goes to MemberActivity, and cancellation comes from
     * MemberActivity's cancel flag.
     */
    private class UploadPhoto_TempThumbnail_Multipart_AsyncTask extends AsyncTask<Integer, Integer, Boolean>
    {
        private String token = null;
        private String userToken = null;
        private String albumPid = null;

        private Integer uploadIndex = 0;
        private HttpPostTool ht = null;
        private String uploadPhotoURL = null;

        /**
         * Attempts allowed per thumbnail, counted in reUploadTimes, which upload_a_thumbnail
         * resets for each thumbnail.
         */
        private final int reUploadTimesLimit = 3;
        private int reUploadTimes = 0;

        private Handler timerHandler = null;
        private Timer uploadTimer = null;
        private UploadTimerTask uploadTimerTask = null;

        /**
         * Set by getCancelState, which runs both on the main thread and in doInBackground, and
         * read by the background loops; hence volatile.
         */
        private volatile boolean isCanceled = false;
        private boolean isBack = false;

        private UploadPhoto_TempThumbnail_Multipart_AsyncTask(String token, String userToken, String albumPid)
        {
            this.token = token;
            this.userToken = userToken;
            this.albumPid = albumPid;

            // The thumbnail URL is fixed and does not depend on m_takeWay.
            uploadPhotoURL = ONLINE_PRINT_WEB_PATH + "/mshop/api/uploadalbumphoto";
        }

        @Override
        protected void onPreExecute()
        {
            LOG.d("UploadPhoto_TempThumbnail_Multipart_AsyncTask -> onPreExecute()");
            // Created here on the main thread, so its messages are handled on the main thread even
            // though the Timer fires on its own thread.
            timerHandler = new TimerHandler();
            uploadTimerTask = new UploadTimerTask(timerHandler);

            uploadTimer = new Timer();
            // The first tick runs at once with a count of 1, then one tick follows per second
            // until ending() cancels the timer.
            uploadTimer.schedule(uploadTimerTask, 0, 1*1000); //Timer(TimerTask, DelayTime, PeriodTime)
        }

        @Override
        protected Boolean doInBackground(Integer... uploadIndex)
        {
            LOG.d("UploadPhoto_TempThumbnail_Multipart_AsyncTask -> doInBackground(...)");

            boolean bResult = false;

            this.uploadIndex = 0;
            // Without exactly one argument, the run starts at row 0.
            if(uploadIndex!=null && uploadIndex.length==1)this.uploadIndex = uploadIndex[0];
            int iTotalNum = m_DbItemArrayListSize;

            LOG.i("iTotalNum = " + iTotalNum);

            // Checks MemberActivity's cancel flag once before the loop. Later checks happen in
            // onProgressUpdate on the main thread, and those set the flag that the loop reads.
            getCancelState();

            while(this.uploadIndex < iTotalNum && !isCanceled)
            {
                // Records the current row before any work, so the saved progress points at the row
                // being processed.
                m_onlinePrintUploadInfoForThumbnail.setUploadPhotoIndex(this.uploadIndex);

                Bitmap bitmap = null;
                // getThumbnail falls back to a bundled drawable, so this loop repeats only if even
                // that decode returns null; each pass waits 0.1 s.
                while (bitmap == null || bitmap.equals(""))
                {
                    bitmap = getThumbnail();
                    sleepForAWhile(0.1);
                }

                // Re-encodes the bitmap as a quality-100 JPEG in memory.
                byte[] photoData = readThumbnailFileBytes(bitmap);

                if(photoData!=null)
                {
                    String fileName = String.valueOf(this.uploadIndex);
                    // Each thumbnail is sent with photo_count 1, its row index as pay_photo_index
                    // and the index as its file name; for example, row 3 is sent as file "3".
                    byte[] uploadContent = createUploadByteContent(token, userToken, 1, this.uploadIndex, fileName, photoData, albumPid);
                    bResult = upload_a_thumbnail(uploadContent);

                    if(bResult)
                    {
                        // Reports the count done so far; after row 0 the hint shows (1/N). Status
                        // 0 means normal progress.
                        publishProgress(this.uploadIndex +1, m_DbItemArrayListSize, 0);
                        this.uploadIndex++;

                        // Saving after each success keeps the collected thumbnail ids and the
                        // index on disk.
                        m_onlinePrintUploadInfoForThumbnail.save();

                        System.gc();
                        sleepForAWhile(0.3);
                    }
                    else
                    {
                        //---------- 上傳照片之後, 有錯誤發生 ----------//
                        publishProgress(this.uploadIndex +1, m_DbItemArrayListSize, 1);
                        // A failed thumbnail ends the run with false after status 1 raises the
                        // error dialog. The started flag is left true, so
                        // parseGetOrderTempThumbnailUploadPhoto returns early while that stored
                        // flag remains set.
                        return false;
                    }
                }
            }

            // Reached when every row is uploaded or the run is cancelled; in both cases the info
            // is marked finished and no longer started.
            m_onlinePrintUploadInfoForThumbnail.setIsUploadPhotoProcedureFinish(true);
            m_onlinePrintUploadInfoForThumbnail.setIsStartUploadPhotoProcedure(false);
            m_onlinePrintUploadInfoForThumbnail.save();

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            LOG.d("UploadPhoto_TempThumbnail_Multipart_AsyncTask -> onProgressUpdate(...)");

            // Polling here on the main thread is how a cancel requested in MemberActivity reaches
            // the background loop.
            getCancelState();
            if(isCanceled)return;

            int  uploadIndex = values[0];
            int  totalNum = values[1];
            int  progress_status_code = values[2];

            if (progress_status_code == 0)
            {
                // The total comes from the cached row count, which is the same value
                // doInBackground passes as values[1].
                String strMsg = "(" + uploadIndex + "/" + m_DbItemArrayListSize + ")";
                ((MemberActivity)m_activity).setPhotoUploadingHintTextView(strMsg);
            }
            else
            {
                // Any non-zero status means a failed thumbnail; the message goes through
                // MemberActivity's error handler.
                String warning = m_activity.getString(R.string.warning_UplodadThumbnailFail);
                showAlertDialog_SomeNetErrorHappen(warning);
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            LOG.d("UploadPhoto_TempThumbnail_Multipart_AsyncTask -> onPostExecute(...)");

            // ending() runs first in every case, so the timer stops and the last connection closes
            // even after a cancel or a failure.
            ending();
            getCancelState();
            // Only a completed run that was not cancelled moves on to sending the cart item info.
            if (!isCancelled() && !isCanceled)
            {
                if (result)
                {

                    ((MemberActivity)m_activity).uploadShoppingCartItemInfo();

                }
            }
        }

        //----- 依旗標判斷是否已經執行過cancel()動作 -----//
        private void getCancelState()
        {
            LOG.d("getCancelState()");
            LOG.i("isCanceled:" + isCanceled);

            // Once set, the flag is never cleared, so a single cancel request stops this task for
            // good.
            if(!isCanceled)
            {
                boolean isDoingCancel = ((MemberActivity)m_activity).getIsDoingCancel();
                if(isDoingCancel)
                {
                    isCanceled = true;
                    isBack = true;
                }

                LOG.i("isDoingCancel:" + isDoingCancel);
            }
        }

        /**
         * Picks the thumbnail source by row. ID-photo rows read the ID thumbnail file saved under
         * temp<rowid>, and edited rows read the general thumbnail file there. Untouched rows are
         * decoded by Glide. A null result is replaced by the default drawable.
         */
        private Bitmap getThumbnail()
        {
            Bitmap resultBm = null;
            long rowid = (Long)m_DbItemArrayList.get(uploadIndex).get("_id");
            String type = (String)m_DbItemArrayList.get(uploadIndex).get("type");

            if(type.equals(GlobalPrintOption.TYPE_ID_PHOTO))
            {
                resultBm = getImageFileBitmap(rowid, true);
            }
            else
            {
                // Reloads the shared edit info for this single row, so index 0 below refers to
                // this row.
                m_GlobalImageEditInfo.initEditInfo();
                m_GlobalImageEditInfo.restoreForShoppingCart(rowid);

                if(m_GlobalImageEditInfo.getIsEdited(0))
                {
                    resultBm = getImageFileBitmap(rowid, false);
                }
                else
                {
                    try
                    {
                        // Glide's blocking get() has to run off the main thread, which
                        // doInBackground provides. The 96 by 96 centre crop has both caches turned
                        // off, so the image is decoded from its file each time.
                        resultBm = Glide
                                .with(m_context)
                                .load(m_GlobalImageEditInfo.getImagePath().get(0))
                                .asBitmap()
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(96, 96)
                                .get();
                    }
                    catch (Exception e)
                    {
                        // A load failure leaves resultBm null, and the fallback below replaces it.
                        e.printStackTrace();
                    }
                }
            }

            if (resultBm == null)
            {
                LOG.d("thumbnail = null");
                resultBm = BitmapMonitor.decodeRawResource(m_context.getResources(), R.drawable.default_picture);
            }

            return resultBm;
        }

        /**
         * Reads a saved thumbnail JPEG from the app's external files folder; returns null when the
         * file is missing or unreadable.
         */
        private Bitmap getImageFileBitmap(long rowid, boolean isThumbnail)
        {
            String tempFolderPath = m_activity.getExternalFilesDir(null).getAbsolutePath() + "/temp" + rowid;
            String idTempPath = tempFolderPath + "/LIKODA_ID_THUMBNAIL.jpeg";
            String generalTempPath = tempFolderPath + "/LIKODA_GENERAL_THUMBNAIL.jpeg";

            FileInputStream is;
            BufferedInputStream bis;

            Bitmap resultBm = null;

            try
            {
                if(isThumbnail)is = new FileInputStream(idTempPath);
                else is = new FileInputStream(generalTempPath);

                bis = new BufferedInputStream(is);

                resultBm = BitmapFactory.decodeStream(bis, null, null);

                bis.close();
                is.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return resultBm;
        }

        /**
         * Builds the multipart body in memory. Each field is a boundary followed by one part, in
         * this order: format, token, album_pid, user_token, photo_count, pay_photo_index, then the
         * image part named data and the closing boundary. An IOException is logged, and whatever
         * was already written is still returned.
         */
        private byte[] createUploadByteContent
            (String token, String userToken, int photoCount, int payPhotoIndex, String fileName, byte[] photoData, String albumPid)
        {
            LOG.d("createUploadByteContent(...");
            TimeRecoder timeRecoder = new TimeRecoder();
            timeRecoder.start();

            String strMessage = null;
            String keyContentType = null;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try
            {
                //----- format -----//
                strMessage = "XML";
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("format", strMessage, "UTF-8"));

                //----- token -----//
                strMessage = token;
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("token", strMessage, "UTF-8"));

                //----- album_pid -----//
                strMessage = albumPid;
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("album_pid", strMessage, "UTF-8"));

                //----- userToken -----//
                strMessage = userToken;
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("user_token", strMessage, "UTF-8"));

                //----- photo_count -----//
                strMessage = String.valueOf(photoCount);
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("photo_count", strMessage, "UTF-8"));

                //----- pay_photo_index -----//
                strMessage = String.valueOf(payPhotoIndex);
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("pay_photo_index", strMessage, "UTF-8"));

                //----- data -----//
                bos.write(HttpPostTool.createBoundaryContent());
                keyContentType = "data";
                String contentType = keyContentType;
                bos.write(HttpPostTool.createImgFileContent(contentType, fileName, photoData));

                bos.write(HttpPostTool.createEndBoundaryContent());
                bos.close();
            }
            catch (IOException e)
            {
                LOG.e(e);
            }

            timeRecoder.stop();
            LOG.i("ExpendTime_createUploadByteContent = " + timeRecoder.getTotalTimeString());

            return bos.toByteArray();
        }

        /**
         * Posts the body up to three times and pauses 2 s after each failed try. A try succeeds
         * only with status 200 or 201 and a reply containing <rep stat="ok">; the photo_id value
         * is then stored and the loop stops. Example: fail, fail, succeed costs two pauses, 4 s in
         * all.
         */
        private boolean upload_a_thumbnail(byte[] uploadContent)
        {
            LOG.d("upload_a_thumbnail()");
            LOG.i("UPLOAD_FLOW_STATE_THUMBNAIL");
            LOG.i("uploadPhotoURL:" + uploadPhotoURL);

            TimeRecoder serverTimeRecoder = new TimeRecoder();
            serverTimeRecoder.start();

            TrafficStatsRecoder trafficStatsRecoder = new TrafficStatsRecoder();
            trafficStatsRecoder.start();

            boolean bResult = false;

            // Reset for each thumbnail, so every thumbnail gets its own three tries.
            reUploadTimes = 0;
            int iSleepTime = 2;
            boolean isReuploadRequired = true;

            //----- Fail, 重新上傳 -----//
            while(isReuploadRequired && !isCanceled)
            {
                //----- 到達上傳次數上限 -----//
                if(reUploadTimes >= reUploadTimesLimit)break;

                isReuploadRequired = false;

                // A fresh HttpPostTool is made per try; the field keeps the latest one so ending()
                // can disconnect it.
                ht = new HttpPostTool();
                ht.setURL(uploadPhotoURL);
                ht.setContentType_multipart();
                ht.setPostContent(uploadContent);

                try
                {
                    ht.send();

                    int iResponseCode = ht.getResponseCode();
                    String strResponseMessage = ht.getResponseMessage();

                    LOG.i("response: \n" + iResponseCode + " " + strResponseMessage);

                    if (iResponseCode == HttpURLConnection.HTTP_OK || iResponseCode == HttpURLConnection.HTTP_CREATED)
                    {
                        InputStream inputStream = ht.getInputStream();
                        String strServerResponse = HttpPostTool.read(inputStream);
                        LOG.e("ServerResponse: " + strServerResponse);

                        if(strServerResponse.contains("<rep stat=\"ok\">"))
                        {
                            bResult = true;
                            LOG.d("!!!!!!!!!\u00ef\u00bf\u00bdW\u00ef\u00bf\u00bd\u00c7\u00a6\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd!!!!!!!!!");

                            String strPhotoId = parseMsg2GetPhotoid(strServerResponse);
                            LOG.i("strPhotoId = " + strPhotoId);

                            //----- EX. rep stat="ok" photo_id="..." -----//
                            m_onlinePrintUploadInfoForThumbnail.addTempThumbnailId(strPhotoId);
                        }
                    }
                    if(bResult)
                    {
                        bResult = true;
                        break;
                    }
                    else
                    {
                        bResult = false;

                        LOG.e("----- Upload thumbnail FAIL! -----");
                        InputStream inputStream = ht.getErrorStream();
                        String strServerResponse = HttpPostTool.read(inputStream);
                        LOG.e(strServerResponse);
                    }
                }
                catch (NullPointerException ex)
                {
                    bResult = false;
                    LOG.w(ex);
                    LOG.e("NullPointerException");
                }
                catch (IOException ex)
                {
                    bResult = false;
                    LOG.w(ex);
                    LOG.e("IOException");
                }
                finally
                {
                    // Disconnect runs after every try, whether it succeeded or not.
                    if (ht != null)ht.disconnect();
                }

                // Only failed tries reach this point; a success leaves the loop through break
                // above.
                isReuploadRequired = true;
                reUploadTimes++;
                LOG.i("reUploadTimes = " + reUploadTimes);
                sleepForAWhile(iSleepTime);
            }

            serverTimeRecoder.stop();
            LOG.i("ExpendTime_UPLOAD = " + serverTimeRecoder.getTotalTimeString() + ", uploadSize = " + uploadContent.length/1024  + "KB");

            trafficStatsRecoder.stop();
            LOG.i("TotalRxBytes = " + trafficStatsRecoder.getTotalRxBytes() + ", TotalTxBytes = " + trafficStatsRecoder.getTotalTxBytes());

            long totalRxBps = trafficStatsRecoder.getTotalRxBytes() / serverTimeRecoder.getTotalTime() ;
            long totalTxBps = trafficStatsRecoder.getTotalTxBytes() / serverTimeRecoder.getTotalTime() ;
            LOG.i("strRxBPS:" + totalRxBps + "KB/s, strTxBPS:" + totalTxBps + "KB/s");

            return bResult;
        }

        /**
         * Called from onPostExecute: stops the per-second timer and closes the last connection.
         */
        private void ending()
        {
            LOG.d("ending()");
            uploadTimer.cancel();
            if (ht != null)ht.disconnect();
        }
    }



//    =============================================================================================================
//
//      Upload Edited Photos
//
//    =============================================================================================================

    public void resumeUploadPhotoProcedure()
    {
        // Continues an interrupted edited-photo run from the persisted create and upload indexes.
        // It does nothing unless a run is marked started and not finished. The take way set on
        // this instance, not a stored value, chooses which start method is used.
        LOG.d("resumeUploadPhotoProcedure()");

        if(!m_onlinePrintUploadInfo.isStartUploadPhotoProcedure())return;
        if(m_onlinePrintUploadInfo.isUploadPhotoProcedureFinish())return;

        m_GlobalImageEditInfo.initEditInfo();
        m_GlobalImageEditInfo.restoreForShoppingCartAllItem(m_DbItemArrayList);

        if(m_takeWay == TAKE_WAY_STORE)
        {
            startUploadPhotoProcedure
                    (
                            m_onlinePrintUploadInfo.getCreateUploadPhotoIndex(),
                            m_onlinePrintUploadInfo.getUploadPhotoIndex()
                    );
        }
        else if(m_takeWay == TAKE_WAY_HOME)
        {
            startUploadPhotoProcedureForPayHome
                    (
                            m_onlinePrintUploadInfo.getCreateUploadPhotoIndex(),
                            m_onlinePrintUploadInfo.getUploadPhotoIndex()
                    );
        }
    }

    /**
     * Renders each selected photo, from the create index onward, into a print-ready bitmap, saves
     * it as a JPEG and records its path and sample size. It then hands over to
     * UploadPhoto_Multipart_AsyncTask, which starts at uploadIndex. The dialog it opens stays up
     * for the upload task to reuse.
     */
    private class CreateUploadPhotoAsyncTask extends AsyncTask<Integer, Integer, Boolean>
    {
        /**
         * index is the next photo to render; uploadIndex is only passed on to the upload task.
         */
        private Integer index = 0;
        private Integer uploadIndex = 0;
        private volatile boolean isCanceled = false;
        private boolean isBack = false;
        /**
         * Holds the bitmap being rendered so recycleTempBitmap can release it at the end of each
         * pass.
         */
        private Bitmap edited_bm = null;
        /**
         * Sample size of the last render; setInSampelSize stores it against the saved path, and
         * the upload task later sends it as in_sample_size.
         */
        private int inSampleSize = 1;

        private Handler timerHandler = null;
        private Timer processTimer = null;
        private UploadTimerTask processTimerTask = null;

        private CreateUploadPhotoAsyncTask(int index, Integer uploadIndex)
        {
            LOG.d("CreateUploadPhotoAsyncTask -> constructor()");

            timerHandler = null;
            processTimer = null;
            processTimerTask = null;

            this.index = index;
            this.uploadIndex = uploadIndex;
        }

        @Override
        protected void onPreExecute()
        {
            LOG.d("CreateUploadPhotoAsyncTask -> onPreExecute(...)");

            // The dialog is built only once per uploader, so repeated runs reuse its views.
            createAlertDialog_photoUploading();
            try
            {
                if (m_AlertDialog_photoUploading != null)
                    m_AlertDialog_photoUploading.show();
            }
            catch (Exception ex)
            {
                LOG.e(ex);
                // If the dialog cannot be shown, the task is flagged cancelled and no timer
                // starts. doInBackground then skips its loop, and onPostExecute dismisses the
                // dialog.
                cancel();
                return;
            }

            timerHandler = new TimerHandler();
            processTimerTask = new UploadTimerTask(timerHandler);

            processTimer = new Timer();
            processTimer.schedule(processTimerTask, 0, 1*1000); //Timer(TimerTask, DelayTime, PeriodTime)
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            LOG.d("CreateUploadPhotoAsyncTask -> onProgressUpdate(...)");

            // Progress arriving after a cancel is dropped, so the canceling text set by the button
            // stays visible.
            if(isCanceled)return;

            int index = values[0];
            int num = values[1];
            int processStateCode = values[2];

            //----- 正常處理中 -----//
            if(processStateCode == 0)
            {
                String strMessage = m_context.getString(R.string.please_wait_makePhoto);
                // Example: while the third of five photos renders, the hint shows the make-photo
                // text followed by (3/5).
                strMessage += "(" + index + "/" + num + ")";
                LOG.i(strMessage);
                m_TextView_photoUploadingHint.setText("\n" + strMessage + "\n");
            }
            else
            {
            //----- 發生錯誤, 需要註記 -----//
                LOG.e("process fail!");

                showAlertDialog_SomeNetErrorHappen();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... uploadIndex)
        {
            LOG.d("CreateUploadPhotoAsyncTask -> doInBackground(...)");

            // Without mounted external storage nothing can be saved, so the task stops before
            // rendering and onPostExecute only dismisses the dialog.
            if(!isExternalStorageWritable())
            {
                String warning = m_activity.getString(R.string.warning_ExternalStorageNotWritable);
                showAlertDialog_SomeErrorHappen(warning);
                isCanceled = true;
                return false;
            }

            // The total is read from the edit info on each pass. A cancel from the button or a
            // failed render ends the loop at the next check.
            while(index < m_GlobalImageEditInfo.getSelectAllPhotoNum() && !isCanceled)
            {
                // Reported before rendering, so the hint names the photo being made; for example,
                // (1/5) shows while index 0 renders.
                publishProgress(index+1, m_GlobalImageEditInfo.getSelectAllPhotoNum(), 0); //MainThread
                // Recorded so that resumeUploadPhotoProcedure can restart rendering from this
                // photo.
                m_onlinePrintUploadInfo.setCreateUploadPhotoIndex(index);

                long rowid = -1;
                int photoShoppingcartIndex = -1;
                boolean bIsIdPhoto = false;

                // rowid maps the photo to its cart row. If the lookup fails it stays -1, and the
                // photo is treated as an ordinary print.
                rowid = getRowid(index);

                if(rowid > -1)
                {
                    photoShoppingcartIndex = getPhotoShoppingcartIndex(rowid);
                    bIsIdPhoto = getIsIdPhoto(photoShoppingcartIndex);
                }

                LOG.i("rowid:" + rowid);
                LOG.i("photoShoppingcartIndex:" + photoShoppingcartIndex);
                LOG.i("isIdPhoto:" + bIsIdPhoto);

                if(bIsIdPhoto)
                {
                    // ID photos are rendered from their saved collage file, not from the original
                    // image.
                    edited_bm = processBitmapForIdPhoto(index);
                    if(edited_bm!=null)
                    {
                        //----- 存檔 -----//
                        saveBitmap(edited_bm, index);
                    }
                    else
                    {
                        // A failed render flags the task cancelled. doInBackground still returns
                        // true, but onPostExecute sees the flag and only dismisses the dialog.
                        cancel();
                        break;
                    }
                }
                else
                {
                    edited_bm = processBitmap(index);
                    if(edited_bm != null)
                    {
                        //----- 存檔 -----//
                        saveBitmap(edited_bm, index);
                    }
                    else
                    {
                        cancel();
                        break;
                    }
                }

                // Must run after saveBitmap, and only when it saved the file: getPhotoPath waits
                // for the saved path of this index, and the sample size is stored against that
                // path. recycleTempBitmap then skips the bitmap that saveBitmap already recycled.
                if(!isCanceled)
                {
                    setInSampelSize(index);
                }
                recycleTempBitmap();  //釋放記憶體

                index++;
            }

            // Returns true even after a cancel; onPostExecute checks isCanceled, not this result,
            // to tell whether the run completed.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            LOG.d("CreateUploadPhotoAsyncTask -> onPostExecute(...)");

            // processTimer is still null when onPreExecute returned early.
            if(processTimer != null)processTimer.cancel();
            // isBack is set only by cancelAndBack, which the cancel button calls; the screen is
            // then left.
            if(isBack)((MemberActivity)m_activity).onBackPressed();

            if(!isCancelled() && !isCanceled)
            {
                if(result)
                {
                    //----- Upload Photo -----//
                    m_uploadPhoto_multipart_AsyncTask = new UploadPhoto_Multipart_AsyncTask(

                                                                m_onlinePrintUploadInfo.getToken(),
                                                                m_onlinePrintUploadInfo.getUserToken(),
                                                                m_onlinePrintUploadInfo.getAlbumPid()
                                                        );
                    // The upload task starts at the index given to this task, which is 0 for a new
                    // run or the persisted upload index on resume. The dialog is left open for the
                    // upload task.
                    m_uploadPhoto_multipart_AsyncTask.execute(uploadIndex);
                    return;
                }
            }

            if(m_AlertDialog_photoUploading!=null)
            {
                m_AlertDialog_photoUploading.dismiss();
            }
        }

        /**
         * A flag-based cancel: doInBackground checks isCanceled between photos, so the current
         * render finishes first. AsyncTask.cancel is not called, so isCancelled() stays false.
         */
        public void cancel()
        {
            isCanceled = true;
            LOG.d("cancel(), this.isCanceled = true;");
        }

        /**
         * Same as cancel, but also makes onPostExecute call onBackPressed.
         */
        public void cancelAndBack()
        {
            LOG.e("UploadPhotoAsyncTask -> cancelAndBack()");
            isCanceled = true;
            isBack = true;
        }

        /**
         * Renders one ordinary photo. The paper size comes from the selection list, white border
         * and display mode from the cart row, and add-date from the global options. Edited photos
         * apply the stored matrix, output frame and optional custom border. Returns null, after
         * showing an error, when the file is missing, unreadable or the bitmap cannot be made.
         */
        private Bitmap processBitmap(int index)
        {
            LOG.d("processBitmap(int imgIndex)");

            TimeRecoder timeRecoder = new TimeRecoder();
            timeRecoder.start();

            Bitmap resultBm = null;

            boolean isEdited = m_GlobalImageEditInfo.getIsEdited(index);
            String imgPath = m_GlobalImageEditInfo.getAllImagePath().get(index);
            boolean isAddDate = m_GlobalPrintOption.getIsAddDate();
            boolean isAddWhiteBorder = false;
            // Defaults used when the photo has no cart row: no white border and fill mode.
            String strDisplayMode = GlobalPrintOption.DISPLAY_MODE_FILL;

            LOG.d("[processBitmap] before new BitmapExporter");

            long rowid = getRowid(index);
            if(rowid > -1)
            {
                int photoShoppingcartIndex = getPhotoShoppingcartIndex(rowid);
                isAddWhiteBorder = getIsAddWhiteBorder(photoShoppingcartIndex);
                strDisplayMode = getDisplayMode(photoShoppingcartIndex);
            }

            BitmapExporter bitmapExporter = new BitmapExporter(m_context, isAddDate, isAddWhiteBorder);
            bitmapExporter.setIsBlurBorder(false);
            bitmapExporter.setDisplayMode(strDisplayMode);

            LOG.d("[processBitmap] after new BitmapExporter");

            Point selectPhotoSize = null;
            try
            {
                selectPhotoSize = getSelectPhotoSize(imgPath);
            }
            catch (FileNotFoundException e)
            {
                LOG.e(e);
                // Setting isCanceled makes the main loop stop after it handles this photo's null
                // result.
                isCanceled = true;

                String warning = m_context.getString(R.string.fileNotFound);
                showAlertDialog_SomeErrorHappen(warning);

                return resultBm;
            }
            catch (IOException e)
            {
                LOG.e(e);
                isCanceled = true;
                return resultBm;
            }

            if(isEdited)
            {
                LOG.d("[processBitmap] this image is edited.");

                Matrix imageMatrix = m_GlobalImageEditInfo.getOperatingMatrix(index);
                Rect cropRect = m_GlobalImageEditInfo.getOutputFrame(index);
                boolean isCustomBorder = m_GlobalImageEditInfo.getIsCustomBorder(index);
                String strBorderPath = "";
                if(isCustomBorder)strBorderPath = m_GlobalImageEditInfo.getCustomBorderPath(index);

                resultBm = bitmapExporter.getBitmap(imgPath, selectPhotoSize, imageMatrix, cropRect, isCustomBorder, strBorderPath);
                LOG.i("[processBitmap]strBorderPath = " + strBorderPath);
            }
            else
            {
                LOG.d("[processBitmap] this image is origin.");
                resultBm = bitmapExporter.getBitmap(imgPath, selectPhotoSize);
            }

            // Captured from the exporter for this render; setInSampelSize stores it once the file
            // has been saved.
            inSampleSize = bitmapExporter.getInSampleSize();

            if(resultBm == null)
            {
                showAlertDialog_SomeErrorHappen(m_context.getString(R.string.outOfMemory_tryAgain));
                return resultBm;
            }

            timeRecoder.stop();
            LOG.i("ExpendTime_processBitmap = " + timeRecoder.getTotalTimeString());

            return resultBm;
        }

        /**
         * Returns -1 when the edit info cannot give a rowid for the index; the exception is
         * swallowed.
         */
        private long getRowid(int index)
        {
            LOG.d("getRowid()");

            long rowid = -1;

            try
            {
                rowid = m_GlobalImageEditInfo.getRowid(index);
            }
            catch (Exception ex)
            {
                LOG.e("rowid:" + rowid);
            }

            return rowid;
        }

        /**
         * Position of the rowid in the edit info's rowid list, which callers then use as an index
         * into m_DbItemArrayList. Returns -1 when the rowid is not found or the lookup throws.
         */
        private int getPhotoShoppingcartIndex(long rowid)
        {
            LOG.d("getPhotoShoppingcartIndex()");

            int photoShoppingcartIndex = -1;

            try
            {
                photoShoppingcartIndex = m_GlobalImageEditInfo.getRowidList().indexOf(rowid);
            }
            catch (Exception ex)
            {
                LOG.e("photoShoppingcartIndex:" + photoShoppingcartIndex);
            }

            return photoShoppingcartIndex;
        }

        /**
         * True only when the cart row's type equals TYPE_ID_PHOTO; a bad index or a missing type
         * gives false.
         */
        private boolean getIsIdPhoto(int photoShoppingcartIndex)
        {
            LOG.d("getIsIdPhoto()");

            boolean bIsIdPhoto = false;
            String type = null;

            try
            {
                type = (String)m_DbItemArrayList.get(photoShoppingcartIndex).get("type");
            }
            catch (Exception ex)
            {
                LOG.e("bIsIdPhoto:" + bIsIdPhoto);
            }

            LOG.i("type:" + type);

            if(type != null)
            {
                if(type.equals(GlobalPrintOption.TYPE_ID_PHOTO))bIsIdPhoto = true;
            }

            return bIsIdPhoto;
        }

        /**
         * Converts the row's stored integer flag with UtilityValueConvert; any failure in the
         * lookup or conversion gives false.
         */
        private boolean getIsAddWhiteBorder(int photoShoppingcartIndex)
        {
            LOG.d("getIsAddWhiteBorder()");

            boolean bIsAddWhiteBorder = false;

            try
            {
                int iIsWhiteBorder = (Integer) m_DbItemArrayList.get(photoShoppingcartIndex).get("isWhiteBorder");
                bIsAddWhiteBorder = m_UtilityValueConvert.ConvertIsWhiteBorderIntToGlobalValue(iIsWhiteBorder);
            }
            catch (Exception ex)
            {
                LOG.e("bIsAddWhiteBorder:" + bIsAddWhiteBorder);
            }

            return bIsAddWhiteBorder;
        }

        /**
         * Returns the row's displayMode string, or fill mode if the lookup throws. A row without
         * that key returns null, because a map lookup does not throw.
         */
        private String getDisplayMode(int photoShoppingcartIndex)
        {
            LOG.d("getDisplayMode()");

            String strDisplayMode = GlobalPrintOption.DISPLAY_MODE_FILL;

            try
            {
                strDisplayMode = (String) m_DbItemArrayList.get(photoShoppingcartIndex).get("displayMode");
            }
            catch (Exception ex)
            {
                LOG.e("displayMode:" + strDisplayMode);
            }

            return strDisplayMode;
        }

        /**
         * Renders an ID photo from the collage PNG saved under temp<rowid>. It always uses 4x6
         * paper in landscape orientation and fill mode, with no date and no border.
         */
        private Bitmap processBitmapForIdPhoto(int index)
        {
            LOG.d("processBitmapForIdPhoto()");

            TimeRecoder timeRecoder = new TimeRecoder();
            timeRecoder.start();

            Bitmap resultBm = null;

            long rowid = m_GlobalImageEditInfo.getRowid(index);

            String tempFolderPath = m_context.getExternalFilesDir(null).getAbsolutePath() + "/temp" + rowid;
            String collageFilePath = tempFolderPath + "/LIKODA_COLLAGE_FILE.png";

            Point selectPhotoSize = PhotoPaperResolution.parseSize(GlobalPrintOption.SIZE_4X6, true);

            BitmapExporter bitmapExporter = new BitmapExporter(m_context, false, false);
            bitmapExporter.setDisplayMode(GlobalPrintOption.DISPLAY_MODE_FILL);

            resultBm = bitmapExporter.getBitmap(collageFilePath, selectPhotoSize);

            // The sample size comes from the edit info recorded for this photo, not from the
            // exporter.
            inSampleSize = m_GlobalImageEditInfo.getInSampleSize(index);

            if(resultBm == null)
            {
                showAlertDialog_SomeErrorHappen(m_context.getString(R.string.outOfMemory_tryAgain));
                return resultBm;
            }

            LOG.w("upload_Bm size=" + BitmapMonitor.getBitmapSize(resultBm));

            timeRecoder.stop();
            LOG.i("ExpendTime_processBitmap = " + timeRecoder.getTotalTimeString());

            return resultBm;
        }

        /**
         * The image counts as landscape when it is wider than tall; a square image counts as
         * portrait. Example: a 4000x3000 file with a 4x6 selection is parsed as landscape 4x6. The
         * method reads the task's index field, which equals the index processBitmap received.
         */
        private Point getSelectPhotoSize(String imgPath) throws FileNotFoundException, IOException
        {
            Point photoSize = BitmapMonitor.getImageSize(imgPath);
            Point selectPhotoSize = null;

            boolean bLandscape = false;

            if(photoSize.x > photoSize.y)bLandscape = true;

            String strSelectPhotoSize = m_SelectPhotoSizeArrayList.get(index);
            selectPhotoSize = PhotoPaperResolution.parseSize(strSelectPhotoSize, bLandscape);

            LOG.i("[getSelectPhotoSize] SelectPhotoSize == " + strSelectPhotoSize);

            return selectPhotoSize;
        }

        /**
         * Scales by the global photo quality ratio; 0.5 turns 4000x3000 into 2000x1500, and the
         * source is recycled once the scaled copy exists. A ratio of exactly 1.0, or a failed
         * scale, returns the source unchanged.
         */
        private Bitmap scaleUploadBitmap(Bitmap src_bm)
        {
            float qualityRatio = m_GlobalPrintOption.getPhotoQuality();

            if(qualityRatio == 1.0f) //如果為原始大小, 就不縮圖
                return src_bm;

            //----- 縮圖大小 -----//
            int resizeWidth = (int) (src_bm.getWidth() * qualityRatio);
            int resizeHeight = (int) (src_bm.getHeight() * qualityRatio);

            //----- 產生縮圖 -----//
            Bitmap resize_bm = null;
            resize_bm = BitmapMonitor.CreateScaledBitmap(src_bm, resizeWidth, resizeHeight, true);

            //----- 確認縮圖可用後, 釋放原始大圖, 並回傳縮圖 -----//
            if(resize_bm!=null)
            {
                src_bm.recycle();
                return resize_bm;
            }

            //----- 縮圖失敗, 回傳原始大圖 -----//
            return src_bm;
        }

        /**
         * Writes the bitmap to a new .jpg file and closes the stream even if writing throws. It
         * then recycles the bitmap, records the path in the upload info and stamps the EXIF model
         * tag. Any failure flags the task cancelled and shows the save-failed warning.
         */
        private void saveBitmap(Bitmap edited_bm, int index)
        {
            TimeRecoder timeRecoder = new TimeRecoder();
            timeRecoder.start();

            String warning = m_activity.getString(R.string.warning_SaveUplodadImageFail);

            try
            {
                File tempFile = new File(createSavePath(index));
                OutputStream out = new FileOutputStream(tempFile);

                //---------- Save Bitmap ----------//
                try
                {
                    BitmapMonitor.saveBitmap(edited_bm, out);
                }
                finally
                {
                    out.close();
                }
                edited_bm.recycle();

                // getPhotoPath and the upload task later read this path back by photo index.
                m_onlinePrintUploadInfo.addSavePath(tempFile.getPath());

                //---------- Write Info2Exif ----------//
                writeInfo2Exif(tempFile.getPath());
            }
            catch (NullPointerException e)
            {
                LOG.e(e);
                isCanceled = true;
                showAlertDialog_SomeErrorHappen(warning);
            }
            catch (IllegalStateException e2)
            {
                LOG.e(e2);
                isCanceled = true;
                showAlertDialog_SomeErrorHappen(warning);
            }
            catch (IOException e2)
            {
                LOG.e(e2);
                isCanceled = true;
                showAlertDialog_SomeErrorHappen(warning);
            }

            timeRecoder.stop();
            LOG.i("ExpendTime_saveBitmap = " + timeRecoder.getTotalTimeString());
        }

        /**
         * Stores "v<versionCode>_<brand>_<model>_<device>" in the EXIF model tag, for example
         * v12_brand_model_device. Failures are only printed, and the saved file is still uploaded.
         */
        private void writeInfo2Exif(String imgPath)
        {
            try
            {
                LOG.d("[witeInfo2Exif] start");

                ExifInterface exif = new ExifInterface(imgPath);

                PackageInfo myInfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
                String strModelData = "v" + myInfo.versionCode + "_" + Build.BRAND  + "_" + Build.MODEL + "_" + Build.DEVICE;

                exif.setAttribute(ExifInterface.TAG_MODEL, strModelData);

                exif.saveAttributes();

                LOG.d("[witeInfo2Exif] end");
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * The file name is a fixed prefix, a yyyyMMddHHmmss timestamp and the 1-based index padded
         * to four digits, so index 0 ends in _IMG0001.jpg. Files saved within the same second
         * differ only by that index.
         */
        private String createSavePath(int index)
        {
            File likodaDir = createLikodaFolder();
            String strDate = TimeRecoder.getDateTimeString("yyyyMMddHHmmss");
            String fileName = "HITI" + strDate + "_IMG" + String.format(Locale.US, "%04d", index+1) + ".jpg";

            File likodaFile = new File(likodaDir, fileName);
            LOG.i("[ saveFilePath ] " + likodaFile.getPath());

            return likodaFile.getPath();
        }

        /**
         * Returns the app-specific output folder and creates that single level if it is missing;
         * returns null when external storage is not mounted.
         */
        private File createLikodaFolder()
        {
            File likodaFolder = null;

            if (isExternalStorageWritable())
            {
                String tempFolderPath = m_context.getExternalFilesDir(null).getAbsolutePath() + "/Likoda";
                likodaFolder = new File(tempFolderPath);

                if (!likodaFolder.exists())likodaFolder.mkdir(); //檔案夾不存在則建立
            }

            return likodaFolder;
        }

        /**
         * Maps the saved path of the task's current index to the current inSampleSize. The index
         * parameter is not read; getPhotoPath uses the task's field.
         */
        private void setInSampelSize(int index)
        {
            LOG.d("setInSampelSize()");
            m_onlinePrintUploadInfo.setInSampleSize(getPhotoPath(), String.valueOf(inSampleSize));
        }

        /**
         * Polls every 0.1 s until the upload info returns a non-empty path for index. An
         * IllegalAccessException from the lookup is logged and retried, so the call blocks until a
         * path exists.
         */
        private String getPhotoPath()
        {
            LOG.d("getPhotoPath()");

            String photoPath = null;

            while(photoPath==null || photoPath.equals(""))
            {
                try
                {
                    photoPath = m_onlinePrintUploadInfo.getSavePath(index);
                }
                catch (IllegalAccessException e)
                {
                    LOG.w(e.getLocalizedMessage());
                    LOG.w(e.getMessage());
                }
                sleepForAWhile(0.1);
            }

            return photoPath;
        }

        /**
         * Skips recycle when saveBitmap has already recycled the bitmap, then drops the reference
         * in either case.
         */
        private void recycleTempBitmap()
        {
            //----- 釋放記憶體 -----//
            if(edited_bm!=null)
            {
                if(!edited_bm.isRecycled())
                {
                    edited_bm.recycle();
                    LOG.d("recycle bitmap finish!");
                }

                edited_bm = null;
            }
        }
    }//CreateUploadPhotoAsyncTask

    /**
     * Starts rendering for a store-pickup run. It returns silently when there are no photos, when
     * the token, user token or album id is null, or when the run is not marked started. These
     * values come from parseGetOrderNUploadPhoto, or from restored info on resume.
     */
    private void startUploadPhotoProcedure(int createIndex, int uploadIndex)
    {
        LOG.d("startUploadPhotoProcedure(...)");

        if(m_GlobalImageEditInfo == null)return;
        if(m_GlobalImageEditInfo.getSelectAllPhotoNum() < 1)return;
        if(m_onlinePrintUploadInfo.getToken()==null)return;
        if(m_onlinePrintUploadInfo.getUserToken()==null)return;
        if(m_onlinePrintUploadInfo.getAlbumPid()==null)return;
        if(!m_onlinePrintUploadInfo.isStartUploadPhotoProcedure())return;

        LOG.i("SelectAllPhotoNum:" + m_GlobalImageEditInfo.getSelectAllPhotoNum());
        LOG.i("createPhtotIndex:" + createIndex);
        LOG.i("uploadIndex:" + uploadIndex);

        //----- 開始上傳流程 -----//
        m_createUploadPhotoAsyncTask = new CreateUploadPhotoAsyncTask(createIndex, uploadIndex);
        // The varargs value is not read by CreateUploadPhotoAsyncTask.doInBackground; both indexes
        // travel through the constructor.
        m_createUploadPhotoAsyncTask.execute(uploadIndex);
    }

    /**
     * Home-delivery variant that skips the token and album checks, because that flow stores empty
     * strings for them.
     */
    private void startUploadPhotoProcedureForPayHome(int createIndex, int uploadIndex)
    {
        LOG.d("startUploadPhotoProcedureForPayHome()");

        if(m_GlobalImageEditInfo == null)return;
        if(m_GlobalImageEditInfo.getSelectAllPhotoNum() < 1)return;
        if(!m_onlinePrintUploadInfo.isStartUploadPhotoProcedure())return;

        LOG.i("SelectAllPhotoNum:" + m_GlobalImageEditInfo.getSelectAllPhotoNum());

        //----- 開始上傳流程 -----//
        m_createUploadPhotoAsyncTask = new CreateUploadPhotoAsyncTask(createIndex, uploadIndex);
        m_createUploadPhotoAsyncTask.execute(uploadIndex);
    }



    /**
     * Uploads every saved file in index order. For each file it waits for the saved path, fetches
     * an uploadindex from the start API, sends a multipart form with the photo's cart options and
     * stores the returned photo id against the path. A failed index fetch or upload stops the run
     * with an error dialog. A full run marks the procedure finished and calls the next step on
     * MemberActivity.
     */
    private class UploadPhoto_Multipart_AsyncTask extends AsyncTask<Integer, Integer, Boolean>
    {
        private String token = null;
        private String userToken = null;
        private String albumPid = null;

        private Integer uploadIndex = 0;
        private HttpPostTool ht = null;
        private String uploadPhotoURL = null;

        private final int reUploadTimesLimit = 3;
        private int reUploadTimes = 0;
        /**
         * Separate try counter for getUploadIndex, reset for each file.
         */
        private final int reGetUploadIndexTimesLimit = 3;
        private int reGetUploadIndexTimes = 0;

        private Handler timerHandler = null;
        private Timer uploadTimer = null;
        private UploadTimerTask uploadTimerTask = null;

        private volatile boolean isCanceled = false;
        private boolean isBack = false;

        private UploadPhoto_Multipart_AsyncTask(String token, String userToken, String albumPid)
        {
            this.token = token;
            this.userToken = userToken;
            this.albumPid = albumPid;

            // Chosen once at construction; a take way other than the two constants leaves the URL
            // null.
            if(m_takeWay == TAKE_WAY_STORE)
            {
                uploadPhotoURL = ONLINE_PRINT_WEB_PATH + "/mshop/api/uploadalbumphoto";
            }
            else if(m_takeWay == TAKE_WAY_HOME)
            {
                uploadPhotoURL = UPLOAD_API_FOR_TAKEWAY_HOME;
            }

            LOG.i("uploadPhotoURL = " + uploadPhotoURL);
        }

        @Override
        protected void onPreExecute()
        {
            LOG.d("UploadPhotoAsyncTask -> onPreExecute()");

            try
            {
                String uploadString = m_context.getString(R.string.please_wait_uploadPhoto);
                // The starting hint uses the info array size as its total, while doInBackground
                // counts photos plus covers.
                String uploadStringHint = uploadString + "(0/" + m_onlinePrintUploadInfo.getInfoArraySize() + ")";

                m_TextView_photoUploadingHint.setText("\n" + uploadStringHint + "\n");
            }
            catch (Exception ex)
            {
                LOG.e(ex);
                // If the hint view is missing, the run is flagged cancelled, no timer starts and
                // doInBackground's loop does not run.
                cancel();
                return;
            }

            timerHandler = new TimerHandler();
            uploadTimerTask = new UploadTimerTask(timerHandler);

            uploadTimer = new Timer();
            uploadTimer.schedule(uploadTimerTask, 0, 1*1000); //Timer(TimerTask, DelayTime, PeriodTime)
        }

        @Override
        protected Boolean doInBackground(Integer... uploadIndex)
        {
            LOG.d("UploadPhotoAsyncTask -> doInBackground(...)");

            boolean bResult = false;

            this.uploadIndex = 0;
            if(uploadIndex!=null && uploadIndex.length==1)this.uploadIndex = uploadIndex[0];
            // Photos plus covers; for example, 10 photos and 2 covers give 12 uploads, indexes 0
            // to 11.
            int iTotalNum = m_onlinePrintUploadInfo.getPhotoNum() + m_onlinePrintUploadInfo.getCoverNum();

            // Created once per run, so every upload in this batch carries the same idata value.
            String strTimeId = m_UtilityMobileInfo.createOrderTimeId();

            while(this.uploadIndex < iTotalNum && !isCanceled)
            {
                m_onlinePrintUploadInfo.setUploadPhotoIndex(this.uploadIndex);

                // Blocks until a saved path exists for this index.
                String photoPath = getPhotoPath();
                // A null result leaves uploadIndex unchanged, so the same index is read again on
                // the next pass.
                byte[] photoData = readFileBytesFromSDCard(photoPath);

                if(photoData!=null)
                {
                    int isIdPhoto = 0;
                    String photoMatte = null;
                    String photoSize = null;

                    // 0 for covers; otherwise the number of copies chosen for this photo.
                    int photoCount = getSinglePhotoCount();
                    int photoShoppingcartIndex = -1;

                    long rowid = getRowid();

                    // Without a rowid, isIdPhoto stays 0, matte and size stay null, and
                    // photo_shoppingcart_index is sent as -1.
                    if(rowid > -1)
                    {
                        photoShoppingcartIndex = getPhotoShoppingcartIndex(rowid);
                        isIdPhoto = getIsIdPhoto(photoShoppingcartIndex);
                        photoMatte = getPhotoMatte(photoShoppingcartIndex);
                        photoSize = getPhotoSize(photoShoppingcartIndex);
                    }

                    File photoFile = new File(photoPath);
                    String fileName = photoFile.getName();
                    // Fetched before every file's upload; null means all three tries failed or the
                    // task was cancelled.
                    String uploadIndexTags = getUploadIndex();

                    if(uploadIndexTags==null) //無法取得uploadIndex
                    {
                        // Status 2 shows the get-upload-index warning. The run ends with false,
                        // and the started flag stays set.
                        publishProgress(this.uploadIndex +1, iTotalNum, 2); //UI update
                        return false;
                    }

                    String inSampleSize = getInSampleSize();
                    byte[] uploadContent =
                            createUploadByteContent(
                                    token, userToken, photoCount, this.uploadIndex, fileName,
                                    isIdPhoto, photoMatte, photoSize, photoShoppingcartIndex,
                                    uploadIndexTags, inSampleSize, strTimeId, photoData, albumPid
                            );
                    bResult = upload_a_photo(uploadContent, photoPath);

                    if(bResult)
                    {
                        //UI update
                        publishProgress(this.uploadIndex +1, iTotalNum, 0);
                    }
                    else
                    {
                        //UI update
                        publishProgress(this.uploadIndex +1, iTotalNum, 1);
                        return false;
                    }

                    // Advanced only after a successful upload.
                    this.uploadIndex++;

                    // Persists the photo id just stored, along with the index recorded at the top
                    // of this pass.
                    m_onlinePrintUploadInfo.save();

                    System.gc();
                    sleepForAWhile(0.5);    //Sleep 0.5秒
                }
            }

            // Also reached when the loop ends through a cancel, so the procedure is marked
            // finished in that case too.
            m_onlinePrintUploadInfo.setIsUploadPhotoProcedureFinish(true);
            m_onlinePrintUploadInfo.setIsStartUploadPhotoProcedure(false);
            m_onlinePrintUploadInfo.save();

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            LOG.d("UploadPhotoAsyncTask -> onProgressUpdate(...)");

            if(isCanceled)return;

            int  uploadIndex = values[0];
            int  totalNum = values[1];
            int  progress_status_code = values[2];

            if (progress_status_code == 0)
            {
                String strMsg = m_context.getString(R.string.please_wait_uploadPhoto);
                strMsg += "(" + uploadIndex + "/" + totalNum + ")";
                LOG.i(strMsg);
                m_TextView_photoUploadingHint.setText("\n" + strMsg + "\n");
            }
            else if (progress_status_code == 2)
            {
                LOG.e("getUploadIndex fail!");

                String warning = m_activity.getString(R.string.warning_GetUplodadIndexFail);
                showAlertDialog_SomeNetErrorHappen(warning);
            }
            else
            {
                LOG.e("upload fail!");

                String warning = m_activity.getString(R.string.warning_UplodadPhotoFail);
                showAlertDialog_SomeNetErrorHappen(warning);
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            LOG.d("UploadPhotoAsyncTask -> onPostExecute(...)");

            // ending() closes the dialog, stops the timer and, after cancelAndBack, leaves the
            // screen; all of this happens before the result is checked.
            ending();
            if (!isCancelled() && !isCanceled)
            {
                if (result)
                {
                    // Store pickup goes on to send the cart item details; home delivery shows the
                    // finish page URL.
                    if(m_takeWay == TAKE_WAY_STORE)
                    {
                        LOG.d("UploadPhoto TAKE_WAY_STORE ok");
                        ((MemberActivity)m_activity).uploadShoppingCartItemDetail();
                    }
                    else if(m_takeWay == TAKE_WAY_HOME)
                    {
                        LOG.d("UploadPhoto TAKE_WAY_HOME ok");

                        ((MemberActivity)m_activity).showHomeUploadSuccess(UPLOAD_TAKEWAY_HOME_FINISH_URL);
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
            // Runs only if AsyncTask.cancel(boolean) was called; the flag-based cancel methods
            // below do not call it. It prints a stack trace from a locally created exception and
            // changes no state.
            LOG.d("UploadPhotoAsyncTask -> onCancelled()");

            try
            {
                throw new IllegalAccessException("\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdn\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdI\u00ef\u00bf\u00bdsAsyncTask\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdcancel(...)\u00ef\u00bf\u00bd]\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdI\u00ef\u00bf\u00bds\u00ef\u00bf\u00bdFcancel(...)\u00ef\u00bf\u00bd\u00e1\u00a6\u00b3\u00ef\u00bf\u00bd\u00c9\u00ad\u00d4\u00a4\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd|\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdW\u00ef\u00bf\u00bd\u00d2\u00b0\u00ef\u00bf\u00bdonCancelled()\u00ef\u00bf\u00bdA\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdi\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd|\u00ef\u00bf\u00bdd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd");
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Flag-based: the loops stop at their next check, and the HTTP try in progress runs to its
         * end.
         */
        public void cancel()
        {
            LOG.d("UploadPhotoAsyncTask -> cancel()");

            isCanceled = true;
            isBack = false;
        }

        public void cancelAndBack()
        {
            LOG.d("UploadPhotoAsyncTask -> cancelAndBack()");

            isCanceled = true;
            isBack = true;
        }

        /**
         * Index of the file being uploaded, or the number of files done once the loop has ended.
         */
        public int getProgressIndex()
        {
            return uploadIndex;
        }

        /**
         * Same polling as the render task's getPhotoPath, keyed on uploadIndex.
         */
        private String getPhotoPath()
        {
            LOG.d("getPhotoPath()");

            String photoPath = null;

            while(photoPath==null || photoPath.equals(""))
            {
                try
                {
                    photoPath = m_onlinePrintUploadInfo.getSavePath(uploadIndex);
                }
                catch (IllegalAccessException e)
                {
                    LOG.w(e.getLocalizedMessage());
                    LOG.w(e.getMessage());
                }
                sleepForAWhile(0.1);
            }

            return photoPath;
        }

        //----- 取得照片張數 -----//
        private int getSinglePhotoCount()
        {
            // A non-null album id for this index marks a cover, which is sent with photo_count 0.
            // Otherwise the copy count for the index comes from the edit info. An
            // IllegalAccessException keeps the default of 1.
            LOG.d("getSinglePhotoCount()");

            int photoCount = 1;
            String strAlbumId;

            try
            {
                LOG.d("before getAlbumId(" + uploadIndex + ")");

                strAlbumId = m_onlinePrintUploadInfo.getAlbumId(uploadIndex); //檢查上傳圖片是否為單張封面圖
                LOG.i("strAlbumId = " + strAlbumId);

                if(strAlbumId!=null)
                {
                    //----- 封面, 單張圖片份數=0 -----//
                    photoCount = 0;
                    LOG.i("this pic is cover, photoCount = 0");
                }
                else
                {
                    //----- 非封面, 取得份數 -----//
                    photoCount = m_GlobalImageEditInfo.getAllCopies().get(uploadIndex);
                    LOG.i("this pic is not cover, photoCount = " + photoCount);
                }
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                LOG.e(e);
            }
            return photoCount;
        }

        private long getRowid()
        {
            LOG.d("getRowid()");

            long rowid = -1;

            try
            {
                rowid = m_GlobalImageEditInfo.getRowid(uploadIndex);
            }
            catch (Exception ex)
            {
                LOG.e("rowid:" + rowid);
            }

            return rowid;
        }

        private int getPhotoShoppingcartIndex(long rowid)
        {
            LOG.d("getPhotoShoppingcartIndex()");

            int photoShoppingcartIndex = -1;

            try
            {
                photoShoppingcartIndex = m_GlobalImageEditInfo.getRowidList().indexOf(rowid);
            }
            catch (Exception ex)
            {
                LOG.e("photoShoppingcartIndex:" + photoShoppingcartIndex);
            }

            return photoShoppingcartIndex;
        }

        /**
         * Returns the converted texture code as a string. If the conversion throws, the raw
         * texture text is returned; if the row lookup throws, null is returned.
         */
        private String getPhotoMatte(int photoShoppingcartIndex)
        {
            LOG.d("getPhotoMatte()");

            String photoMatte = null;

            try
            {
                photoMatte = (String) m_DbItemArrayList.get(photoShoppingcartIndex).get("texture");
                photoMatte = String.valueOf(m_UtilityValueConvert.ConvertTextureStringToGlobalValue(photoMatte));
            }
            catch (Exception ex)
            {
                LOG.e("photoMatte:" + photoMatte);
            }

            return photoMatte;
        }

        /**
         * Returns the row's size converted to its code. If the conversion throws, the raw size
         * string is returned; if the row lookup throws, null is returned.
         */
        private String getPhotoSize(int photoShoppingcartIndex)
        {
            LOG.d("getPhotoSize()");

            String photoSize = null;

            try
            {
                photoSize = (String)m_DbItemArrayList.get(photoShoppingcartIndex).get("size");
                photoSize = m_UtilityValueConvert.ConvertSizeGlobalValueToCode(photoSize);
            }
            catch (Exception ex)
            {
                LOG.e("photoSize:" + photoSize);
            }

            return photoSize;
        }

        /**
         * Integer form of the ID-photo flag, 1 or 0, as sent in the id_photo field.
         */
        private int getIsIdPhoto(int photoShoppingcartIndex)
        {
            LOG.d("getIsIdPhoto()");

            int isIdPhoto = 0;
            String type = null;

            try
            {
                type = (String)m_DbItemArrayList.get(photoShoppingcartIndex).get("type");
            }
            catch (Exception ex)
            {
                LOG.e("idPhoto:" + isIdPhoto);
            }

            LOG.i("type:" + type);

            if(type != null)
            {
                if(type.equals(GlobalPrintOption.TYPE_ID_PHOTO))isIdPhoto = 1;
            }

            return isIdPhoto;
        }

        /**
         * Returns the sample size stored for this index's path as text, or "1" when none is stored
         * or the lookup throws.
         */
        private String getInSampleSize()
        {
            String strInSampleSize = null;

            try
            {
                strInSampleSize = m_onlinePrintUploadInfo.getInSampleSize(uploadIndex);
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }

            if(strInSampleSize==null)strInSampleSize = "1";

            return strInSampleSize;
        }

        /**
         * Reads the whole file one byte at a time through the buffered stream into a buffer that
         * starts at 1 KB and grows. Returns null if the file cannot be opened or read.
         */
        private byte[] readFileBytesFromSDCard(String filePath)
        {
            LOG.d("readFileBytesFromSDCard()");
            TimeRecoder timeRecoder = new TimeRecoder();
            timeRecoder.start();

            byte[] photoData = null;

            try
            {
                File photoFile = new File(filePath);
                FileInputStream fis = new FileInputStream(photoFile);
                BufferedInputStream bis = new BufferedInputStream(fis);

                try
                {
                    ByteArrayBuffer baf = new ByteArrayBuffer(1024);
                    int ch = -1;
                    while( (ch=bis.read()) != -1 )baf.append((byte)ch);

                    photoData = baf.toByteArray();
                }
                finally
                {
                    fis.close();
                    bis.close();
                }
            }
            catch (IOException e)
            {
                LOG.e(e);
            }

            timeRecoder.stop();
            LOG.i("ExpendTime_readFileBytesFromSDCard = " + timeRecoder.getTotalTimeString());

            return photoData;
        }

        /**
         * Same layout as the thumbnail body, with seven extra fields between pay_photo_index and
         * data: id_photo, photo_matte, photo_size, photo_shoppingcart_index, uploadindex,
         * in_sample_size and idata. An IOException is logged, and the partial body is returned.
         */
        private byte[] createUploadByteContent
            (
                    String token, String userToken, int photoCount, int payPhotoIndex, String fileName,
                    int idPhoto, String photoMatte, String photoSize, int photoShoppingcartIndex,
                    String uploadIndexTags, String inSampleSize, String strTimeId, byte[] photoData, String albumPid
            )
        {
            LOG.d("createUploadByteContent(...");
            TimeRecoder timeRecoder = new TimeRecoder();
            timeRecoder.start();

            String strMessage = null;
            String keyContentType = null;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try
            {
                //----- format -----//
                strMessage = "XML";
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("format", strMessage, "UTF-8"));

                //----- token -----//
                strMessage = token;
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("token", strMessage, "UTF-8"));

                //----- album_pid -----//
                strMessage = albumPid;
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("album_pid", strMessage, "UTF-8"));

                //----- userToken -----//
                strMessage = userToken;
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("user_token", strMessage, "UTF-8"));

                //----- photo_count -----//
                strMessage = String.valueOf(photoCount);
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("photo_count", strMessage, "UTF-8"));

                //----- pay_photo_index -----//
                strMessage = String.valueOf(payPhotoIndex);
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("pay_photo_index", strMessage, "UTF-8"));

                //----- id_photo -----//
                strMessage = String.valueOf(idPhoto);
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("id_photo", strMessage, "UTF-8"));

                //----- photo_matte -----//
                strMessage = photoMatte;
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("photo_matte", strMessage, "UTF-8"));

                //----- photo_size -----//
                strMessage = photoSize;
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("photo_size", strMessage, "UTF-8"));

                //----- photo_shoppingcart_index -----//
                strMessage = String.valueOf(photoShoppingcartIndex);
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("photo_shoppingcart_index", strMessage, "UTF-8"));

                //----- uploadindex -----//
                strMessage = String.valueOf(uploadIndexTags);
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("uploadindex", strMessage, "UTF-8"));

                //[inSampleSize]
                strMessage = inSampleSize;
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("in_sample_size", strMessage, "UTF-8"));


                //----- idata -----//
                strMessage = strTimeId;
                bos.write(HttpPostTool.createBoundaryContent());
                bos.write(HttpPostTool.createParamContent("idata", strMessage, "UTF-8"));

                //----- data -----//
                bos.write(HttpPostTool.createBoundaryContent());
                keyContentType = "data";
                String contentType = keyContentType;
                bos.write(HttpPostTool.createImgFileContent(contentType, fileName, photoData));

                bos.write(HttpPostTool.createEndBoundaryContent());
                bos.close();
            }
            catch (IOException e)
            {
                LOG.e(e);
            }

            timeRecoder.stop();
            LOG.i("ExpendTime_createUploadByteContent = " + timeRecoder.getTotalTimeString());

            return bos.toByteArray();
        }

        /**
         * Works like upload_a_thumbnail: up to three tries with a 2 s pause after each failure,
         * and success only on 200 or 201 with <rep stat="ok"> in the reply. The differences are
         * the cookie steps before each try and storing the photo id against photoPath in the
         * upload info.
         */
        private boolean upload_a_photo(byte[] uploadContent, String photoPath)
        {
            LOG.d("upload_a_photo()");
            LOG.i("UPLOAD_FLOW_STATE_EDITED_PHOTO");

            TimeRecoder serverTimeRecoder = new TimeRecoder();
            serverTimeRecoder.start();

            TrafficStatsRecoder trafficStatsRecoder = new TrafficStatsRecoder();
            trafficStatsRecoder.start();

            boolean bResult = false;

            reUploadTimes = 0;
            int iSleepTime = 2;
            boolean isReuploadRequired = true;

            //----- Fail, 重新上傳 -----//
            while(isReuploadRequired && !isCanceled)
            {
                //----- 到達上傳次數上限 -----//
                if(reUploadTimes >= reUploadTimesLimit)break;

                isReuploadRequired = false;

                ht = new HttpPostTool();
                ht.setURL(uploadPhotoURL);
                ht.setContentType_multipart();
                ht.setPostContent(uploadContent);

                ht.getCookies();

                //[Add Cookies]
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // This client's cookie store is only checked for a JSESSIONID entry and the
                // outcome logged; nothing from it is handed to ht.
                List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                if (!cookies.isEmpty())
                {
                    for (int i = 0; i < cookies.size(); i++)
                    {
                        if ("JSESSIONID".equals(cookies.get(i).getName()))
                        {
                            Log.e("sessionId", "JSESSIONID found");
                            break;
                        }
                    }
                }
                else
                {
                    Log.i("Caller", "-------Cookie NONE---------");
                }

                ht.setCookies(uploadPhotoURL);

                try
                {
                    ht.send();

                    int iResponseCode = ht.getResponseCode();
                    String strResponseMessage = ht.getResponseMessage();

                    LOG.i("response: \n" + iResponseCode + " " + strResponseMessage);

                    if (iResponseCode == HttpURLConnection.HTTP_OK || iResponseCode == HttpURLConnection.HTTP_CREATED)
                    {
                        InputStream inputStream = ht.getInputStream();
                        String strServerResponse = HttpPostTool.read(inputStream);
                        LOG.i("ServerResponse: " + strServerResponse);

                        if (strServerResponse.contains("<rep stat=\"ok\">"))
                        {
                            bResult = true;
                            LOG.d("!!!!!!!!!\u00ef\u00bf\u00bdW\u00ef\u00bf\u00bd\u00c7\u00a6\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd!!!!!!!!!");

                            String strPhotoId = parseMsg2GetPhotoid(strServerResponse);
                            LOG.i("strPhotoId = " + strPhotoId);

                            // The server's photo id is stored against the local file path.
                            m_onlinePrintUploadInfo.setPhotoId(photoPath, strPhotoId);
                        }
                    }
                    if (bResult)
                    {
                        bResult = true;
                        break;
                    }
                    else
                    {
                        bResult = false;

                        LOG.e("----- Upload photo FAIL! -----");
                        InputStream inputStream = ht.getErrorStream();
                        String strServerResponse = HttpPostTool.read(inputStream);
                        LOG.e("errMsg:" + strServerResponse);
                    }
                }
                catch (NullPointerException ex)
                {
                    bResult = false;
                    LOG.w(ex);
                }
                catch (IOException ex)
                {
                    bResult = false;
                    LOG.w(ex);
                }
                finally
                {
                    if (ht != null)ht.disconnect();
                }

                isReuploadRequired = true;
                reUploadTimes++;
                LOG.i("reUploadTimes = " + reUploadTimes);
                sleepForAWhile(iSleepTime);
            }

            serverTimeRecoder.stop();
            LOG.i("ExpendTime_UPLOAD = " + serverTimeRecoder.getTotalTimeString() + ", uploadSize = " + uploadContent.length/1024  + "KB");

            trafficStatsRecoder.stop();
            LOG.i("TotalRxBytes = " + trafficStatsRecoder.getTotalRxBytes() + ", TotalTxBytes = " + trafficStatsRecoder.getTotalTxBytes());

            long totalRxBps = trafficStatsRecoder.getTotalRxBytes() / serverTimeRecoder.getTotalTime() ;
            long totalTxBps = trafficStatsRecoder.getTotalTxBytes() / serverTimeRecoder.getTotalTime() ;
            LOG.i("strRxBPS:" + totalRxBps + "KB/s, strTxBPS:" + totalTxBps + "KB/s");

            return bResult;
        }

        /**
         * Posts an empty application form to the start API up to three times, pausing 1 s after
         * each failure. It returns the uploadindex attribute from a 200 or 201 reply that contains
         * <rep stat="success">, or null when every try fails or the task is cancelled.
         */
        private String getUploadIndex()
        {
            LOG.d("getUploadIndex()");

            TimeRecoder timeRecoder = new TimeRecoder();
            timeRecoder.start();

            String resultIndex = null;

            reGetUploadIndexTimes = 0;
            int iSleepTime = 1;
            boolean isReuploadRequired = true;

            //----- Fail, 重新取得 -----//
            while(isReuploadRequired && !isCanceled)
            {
                //----- 到達重試次數上限 -----//
                if(reGetUploadIndexTimes >= reGetUploadIndexTimesLimit)break;

                isReuploadRequired = false;

                ht = new HttpPostTool();

                ht.setURL(UPLOAD_API_FOR_START);
                ht.setContentType_application();
                ht.setPostContent("");

                // Cookies are attached from the upload URL only when ht has none yet.
                if(ht.getCookies()==null)
                {
                    ht.setCookies(uploadPhotoURL);
                }

                try
                {
                    ht.send();

                    int iResponseCode = ht.getResponseCode();
                    String strResponseMessage = ht.getResponseMessage();

                    LOG.i("response: \n" + iResponseCode + " " + strResponseMessage);

                    if (iResponseCode == HttpURLConnection.HTTP_OK || iResponseCode == HttpURLConnection.HTTP_CREATED)
                    {
                        InputStream inputStream = ht.getInputStream();
                        String strServerResponse = HttpPostTool.read(inputStream);
                        LOG.e("ServerResponse: " + strServerResponse);

                        if(strServerResponse.contains("<rep stat=\"success\">"))
                        {
                            LOG.d("!!!!!!!!!get Upload Index Success!!!!!!!!!");
                            String strUploadIndex = parseMsg2GetUploadIndex(strServerResponse);
                            LOG.e("strUploadIndex = " + strUploadIndex);
                            resultIndex = strUploadIndex;

                            break;
                        }
                    }

                    // Reached for a non-2xx status or a reply without the success marker; a
                    // successful try leaves through break above.
                    LOG.e("----- get Upload Index FAIL! -----");
                    InputStream inputStream = ht.getErrorStream();
                    String strServerResponse = HttpPostTool.read(inputStream);
                    LOG.e(strServerResponse);
                }
                catch (NullPointerException ex)
                {
                    LOG.w(ex);
                }
                catch (IOException ex)
                {
                    LOG.w(ex);
                }
                finally
                {
                    if (ht != null)ht.disconnect();
                }

                isReuploadRequired = true;
                reGetUploadIndexTimes++;
                LOG.i("reGetUploadIndexTimes = " + reGetUploadIndexTimes);
                sleepForAWhile(iSleepTime);
            }

            timeRecoder.stop();
            LOG.i("ExpendTime = " + timeRecoder.getTotalTimeString());

            return resultIndex;
        }

        /**
         * Shared end step for success, failure and cancel. It closes the dialog the render task
         * opened, and calls onBackPressed only after cancelAndBack.
         */
        private void ending()
        {
            LOG.d("ending()");

            uploadTimer.cancel();
            if (ht != null)ht.disconnect();

            if(m_AlertDialog_photoUploading!=null)
            {
                m_AlertDialog_photoUploading.dismiss();
            }

            if(isBack)((MemberActivity)m_activity).onBackPressed();
        }
    }




    /**
     * Compresses the bitmap at quality 100 into memory and returns the bytes; the bitmap itself is
     * not recycled here.
     */
    public byte[] readThumbnailFileBytes(Bitmap thumbnail)
    {
        TimeRecoder timeRecoder = new TimeRecoder();
        timeRecoder.start();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] photoData = bos.toByteArray();

        timeRecoder.stop();

        return photoData;
    }

    /**
     * Takes seconds as a fraction; 0.1 sleeps 100 ms. An interrupt just ends the sleep early.
     */
    private void sleepForAWhile(double time)
    {
        //time單位：秒
        try
        {
            Thread.sleep((long)(time*1000));
        }
        catch (InterruptedException e)
        { }
    }

    /**
     * Returns the value between photo_id=" and the next quote; a reply containing photo_id="4521"
     * gives 4521.
     */
    private String parseMsg2GetPhotoid(String strServerResponse)
    {
        int iStart = strServerResponse.indexOf(SERVER_RESPONSE_PHOTO_PID) + SERVER_RESPONSE_PHOTO_PID.length();
        return strServerResponse.substring(iStart, strServerResponse.indexOf("\"", iStart));
    }

    /**
     * Same extraction for uploadindex="..."; getUploadIndex uses it.
     */
    private String parseMsg2GetUploadIndex(String strServerResponse)
    {
        int iStart = strServerResponse.indexOf(SERVER_RESPONSE_UPLOAD_INDEX) + SERVER_RESPONSE_UPLOAD_INDEX.length();
        return strServerResponse.substring(iStart, strServerResponse.indexOf("\"", iStart));
    }

    /**
     * Same extraction for msg="...".
     */
    private String parseMsg2GetMsg(String strServerResponse)
    {
        int iStart = strServerResponse.indexOf(SERVER_RESPONSE_UPLOAD_MSG) + SERVER_RESPONSE_UPLOAD_MSG.length();
        return strServerResponse.substring(iStart, strServerResponse.indexOf("\"", iStart));
    }

    /**
     * Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
     */
    private boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }

        return false;
    }

    /**
     * Cancel button handler. It shows the canceling text and hides the button so it cannot fire
     * twice, then tells whichever tasks exist to stop and go back. Store-pickup runs also delete
     * the server album in the background; home-delivery runs keep it.
     */
    private void onCancelUploadForEditedPhoto(View v)
    {
        LOG.d("onCancelUploadForEditedPhoto(...)");

        m_TextView_photoUploadingHint.setText(R.string.CANCELING);
        m_Button_cancelUpload.setVisibility(View.GONE);

        if(m_createUploadPhotoAsyncTask != null)m_createUploadPhotoAsyncTask.cancelAndBack();
        if(m_uploadPhoto_multipart_AsyncTask != null)m_uploadPhoto_multipart_AsyncTask.cancelAndBack();

        if(m_takeWay == TAKE_WAY_STORE)deleteAlbum();
    }

    /**
     * Runs the delete on a new thread for each call and passes the flow state as it is now, so a
     * later setUploadFlowState does not change which album this request targets.
     */
    public void deleteAlbum()
    {
        LOG.d("deleteAlbum()");

        Thread t = new Thread(new DeleteAlbumRunnable(m_uploadFlowState));
        t.start();
    }

    /**
     * Posts a delete for either the thumbnail album or the edited-photo album, chosen by the flow
     * state. On a 200 or 201 reply containing <rep stat="ok">, it resets that flow's stored album
     * id. Failures are only logged.
     */
    private class DeleteAlbumRunnable implements Runnable
    {
        private int uploadFlowState = UPLOAD_FLOW_STATE_THUMBNAIL;

        public DeleteAlbumRunnable(int uploadFlowState)
        {
            this.uploadFlowState = uploadFlowState;
        }

        @Override
        public void run()
        {
            byte[] uploadContent = null;

            if(uploadFlowState == UPLOAD_FLOW_STATE_THUMBNAIL)
            {
                uploadContent = createDeleteThumbnailAlbumContent();
            }
            else if(uploadFlowState == UPLOAD_FLOW_STATE_EDITED_PHOTO)
            {
                uploadContent = createDeleteAlbumContent();
            }

            LOG.i("uploadFlowState:" + uploadFlowState);

            // Unlike the upload tasks, this HttpPostTool is built with the context.
            HttpPostTool ht = new HttpPostTool(m_context);

            ht.setURL(DELETE_ALBUM_API);
            ht.setContentType_application();
            ht.setPostContent(uploadContent);

            try
            {
                ht.send();

                int iResponseCode = ht.getResponseCode();

                if (iResponseCode == HttpURLConnection.HTTP_OK || iResponseCode == HttpURLConnection.HTTP_CREATED)
                {
                    InputStream inputStream = ht.getInputStream();
                    String strServerResponse = HttpPostTool.read(inputStream);

                    if(strServerResponse.contains("<rep stat=\"ok\">"))
                    {
                        if(uploadFlowState == UPLOAD_FLOW_STATE_THUMBNAIL)
                        {
                            m_onlinePrintUploadInfoForThumbnail.initTempThumbnailAlbumPid();
                        }
                        else if(uploadFlowState == UPLOAD_FLOW_STATE_EDITED_PHOTO)
                        {
                            m_onlinePrintUploadInfo.initAlbumPid();
                        }

                        LOG.i("----- Delete Album Success! -----");
                        LOG.i(strServerResponse);
                        LOG.i("uploadFlowState:" + uploadFlowState);

                        return;
                    }
                }

                InputStream inputStream = ht.getErrorStream();
                String strServerResponse = inputStream != null ? HttpPostTool.read(inputStream) : null;

                LOG.e("----- Delete Album Fail! -----");
                LOG.e(strServerResponse);
            }
            catch (IOException ex)
            {
                LOG.e(ex);
            }
            finally
            {
                ht.disconnect();
            }
        }

        /**
         * Form fields for the edited-photo album: format, token, user token and album id from the
         * main upload info.
         */
        private byte[] createDeleteAlbumContent()
        {
            //---------- 準備參數 ----------//
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("format", "XML");
            params.put("token", m_onlinePrintUploadInfo.getToken());
            params.put("user_token", m_onlinePrintUploadInfo.getUserToken());
            params.put("album_pid", m_onlinePrintUploadInfo.getAlbumPid());
            return HttpPostTool.createContent_application(params);
        }

        /**
         * The same fields taken from the thumbnail info, with its own album id.
         */
        private byte[] createDeleteThumbnailAlbumContent()
        {
            //---------- 準備參數 ----------//
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("format", "XML");
            params.put("token", m_onlinePrintUploadInfoForThumbnail.getToken());
            params.put("user_token", m_onlinePrintUploadInfoForThumbnail.getUserToken());
            params.put("album_pid", m_onlinePrintUploadInfoForThumbnail.getTempThumbnailAlbumPid());
            return HttpPostTool.createContent_application(params);
        }
    }

    /**
     * Called by the parse entry points; the value decides which album deleteAlbum removes.
     */
    public void setUploadFlowState(int uploadFlowState)
    {
        m_uploadFlowState = uploadFlowState;
    }

    /**
     * Read when a run resumes, when the upload task is built, when it finishes and when cancel is
     * pressed, so it is set before a run starts.
     */
    public void setTakeWay(int takeWay)
    {
        m_takeWay = takeWay;
    }

    /**
     * Prefixed to every log tag, giving for example "MyLog: OnlinePrintUploader".
     */
    private static final String msgTag = "MyLog: ";
    /**
     * message.what value for the timer ticks sent by UploadTimerTask.
     */
    private static final int TIMER_DISPLAY = 1;

    /**
     * An inner-class handler holds a reference to this uploader while its messages are queued; the
     * lint warning for that is suppressed.
     */
    @SuppressLint("HandlerLeak")
    private class TimerHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch(msg.what)
            {
                case TIMER_DISPLAY:

                    Bundle bundle = msg.getData();
                    long timer = bundle.getLong("TIME");
                    // Splits elapsed seconds into hours, minutes and seconds. Example: 3725 / 60 =
                    // 62, giving 1 hour; 62 % 60 = 2 minutes; 3725 % 60 = 5 seconds; shown as
                    // 01:02:05.
                    int iHours = (int)(timer/60)/60;
                    int iMinutes = (int)(timer/60)%60;
                    int iSeconds = (int)timer % 60;

                    String timeText = String.format(Locale.US, "%02d:%02d:%02d", iHours, iMinutes, iSeconds);
                    // The thumbnail task never builds the dialog, so this view may be null when
                    // its ticks arrive.
                    if(m_TextView_timer != null)m_TextView_timer.setText(timeText);

                    break;

                default:
                    break;
            }
        }
    }

    // 每秒送出一次已經過的秒數
    private class UploadTimerTask extends TimerTask
    {
        /**
         * The counter belongs to each task instance, so every run's timer starts from zero.
         */
        private long time = 0;
        private Handler handler = null;

        public UploadTimerTask(Handler handler)
        {
            this.handler = handler;
        }

        @Override
        public void run()
        {
            // Runs on the Timer thread; the count travels in a Message, so only TimerHandler on
            // the main thread touches the view.
            time++;

            Message message = new Message();
            message.what = TIMER_DISPLAY;
            Bundle bundle = new Bundle();
            bundle.putLong("TIME", time);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    } // UploadTimerTask

    /**
     * Generic network-error text; the overload below appends msg directly after it with no
     * separator.
     */
    private void showAlertDialog_SomeNetErrorHappen()
    {
        showAlertDialog_SomeErrorHappen(m_activity.getString(R.string.someInternetErrorHappen));
    }

    private void showAlertDialog_SomeNetErrorHappen(String msg)
    {
        showAlertDialog_SomeErrorHappen(m_activity.getString(R.string.someInternetErrorHappen) + msg);
    }

    /**
     * Forwards the text to MemberActivity's error handler, which lets background threads such as
     * doInBackground report errors. A failed cast or send is only logged.
     */
    private void showAlertDialog_SomeErrorHappen(String msg)
    {
        try
        {
            ((MemberActivity)m_activity).sendMessageToErrMsgHandler(msg);
        }
        catch (Exception e)
        {
            LOG.w(e);
        }
    }

    /**
     * Builds the upload dialog once, with no title, and makes it impossible to dismiss with back
     * or an outside touch, so the cancel button is the only way out. The first hint counts cart
     * rows, for example (0/5), until the render task's first progress update replaces it.
     */
    private void createAlertDialog_photoUploading()
    {
        if(m_AlertDialog_photoUploading == null)
        {
            m_AlertDialog_photoUploading = new AlertDialog.Builder(m_activity).create();
            m_AlertDialog_photoUploading.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_AlertDialog_photoUploading.setCanceledOnTouchOutside(false);
            m_AlertDialog_photoUploading.setCancelable(false);

            LayoutInflater inflater = m_activity.getLayoutInflater();
            m_View_photoUploading  = inflater.inflate(R.layout.dialog_upload_photo, null);

            m_ProgressBar_photoUploading = (ProgressBar) m_View_photoUploading.findViewById(R.id.m_ProgressBar_photoUploading);
            m_ProgressBar_photoUploading.setVisibility(View.VISIBLE);
            m_ProgressBar_photoUploading.setIndeterminate(true);

            m_TextView_timer = (TextView) m_View_photoUploading.findViewById(R.id.m_Timer_TextView);
            m_TextView_timer.setText("00:00:00");

            m_TextView_photoUploadingHint = (TextView) m_View_photoUploading.findViewById(R.id.m_TextView_photoUploadingHint);
            String strMessage = m_context.getString(R.string.please_wait_makePhoto) + "(0/" + m_DbItemArrayListSize + ")";
            m_TextView_photoUploadingHint.setText(strMessage);

            m_Button_cancelUpload = (Button) m_View_photoUploading.findViewById(R.id.m_Button_cancelUpload);
            m_Button_cancelUpload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onCancelUploadForEditedPhoto(v);
                }
            });

            m_AlertDialog_photoUploading.setView(m_View_photoUploading);
        }
    }

    /**
     * Upload page URL with the open-album status; returns the same string as
     * getPrepareUploadNoHideURL.
     */
    public String getPrepareUploadURL()
    {
        String strPayContentURL = UPLOAD_PATH + NOHIDE_ALBUM;
        LOG.i("url = " + strPayContentURL);
        return strPayContentURL;
    }

    /**
     * Upload page URL with the hidden-album status; it ends at the password segment's key, and no
     * value is appended here.
     */
    public String getPrepareUploadHideURL()
    {
        String strPayContentURL = UPLOAD_PATH + HIDE_ALBUM;
        LOG.i("url = " + strPayContentURL);
        return strPayContentURL;
    }

    public String getPrepareUploadNoHideURL()
    {
        String strPayContentURL = UPLOAD_PATH + NOHIDE_ALBUM;
        LOG.i("url = " + strPayContentURL);
        return strPayContentURL;
    }

    /**
     * Builds the pay page URL from the global print options. Example: the third size in
     * photoSizeList, matte, no border, date on, 12 photos and album 77 give
     * .../CreateOrder/1/item_type/3/is_mask/Y/is_border/N/is_addDate/Y/photo_qty/12/album_pid/77.
     */
    public String getPayContentURL()
    {
        LOG.d("getPhotoPrintInfoURL()");

        StringBuffer strPayContentURL = new StringBuffer();
        strPayContentURL.append(PAY_CONTENT_PATH);

        //----- item_type: photoSizeList 的索引 + 1 -----//
        for(int i=0; i<GlobalPrintOption.photoSizeList.length; i++)
        {
            // item_type is the 1-based position of the selected size; when no entry matches, the
            // segment is left out.
            if(m_GlobalPrintOption.getSelectPhotoSize().equals(GlobalPrintOption.photoSizeList[i]))
            {
                strPayContentURL.append("/item_type/");
                strPayContentURL.append(i+1);
                break;
            }
        }

        //----- MATTE -----//
        // is_mask: "Y" or "N"
        if(m_GlobalPrintOption.getSurfaceTexture() == 1)
        {
            // is_mask is Y only when the surface texture value is exactly 1.
            strPayContentURL.append("/is_mask/");
            strPayContentURL.append("Y");
        }
        else
        {
            strPayContentURL.append("/is_mask/");
            strPayContentURL.append("N");
        }

        //----- WHITE BORDER -----//
        if(m_GlobalPrintOption.getIsAddWhiteBorder())
        {
            strPayContentURL.append("/is_border/");
            strPayContentURL.append("Y");
        }
        else
        {
            strPayContentURL.append("/is_border/");
            strPayContentURL.append("N");
        }

        //----- ADD DATE -----//
        if(m_GlobalPrintOption.getIsAddDate())
        {
            strPayContentURL.append("/is_addDate/");
            strPayContentURL.append("Y");
        }
        else
        {
            strPayContentURL.append("/is_addDate/");
            strPayContentURL.append("N");
        }

        //----- photo_qty -----//
        strPayContentURL.append("/photo_qty/");
        strPayContentURL.append(m_GlobalImageEditInfo.getTotalNumber());

        //----- album_pid -----//
        strPayContentURL.append("/album_pid/");
        strPayContentURL.append(m_onlinePrintUploadInfo.getAlbumPid());

        return strPayContentURL.toString();
    }

    /**
     * Pay URL for album item type 4. It has the same option segments plus a query that lists each
     * cover. Covers are upload-info entries with an album id and are renumbered from 0, so covers
     * at info indexes 2 and 5 become album_info[0] and album_info[1]. Each value starts with a
     * space after the equals sign.
     */
    public String getHandMadeAlbumPayContentURL()
    {
        LOG.d("getHandMadeAlbumPayContentURL()");

        StringBuffer strPayContentURL = new StringBuffer();
        strPayContentURL.append(CUSTOM_PAY_CONTENT_PATH);

        //----- item_type -----//
        strPayContentURL.append("4");

        //----- MATTE -----//
        // is_mask: "Y" or "N"
        if(m_GlobalPrintOption.getSurfaceTexture() == 1)
        {
            strPayContentURL.append("/is_mask/");
            strPayContentURL.append("Y");
        }
        else
        {
            strPayContentURL.append("/is_mask/");
            strPayContentURL.append("N");
        }

        //----- WHITE BORDER -----//
        if(m_GlobalPrintOption.getIsAddWhiteBorder())
        {
            strPayContentURL.append("/is_border/");
            strPayContentURL.append("Y");
        }
        else
        {
            strPayContentURL.append("/is_border/");
            strPayContentURL.append("N");
        }

        //----- ADD DATE -----//
        if(m_GlobalPrintOption.getIsAddDate())
        {
            strPayContentURL.append("/is_addDate/");
            strPayContentURL.append("Y");
        }
        else
        {
            strPayContentURL.append("/is_addDate/");
            strPayContentURL.append("N");
        }

        //----- album_pid -----//
        strPayContentURL.append("/album_pid/");
        strPayContentURL.append(m_onlinePrintUploadInfo.getAlbumPid());

        //----- album_info parameter -----//
        strPayContentURL.append("?");

        int newIndex = 0;
        for(int index=0; index < m_onlinePrintUploadInfo.getInfoArraySize(); index++)
        {
            //---------- 封面 ----------//
            //----- album_type -----//
            try
            {
                // An IllegalAccessException from the lookup skips that entry; newIndex only
                // advances for entries that were written.
                if( m_onlinePrintUploadInfo.getAlbumId(index)!=null )
                {
                    String strAlbumId = fixAlbumType(m_onlinePrintUploadInfo.getAlbumId(index));
                    String strPhotoId = m_onlinePrintUploadInfo.getPhotoId(index);

                    strPayContentURL.append("album_info[" + newIndex + "][album_type]=" + " " + strAlbumId + "&");
                    strPayContentURL.append("album_info[" + newIndex + "][photo_id]=" + " " + strPhotoId + "&");
                    newIndex++;
                }
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }

        //----- browser_type -----//
        strPayContentURL.append("browser_type=app");

        LOG.i("[getHandMadeAlbumPayContentURL]return url = " + strPayContentURL.toString());
        return strPayContentURL.toString();
    }

    /**
     * Card-sticker pay URL: item type 3, the same option segments and album id, then the
     * browser_type query, with no album_info list.
     */
    public String getCardStickerPayContentURL()
    {
        LOG.d("getCardStickerPayContentURL()");

        StringBuffer strPayContentURL = new StringBuffer();
        strPayContentURL.append(CUSTOM_PAY_CONTENT_PATH);

        //----- item_type -----//
        strPayContentURL.append("3");

        //----- MATTE -----//
        // is_mask: "Y" or "N"
        if(m_GlobalPrintOption.getSurfaceTexture() == 1)
        {
            strPayContentURL.append("/is_mask/");
            strPayContentURL.append("Y");
        }
        else
        {
            strPayContentURL.append("/is_mask/");
            strPayContentURL.append("N");
        }

        //----- WHITE BORDER -----//
        if(m_GlobalPrintOption.getIsAddWhiteBorder())
        {
            strPayContentURL.append("/is_border/");
            strPayContentURL.append("Y");
        }
        else
        {
            strPayContentURL.append("/is_border/");
            strPayContentURL.append("N");
        }

        //----- ADD DATE -----//
        if(m_GlobalPrintOption.getIsAddDate())
        {
            strPayContentURL.append("/is_addDate/");
            strPayContentURL.append("Y");
        }
        else
        {
            strPayContentURL.append("/is_addDate/");
            strPayContentURL.append("N");
        }

        //----- album_pid -----//
        strPayContentURL.append("/album_pid/");
        strPayContentURL.append(m_onlinePrintUploadInfo.getAlbumPid());

        //----- browser_type -----//
        strPayContentURL.append("?browser_type=app");

        LOG.i("return url = " + strPayContentURL.toString());

        return strPayContentURL.toString();
    }

    /**
     * Swaps album type ids 1 and 3 and passes every other id through unchanged; "1" gives "3" and
     * "2" stays "2". The only caller passes ids it has already checked are non-null.
     */
    private String fixAlbumType(String albumId)
    {
        if(albumId.equals("1"))
        {
            albumId = "3";
        }
        else if(albumId.equals("3"))
        {
            albumId = "1";
        }

        return albumId;
    } // fixAlbumType

    /**
     * Reads the stored flow number from the online-print preferences; returns 0 when none is
     * stored.
     */
    public int getCurrentFlowFromPref()
    {
        SharedPreferences sp = m_context.getSharedPreferences("PREFERENCE_ONLINE_PRINT_OPTION", Context.MODE_PRIVATE);
        int iResult = sp.getInt("KEY_CURRENT_FLOW", 0); //預設為0
        LOG.d("[getCurrentFlowFromPref] iResult = " + iResult);

        return iResult;
    } // getCurrentFlowFromPref

    /**
     * Reads the card-sticker white-border flag; returns true when none is stored.
     */
    private boolean getIsWhiteBorderFromPref()
    {
        SharedPreferences sp = m_context.getSharedPreferences("PREFERENCE_CARD_STICKER_OPTION", Context.MODE_PRIVATE);
        boolean bResult = sp.getBoolean("KEY_IS_WHITE_BORDER", true); //預設為true, 代表目印白框
        LOG.d("[getIsWhiteBorderFromPref] iResult = " + bResult);

        return bResult;
    } // getIsWhiteBorderFromPref
}
