/*
 * Shows the images of one media-store album in a grid and lets the user pick photos to print,
 * keeping the picks in a GlobalVariable store that is restored on resume and saved on pause. Each
 * resume clears the grid lists and starts a background query, whose rows are appended to parallel
 * id, path and 0/1 selection lists on the main thread. The grid adapter then loads 96x96
 * thumbnails one task at a time from a queue of view holders, caches them by grid position and
 * marks images whose resolution is poor for the chosen paper size. A horizontal strip, rebuilt on
 * every resume, lists the current picks from the store and has a delete button on each. Every
 * selection change must update both m_iSelection and the store lists, then call SetNoStatus to
 * refresh the title and the grid.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evreza.bitmapmanager.BitmapMonitorResult;
import com.evreza.debug.LogManager;
import com.evreza.image.BitmapMonitor;
import com.evreza.image.PhotoPaperResolution;
import com.evreza.ui.cacheadapter.CacheAdapter;
import com.evreza.ui.cacheadapter.viewholder.BaseViewHolder;
import com.evreza.ui.horizontallistview.HorizontalListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class GalleryActivity extends Activity {

    /**
     * The cell side is divided by this to size the check, quality and delete icons. Phone and
     * tablet both use 4, so a 270 px cell gets 67 px icons after integer division.
     */
    private static final int PHONE_IMAGE_REDUCTION = 4;
    private static final int TABLE_IMAGE_REDUCTION = 4;

    /**
     * Bundle keys used to save and restore the grid's parallel lists and row count when the
     * activity is recreated.
     */
    private final String BUNDLE_M_IMAGEIDS = "BUNDLE_M_IMAGEIDS";
    private final String BUNDLE_M_IMAGEPATH = "BUNDLE_M_IMAGEPATH";
    private final String BUNDLE_M_SELECTION = "BUNDLE_M_SELECTION";
    private final String BUNDLE_M_ITOTALTHUMBNAIL = "BUNDLE_M_ITOTALTHUMBNAIL";

    /**
     * Album query task; ReLoadThumbnail cancels any unfinished one and replaces it.
     */
    private LoadImagesFromSDCard m_LoadImage = null;
    /**
     * Shown for a missing file or a failed decode; both adapters compare bitmaps against it by
     * identity so that it is never recycled.
     */
    private Bitmap m_bpDefaultErrorPicture = null;
    private String m_strAlbumName = null;
    /**
     * Number of grid rows and the adapter's count; it must equal the size of m_imageIds,
     * m_imagePath and m_iSelection, which are all indexed by grid position.
     */
    private int m_iTotalThumbnail = 0;
    private ImageAdapter m_ImageAdapter = null;
    private GridView m_ImageGridView = null;
    ArrayList<String> m_imageIds = null;
    ArrayList<String> m_imagePath = null;
    /**
     * One entry per grid row: 1 when the row is picked, 0 otherwise.
     */
    ArrayList<Integer> m_iSelection = null;
    /**
     * Media ids found below print resolution; ReflashImage adds to it and ReLoadThumbnail does not
     * clear it, so marks last for the activity's life.
     */
    ArrayList<String> m_imageLawQty = null;
    /**
     * Shared pick store; its m_imageIds, m_imagePath and m_copies lists are indexed together and
     * m_iCount tracks the pick count.
     */
    private GlobalVariable m_MyGlobal = null;
    private GlobalPrintOption m_GlobalPrintOption = null;

    /**
     * Set when request 123 returns CLICK_BACK; it makes the back button report CLICK_BACK to the
     * caller.
     */
    private boolean m_isShoppingcartEditBack = false;
    /**
     * -1 means no cart row; any other value routes save, restore and clear to the cart-row
     * variants of the store and is passed to the preview as "_id".
     */
    private long m_RowId = -1;

    int m_iScreenWidth = 0;
    int m_iScreenHeight = 0;
    /**
     * A quarter of the screen width in pixels; the side of each grid cell and the height of the
     * strip.
     */
    int m_iItemSize = 0;
    private DisplayMetrics m_displayMetrics = null;
    /**
     * Screen width in dp; 600 or more selects the tablet reduction.
     */
    private float m_dpWidth = -1;
    private LogManager LOG = null;

    /* receiver */
    private ActivityActionBroadcastReceiver m_ActivityActionBroadcastReceiver = null;

    /* UI Compents */
    private TextView m_Title_TextView = null;
    private ProgressBar m_ProgressBar = null;
    private ImageButton m_Back_Button = null;
    private ImageButton m_Next_Button = null;
    private Button m_SelectAll_Button = null;
    private Button m_CancelAll_Button = null;

    /* Horizontal View System */
    static public final int HORIZONTAL_CACHE_BITMAP_SIZE = 8;
    static public final int PENDDING_SIZE = 32;
    HorizontalListView m_BorderHorizontalListView = null;
    BorderAdapter m_BorderAdapter = null;
    /**
     * Set to 15 px in CreateContainer; each strip thumbnail is the cell size minus twice this
     * value.
     */
    int m_BorderViewHorizontalSpacing = 0;
    int m_iBorderItemSizeWidth = 0;
    int m_iBorderItemSizeHeight = 0;
    /**
     * Strip position toggled by OnClickItem; 0 is the reset value.
     */
    int m_iSelectBorder = 0;
    /**
     * True when the print option type is ID photo; it limits the picks to one and sends Next to
     * the ID preview.
     */
    boolean m_onlySelectOne = false;

    /**
     * Defaults that are kept when the starting intent lacks PHOTO_TYPE or PRINT_WAY.
     */
    private int m_PhotoType = JumpRequest.GENERAL_PHOTO;
    private int m_PrintWay = JumpRequest.CLOUD_PRINT;

    /* Dialog */
    private Dialog m_LimitSelectNumberDialog = null;
    /**
     * Both dialogs are built lazily on first use and then reused; the view fields below are shared
     * by the two builders, so they refer to whichever dialog was built last.
     */
    private Dialog m_PoorQualityDialog = null;
    private View m_Dialog_View = null;
    private TextView m_DialogTitle_TextView = null;
    private TextView m_DialogMessage_TextView = null;
    private Button m_DialogNegative_Button = null;
    private Button m_DialogPositive_Button = null;

    /**
     * Grid position of the pick that raised the poor-quality dialog; the dialog's negative button
     * unpicks it.
     */
    private int m_PoorQualityIndex = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LOG must exist before any LOG call, so the logger is created first.
        initLogManager();
        LOG.d("onCreate() ---------------");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gallery);

        m_MyGlobal = new GlobalVariable(this);
        m_GlobalPrintOption = new GlobalPrintOption(this);

        // Set broadcast receiver
        m_ActivityActionBroadcastReceiver = new ActivityActionBroadcastReceiver(this);
        m_ActivityActionBroadcastReceiver.register();

        // Fresh lists ensure the fields are set even without a saved bundle; ReLoadThumbnail in
        // onResume clears them again either way.
        m_iTotalThumbnail = 0;
        m_imageIds = new ArrayList<String>();
        m_imagePath = new ArrayList<String>();
        m_iSelection = new ArrayList<Integer>();
        m_imageLawQty = new ArrayList<String>();

        if (savedInstanceState != null) {
            LOG.i("OnCreate", "Get Bundle");
            m_imageIds = savedInstanceState.getStringArrayList(BUNDLE_M_IMAGEIDS);
            m_imagePath = savedInstanceState.getStringArrayList(BUNDLE_M_IMAGEPATH);
            m_iSelection = savedInstanceState.getIntegerArrayList(BUNDLE_M_SELECTION);
            m_iTotalThumbnail = savedInstanceState.getInt(BUNDLE_M_ITOTALTHUMBNAIL);
        }
        // Decoded before any adapter is created because both adapters fall back to it.
        m_bpDefaultErrorPicture = BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_error_picture);

        // get screen size
        getScreenSizeByWindowManager();

        // get Intent extras
        getTriggerIntentExtras();

        // initialize UI Component
        initUIComponent();
    }

    @Override
    protected void onStart() {
        LOG.d("onStart()");
        super.onStart();
        // If a picked file is gone, the store matching m_RowId is cleared; the print option is
        // restored afterwards so onResume reads the current type.
        if (checkIsSomeSelectPhotoFileNotFound()) {
            if (m_RowId == -1) {
                m_MyGlobal.ClearGlobalVariable();
            } else {
                m_MyGlobal.ClearGlobalVariableForShoppingCart(m_RowId);
            }
        }

        m_GlobalPrintOption.restore();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.d("onResume()");

        // The store must be restored before the reload, because the load's onPostExecute marks
        // rows as picked by membership in m_MyGlobal.m_imageIds.
        if (m_RowId == -1) {
            m_MyGlobal.RestoreGlobalVariable();
        } else {
            m_MyGlobal.RestoreGlobalVariableForShoppingCart(m_RowId);
        }

        // The load runs in the background, so SetNoStatus below sees the grid lists still empty. It
        // checks membership before touching m_iSelection.
        ReLoadThumbnail();
        SetNoStatus();
        // The type check runs before CreateContainer; the strip adapter is rebuilt on every
        // resume, which drops the previous adapter's cache and thread.
        isOnlySelecteOne();
        CreateContainer();
    }

    @Override
    protected void onPause() {
        LOG.d("onPause()");
        // Mirrors the restore in onResume, writing to the cart row when one is being edited.
        if (m_RowId > -1) {
            m_MyGlobal.SaveGlobalVariableForShoppingCart(m_RowId);
        } else {
            m_MyGlobal.SaveGlobalVariable();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        LOG.d("onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LOG.d("onDestroy");
        // Any exception during teardown is logged and swallowed so super.onDestroy still runs.
        m_ActivityActionBroadcastReceiver.unregister();

        try {
            // Detaching the adapter stops further getView calls before the thumbnail task is
            // cancelled.
            m_ImageGridView.setAdapter(null);
            if (m_ImageAdapter != null) {
                if (m_ImageAdapter.m_ReflashThread != null) {
                    if (!m_ImageAdapter.m_ReflashThread.isCancelled()) {
                        m_ImageAdapter.m_ReflashThread.cancel(true);
                    }
                }
                m_ImageAdapter = null;
            }
            m_LoadImage.cancel(true);
        } catch (Exception e) {
            LOG.i("onDestroy Error");
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.i("onActivityResult", "GalleryActivity");

        // Results that arrive without data are ignored entirely, whatever their code.
        if (null == data) {
            LOG.i("data == null", "GalleryActivity");
            return;
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // preview screens
                case JumpRequest.PHOTO_GENERAL_PREVIEW_REQUEST:
                case JumpRequest.PHOTO_ID_PREVIEW_REQUEST:
                    // The preview's choice is forwarded to the caller unchanged, with CANCEL_PRINT
                    // when the extra is absent, and this screen closes.
                    int iIntentExtraValue = data.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("SELECT_PRINT_CHECK", iIntentExtraValue);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                case 123:
                    // For request 123, add-to-cart and cancel are forwarded and close this screen;
                    // CLICK_BACK keeps it open and sets m_isShoppingcartEditBack; any other value
                    // is ignored.
                    iIntentExtraValue = data.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);

                    if (JumpRequest.ADD_TO_SHOPPING_CART == iIntentExtraValue || JumpRequest.CANCEL_PRINT == iIntentExtraValue) {
                        Intent intent = new Intent();
                        intent.putExtra("SELECT_PRINT_CHECK", iIntentExtraValue);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if (iIntentExtraValue == JumpRequest.CLICK_BACK) {
                        m_isShoppingcartEditBack = true;

                    }
                    break;
                // pool screen
                case JumpRequest.POOL_REQUEST:
                    // The pool screen's success closes this screen with an empty OK result.
                    setResult(RESULT_OK, new Intent());
                    finish();

                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(
            Bundle outState
    ) {
        LOG.d("onSaveInstanceState");
        // Only the grid's three lists and the row count are stored here; the removes simply clear
        // any earlier values under these keys.
        outState.remove(BUNDLE_M_IMAGEIDS);
        outState.remove(BUNDLE_M_IMAGEPATH);
        outState.remove(BUNDLE_M_SELECTION);
        outState.remove(BUNDLE_M_ITOTALTHUMBNAIL);
        outState.putStringArrayList(BUNDLE_M_IMAGEIDS, m_imageIds);
        outState.putStringArrayList(BUNDLE_M_IMAGEPATH, m_imagePath);
        outState.putIntegerArrayList(BUNDLE_M_SELECTION, m_iSelection);
        outState.putInt(BUNDLE_M_ITOTALTHUMBNAIL, m_iTotalThumbnail);
    }

    public void onBackButtonClick(
            View v
    ) {
        LOG.i("onBackButtonClicked", "GalleryActivity");

        // When a cart row is being edited or an edit screen returned CLICK_BACK, the caller gets
        // CLICK_BACK; otherwise no result is set before the back press.
        if (m_RowId > -1 || m_isShoppingcartEditBack) {
            Intent intent = new Intent();
            intent.putExtra("SELECT_PRINT_CHECK", JumpRequest.CLICK_BACK);
            setResult(RESULT_OK, intent);
        }

        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        LOG.i("onBackPressed", "GalleryActivity");
        super.onBackPressed();
    }

    private void initLogManager() {
        // The log level is parsed from a string resource; a value that is not a number throws
        // NumberFormatException during onCreate.
        int iLevel = Integer.parseInt(getString(R.string.GalleryActivity_DEBUG_LOG));
        String strClassName = this.getClass().getSimpleName();
        LOG = new LogManager(iLevel, "MyLog: " + strClassName);
    }

    private void initUIComponent() {
        m_ProgressBar = (ProgressBar) findViewById(R.id.m_ProgressBar);
        m_Title_TextView = (TextView) findViewById(R.id.m_Title_TextView);

        m_Back_Button = (ImageButton) findViewById(R.id.m_Back_Button);
        m_Back_Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(
                    View v
            ) {
                onBackButtonClick(v);
            }
        });

        m_Next_Button = (ImageButton) findViewById(R.id.m_Next_Button);
        m_Next_Button.setOnClickListener(new View.OnClickListener() {

            public void onClick(
                    View v
            ) {
                onNextButtonClick(v);
            }
        });

        m_SelectAll_Button = (Button) findViewById(R.id.m_SelectAll_Button);
        m_SelectAll_Button.setOnClickListener(new View.OnClickListener() {

            public void onClick(
                    View v
            ) {
                onSelectAllButtonClick(v);
            }
        });

        m_CancelAll_Button = (Button) findViewById(R.id.m_CancelAll_Button);
        m_CancelAll_Button.setOnClickListener(new View.OnClickListener() {

            public void onClick(
                    View v
            ) {
                onCanaelAllButtonClick(v);
            }
        });

        // For ID photos the select-all and cancel-all buttons are hidden.
        if (m_PhotoType == JumpRequest.ID_PHOTO) {
            m_SelectAll_Button.setVisibility(View.INVISIBLE);
            m_CancelAll_Button.setVisibility(View.INVISIBLE);
        }

        m_ImageGridView = (GridView) findViewById(R.id.m_ImageGridView);
        // The adapter is created here but is attached to the grid only when a load finishes in
        // LoadImagesFromSDCard.onPostExecute.
        m_ImageAdapter = new ImageAdapter();
    }

    private void onNextButtonClick(
            View v
    ) {
        LOG.d("onNextButtonClick()");

        // Nothing happens when the store holds no picks.
        if (isSelectMoreThanZero()) {
            if (m_PrintWay == JumpRequest.CLOUD_PRINT) {
                Intent intent = new Intent();

                // The cart row id travels to the preview only when one is being edited.
                if (m_RowId > -1) {
                    Bundle bundle = new Bundle();

                    bundle.putLong("_id", m_RowId);
                    intent.putExtras(bundle);
                }

                // ID-photo mode opens the single-photo preview; otherwise the general preview
                // opens. Both results are handled in onActivityResult.
                if (m_onlySelectOne) {
                    intent.setClass(getApplication(), PhotoIdPreviewActivity.class);
                    startActivityForResult(intent, JumpRequest.PHOTO_ID_PREVIEW_REQUEST);
                } else {
                    intent.setClass(getApplication(), PhotoGeneralPreviewEditActivity.class);
                    startActivityForResult(intent, JumpRequest.PHOTO_GENERAL_PREVIEW_REQUEST);
                }
            } else if (m_PrintWay == JumpRequest.KIOSK_PRINT) {
                // Kiosk printing goes to the pool screen with the print way; any other print-way
                // value does nothing.
                Intent intent = new Intent(GalleryActivity.this.getApplication(), PoolActivity.class);
                intent.putExtra("PRINT_WAY", m_PrintWay);
                startActivityForResult(intent, JumpRequest.POOL_REQUEST);
            }
        }
    }

    public void onSelectAllButtonClick(
            View v
    ) {
        LOG.d("onSelectAllButtonClick()");
        // Each addSelectPhoto also runs SetNoStatus, so the title and the grid refresh once per
        // newly picked row, while the strip refreshes once at the end.
        for (int iIndex = 0; iIndex < m_iTotalThumbnail; iIndex++) {
            if (m_iSelection.get(iIndex) == 0) {
                addSelectPhoto(iIndex);
            }
        }
        m_BorderAdapter.ClearCache();
        m_BorderAdapter.notifyDataSetChanged();
    }

    public void onCanaelAllButtonClick(
            View v
    ) {
        LOG.d("onCanaelAllButtonClick()");
        // Unlike select-all, the strip is cleared and refreshed after every row that is unpicked.
        for (int iIndex = 0; iIndex < m_iTotalThumbnail; iIndex++) {
            if (m_iSelection.get(iIndex) == 1) {
                removeSelectPhoto(iIndex);
                m_BorderAdapter.ClearCache();
                m_BorderAdapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isSelectMoreThanZero() {
        LOG.d("isSelectMoreThanZero()");
        // Counts the shared store, not the grid's m_iSelection flags.
        return m_MyGlobal.getSelectPhotoNum() > 0 ? true : false;
    }

    private void getScreenSizeByWindowManager(
    ) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        m_iScreenWidth = displaymetrics.widthPixels;
        m_iScreenHeight = displaymetrics.heightPixels;
        // Example: a 1080 px wide screen gives 270 px cells.
        m_iItemSize = m_iScreenWidth / 4;
        m_displayMetrics = this.getResources().getDisplayMetrics();
        // Example: 1080 px at density 3.0 gives 360 dp, which uses the phone reduction.
        m_dpWidth = m_displayMetrics.widthPixels / m_displayMetrics.density;
        LOG.i("ScreenSize: w = " + m_iScreenWidth + ", h = " + m_iScreenHeight);
    }

    private void getTriggerIntentExtras() {
        LOG.d("getTriggerIntentExtras()");
        try {
            Intent intent = getIntent();
            m_PhotoType = intent.getIntExtra("PHOTO_TYPE", JumpRequest.GENERAL_PHOTO);
            m_PrintWay = getIntent().getIntExtra("PRINT_WAY", JumpRequest.CLOUD_PRINT);
            // AlbumName picks the media bucket to show; "_id" is the cart row, with -1 when
            // absent. A NullPointerException is printed and the defaults stay.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                m_strAlbumName = extras.getString("AlbumName");
                LOG.i("AlbumName=" + m_strAlbumName);

                m_RowId = extras.getLong("_id", -1);
            }

            LOG.i("m_RowId:" + m_RowId);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private String getSelectPhotoSize() {
        LOG.d("getSelectPhotoSize()");
        // Any selected size other than 6x8 is treated as 4x6.
        String strSelectSize = GlobalPrintOption.SIZE_4X6;
        if (m_GlobalPrintOption.getSelectPhotoSize().equals(GlobalPrintOption.SIZE_6X8)) {
            strSelectSize = GlobalPrintOption.SIZE_6X8;
        }
        return strSelectSize;
    }

    /**
     * doInBackground collects rows into the task's own lists; onPostExecute appends them to the
     * activity's lists on the main thread.
     */
    class LoadImagesFromSDCard extends AsyncTask<String, String, Object> {
        private final ArrayList<String> m_newIds = new ArrayList<String>();
        private final ArrayList<String> m_newPaths = new ArrayList<String>();

        @Override
        protected Object doInBackground(
                String... arg0
        ) {
            LOG.d("LoadImagesFromSDCard : doInBackground()");
            // The query sorts by date added ascending and the cursor is walked from last to first,
            // so the newest images come first in the grid.
            String strSortOrderKey = MediaStore.Images.Media.DATE_ADDED;
            // When the album name is null or "All", no query runs and the grid stays empty.
            if (arg0[0] != null) {
                if (!arg0[0].equals("All")) {
                    // The bucket name is bound through the "?" placeholder and must match exactly.
                    String Selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
                    String[] selectionArgs = {arg0[0]};
                    String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
                    try {
                        Cursor MyCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                proj, Selection, selectionArgs, strSortOrderKey);

                        int iDataColumn = MyCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        int iIdColumn = MyCursor.getColumnIndex(MediaStore.Images.Media._ID);
                        // moveToLast is false for an empty cursor, so an album with no images adds
                        // no rows.
                        if (MyCursor.moveToLast()) {
                            do {
                                String strThumb = MyCursor.getString(iIdColumn);
                                // Duplicate ids are skipped. The rows reach the grid lists on the
                                // main thread in onPostExecute.
                                if (!m_newIds.contains(strThumb)) {
                                    String strOriImage = MyCursor.getString(iDataColumn);
                                    m_newIds.add(strThumb);
                                    m_newPaths.add(strOriImage);
                                }
                            } while (MyCursor.moveToPrevious());
                        }
                        // Any query or cursor exception is swallowed, which leaves the grid empty.
                        MyCursor.close();
                    } catch (Exception e) {

                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(
                Object result
        ) {
            LOG.d("LoadImagesFromSDCard : onPostExecute()");
            // m_iTotalThumbnail counts only appended rows.
            for (int i = 0; i < m_newIds.size(); i++) {
                String strThumb = m_newIds.get(i);
                m_imageIds.add(strThumb);
                m_imagePath.add(m_newPaths.get(i));

                // A row starts picked when its media id is already in the restored store.
                if (m_MyGlobal.m_imageIds.contains(strThumb)) {
                    m_iSelection.add(1);
                } else {
                    m_iSelection.add(0);
                }
                m_iTotalThumbnail++;
            }
            // The adapter is attached after every finished load, and the grid scrolls back to the
            // top.
            m_ImageGridView.setSelection(0);
            m_ImageGridView.setAdapter(m_ImageAdapter);
            m_ImageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onProgressUpdate(
                String... names
        ) {

        }
    }

    public class ImageAdapter extends BaseAdapter {
        /**
         * Both limits are checked with "greater than" before adding, so the cache and the pending
         * queue each hold up to 129 entries.
         */
        public final static int CATCH_BITMAP_SIZE = 128;
        public final static int PENDDING_SIZE = 128;

        Bitmap m_bpDefaultPicture = null;
        ReflashImage m_ReflashThread = null;
        /**
         * m_IDGroup holds grid positions, not media ids; m_BitmapGroup holds the bitmap at the
         * same index.
         */
        ArrayList<Integer> m_IDGroup = null;
        ArrayList<Bitmap> m_BitmapGroup = null;
        ArrayList<ImageViewHolder> m_PenddingGroup = null;
        /**
         * Recomputed in every getView from m_dpWidth.
         */
        int m_reduction = 1;
        private LayoutInflater mInflater = (LayoutInflater) GalleryActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);

        public ImageAdapter() {
            m_bpDefaultPicture = BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_picture);
            m_IDGroup = new ArrayList<Integer>();
            m_BitmapGroup = new ArrayList<Bitmap>();
            m_PenddingGroup = new ArrayList<ImageViewHolder>();
        }

        public int getCount() {

            return m_iTotalThumbnail;
        }

        public ImageViewHolder getItem(
                int position
        ) {
            return null;
        }

        public long getItemId(
                int position
        ) {

            return position;
        }

        public View getView(
                int position, View convertView, ViewGroup parent
        ) {

            ImageViewHolder holder = null;
            View v = null;
            // A recycled view reuses its holder; new click listeners are attached on every bind.
            if (convertView == null) {
                holder = new ImageViewHolder();
                v = mInflater.inflate(R.layout.item_gallery, null);

                holder.m_Default_ImageView = (ImageView) v.findViewById(R.id.m_Default_ImageView);
                holder.m_HolderImageView = (ImageView) v.findViewById(R.id.thumbImage);
                holder.m_checkView = (ImageView) v.findViewById(R.id.checkImage);
                holder.m_qtyView = (ImageView) v.findViewById(R.id.qtyImage);

                v.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
                v = convertView;
            }

            holder.m_checkView.setOnClickListener(new View.OnClickListener() {

                public void onClick(
                        View v
                ) {
                    SelectPicture(v);
                }
            });

            holder.m_HolderImageView.setOnClickListener(new View.OnClickListener() {

                public void onClick(
                        View v
                ) {
                    SelectPicture(v);
                }
            });

            // Rebinding a recycled holder changes m_id, so a ReflashImage started for its old
            // position sees a mismatch and does not draw.
            holder.m_id = position;

            // the view ids carry the item position for SelectPicture
            holder.m_checkView.setId(position);
            holder.m_qtyView.setId(position);
            holder.m_HolderImageView.setId(position);

            holder.m_Default_ImageView.getLayoutParams().height = m_iItemSize;
            holder.m_Default_ImageView.getLayoutParams().width = m_iItemSize;
            holder.m_HolderImageView.getLayoutParams().height = m_iItemSize;
            holder.m_HolderImageView.getLayoutParams().width = m_iItemSize;

            if (m_dpWidth >= 600.0F)
                m_reduction = TABLE_IMAGE_REDUCTION;
            else
                m_reduction = PHONE_IMAGE_REDUCTION;

            holder.m_checkView.getLayoutParams().height = m_iItemSize / m_reduction;
            holder.m_checkView.getLayoutParams().width = m_iItemSize / m_reduction;

            holder.m_qtyView.getLayoutParams().height = m_iItemSize / m_reduction;
            holder.m_qtyView.getLayoutParams().width = m_iItemSize / m_reduction;

            // The check mark reflects m_iSelection for this position.
            if (m_iSelection.get(position) == 0) {
                holder.m_checkView.setVisibility(View.INVISIBLE);
            } else {
                holder.m_checkView.setVisibility(View.VISIBLE);
            }
            try {
                // The cache is looked up by position; a miss shows the default picture and queues
                // the holder for loading.
                if (!m_IDGroup.contains(holder.m_id)) {
                    // Image is not cache
                    holder.m_HolderImageView.setImageBitmap(m_bpDefaultPicture);
                    PenddingReflash(holder);
                } else {
                    // Image is cache, but it need check qty again
                    String strId = m_imageIds.get(holder.m_id);
                    if (m_imageLawQty.contains(strId)) {
                        holder.m_qtyView.setVisibility(View.VISIBLE);
                    } else {
                        holder.m_qtyView.setVisibility(View.INVISIBLE);
                    }
                    // The bitmap is found at the same index as the position in m_IDGroup.
                    holder.m_HolderImageView.setImageBitmap(m_BitmapGroup.get(m_IDGroup.indexOf(holder.m_id)));
                }
            } catch (Exception e) {
                LOG.i("Error", "ReflashImage");
                e.printStackTrace();
            }

            return v;
        }

        void PenddingReflash(
                ImageViewHolder holder
        ) {
            LOG.d("PenddingReflash()");
            // A holder already queued is not added twice; since its m_id was updated, the queued
            // entry loads the new position.
            if (m_PenddingGroup.contains(holder)) {
                return;
            }
            // When the queue is over its limit, the oldest holder is dropped before adding.
            if (m_PenddingGroup.size() > PENDDING_SIZE)
                m_PenddingGroup.remove(0);

            m_PenddingGroup.add(holder);
            // Only one ReflashImage runs at a time; while one is running, its onPostExecute starts
            // the next from the queue head.
            if (m_ReflashThread == null) {
                // The task starts from the queue head, not from the holder just added.
                m_ReflashThread = new ReflashImage(m_PenddingGroup.get(0).m_id, m_PenddingGroup.get(0));
                m_ReflashThread.execute();
            } else {
                if (m_ReflashThread.getStatus() == AsyncTask.Status.FINISHED) {
                    m_ReflashThread = new ReflashImage(m_PenddingGroup.get(0).m_id, m_PenddingGroup.get(0));
                    m_ReflashThread.execute();
                }
            }

            if (m_ReflashThread.getStatus() == AsyncTask.Status.RUNNING) {

            }
        }

        void SortIDGroup(
        ) {
            // Sorts the pending queue by the holders' natural order.
            Collections.sort(m_PenddingGroup);
        }

        void SelectPicture(
                View v
        ) {
            LOG.d("SelectPicture()");
            int id = v.getId();
            // Picking a row: in ID-photo mode, if the strip already has an entry, the limit dialog
            // shows and the method returns before the strip refresh.
            if (m_iSelection != null && m_iSelection.get(id) == 0) {
                int iAmount = m_BorderAdapter.getCount();
                if (m_onlySelectOne && iAmount > 0) {
                    showLimitSelectNumberAlertDialog();
                    if (m_LimitSelectNumberDialog != null) {
                        m_LimitSelectNumberDialog.show();
                    }
                    return;
                }
                addSelectPhoto(id);

                // With the online print service, a pick whose id was already marked low quality
                // raises the warning dialog; the pick stays unless its negative button is pressed.
                // Rows not yet checked by ReflashImage raise no warning.
                if (m_GlobalPrintOption.available_PrintServiceStatus()
                        && m_GlobalPrintOption.getPrintServiceStatus().equals(
                        "printService_onlinePrint")) {
                    String strId = m_imageIds.get(id);
                    if (m_imageLawQty.indexOf(strId) > -1) {
                        m_PoorQualityIndex = id;
                        showPoorPrintQualityAlertDialog();
                        if (m_PoorQualityDialog != null) {
                            m_PoorQualityDialog.show();
                        }
                    }
                }
            } else {
                // Only a row flagged 1 is unpicked.
                if (m_iSelection != null && m_iSelection.get(id) == 1) {
                    // Unselect Photo
                    removeSelectPhoto(id);
                }
            }

            // Every path that reaches here rebuilds the strip from the store.
            m_BorderAdapter.ClearCache();
            m_BorderAdapter.notifyDataSetChanged();
        }

        // Load and Reflash Image
        class ReflashImage extends AsyncTask<Object, String, Bitmap> {
            private ImageViewHolder m_holder;
            public int m_ID;
            boolean bNeedLowQty = false;
            private String m_strId;
            private String m_strPath;

            public ReflashImage(
                    int ID, ImageViewHolder holder
            ) {
                LOG.d("ReflashImage()");
                m_holder = holder;
                m_ID = ID;
                // The id and path are copied at construction, so later changes to the lists do not
                // change what is loaded.
                m_strId = m_imageIds.get(ID);
                m_strPath = m_imagePath.get(ID);
            }

            @Override
            protected Bitmap doInBackground(
                    Object... params
            ) {
                Bitmap b = null;
                // A task cancelled before it starts skips loading and returns the error picture.
                if (!isCancelled()) {
                    String imagePath = null;
                    try {
                        imagePath = m_strPath;
                        if (!new File(imagePath).exists()) {
                            b = m_bpDefaultErrorPicture;
                        } else {
                            // Glide's get blocks this background thread until a 96x96
                            // centre-cropped bitmap is ready.
                            b = Glide.with(getApplicationContext()).load(imagePath).asBitmap().centerCrop().into(96, 96).get();

                            // The full image dimensions are compared with the chosen paper size;
                            // bNeedLowQty is true when the quality is poor.
                            Point pt = BitmapMonitor.getImageSize(imagePath);
                            bNeedLowQty = !checkPrintQuality(pt);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Any failure or cancellation falls back to the shared error picture.
                if (b == null)
                    b = m_bpDefaultErrorPicture;

                return b;
            }

            @Override
            protected void onPostExecute(
                    Bitmap result
            ) {
                LOG.d("ReflashImage : onPostExecute()");
                // The result is drawn only when the holder still shows the position this task
                // loaded.
                if (m_ID == m_holder.m_id && result != null) {
                    Drawable d = m_holder.m_HolderImageView.getDrawable();
                    if (d instanceof BitmapDrawable) {
                        Bitmap oldBitmap = ((BitmapDrawable) d).getBitmap();
                        if (oldBitmap != null) {
                            // The old bitmap is recycled only when it is neither shared default,
                            // nor the new result, and this task's position is not already cached.
                            if (oldBitmap != m_bpDefaultPicture && oldBitmap != m_bpDefaultErrorPicture
                                    && oldBitmap != result) {
                                if (!m_IDGroup.contains(m_ID)) {
                                    oldBitmap.recycle();
                                    LOG.i("RecycleBitmap", "RecycleBitmap");
                                }
                            }
                        }
                    }

                    m_holder.m_HolderImageView.setImageBitmap(result);

                    String strId = null;
                    // The reload rebuilds m_imageIds on the main thread, so the mark applies only
                    // while m_ID still holds the id this task was started for.
                    if (m_ID < m_imageIds.size() && m_imageIds.get(m_ID).equals(m_strId))
                        strId = m_strId;
                    // bNeedLowQty is reset once used; images that pass hide the quality icon with
                    // GONE.
                    if (bNeedLowQty && strId != null) {
                        bNeedLowQty = false;
                        m_holder.m_qtyView.setVisibility(View.VISIBLE);
                        m_imageLawQty.add(strId);
                    } else {
                        m_holder.m_qtyView.setVisibility(View.GONE);
                    }

                    // The paired lists are trimmed from the front, first in first out, so
                    // positions and bitmaps stay aligned.
                    if (m_BitmapGroup.size() > CATCH_BITMAP_SIZE) {
                        m_BitmapGroup.remove(0);
                        m_IDGroup.remove(0);
                    }
                    m_BitmapGroup.add(result);
                    m_IDGroup.add(m_ID);
                    // A holder whose position changed stays queued, so the next task reloads it
                    // for its new position.
                    m_PenddingGroup.remove(m_holder);
                }

                // When the queue is empty, the album progress bar is hidden.
                if (m_PenddingGroup.size() > 0) {
                    m_ReflashThread = new ReflashImage(m_PenddingGroup.get(0).m_id, m_PenddingGroup.get(0));
                    m_ReflashThread.execute();
                } else {
                    LOG.i("onPostExecute", "m_PenddingGroup < 0");
                    m_ProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    public class ImageViewHolder extends BaseViewHolder {
        public ImageView m_Default_ImageView;
        public ImageView m_checkView;
        public ImageView m_qtyView;
        /**
         * Grid position currently bound to this holder, used to reject stale load results.
         */
        public int m_id;
    }

    public class BorderViewHolder extends BaseViewHolder {
        public ImageView m_DefaultImageView;
        public ImageView m_DelButton;
        public ProgressBar m_ProgressBar;
    }

    void ReLoadThumbnail() {
        LOG.d("ReLoadThumbnail()");
        try {
            if (m_LoadImage != null) {
                // A load still running is cancelled so its rows cannot be appended to the new
                // lists.
                if (m_LoadImage.getStatus() != AsyncTask.Status.FINISHED) {
                    m_LoadImage.cancel(true);
                }
                m_LoadImage = null;
            }

            LOG.i("ReLoadThumbnail", "GalleryActivity");
            // The caches are cleared along with the lists because they are keyed by grid position,
            // which changes with every reload.
            m_imageIds.clear();
            m_imagePath.clear();
            m_iSelection.clear();
            m_iTotalThumbnail = 0;
            if (m_ImageAdapter != null) {
                m_ImageAdapter.m_IDGroup.clear();
                m_ImageAdapter.m_BitmapGroup.clear();
                m_ImageAdapter.m_PenddingGroup.clear();
            }

            // The bar stays visible until the thumbnail queue empties in
            // ReflashImage.onPostExecute.
            m_ProgressBar.setVisibility(View.VISIBLE);
            m_ProgressBar.setIndeterminate(true);
            m_LoadImage = new LoadImagesFromSDCard();
            if (m_LoadImage != null) {
                m_LoadImage.execute(m_strAlbumName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void SetNoStatus() {

        // Walks the store backwards so that removing an index does not shift entries not yet
        // visited. Example: copies [1,0,0] removes index 2, then index 1, leaving only index 0.
        int iSize = m_MyGlobal.m_copies.size();
        for (int iCheckIndex = iSize - 1; iCheckIndex >= 0; iCheckIndex--) {
            if (m_MyGlobal.m_copies.get(iCheckIndex) == 0) {
                // A removed entry that is shown in the grid is unchecked too.
                if (m_imageIds != null && m_imageIds.contains(m_MyGlobal.m_imageIds.get(iCheckIndex))) {
                    Integer iIndex = m_imageIds.indexOf(m_MyGlobal.m_imageIds.get(iCheckIndex));
                    m_iSelection.set(iIndex, 0);
                    LOG.i("Reflash", "Reflash");
                }
                LOG.i("SetNoStatus", "Delete " + m_MyGlobal.m_imageIds.get(iCheckIndex));
                m_MyGlobal.remove(iCheckIndex);
            }
        }

        // The title shows the number of picks left in the store.
        String strSelectPhotoNumber = getResources().getString(R.string.selected_photo_number,
                m_MyGlobal.getSelectPhotoNum());

        m_Title_TextView.setText(strSelectPhotoNumber);

        // Refresh the grid
        if (m_ImageAdapter != null) {
            m_ImageAdapter.notifyDataSetChanged();
        }
    }

    private boolean checkIsSomeSelectPhotoFileNotFound() {
        LOG.d("checkIsSomeSelectPhotoFileNotFound()");
        boolean isSomeSelectPhotoFileNotFound = false;
        String strImagePath;
        // Stops at the first missing file and removes only that entry before the warning dialog
        // appears.
        for (int i = 0; i < m_MyGlobal.getSelectPhotoNum(); i++) {
            strImagePath = m_MyGlobal.m_imagePath.get(i);

            if (!isFileExist(strImagePath)) {
                m_MyGlobal.remove(i);
                isSomeSelectPhotoFileNotFound = true;

                break;
            }
        }
        if (isSomeSelectPhotoFileNotFound) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.WARNNING);
            builder.setMessage(R.string.someFileNotFound);
            builder.show();
        }

        return isSomeSelectPhotoFileNotFound;
    }

    private boolean isFileExist(
            String strFilePath
    ) {
        LOG.d("isFileExist()");
        boolean isFileExist = new File(strFilePath).exists();

        return isFileExist;
    }

    private boolean checkPrintQuality(
            Point photoResoultion
    ) {
        LOG.d("checkPrintQuality(...)");
        String strPrintSize = getSelectPhotoSize();
        // Runs on ReflashImage's background thread; true means the resolution is enough for the
        // chosen paper size.
        boolean isGoodQuality = !PhotoPaperResolution.isPoorQuality(strPrintSize, photoResoultion);
        return isGoodQuality;
    }

    private void addSelectPhoto(
            int iIndex
    ) {
        LOG.d("addSelectPhoto()");
        // The grid flag and the store are updated together, with one copy for the new pick.
        m_iSelection.set(iIndex, 1);
        m_MyGlobal.add(m_imageIds.get(iIndex), m_imagePath.get(iIndex), 1);
        SetNoStatus();
    }

    private void removeSelectPhoto(
            int iIndex
    ) {
        LOG.d("removeSelectPhoto()");
        LOG.i("index:" + iIndex);
        m_iSelection.set(iIndex, 0);
        // The copies entry is removed by the id's index before the id itself is removed, because
        // the lookup needs the id still in the list; id and path are then removed by value.
        m_MyGlobal.m_iCount--;
        m_MyGlobal.m_copies.remove(m_MyGlobal.m_imageIds.indexOf(m_imageIds.get(iIndex)));
        m_MyGlobal.m_imageIds.remove(m_imageIds.get(iIndex));
        m_MyGlobal.m_imagePath.remove(m_imagePath.get(iIndex));
        SetNoStatus();
    }

    private void isOnlySelecteOne() {
        LOG.d("isOnlySelecteOne()");
        // Reads the type from the print option restored in onStart.
        if (m_GlobalPrintOption.getSelectPhotoType().equals(GlobalPrintOption.TYPE_ID_PHOTO)) {
            m_onlySelectOne = true;
        } else {
            m_onlySelectOne = false;
        }
    }

    /**
     * Rebuilds the strip adapter from scratch; it is synchronized on the activity.
     */
    synchronized boolean CreateContainer(
    ) {
        LOG.d("CreateContainer()");
        m_BorderViewHorizontalSpacing = 15;
        // Example: a 270 px cell with 15 px spacing gives 240 px strip thumbnails.
        m_iBorderItemSizeWidth = m_iItemSize - m_BorderViewHorizontalSpacing * 2;
        m_iBorderItemSizeHeight = m_iItemSize - m_BorderViewHorizontalSpacing * 2;

        if (m_BorderHorizontalListView == null) {
            m_BorderHorizontalListView = (HorizontalListView) findViewById(R.id.m_BorderHorizontalListView);
            m_BorderHorizontalListView.setVisibility(View.VISIBLE);
        }

        // The previous adapter's loading is stopped and its cache cleared before it is replaced.
        if (m_BorderAdapter != null) {
            m_BorderHorizontalListView.setAdapter(null);
            m_BorderAdapter.StopReflashThumbnail();
            m_BorderAdapter.ClearCache();
            m_BorderAdapter = null;
        }

        m_BorderAdapter = new BorderAdapter(this, m_BorderHorizontalListView, HORIZONTAL_CACHE_BITMAP_SIZE,
                PENDDING_SIZE);
        m_BorderHorizontalListView.getLayoutParams().height = m_iItemSize;
        // The strip is positioned at its last entry before the adapter is attached.
        m_BorderHorizontalListView.setSelection(m_BorderAdapter.getCount() - 1);
        m_BorderHorizontalListView.setAdapter(m_BorderAdapter);
        m_BorderAdapter.notifyDataSetChanged();

        return true;
    }

    /**
     * Strip adapter over the store's picks; CacheAdapter calls these hooks to build items, load
     * thumbnails and report results.
     */
    public class BorderAdapter extends CacheAdapter {

        int m_reduction = 1;

        public BorderAdapter(Context context, AdapterView<?> view, int m_iCacheAmount, int m_iMaxPendaingSize) {
            super(context, view, m_iCacheAmount, m_iMaxPendaingSize);
        }

        public View InitItem(
                int position, View convertView, ViewGroup parent
        ) {
            BorderViewHolder holder = new BorderViewHolder();

            if (convertView == null) {
                convertView = m_Inflater.inflate(R.layout.item_border_sel, null);
                holder.m_DefaultImageView = (ImageView) convertView.findViewById(R.id.DefaultBorderImageView);
                holder.m_HolderImageView = (ImageView) convertView.findViewById(R.id.BorderImageView);
                holder.m_ProgressBar = (ProgressBar) convertView.findViewById(R.id.BorderProgressBar);
                holder.m_DelButton = (ImageView) convertView.findViewById(R.id.m_DelImageView);
                holder.m_DelButton.setVisibility(View.VISIBLE);
                // The delete button's id is the item's index into the store lists.
                holder.m_DelButton.setId(position);
                holder.m_DelButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(
                            View v
                    ) {
                        // Removes the pick at that index from every store list, unchecks its grid
                        // row when the id is shown there, then refreshes the title, the strip and
                        // the grid.
                        int iIndex = v.getId();
                        String strId = m_MyGlobal.m_imageIds.get(iIndex);
                        int iSomeIndex = m_imageIds.indexOf(strId);
                        if (iSomeIndex > -1) {
                            m_iSelection.set(iSomeIndex, 0);
                        }
                        m_MyGlobal.m_iCount--;
                        m_MyGlobal.m_copies.remove(iIndex);
                        m_MyGlobal.m_imageIds.remove(iIndex);
                        m_MyGlobal.m_imagePath.remove(iIndex);
                        SetNoStatus();
                        m_BorderAdapter.ClearCache();
                        m_BorderAdapter.notifyDataSetChanged();
                        m_ImageAdapter.notifyDataSetChanged();
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (BorderViewHolder) convertView.getTag();
                // A recycled view's delete button gets the new position so that the click removes
                // the right pick.
                holder.m_DelButton.setId(position);
            }

            // The frame is the inner thumbnail plus twice the spacing, which equals the cell size.
            holder.m_DefaultImageView.getLayoutParams().height = m_iBorderItemSizeHeight + m_BorderViewHorizontalSpacing * 2;
            holder.m_DefaultImageView.getLayoutParams().width = m_iBorderItemSizeWidth + m_BorderViewHorizontalSpacing * 2;
            holder.m_HolderImageView.getLayoutParams().height = m_iBorderItemSizeHeight;
            holder.m_HolderImageView.getLayoutParams().width = m_iBorderItemSizeWidth;

            if (m_dpWidth >= 600.0F)
                m_reduction = TABLE_IMAGE_REDUCTION;
            else
                m_reduction = PHONE_IMAGE_REDUCTION;

            holder.m_DelButton.getLayoutParams().height = m_iItemSize / m_reduction;
            holder.m_DelButton.getLayoutParams().width = m_iItemSize / m_reduction;

            // The spinner shows until a bitmap arrives.
            holder.m_ProgressBar.setVisibility(View.VISIBLE);

            return convertView;
        }

        public void GetCachePhoto(
                BaseViewHolder holder, Bitmap bp
        ) {
            BorderViewHolder mHolder = (BorderViewHolder) holder;

            // A null bitmap leaves the spinner visible.
            if (bp != null) {
                mHolder.m_ProgressBar.setVisibility(View.GONE);
            }
            mHolder.m_HolderImageView.setImageBitmap(bp);
        }

        public int GetListSize() {
            // The strip has one item per path in the store.
            return m_MyGlobal.m_imagePath.size();
        }

        public BitmapMonitorResult LoadThumbnail(
                int position
        ) {
            Bitmap b = null;
            BitmapMonitorResult result = new BitmapMonitorResult();

            try {
                String strFilePath = m_MyGlobal.m_imagePath.get(position);
                if (!new File(strFilePath).exists()) {
                    b = m_bpDefaultErrorPicture;
                } else {
                    // Disk and memory caching are turned off, so every strip load decodes the file
                    // again into a 96x96 centre crop.
                    b = Glide.with(getApplicationContext()).load(strFilePath).asBitmap().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true).into(96, 96).get();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (b == null)
                b = m_bpDefaultErrorPicture;

            result.SetBitmap(b);
            // Always reports result 0, with the error picture as the bitmap when loading failed.
            result.SetResult(0);

            return result;
        }

        public void LoadThumbnailSuccess(
                BaseViewHolder holder, Bitmap result
        ) {
            BorderViewHolder mHolder = (BorderViewHolder) holder;
            mHolder.m_ProgressBar.setVisibility(View.GONE);

            Bitmap oldBitmap = GetCurrentBmp(holder);
            mHolder.m_HolderImageView.setImageBitmap(result);

            // The replaced bitmap is recycled unless it is the result itself, the shared error
            // picture, or already recycled.
            if ((oldBitmap != null) && (oldBitmap != result) && (oldBitmap != m_bpDefaultErrorPicture) && (!oldBitmap.isRecycled())) {
                oldBitmap.recycle();
            }
        }

        public void LoadThumbnailFail(
                int position
        ) {

        }

        public void OnClickItem(
                int position
        ) {
            // Clicking the current item or position 0 resets to 0; example: selected 3, clicking 3
            // again gives 0, clicking 5 gives 5.
            if (m_iSelectBorder == position || position == 0) {
                m_iSelectBorder = 0;
            } else {
                m_iSelectBorder = position;
            }
        }

        public void ReflashBackground(
                BaseViewHolder holder
        ) {

        }

        public void ReflashCheckState(
                BaseViewHolder holder
        ) {
        }

    }

    private void showPoorPrintQualityAlertDialog() {
        LOG.d("showPoorPrintQualityAlertDialog()");
        // Built once; later calls do nothing and SelectPicture shows the existing dialog.
        if (m_PoorQualityDialog == null) {
            m_PoorQualityDialog = new Dialog(this);
            m_PoorQualityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_PoorQualityDialog.setCanceledOnTouchOutside(false);
            m_PoorQualityDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            m_Dialog_View = getLayoutInflater().inflate(R.layout.dialog_positive_negative, null);
            m_DialogTitle_TextView = (TextView) m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
            m_DialogTitle_TextView.setText(getResources().getString(R.string.poorQuality));
            m_DialogMessage_TextView = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);
            m_DialogMessage_TextView.setText(getResources().getString(R.string.poorPrintQualityHint));
            m_DialogNegative_Button = (Button) m_Dialog_View.findViewById(R.id.m_DialogNegative_Button);
            m_DialogNegative_Button.setText(getResources().getString(R.string.not_print_photo));
            m_DialogNegative_Button.setOnClickListener(new View.OnClickListener() {

                public void onClick(
                        View v
                ) {
                    m_PoorQualityDialog.dismiss();
                    // The negative button unpicks the row stored in m_PoorQualityIndex and
                    // refreshes the strip.
                    removeSelectPhoto(m_PoorQualityIndex);

                    SetNoStatus();
                    m_BorderAdapter.ClearCache();
                    m_BorderAdapter.notifyDataSetChanged();
                }
            });

            m_DialogPositive_Button = (Button) m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
            m_DialogPositive_Button.setText(getResources().getString(R.string.print_photo));
            // The positive button keeps the low-quality pick and only closes the dialog.
            m_DialogPositive_Button.setOnClickListener(new View.OnClickListener() {

                public void onClick(
                        View v
                ) {
                    m_PoorQualityDialog.dismiss();
                }
            });

            m_PoorQualityDialog.setContentView(m_Dialog_View);
        }
    }

    private void showLimitSelectNumberAlertDialog() {
        LOG.d("showLimitSelectNumberAlertDialog()");
        // Built once with a single confirm button that only closes it; SelectPicture shows it when
        // ID-photo mode already has a pick.
        if (m_LimitSelectNumberDialog == null) {
            m_LimitSelectNumberDialog = new Dialog(this);
            m_LimitSelectNumberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_LimitSelectNumberDialog.setCanceledOnTouchOutside(false);
            m_LimitSelectNumberDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            m_Dialog_View = getLayoutInflater().inflate(R.layout.dialog_positive, null);
            m_DialogTitle_TextView = (TextView) m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
            m_DialogTitle_TextView.setText(getResources().getString(R.string.reminder));
            m_DialogMessage_TextView = (TextView) m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);
            m_DialogMessage_TextView.setText(getResources().getString(R.string.limit_number_for_id_photo));
            m_DialogPositive_Button = (Button) m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
            m_DialogPositive_Button.setText(getResources().getString(R.string.CONFIRM));
            m_DialogPositive_Button.setOnClickListener(new View.OnClickListener() {

                public void onClick(
                        View v
                ) {
                    m_LimitSelectNumberDialog.dismiss();
                }
            });

            m_LimitSelectNumberDialog.setContentView(m_Dialog_View);
        }
    }

}
