/*
 * Shows the device's image albums as a list, each with a thumbnail of its most recently added
 * photo and a photo count, and opens a gallery screen for the album the user taps. onCreate builds
 * a SimpleAdapter over m_ArrayListItem and starts PreLoadImagesFromSDCard. That task queries album
 * names and then each album's photos on a worker thread, and binds the adapter when it finishes.
 * m_ArrayListItem and m_strAlbumNameList are appended together, so a list position indexes both.
 * When launched with a shopping-cart row id, the activity saves and restores that row's settings,
 * may open a preview editor directly, and passes results from the gallery and preview screens back
 * to its caller.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evreza.debug.LogManager;
import com.evreza.image.BitmapMonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class AlbumActivity extends Activity {
    public static final int TAG_READ_EXTERN_STORAGE = 1;

    private LogManager LOG;

    /**
     * m_ArrayListItem backs the adapter with one map per album; m_strAlbumNameList holds the same
     * albums in the same order and is used for de-duplication and click lookup.
     */
    PreLoadImagesFromSDCard m_PreLoadImage = null;
    ArrayList<HashMap<String, Object>> m_ArrayListItem = null;
    LinkedList<String> m_strAlbumNameList = null;

    SimpleAdapter m_AlbumSimpleAdapter = null;
    ListView m_AlbumListView = null;

    Bitmap m_bpDefaultFolder = null;
    ImageButton m_Back_Button = null;
    Button m_NoAlbumButton = null;
    LinearLayout m_NoAlbumLinearLayout = null;
    ProgressBar m_ProgressBar = null;

    /**
     * Holds the album-name cursor from the first query; while it is non-null the task skips that
     * query, and it stays open until onDestroy closes it.
     */
    Cursor m_Cursor = null;

    /**
     * m_iItemSize is set to one fifth of the screen width in getScreenSizeByWindowManager and used
     * as the square thumbnail size.
     */
    int m_iScreenWidth = 0;
    int m_iScreenHeight = 0;
    int m_iItemSize = 0;

    private GlobalVariable m_MyGlobal = null;
    private GlobalPrintOption m_GlobalPrintOption = null;
    private ActivityActionBroadcastReceiver m_ActivityActionBroadcastReceiver = null;

    /**
     * Overwritten in onCreate from the PHOTO_TYPE extra, which then defaults to
     * JumpRequest.GENERAL_PHOTO.
     */
    private int m_PhotoType = 105;
    private int m_PrintWay = JumpRequest.CLOUD_PRINT;
    private boolean m_isGetShoppingcartEditBundle = false;
    private boolean m_isShoppingcartEditBack = false;
    /**
     * -1 means no shopping-cart row; a value above -1 selects cart-specific save and restore, the
     * back result and the request codes used when an album is tapped.
     */
    private long m_RowId = -1;

    /**
     * doInBackground fills the item maps on a worker thread, and onPostExecute attaches the
     * adapter on the UI thread only after every album has been processed.
     */
    class PreLoadImagesFromSDCard extends AsyncTask<String, String, Object> {
        private PreLoadImagesFromSDCard() {
            LOG.d("PreLoadImagesFromSDCard()");
        }

        /**
         * Asks only for the bucket display name, sorted by that name, so every image row yields a
         * name; the contains check keeps each name once and skips null names. Rows named Camera,
         * Camera, Download give two items. The cursor is returned still open for the caller to
         * keep.
         */
        private Cursor GetAlbumsAndPhotos() {
            LOG.d("PreLoadImagesFromSDCard : GetAlbumsAndPhotos()");

            String strAlbumName = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
            String[] strAlbumColumnsToReturn = {strAlbumName};

            Cursor AlbumCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, strAlbumColumnsToReturn, null, null, strAlbumName);
            int column_index = AlbumCursor.getColumnIndex(strAlbumName);

            if (AlbumCursor.moveToFirst()) {
                do {
                    String strAlbum = AlbumCursor.getString(column_index);
                    if ((strAlbum != null) && (m_strAlbumNameList.contains(strAlbum) == false)) {
                        m_strAlbumNameList.add(strAlbum);

                        HashMap<String, Object> item = new HashMap<String, Object>();
                        // Each new album starts with the default folder bitmap and no photo count
                        // until doInBackground replaces them.
                        item.put("ItemImage", m_bpDefaultFolder);
                        item.put("ItemName", strAlbum);
                        m_ArrayListItem.add(item);
                    }
                } while (AlbumCursor.moveToNext());
            }

            return AlbumCursor;
        }

        @Override
        protected Object doInBackground(String... params) {
            LOG.d("PreLoadImagesFromSDCard : doInBackground()");

            // Album names are read only on the first run; later runs reuse the items already
            // built.
            if (m_Cursor == null) {
                m_Cursor = GetAlbumsAndPhotos();
            }

            for (int iCount = 0; iCount < m_ArrayListItem.size(); iCount++) {
                HashMap<String, Object> item = m_ArrayListItem.get(iCount);
                String strAlbumName = (String) item.get("ItemName");

                // GetAlbumsAndPhotos never stores a null name, so this break only stops the loop
                // on items added some other way.
                if (strAlbumName == null)
                    break;

                // The string is passed as the selection clause, with the ? bound to the album
                // name, so the query returns only that album's images.
                String sortOrder = "bucket_display_name = ?";
                String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                try {
                    // Rows come back in ascending DATE_ADDED order, so moveToLast lands on the
                    // image added most recently.
                    Cursor imagecursor = getContentResolver().query(uri, columns, sortOrder, new String[]{strAlbumName}, MediaStore.Images.Media.DATE_ADDED);
                    int image_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);

                    // Counts every image in the album for the label; 12 rows give "12" followed by
                    // the number_image string.
                    int numRaw = imagecursor.getCount();

                    if (imagecursor.moveToLast()) {
                        String path = imagecursor.getString(image_column_index);

                        Bitmap thumbnail = null;

                        try {
                            // get() blocks until Glide has decoded a 96 by 96 center-cropped
                            // bitmap, which is allowed here because this runs off the UI thread.
                            // No disk or memory cache is used, so each run decodes the image
                            // again.
                            thumbnail = Glide.with(getApplicationContext())
                                    .load(path)
                                    .asBitmap()
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .into(96, 96)
                                    .get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A failed or empty decode falls back to the bundled default picture, so
                        // every album with at least one image gets a bitmap.
                        if (thumbnail == null) {
                            LOG.d("thumbnail = null");

                            thumbnail = BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_picture);
                        }

                        // The map is changed in place; the adapter picks it up when it is attached
                        // in onPostExecute.
                        item.put("ItemImage", thumbnail);
                        item.put("ItemPhotoNumber", Integer.toString(numRaw) + getResources().getString(R.string.number_image));
                    }

                    imagecursor.close();

                } catch (Exception e) {
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(Object object) {
            LOG.d("PreLoadImagesFromSDCard : onPostExecute()");

            // Zero items means no images with album names were found, so the empty-state layout is
            // shown instead of the list; the progress bar is hidden in both cases.
            if (m_ArrayListItem.size() > 0) {
                m_AlbumListView.setAdapter(m_AlbumSimpleAdapter);
                m_AlbumSimpleAdapter.notifyDataSetChanged();
            } else {
                m_NoAlbumLinearLayout.setVisibility(LinearLayout.VISIBLE);
            }

            m_ProgressBar.setVisibility(ProgressBar.GONE);
        }
    }

    /**
     * For a Bitmap bound to an ImageView it sets the bitmap and a square size and returns true, so
     * SimpleAdapter skips its own binding. For a TextView it only sets the width to a third of the
     * screen and returns false, so SimpleAdapter still fills in the text.
     */
    class MyViewBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            LOG.d("MyViewBinder : setViewValue()");

            // Both operands are booleans, so the non-short-circuit & gives the same result as &&.
            if ((view instanceof ImageView) & (data instanceof Bitmap)) {
                ImageView image = (ImageView) view;
                image.setImageBitmap((Bitmap) data);

                image.getLayoutParams().height = m_iItemSize;
                image.getLayoutParams().width = m_iItemSize;

                return true;
            } else if (view instanceof TextView) {
                TextView txt = (TextView) view;
                txt.setWidth(m_iScreenWidth / 3);
            }

            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLogManager();
        LOG.d("onCreate()");

        // The no-title feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_album);

        // Set Global Variable
        m_MyGlobal = new GlobalVariable(this);
        m_MyGlobal.ClearGlobalVariable();

        m_GlobalPrintOption = new GlobalPrintOption(this);

        // Initial Action broadcast receiver
        m_ActivityActionBroadcastReceiver = new ActivityActionBroadcastReceiver(this);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        m_ActivityActionBroadcastReceiver.register();

        // Set default folder bitmap
        m_bpDefaultFolder = BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_folder);

        // Create Album name list
        m_strAlbumNameList = new LinkedList<String>();

        // Order matters: LOG is already set for these logging calls, and initUIComponent creates
        // m_ArrayListItem and the adapter that the task fills and binds, so the task must start
        // after it.
        getScreenSizeByWindowManager();
        getTriggerIntentExtras();
        initUIComponent();

        // Load Album
        m_PreLoadImage = new PreLoadImagesFromSDCard();
        if (m_PreLoadImage != null) {
            m_PreLoadImage.execute("");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LOG.d("onStart()");

        m_GlobalPrintOption.restore();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.d("onResume()");

        // Settings are restored from the cart row's store when a row id was given, and otherwise
        // from the general store; onPause saves to the same place.
        if (m_RowId == -1)
            m_MyGlobal.RestoreGlobalVariable();
        else
            m_MyGlobal.RestoreGlobalVariableForShoppingCart(m_RowId);

        // Runs after the restore so that entries restored with zero copies are dropped.
        SetNoStatus();

        LOG.i("m_isGetShoppingcartEditBundle:" + m_isGetShoppingcartEditBundle);
        LOG.i("m_isShoppingcartEditBack:" + m_isShoppingcartEditBack);

        // The preview editor is opened when the caller asked for it, or when the activity has not
        // come back from a cart edit. If the preview returns CLICK_BACK with
        // SHOPPINGCART_IS_GET_BUNDLE false, onActivityResult sets the flags to false and true, so
        // this check fails and the album list stays shown.
        if (m_isGetShoppingcartEditBundle
                || (!m_isShoppingcartEditBack)) {
            getShoppingCartEditBundle();
        }
    }

    @Override
    protected void onPause() {
        LOG.d("onPause()");

        // Settings are saved before super.onPause, matching the store chosen in onResume.
        if (m_RowId == -1)
            m_MyGlobal.SaveGlobalVariable();
        else
            m_MyGlobal.SaveGlobalVariableForShoppingCart(m_RowId);

        super.onPause();
    }

    @Override
    protected void onStop() {
        LOG.d("onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LOG.d("onDestroy()");

        m_ActivityActionBroadcastReceiver.unregister();

        if (m_Cursor != null) {
            m_Cursor.close();
            m_Cursor = null;
        }

        if ((m_bpDefaultFolder != null) && (!m_bpDefaultFolder.isRecycled())) {
            m_bpDefaultFolder.recycle();
            m_bpDefaultFolder = null;
        }

        // cancel(true) interrupts the worker thread if the album scan is still running.
        m_PreLoadImage.cancel(true);

        LOG.i("onDestroy() END");

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        LOG.d("onBackPressed()");

        // When editing a cart row, or after returning from a cart edit, the caller receives
        // CLICK_BACK with the bundle flag false before the activity finishes.
        if ((m_RowId > -1)
                ||
                m_isShoppingcartEditBack) {
            Intent intent = new Intent();
            intent.putExtra("SELECT_PRINT_CHECK", JumpRequest.CLICK_BACK);
            intent.putExtra("SHOPPINGCART_IS_GET_BUNDLE", false);
            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LOG.d("onActivityResult()");

        SetNoStatus();

        // For SELECT_ALBUM_JUMP_REQUEST, the gallery's SELECT_PRINT_CHECK is passed on
        // (CANCEL_PRINT if it is missing) and this activity finishes, so both screens close
        // together.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case JumpRequest.SELECT_ALBUM_JUMP_REQUEST:
                    int Select_Print_Check = intent.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("SELECT_PRINT_CHECK", Select_Print_Check);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                case JumpRequest.SHOPPINGCART_PHOTO_GENERAL_PREVIEW_REQUEST:
                case JumpRequest.SHOPPINGCART_PHOTO_ID_PREVIEW_REQUEST:
                    Select_Print_Check = intent.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);

                    Intent intent2 = new Intent();

                    // ADD_TO_SHOPPING_CART and CANCEL_PRINT are passed to the caller and end this
                    // screen. CLICK_BACK keeps it open and sets the flags that the following
                    // onResume reads.
                    if ((Select_Print_Check == JumpRequest.ADD_TO_SHOPPING_CART)
                            ||
                            (Select_Print_Check == JumpRequest.CANCEL_PRINT)) {
                        intent2.putExtra("SELECT_PRINT_CHECK", Select_Print_Check);

                        setResult(RESULT_OK, intent2);
                        finish();
                    } else if (Select_Print_Check == JumpRequest.CLICK_BACK) {
                        m_isGetShoppingcartEditBundle = intent.getBooleanExtra("SHOPPINGCART_IS_GET_BUNDLE", false);
                        m_isShoppingcartEditBack = true;
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void initLogManager() {
        // The debug level is parsed from a string resource, so a value that is not a number throws
        // NumberFormatException during onCreate.
        int DEBUG_MODE = Integer.parseInt(getString(R.string.AlbumActivity_DEBUG_LOG));
        String TAG = getClass().getSimpleName();
        LOG = new LogManager(DEBUG_MODE, "MyLog: " + TAG);
    }

    private void initUIComponent() {
        // Initial back button
        m_Back_Button = (ImageButton) findViewById(R.id.m_Back_Button);
        m_Back_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Initial Progress bar
        m_ProgressBar = (ProgressBar) findViewById(R.id.loadThumbnailProgressBar);
        m_ProgressBar.setVisibility(ProgressBar.VISIBLE);
        m_ProgressBar.setIndeterminate(true);

        // Initial listview
        m_AlbumListView = (ListView) findViewById(R.id.listAlbum);
        m_AlbumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onAlbumListViewItemClicked(parent, view, position, id);
            }
        });
        // A cache color hint of 0 is transparent, so the list does not draw a solid color behind
        // its rows while scrolling.
        m_AlbumListView.setCacheColorHint(0);

        // The three keys map in order to the image view, the album name text and the photo count
        // text of item_album.
        if (m_AlbumSimpleAdapter == null) {
            m_ArrayListItem = new ArrayList<HashMap<String, Object>>();
            m_AlbumSimpleAdapter = new SimpleAdapter(
                    this, m_ArrayListItem, R.layout.item_album,
                    new String[]{"ItemImage", "ItemName", "ItemPhotoNumber"},
                    new int[]{R.id.myimageView, R.id.txtAlbumName, R.id.m_TextView});

            m_AlbumSimpleAdapter.setViewBinder(new MyViewBinder());
        }

        m_NoAlbumLinearLayout = (LinearLayout) findViewById(R.id.m_NoAlbum_LinearLayout);

        m_NoAlbumButton = (Button) findViewById(R.id.m_NoAlbum_Button);
        m_NoAlbumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void getScreenSizeByWindowManager() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        m_iScreenWidth = metrics.widthPixels;
        m_iScreenHeight = metrics.heightPixels;
        // For a screen 1080 pixels wide, thumbnails are 216 pixels square and album name text is
        // 360 pixels wide.
        m_iItemSize = m_iScreenWidth / 5;
        LOG.i("ScreenSize: w = " + m_iScreenWidth + ", h = " + m_iScreenHeight);
    }

    private void getTriggerIntentExtras() {
        LOG.d("getTriggerIntentExtras()");

        Intent intent = getIntent();
        m_PhotoType = intent.getIntExtra("PHOTO_TYPE", JumpRequest.GENERAL_PHOTO);
        m_PrintWay = intent.getIntExtra("PRINT_WAY", JumpRequest.CLOUD_PRINT);
        //Shoppingcart
        m_isGetShoppingcartEditBundle = intent.getBooleanExtra("SHOPPINGCART_IS_GET_BUNDLE", false);

        // getExtras returns null when the intent has no extras; m_RowId then stays -1 and the
        // edit-back flag stays false.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            m_isShoppingcartEditBack = bundle.getBoolean("SHOPPINGCART_EDIT_BACK", false);
            m_RowId = bundle.getLong("_id", -1);
        }
        LOG.i("m_RowId:" + m_RowId);
    }

    public void onAlbumListViewItemClicked(AdapterView<?> parent, View view, int position,
                                           long id) {
        LOG.d("onAlbumListViewItemClicked()");

        Intent intent = new Intent(getApplicationContext(), GalleryActivity.class);
        intent.putExtra("PHOTO_TYPE", m_PhotoType);
        intent.putExtra("PRINT_WAY", m_PrintWay);

        Bundle bundle = new Bundle();
        // Names and adapter items are appended together in GetAlbumsAndPhotos, so the clicked
        // row's position picks its own album name.
        bundle.putString("AlbumName", m_strAlbumNameList.get(position));
        LOG.i("AlbumName", m_strAlbumNameList.get(position));

        // With a cart row, request code 124 is used for general photos and 125 for ID photos; any
        // other photo type starts nothing.
        if (m_RowId > -1) {
            bundle.putLong("_id", m_RowId);
            intent.putExtras(bundle);
            if (m_PhotoType == JumpRequest.GENERAL_PHOTO)
                startActivityForResult(intent, 124);
            else if (m_PhotoType == JumpRequest.ID_PHOTO)
                startActivityForResult(intent, 125);
        } else {
            intent.putExtras(bundle);
            startActivityForResult(intent, JumpRequest.SELECT_ALBUM_JUMP_REQUEST);
        }
    }

    private void SetNoStatus() {
        // Walking from the last index down means that if remove(x) shifts later entries, the lower
        // indexes still to be checked keep their positions.
        for (int x = m_MyGlobal.m_copies.size() - 1; x >= 0; x--) {
            if (m_MyGlobal.m_copies.get(x) == 0) {
                String strDeleteImg = "Delete " + m_MyGlobal.m_imageIds.get(x);
                LOG.i("SetNoStatus", strDeleteImg);
                m_MyGlobal.remove(x);
            }
        }
    }

    private void getShoppingCartEditBundle() {
        LOG.d("getShoppingCartEditBundle()");

        // m_RowId is read again from the launching intent. Nothing is launched when _id is missing
        // or -1, or when the photo type is neither GENERAL_PHOTO nor ID_PHOTO.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            m_RowId = bundle.getLong("_id", -1);
            if (m_RowId > -1) {
                Bundle bundle2 = new Bundle();
                bundle2.putLong("_id", m_RowId);
                if (m_PhotoType == JumpRequest.GENERAL_PHOTO) {
                    Intent intentToPreviewActivity = new Intent(getApplication(), PhotoGeneralPreviewEditActivity.class);
                    intentToPreviewActivity.putExtras(bundle2);
                    startActivityForResult(intentToPreviewActivity, JumpRequest.SHOPPINGCART_PHOTO_GENERAL_PREVIEW_REQUEST);
                } else if (m_PhotoType == JumpRequest.ID_PHOTO) {
                    Intent intentToPreviewActivity = new Intent(getApplication(), PhotoIdPreviewActivity.class);
                    intentToPreviewActivity.putExtras(bundle2);
                    startActivityForResult(intentToPreviewActivity, JumpRequest.SHOPPINGCART_PHOTO_ID_PREVIEW_REQUEST);
                }
            }
        }
    }
}
