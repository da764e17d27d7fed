/*
 * Runs a two-tab screen where the user reviews the chosen photos as a grid (preview) and edits
 * them one at a time (edit) before going on to a print check screen. Photo paths, copy counts,
 * edit matrices and border choices live in a GlobalImageEditInfo. That info is restored in
 * onCreate and written back from the ImageEditorView whenever the user leaves a photo. It is saved
 * in onPause, or cleared instead when leaving by back. When the selection list is non-empty, it
 * maps the edit tab's position to a real photo index, so every edit-side lookup goes through it.
 * Grid thumbnails are fetched by a chain of single AsyncTasks, while border catalogs and border
 * thumbnails are filled by two loaders whose finish listeners attach the horizontal list adapters.
 */
package com.evreza.likoda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.evreza.bitmapmanager.BitmapMonitor;
import com.evreza.bitmapmanager.BitmapMonitorResult;
import com.evreza.debug.LogManager;
import com.evreza.image.BitmapExporter;
import com.evreza.image.ImageEditorView;
import com.evreza.image.PhotoPaperResolution;
import com.evreza.ui.cacheadapter.CacheAdapter;
import com.evreza.ui.cacheadapter.viewholder.BaseViewHolder;
import com.evreza.ui.cacheadapter.viewholder.BorderViewHolder;
import com.evreza.ui.drawview.DrawViewListener;
import com.evreza.ui.drawview.garnishitem.PathLoader.BorderCatalogLoader;
import com.evreza.ui.drawview.garnishitem.PathLoader.BorderLoader;
import com.evreza.ui.drawview.garnishitem.PathLoader.LoadFinishListener;
import com.evreza.ui.drawview.garnishitem.security.GarnishSecurity;
import com.evreza.ui.drawview.garnishitem.utility.GarnishItemUtility;
import com.evreza.ui.horizontallistview.HorizontalListView;
import com.evreza.utility.FileUtility;
import com.evreza.utility.PictureInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class PhotoGeneralPreviewEditActivity extends Activity {

    /**
     * Copy-count bounds used by every add and reduce button. The maximum equals Integer.MAX_VALUE,
     * so the guarded increment can never overflow, and the minimum keeps each photo at one copy or
     * more.
     */
    private static int COPIES_MAX = Integer.MAX_VALUE;
    private static int COPIES_MIN = 1;

    // resources
    private GlobalImageEditInfo m_GlobalImageEditInfo = null;
    private GlobalPrintOption m_GlobalPrintOption = null;

    // log manager
    private LogManager LOG = null;

    // broadcast receiver
    private ActivityActionBroadcastReceiver m_ActivityActionBroadcastReceiver = null;

    // layout
    private RelativeLayout m_Preview_RelativeLayout = null;
    private RelativeLayout m_Edit_RelativeLayout = null;

    // action bar
    private ImageButton m_Preview_Button = null;
    private ImageButton m_Edit_Button = null;
    private ImageButton m_Back_Button = null;
    private ImageButton m_Next_Button = null;

    private TextView m_Title_TextView = null;

    /**
     * Set when the shopping-cart print check returns CLICK_BACK; it makes onBackPressed also hand
     * a back result to the caller.
     */
    private boolean m_isShoppingcartEditBack = false;

    // trigger intent
    private long m_RowId = -1;

    // preview,edit
    private int m_CurrentState = 1;
    /**
     * Which edit sub-panel is open: info, copy editor or border list. The toggle buttons flip
     * between one panel and info, and checkIsShowBorder forces it back to info when borders are
     * not offered.
     */
    private int m_CurrentEditState = 1;
    /**
     * Set only by onBackPressed and consumed by the next onPause, which then clears the edit info
     * instead of saving it and resets the flag.
     */
    private boolean m_isBack = false;
    private static final int CURRENT_STATE_PREVIEW = 1;
    private static final int CURRENT_STATE_EDIT = 2;

    // ====== S:Preview UI ============================================================================

    // preview UI member variable
    private GridView m_PreviewPhoto_GridView = null;
    private ImageAdapter m_ImageAdapter = null;
    private ImageButton m_PreviewAdd_Button = null;
    private ImageButton m_PreviewReduce_Button = null;
    private ImageButton m_DeletePreviewPhoto_Button = null;

    private ProgressBar m_ProgressBar = null;

    // check the index of selected photos
    private ArrayList<Integer> m_iSelectedIdxList = null;

    // thumbnail
    public static final int DEFAULT_ORG_THUMBNAIL_VIEW_SCALE = 4;
    /**
     * Cache and pending-queue sizes handed to both border adapters. ImageAdapter declares its own
     * PENDDING_SIZE of 128, which shadows this one inside that class.
     */
    public static final int HORIZONTAL_CACHE_BITMAP_SIZE = 8;
    public static final int PENDDING_SIZE = 32;
    private int m_iScreenWidth = 0;
    private int m_iScreenHeight = 0;
    /**
     * Side length of one grid cell in pixels, a quarter of the screen width, applied to the image
     * views of every preview item.
     */
    private int m_iItemSize = 0;

    // ====== E:Preview UI ============================================================================

    //UI:Display size ratio
    private double m_screenRate = 0;

    // ====== S:Edit UI ===============================================================================
    private static final int CURRENT_EDITSTATE_INFO_NUMBER = 1;
    private static final int CURRENT_EDITSTATE_UPDATE_NUMBER = 2;
    private static final int CURRENT_EDITSTATE_BORDER = 3;

    // Edit UI member variable
    private RelativeLayout m_EditImage_RelativeLayout = null;
    private RelativeLayout m_UpdateNumberLine_RelativeLayout = null;
    private RelativeLayout m_UpdateNumber_RelativeLayout = null;
    private TextView m_InfoNumber_TextView = null;
    private TextView m_InfoIndexNumber_TextView = null;
    private TextView m_EditNumber_TextView = null;
    private ImageButton m_ImageIndexBack_Button = null;
    private ImageButton m_ImageIndexNext_Button = null;
    private ImageButton m_EditReduce_Button = null;
    private ImageButton m_EditAdd_Button = null;
    private ImageButton m_EditDone_Button = null;
    private ImageButton m_UpdateNumberUI_Button = null;
    private ImageButton m_RotatePhoto_Button = null;
    private ImageButton m_ApplyBorderUI_Button = null;
    private ImageButton m_RecoveryEditPhoto_Button = null;
    private ImageButton m_DeleteSelectPhoto_Button = null;

    private ImageEditorView m_ImageEditorView = null;

    // Border
    private RelativeLayout m_BorderGroupRelativeLayout = null;
    private RelativeLayout m_BorderCatalogRelativeLayout = null;
    private RelativeLayout m_BorderListRelativeLayout = null;
    private HorizontalListView m_BorderCatalogHorizontalListView = null;
    private HorizontalListView m_BorderHorizontalListView = null;
    private BorderCatalogAdapter m_BorderCatalogAdapter = null;
    private BorderCatalogLoader m_BorderCatalogLoader = null;
    private BorderCatalogLoadFinishListener m_BorderCatalogLoadFinishListener = null;
    private BorderAdapter m_BorderAdapter = null;
    private BorderLoader m_BorderLoader = null;
    private BorderLoadFinishListener m_BorderLoadFinishListener = null;

    /**
     * Paths of the catalog thumbnails and of the border thumbnails in the open catalog, filled by
     * the two loaders. Adapter positions index straight into them, so a border id is also a
     * position in m_strBorderThumbnailPathList.
     */
    ArrayList<String> m_strBorderCatalogPathList = null;
    ArrayList<String> m_strBorderThumbnailPathList = null;

    /**
     * Two separate verifiers, one for vertical and one for horizontal borders. CreateBorderCatalog
     * picks one by the editor orientation, CreateBorder by the catalog path.
     */
    GarnishSecurity m_VBorderGarnishSecurity = new GarnishSecurity(
            PhotoGeneralPreviewEditActivity.this);
    GarnishSecurity m_HBorderGarnishSecurity = new GarnishSecurity(
            PhotoGeneralPreviewEditActivity.this);

    /**
     * Render of the current photo at paper resolution, drawn behind each border item by
     * BorderAdapter.ReflashBackground. CreateDefaultUIThumbnail replaces it and recycles the old
     * one.
     */
    Bitmap m_DefaultUIThumbnailBmp = null;

    /**
     * Index of the catalog being browsed; -1 until the first catalog load sets it to 0. A border
     * is shown as checked only when it equals m_iSelectBorderCatalog.
     */
    int m_iCurrentBorderCatalog = -1;
    int m_iBorderCatalogItemSize = 0;
    int m_BorderCatalogrViewHorizontalSpacing = 0;
    int m_BorderViewHorizontalSpacing = 0;
    int m_iSelectBorderCatalog = -1;

    private boolean m_isInEditMode = true;

    /**
     * Position in the edit sequence, from 0 to m_selectPhotoNumber - 1. When m_iSelectedIdxList is
     * non-empty it is an index into that list, not a photo index.
     */
    private int m_currentBitmapIndex = 0;
    /**
     * Count of photos being edited: the edit-temp count, or all photos when that count is zero;
     * see loadSelectPhotoNumber.
     */
    private int m_selectPhotoNumber = 0;
    private int m_iBorderItemSizeWidth = 0;
    private int m_iBorderItemSizeHeight = 0;
    /**
     * Border id chosen in the border list, -1 for none; cleared by BorderAdapter.RefreshBorder.
     */
    private int m_iSelectBorder = -1;
    private AssetManager m_AssetManager = null;

    private String MULTIPLY_MARK = "x";
    private String DIVISION_MARK = "/";

    /**
     * Orientation of the photo now in the editor and of the one before. checkImgOrtation compares
     * them, and m_isSameOrtation tells the index buttons whether the border catalog must be
     * rebuilt.
     */
    boolean m_imgOrtation = true;
    boolean m_preImgOrtation = true;
    boolean m_isSameOrtation = true;
    /**
     * Set after an edit-tab delete so the preview tab drops its position-keyed thumbnail cache,
     * whose positions no longer match the photos.
     */
    boolean m_isDeletePhoto = false;

    boolean m_isEnlarge = true;
    /**
     * Extra scale handed to ImageEditorView and used in setMarginsValue. setEditAreaSize overrides
     * the 1.1 default for some screen shapes.
     */
    private double m_dEnlargeRatio = 1.1;

    private DisplayMetrics m_displayMetrics = null;
    /**
     * Screen width in density-independent pixels, used to tell large screens (720 and up) from
     * small ones (under 600).
     */
    private float m_dpWidth = -1;

    /**
     * Read from shared preferences in getIsByChannel. Borders are offered only when this is true
     * and the paper is 4x6.
     */
    private boolean m_isByChannel = false;

    // Alert Dialog
    private int m_Type = -1;
    /**
     * Dialog kinds for showAlertDialog(int); m_Type records the last one requested.
     */
    private int BACK_DIALOG = 1;
    private int NEXT_DIALOG = 2;
    private int DELETE_PHOTO_DIALOG = 3;
    /**
     * Two lazily built dialogs reused for every showing. m_Dialog has one button and a free
     * message; m_Alert_Dialog has two buttons whose positive action is swapped per type.
     */
    private Dialog m_Dialog = null;
    private Dialog m_Alert_Dialog = null;
    private View m_Dialog_View = null;
    private TextView m_DialogTitle_TextView = null;
    private TextView m_DialogMessage_TextView = null;
    private Button m_DialogNegative_Button = null;
    private Button m_DialogPositive_Button = null;

    // ====== E:Edit UI ===============================================================================

    // Override method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The log manager must exist before any LOG call, and screen size and
        // m_GlobalPrintOption must be set before initUIComponent, because setEditAreaSize reads
        // both. The edit info must also be restored before onStart asks the grid to list the
        // photos.
        super.onCreate(savedInstanceState);

        initLogManager();
        LOG.d("onCreate()");

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set contentView
        setContentView(R.layout.activity_photo_general_preview_edit);

        // initial broadcastReceiver
        m_ActivityActionBroadcastReceiver = new ActivityActionBroadcastReceiver(this);
        m_ActivityActionBroadcastReceiver.register();

        // get screen size
        getScreenSizeByWindowManager();

        // check by channel or not
        getIsByChannel();

        // get intent from sources activity
        getTriggerIntentExtras();

        // initial GlobalPrintOption
        initGlobalPhotoPrintInfo();

        // restore
        m_GlobalImageEditInfo = new GlobalImageEditInfo(
                PhotoGeneralPreviewEditActivity.this
        );

        // An m_RowId of -1 means the plain flow; any other value is a shopping-cart row whose own
        // edit info is restored.
        if (m_RowId == -1) {
            m_GlobalImageEditInfo.restore();
        } else {
            m_GlobalImageEditInfo.restoreForShoppingCart(m_RowId);
        }

        m_AssetManager = getAssets();

        // initial Components
        initUIComponent();
    }

    /**
     * Runs after onCreate and after every return from a stopped state. The preview tab reloads the
     * whole grid, while the edit tab reruns onEditButtonClick, which reloads the bitmap that
     * onStop recycled and restarts at the first photo.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LOG.d("onStart()");

        if (m_CurrentState == CURRENT_STATE_PREVIEW) {
            // reset current UI to display preview photo
            setTitleText();
            loadThumbnail();
        } else {
            onEditButtonClick();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.d("onResume()");
    }

    /**
     * Leaving normally writes the editor state back and saves it under the plain or shopping-cart
     * key, while leaving by back discards the edit info instead. The flag is reset so that a later
     * pause after returning saves again.
     */
    @Override
    protected void onPause() {
        LOG.d("onPause()");

        if (m_isBack == false) {
            // update editInfo from m_ImageEditorView to m_globalImageEditInfo
            setCurrentEditInfoToGlobal();

            // save
            if (m_RowId == -1) {
                m_GlobalImageEditInfo.save();
            } else {
                m_GlobalImageEditInfo.saveForShoppingCart(m_RowId);
            }
        } else {
            if (m_RowId == -1) {
                m_GlobalImageEditInfo.clearEditInfo();
            } else {
                m_GlobalImageEditInfo.clearEditInfoForShoppingCart(m_RowId);
            }
            m_isBack = false;
        }

        super.onPause();
    }

    /**
     * The editor's bitmap is released on every stop, so onStart must reload it before the edit tab
     * is shown again.
     */
    @Override
    protected void onStop() {
        LOG.d("onStop()");

        // clear ImageEditorView
        m_ImageEditorView.recycle();

        super.onStop();
    }

    /**
     * Detaches the grid adapter and cancels a running thumbnail task, which by AsyncTask's
     * contract then skips onPostExecute and so does not touch views of a destroyed activity. Any
     * error here is only logged.
     */
    @Override
    protected void onDestroy() {
        LOG.d("onDestroy()");

        // un-register broadcastReceiver
        m_ActivityActionBroadcastReceiver.unregister();

        try {
            m_PreviewPhoto_GridView.setAdapter(null);
            if (m_ImageAdapter != null) {
                if (m_ImageAdapter.m_ReflashThread != null
                        && m_ImageAdapter.m_ReflashThread.isCancelled() == false) {
                    m_ImageAdapter.m_ReflashThread.cancel(true);
                }
                m_ImageAdapter = null;
            }
        } catch (Exception e) {
            LOG.i("onDestroy Error");
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Raises m_isBack before finishing so onPause clears rather than saves. In shopping-cart mode,
     * or after the cart check returned back, the caller gets an OK result saying back was pressed
     * and that no bundle should be read.
     */
    @Override
    public void onBackPressed() {
        LOG.d("onBackPressed()");

        m_isBack = true;

        if (m_RowId > -1 || m_isShoppingcartEditBack) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("SELECT_PRINT_CHECK", JumpRequest.CLICK_BACK); // 62=back
            returnIntent.putExtra("SHOPPINGCART_IS_GET_BUNDLE", false);
            setResult(Activity.RESULT_OK, returnIntent);
        }

        super.onBackPressed();
    }

    /**
     * Only OK results act. The plain print check always forwards its choice and finishes this
     * screen. The cart print check forwards and finishes only on cancel or add-to-cart; on back it
     * just remembers it, so this screen stays open for more edits. A missing extra counts as
     * CANCEL_PRINT.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LOG.d("onActivityResult()");

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case JumpRequest.PHOTO_PRINT_CHECK_REQUEST: {
                    int nSelectPrintCheck = data.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("SELECT_PRINT_CHECK", nSelectPrintCheck);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
                break;

                case JumpRequest.SHOPPINGCART_PHOTO_PRINT_CHECK_REQUEST: {
                    int nSelectPrintCheck = data.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT);
                    if (nSelectPrintCheck == JumpRequest.CANCEL_PRINT || nSelectPrintCheck == JumpRequest.ADD_TO_SHOPPING_CART) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("SELECT_PRINT_CHECK", nSelectPrintCheck);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else if (nSelectPrintCheck == JumpRequest.CLICK_BACK) {
                        m_isShoppingcartEditBack = true;
                    }
                }
                break;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The back key is always consumed here and goes through the same store-and-confirm path as the
     * back button. Every other key returns false without reaching the base class.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LOG.d("onKeyDown()");

        boolean bResult = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                LOG.d("KeyEvent.KEYCODE_BACK");
                bResult = true;
                // Storing first lets isPhotoEdited see edits made to the photo still on screen,
                // which otherwise exist only in the editor view; the border is kept visible in
                // case the dialog is cancelled.
                storeCurrentEditInfoAndKeepBorder();
                if (isPhotoEdited() == true) {
                    showAlertDialog(BACK_DIALOG);
                    if (m_Alert_Dialog != null) {
                        m_Alert_Dialog.show();
                    }
                } else {
                    onBackPressed(); // up level
                }
                break;
        }

        if (bResult == true) {
            return true;
        } else {
            return false;
        }
    }
    // Override method

    // init method
    private void initLogManager() {
        // Log priority comes from a string resource parsed as an integer, and the tag is the
        // class's simple name with a prefix.
        int iPriority = Integer
                .parseInt(getString(R.string.PhotoGeneralPreviewEditActivity_DEBUG_LOG));
        String strTag = PhotoGeneralPreviewEditActivity.this.getClass().getSimpleName();
        strTag = "MyLog: " + strTag;

        // log initial
        LOG = new LogManager(iPriority, strTag);
    }

    /**
     * Binds every view and click handler once. The ImageAdapter built here also creates
     * m_iSelectedIdxList, so no handler that reads the selection may run before this method.
     * setEditAreaSize must run after the editor view is found.
     */
    private void initUIComponent() {
        // action bar
        m_Title_TextView = (TextView) findViewById(R.id.m_Title_TextView);
        m_Preview_RelativeLayout = (RelativeLayout) findViewById(R.id.m_Preview_RelativeLayout);
        m_Edit_RelativeLayout = (RelativeLayout) findViewById(R.id.m_Edit_RelativeLayout);
        // The screen opens on the preview tab; the edit layout stays hidden until the edit button
        // is pressed.
        m_Edit_RelativeLayout.setVisibility(View.INVISIBLE);

        m_Back_Button = (ImageButton) findViewById(R.id.m_Back_Button);
        m_Back_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the back key in onKeyDown: confirmation is asked only when some
                // photo in the edit sequence carries edits.
                storeCurrentEditInfoAndKeepBorder();

                if (isPhotoEdited() == true) {
                    showAlertDialog(BACK_DIALOG);
                    if (m_Alert_Dialog != null) {
                        m_Alert_Dialog.show();
                    }
                } else {
                    onBackPressed();
                }
            }
        });

        m_Next_Button = (ImageButton) findViewById(R.id.m_Next_Button);
        m_Next_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next always asks for confirmation; its positive button runs onNextButtonClick.
                showAlertDialog(NEXT_DIALOG);
                if (m_Alert_Dialog != null) {
                    m_Alert_Dialog.show();
                }
            }
        });

        m_Preview_Button = (ImageButton) findViewById(R.id.m_Preview_Button);
        m_Preview_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTitleText();

                m_Preview_Button.setImageResource(R.drawable.btn_preview_photo_choose_button_pressed);
                m_Edit_Button.setImageResource(R.drawable.btn_edit_photo_button_normal);

                m_Preview_RelativeLayout.setVisibility(View.VISIBLE);
                m_Edit_RelativeLayout.setVisibility(View.INVISIBLE);

                // Leaving the edit tab stores the photo still in the editor. This must run while
                // m_CurrentState is still edit, since setCurrentEditInfoToGlobal does nothing in
                // preview state.
                setCurrentEditInfoToGlobal();

                m_CurrentState = CURRENT_STATE_PREVIEW;

                // refresh preview photo pool.
                if (m_ImageAdapter != null) {
                    // Cached thumbnails are keyed by grid position. After a delete in the edit
                    // tab, positions may show other photos, so all three caches are dropped before
                    // the redraw.
                    if (m_isDeletePhoto == true) {
                        m_ImageAdapter.m_IDGroup.clear();
                        m_ImageAdapter.m_BitmapGroup.clear();
                        m_ImageAdapter.m_PenddingGroup.clear();

                        m_isDeletePhoto = false;
                    }
                    m_ImageAdapter.notifyDataSetChanged();
                }
            }
        });

        m_Edit_Button = (ImageButton) findViewById(R.id.m_Edit_Button);
        m_Edit_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_Title_TextView.setText(getResources()
                        .getString(R.string.title_photo_editor));
                m_Preview_Button.setImageResource(R.drawable.btn_preview_photo_choose_button_normal);
                m_Edit_Button.setImageResource(R.drawable.btn_edit_photo_button_pressed);

                m_Preview_RelativeLayout.setVisibility(View.INVISIBLE);
                m_Edit_RelativeLayout.setVisibility(View.VISIBLE);

                // onStart also checks this state to choose between reloading the grid and
                // reopening the editor.
                m_CurrentState = CURRENT_STATE_EDIT;

                onEditButtonClick();
            }
        });

        // preview UI
        m_PreviewPhoto_GridView = (GridView) findViewById(R.id.m_PreviewPhoto_GridView);

        m_ProgressBar = (ProgressBar) findViewById(R.id.m_ProgressBar);

        // init my adapter
        m_ImageAdapter = new ImageAdapter();

        // Add and reduce change the copies of every selected grid photo at once.
        m_PreviewAdd_Button = (ImageButton) findViewById(R.id.m_PreviewAdd_Button);
        m_PreviewAdd_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddButtonClick();
            }
        });

        m_PreviewReduce_Button = (ImageButton) findViewById(R.id.m_PreviewReduce_Button);
        m_PreviewReduce_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReduceButtonClick();
            }
        });

        m_DeletePreviewPhoto_Button = (ImageButton) findViewById(R.id.m_DeletePreviewPhoto_Button);
        m_DeletePreviewPhoto_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the preview tab deletion needs at least one selected photo; with none the
                // button does nothing.
                if (m_iSelectedIdxList.size() > 0) {
                    showAlertDialog(DELETE_PHOTO_DIALOG);
                    if (m_Alert_Dialog != null) {
                        m_Alert_Dialog.show();
                    }
                }
            }
        });

        // edit UI
        m_ImageEditorView = (ImageEditorView) findViewById(R.id.m_ImageEditorView);

        m_EditImage_RelativeLayout = (RelativeLayout) findViewById(R.id.m_EditImage_RelativeLayout);
        m_BorderHorizontalListView = (HorizontalListView) findViewById(R.id.m_BorderHorizontalListView);
        m_BorderHorizontalListView.setVisibility(View.GONE);

        setEditAreaSize();

        m_UpdateNumberLine_RelativeLayout = (RelativeLayout) findViewById(R.id.m_UpdateNumberLine_RelativeLayout);
        m_UpdateNumberLine_RelativeLayout.setVisibility(View.INVISIBLE);

        m_UpdateNumber_RelativeLayout = (RelativeLayout) findViewById(R.id.m_UpdateNumber_RelativeLayout);
        m_UpdateNumber_RelativeLayout.setVisibility(View.INVISIBLE);

        m_InfoNumber_TextView = (TextView) findViewById(R.id.m_InfoNumber_TextView);
        m_InfoIndexNumber_TextView = (TextView) findViewById(R.id.m_InfoIndexNumber_TextView);
        m_EditNumber_TextView = (TextView) findViewById(R.id.m_EditNumber_TextView);

        m_ImageIndexBack_Button = (ImageButton) findViewById(R.id.m_ImageIndexBack_Button);
        m_ImageIndexBack_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is ignored while the editor is still decoding, so the edit info
                // stored below always belongs to a fully loaded photo.
                if (m_ImageEditorView.isLoadingBitmap() == true) {
                    return;
                }

                LOG.d("ImageIndexBack()");

                // The current photo's edits are stored before the index moves, otherwise they
                // would be lost when the next bitmap replaces them.
                setCurrentEditInfoToGlobal();

                LOG.i("before currentBitmapIndex():" + m_currentBitmapIndex);

                // Steps back with wrap-around: with 5 photos, index 3 becomes 2 and index 0
                // becomes 4.
                if (m_currentBitmapIndex > 0) {
                    m_currentBitmapIndex = (--m_currentBitmapIndex) % m_selectPhotoNumber;
                } else {
                    m_currentBitmapIndex = m_selectPhotoNumber - 1;
                }

                LOG.i("after currentBitmapIndex():" + m_currentBitmapIndex);

                loadCurrentBitmapAndSetEditInfo();
                setMarginsValue();
                setCurrentIndexAndNumber();

                setCurrentIndexCopies();

                // When the new photo's orientation differs, the border selection is reset and the
                // catalog is reloaded for the other orientation. Otherwise only the background
                // thumbnail behind the border items is redrawn.
                if (m_isSameOrtation == false) {
                    if (m_BorderAdapter != null) {
                        m_BorderAdapter.RefreshBorder();
                    }
                    checkIsShowBorder();
                    CreateBorderCatalog();
                } else {
                    CreatePictureEditThumbnail();
                }
            }
        });

        m_ImageIndexNext_Button = (ImageButton) findViewById(R.id.m_ImageIndexNext_Button);
        m_ImageIndexNext_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_ImageEditorView.isLoadingBitmap() == true) {
                    return;
                }

                LOG.d("ImageIndexNext()");

                setCurrentEditInfoToGlobal();

                // Steps forward with wrap-around: with 5 photos, index 4 becomes 5 % 5 = 0.
                m_currentBitmapIndex = (++m_currentBitmapIndex) % m_selectPhotoNumber;

                loadCurrentBitmapAndSetEditInfo();
                setMarginsValue();
                setCurrentIndexAndNumber();

                setCurrentIndexCopies();

                if (m_isSameOrtation == false) {
                    if (m_BorderAdapter != null) {
                        m_BorderAdapter.RefreshBorder();
                    }
                    checkIsShowBorder();
                    CreateBorderCatalog();
                } else {
                    CreatePictureEditThumbnail();
                }
            }
        });

        m_EditReduce_Button = (ImageButton) findViewById(R.id.m_EditReduce_Button);
        m_EditReduce_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy editor keeps its value only in the text view; nothing is stored until
                // the done button is pressed.
                int iValue = Integer.valueOf(m_EditNumber_TextView.getText().toString());
                if (iValue > COPIES_MIN) {
                    m_EditNumber_TextView.setText(String.valueOf(--iValue));
                }
            }
        });

        m_EditAdd_Button = (ImageButton) findViewById(R.id.m_EditAdd_Button);
        m_EditAdd_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                int iValue = Integer.valueOf(m_EditNumber_TextView.getText().toString());
                if (iValue < COPIES_MAX) {
                    m_EditNumber_TextView.setText(String.valueOf(++iValue));
                }
            }
        });

        m_EditDone_Button = (ImageButton) findViewById(R.id.m_EditDone_Button);
        m_EditDone_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update copies to m_copies
                int iValue = Integer.valueOf(m_EditNumber_TextView.getText().toString());
                // The edit position is briefly replaced by the real photo index so the copy count
                // lands on the right entry, then restored. With selection [4, 1] and position 1,
                // the count is written to photo 1.
                int iOriCurrentBitmapIdx = m_currentBitmapIndex;

                if (m_iSelectedIdxList.size() > 0) {
                    m_currentBitmapIndex = m_iSelectedIdxList.get(iOriCurrentBitmapIdx);
                } else {
                    m_currentBitmapIndex = iOriCurrentBitmapIdx;
                }

                m_GlobalImageEditInfo.m_copies.set(m_currentBitmapIndex, iValue);

                // reset m_currentBitmapIndex
                m_currentBitmapIndex = iOriCurrentBitmapIdx;

                setCurrentIndexAndNumber();
                m_CurrentEditState = CURRENT_EDITSTATE_INFO_NUMBER;
                m_UpdateNumberLine_RelativeLayout.setVisibility(View.INVISIBLE);
                m_UpdateNumber_RelativeLayout.setVisibility(View.INVISIBLE);
            }
        });

        m_UpdateNumberUI_Button = (ImageButton) findViewById(R.id.m_UpdateNumberUI_Button);
        m_UpdateNumberUI_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the copy editor; both branches hide the border thumbnail list.
                if (m_CurrentEditState == CURRENT_EDITSTATE_UPDATE_NUMBER) {
                    m_CurrentEditState = CURRENT_EDITSTATE_INFO_NUMBER;
                    m_UpdateNumberLine_RelativeLayout.setVisibility(View.INVISIBLE);
                    m_UpdateNumber_RelativeLayout.setVisibility(View.INVISIBLE);
                    m_BorderHorizontalListView.setVisibility(View.GONE);
                } else {
                    m_CurrentEditState = CURRENT_EDITSTATE_UPDATE_NUMBER;
                    m_UpdateNumberLine_RelativeLayout.setVisibility(View.VISIBLE);
                    m_UpdateNumber_RelativeLayout.setVisibility(View.VISIBLE);
                    m_BorderHorizontalListView.setVisibility(View.GONE);
                }
            }
        });

        m_RotatePhoto_Button = (ImageButton) findViewById(R.id.m_RotatePhoto_Button);
        m_RotatePhoto_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRotateButtonClick();
            }
        });

        m_ApplyBorderUI_Button = (ImageButton) findViewById(R.id.m_ApplyBorderUI_Button);
        m_ApplyBorderUI_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the border panel and switches the editor between its normal and border
                // modes. m_BorderListRelativeLayout is assigned in CreateBorderCatalog.
                if (m_CurrentEditState == CURRENT_EDITSTATE_BORDER) {
                    m_CurrentEditState = CURRENT_EDITSTATE_INFO_NUMBER;
                    m_UpdateNumberLine_RelativeLayout.setVisibility(View.INVISIBLE);
                    m_UpdateNumber_RelativeLayout.setVisibility(View.INVISIBLE);
                    m_BorderListRelativeLayout.setVisibility(View.GONE);

                    // normal mode
                    m_ImageEditorView.SetMode(100);
                } else {
                    m_CurrentEditState = CURRENT_EDITSTATE_BORDER;
                    m_UpdateNumberLine_RelativeLayout.setVisibility(View.INVISIBLE);
                    m_UpdateNumber_RelativeLayout.setVisibility(View.INVISIBLE);
                    m_BorderListRelativeLayout.setVisibility(View.VISIBLE);

                    // border mode
                    m_ImageEditorView.SetMode(99);
                }
            }
        });

        m_RecoveryEditPhoto_Button = (ImageButton) findViewById(R.id.m_RecoveryEditPhoto_Button);
        m_RecoveryEditPhoto_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecoveryEditPhtotClickButton();
            }
        });

        m_DeleteSelectPhoto_Button = (ImageButton) findViewById(R.id.m_DeleteSelectPhoto_Button);
        m_DeleteSelectPhoto_Button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the preview delete button, this one asks for confirmation with no
                // selection check. The dialog's positive action deletes the photo now in the
                // editor.
                showAlertDialog(DELETE_PHOTO_DIALOG);
                if (m_Alert_Dialog != null) {
                    m_Alert_Dialog.show();
                }
            }
        });
    }

    /**
     * Restores the print options and fills in defaults for any of the four options that are not
     * yet available. It then saves the result so later readers see complete values.
     */
    private void initGlobalPhotoPrintInfo() {
        // declaration
        m_GlobalPrintOption = new GlobalPrintOption(PhotoGeneralPreviewEditActivity.this);

        // do initial GlobalPrintOption
        m_GlobalPrintOption.restore();

        if (m_GlobalPrintOption.available_PrintServiceStatus() == false) {
            m_GlobalPrintOption.initPrintServiceStatus();
        }

        if (m_GlobalPrintOption.available_SelectPhotoType() == false) {
            m_GlobalPrintOption.initSelectPhotoType();
        }

        if (m_GlobalPrintOption.available_SelectPhotoSize() == false) {
            m_GlobalPrintOption.initSelectPhotoSize();
        }

        if (m_GlobalPrintOption.available_SelectPhotoSource() == false) {
            m_GlobalPrintOption.initSelectPhotoSource();
        }

        m_GlobalPrintOption.save();
    }

    private void getIsByChannel() {
        LOG.d("getPreferences()");

        SharedPreferences m_myPreferences = this.getSharedPreferences("PREF_CHANNEL",
                Context.MODE_PRIVATE);
        // A missing preference reads as false, which hides the border feature.
        m_isByChannel = m_myPreferences.getBoolean("KEY_IS_BY_CHANNEL_1", false);
    }

    /**
     * Without extras m_RowId stays -1, the plain flow. With extras but no "_id" key,
     * Bundle.getLong yields 0, which every check here treats as a shopping-cart row.
     */
    private void getTriggerIntentExtras() {
        LOG.d("getTriggerIntentExtras()");

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            m_RowId = bundle.getLong("_id");
        }

        LOG.i("RowId:" + m_RowId);
    }

    private void getScreenSizeByWindowManager() {
        LOG.d("getScreenSizeByWindowManager()");

        // DisplayMetrics 提供一種通用的方式 (相對於螢幕, 將通用像素轉為像素)
        DisplayMetrics dmMetrics = new DisplayMetrics();

        // getDefaultDisplay 會得到一個Display 類別的實體
        Display currentDisplay = getWindowManager().getDefaultDisplay();
        // getMetrics 會將Display 相關資訊設到DisplayMetrics 變數中
        currentDisplay.getMetrics(dmMetrics);

        // Item sizes derive from the width: on a 1080-pixel-wide screen a grid cell is 270 pixels
        // and a catalog item 180. At density 3.0 the width is 360 dp.
        m_iScreenWidth = dmMetrics.widthPixels;
        m_iScreenHeight = dmMetrics.heightPixels;
        m_iItemSize = m_iScreenWidth / 4;
        m_iBorderCatalogItemSize = m_iScreenWidth / 6;

        // get Display Density
        m_displayMetrics = getResources().getDisplayMetrics();
        m_dpWidth = m_displayMetrics.widthPixels / m_displayMetrics.density;
    }

    /**
     * The screen aspect ratio, long side over short, chooses the editor's extra scale. Large
     * screens (720 dp and up) between 1.24 and 1.35 get 1.0. Small screens (under 600 dp) at
     * 1920/1080 = 1.7777... get 1.2, and at 1.6 get 1.0. Every other case, including widths from
     * 600 to 720 dp, keeps 1.1.
     */
    private void setEditAreaSize() {
        // edit UI
        Point PhotoSize = new Point(m_iScreenWidth, m_iScreenHeight);
        int maxSize = Math.max(PhotoSize.x, PhotoSize.y);
        int minSize = Math.min(PhotoSize.x, PhotoSize.y);
        m_screenRate = (double) maxSize / (double) minSize;

        if (m_dpWidth >= 720) {
            if (m_screenRate < 1.35 && m_screenRate > 1.24) {
                m_dEnlargeRatio = 1.0;
            }
        } else if (m_dpWidth < 600) {
            if (m_screenRate < 1.778 && m_screenRate > 1.777) {
                m_dEnlargeRatio = 1.2;
            } else if (m_screenRate < 1.601 && m_screenRate > 1.599) {
                m_dEnlargeRatio = 1.0;
            }
        }

        m_ImageEditorView.setExpandRatio(m_dEnlargeRatio);
        // The editor is capped at the short screen side and given the paper's aspect ratio from
        // the chosen print size.
        m_ImageEditorView.setMaxSize(minSize);
        m_ImageEditorView.setSizeRatio(m_GlobalPrintOption.getSelectPhotoSize());

        m_ImageEditorView.setIsEnableGesture(m_isInEditMode);

    }

    /**
     * Positions the copy-count label relative to the editor's photo. When getOrientation() is
     * false it centres by the editor width: a 1080 screen with width 900 gives a left margin of
     * 540 - 450 = 90.
     */
    private void setMarginsValue() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        if (m_ImageEditorView.getOrientation() == false) { // horizontal
            params.setMargins(
                    m_iScreenWidth / 2 - m_ImageEditorView.getSize().x / 2,
                    0, 0, 0
            );
        } else { // vertical
            // Otherwise the height is used, scaled by the enlarge ratio when it is above 1: height
            // 800 at 1.2 gives 540 - 480 = 60. The top margin puts the label one index-label
            // height above the photo's top edge.
            int displayWidth = 0;
            if (m_dEnlargeRatio > 1) {
                displayWidth = (int) (m_iScreenWidth / 2 - m_ImageEditorView.getSize().y
                        * m_dEnlargeRatio / 2.0);
            } else {
                displayWidth = m_iScreenWidth / 2 - m_ImageEditorView.getSize().y / 2;
            }

            params.setMargins(
                    displayWidth,
                    m_EditImage_RelativeLayout.getHeight() / 2 - m_ImageEditorView
                            .getSize().y / 2 - m_InfoIndexNumber_TextView.getHeight(),
                    0, 0
            );
        }

        m_InfoNumber_TextView.setLayoutParams(params);
    }

    // onButtonClick method
    private void onNextButtonClick() {
        // Opens the print check screen for a result. Shopping-cart mode passes the row id and uses
        // its own request code, so onActivityResult can tell the two flows apart.
        LOG.d("onNextButtonClick()");

        Intent intent = new Intent();
        intent.setClass(getApplication(), PhotoPrintCheckActivity.class);

        if (m_RowId > -1) {
            Bundle bundle = new Bundle();
            bundle.putLong("_id", m_RowId);
            intent.putExtras(bundle);

            startActivityForResult(intent, JumpRequest.SHOPPINGCART_PHOTO_PRINT_CHECK_REQUEST);
        } else {
            startActivityForResult(intent, JumpRequest.PHOTO_PRINT_CHECK_REQUEST);
        }
    }

    /**
     * Shows the progress bar and empties all three adapter caches before re-attaching, so every
     * visible cell queues a fresh load; the last finished load hides the bar again.
     */
    private void loadThumbnail() {
        LOG.d("loadThumbnail()");

        try {
            if (m_ImageAdapter != null) {
                m_ProgressBar.setVisibility(View.VISIBLE);
                m_ImageAdapter.m_IDGroup.clear();
                m_ImageAdapter.m_BitmapGroup.clear();
                m_ImageAdapter.m_PenddingGroup.clear();
                m_PreviewPhoto_GridView.setAdapter(m_ImageAdapter);
                m_ImageAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            m_ProgressBar.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }

    private void setTitleText() {
        LOG.d("setTitleText()");

        String selectPhotoTitle = getResources().getString(
                R.string.selected_photo_number, m_GlobalImageEditInfo.getSelectPhotoNum()
        );
        m_Title_TextView.setText(selectPhotoTitle);
    }

    /**
     * Only 6x8 is passed through; any other stored size becomes 4x6. Returning the constants
     * themselves is what lets checkIsShowBorder compare with ==.
     */
    private String getSelectPhotoSize() {
        LOG.d("getSelectPhotoSize()");

        // 4x6 as default
        String selectPhotoSize = GlobalPrintOption.SIZE_4X6;

        if (m_GlobalPrintOption.getSelectPhotoSize().equals(GlobalPrintOption.SIZE_6X8)) {
            selectPhotoSize = GlobalPrintOption.SIZE_6X8;
        } else {
            selectPhotoSize = GlobalPrintOption.SIZE_4X6;
        }

        return selectPhotoSize;
    }

    private void onAddButtonClick() {
        LOG.d("addButtonEvent()");

        int iCopies = 0;

        // Raises each selected photo's copies by one, leaving any already at the maximum; the grid
        // redraw then shows the new counts.
        for (int iIndex : m_iSelectedIdxList) {
            iCopies = m_GlobalImageEditInfo.m_copies.get(iIndex);
            if (iCopies < COPIES_MAX) {
                m_GlobalImageEditInfo.m_copies.set(iIndex, ++iCopies);
            }
        }

        m_ImageAdapter.notifyDataSetChanged();
    }

    private void onReduceButtonClick() {
        LOG.d("reduceButtonEvent()");

        int iCopies = 0;

        // Lowers each selected photo's copies by one but never below one.
        for (int iIndex : m_iSelectedIdxList) {
            iCopies = m_GlobalImageEditInfo.m_copies.get(iIndex);
            if (iCopies > COPIES_MIN) {
                m_GlobalImageEditInfo.m_copies.set(iIndex, --iCopies);
            }
        }

        m_ImageAdapter.notifyDataSetChanged();
    }

    /**
     * Always starts at the first photo of the edit sequence, and with no photo to edit nothing is
     * loaded. Otherwise the bitmap, label margins, counts, border button, catalog and arrows are
     * set in that order. Margins come after the load because they read the editor's size and
     * orientation.
     */
    private void onEditButtonClick() {
        m_currentBitmapIndex = 0;

        loadSelectPhotoNumber();

        if (isSelectMoreThanZeroPhoto() == true) {
            loadCurrentBitmapAndSetEditInfo();
            setMarginsValue();
            setCurrentIndexAndNumber();

            setCurrentIndexCopies();

            checkIsShowBorder();
            CreateBorderCatalog();

            setImageIndexButtonShowOrHide();
        }
    }

    private void checkIsShowBorder() {
        String selectPhotoSize = getSelectPhotoSize();
        // Border editing is offered only when the by-channel preference is true and the paper is
        // 4x6. Otherwise the button and list are hidden and the sub-panel falls back to info, so
        // no hidden border panel is left marked open. The list layout is null until
        // CreateBorderCatalog has run once.
        if (m_isByChannel == true && selectPhotoSize == GlobalPrintOption.SIZE_4X6) {
            m_ApplyBorderUI_Button.setVisibility(View.VISIBLE);
        } else {
            m_ApplyBorderUI_Button.setVisibility(View.INVISIBLE);

            if (m_BorderListRelativeLayout != null) {
                m_BorderListRelativeLayout.setVisibility(View.INVISIBLE);
            }

            m_CurrentEditState = CURRENT_EDITSTATE_INFO_NUMBER;
        }
    }

    private void loadSelectPhotoNumber() {
        // default is Edit mode (All photos)
        m_selectPhotoNumber = m_GlobalImageEditInfo.getSelectPhotoNumForEdit();
        if (m_selectPhotoNumber == 0) {
            m_selectPhotoNumber = m_GlobalImageEditInfo.getSelectPhotoNum();
        }

        LOG.i("loadSelectPhotoNumber():" + m_selectPhotoNumber);
    }

    private boolean isSelectMoreThanZeroPhoto() {
        boolean isSelect = false;

        if (m_selectPhotoNumber > 0) {
            isSelect = true;
        }

        return isSelect;
    }

    private void setImageIndexButtonShowOrHide() {
        // Arrows are hidden only for exactly one photo; both callers reach here only with at least
        // one photo.
        if (m_selectPhotoNumber == 1) {
            m_ImageIndexBack_Button.setVisibility(View.INVISIBLE);
            m_ImageIndexNext_Button.setVisibility(View.INVISIBLE);
        } else {
            m_ImageIndexBack_Button.setVisibility(View.VISIBLE);
            m_ImageIndexNext_Button.setVisibility(View.VISIBLE);
        }
    }

    private void loadCurrentBitmapAndSetEditInfo() {
        LOG.d("loadCurrentBitmapAndSetEditInfo()");

        // Maps the edit position to the photo index: selection [6, 2] with position 0 loads photo
        // 6.
        int trueIdx = m_currentBitmapIndex;

        if (m_iSelectedIdxList.size() > 0) {
            trueIdx = m_iSelectedIdxList.get(m_currentBitmapIndex);
        }

        // The editor is cleared first, so a missing file leaves it empty while the warning dialog
        // shows.
        m_ImageEditorView.clearBitmapAndEditInfo();

        String imgPath = m_GlobalImageEditInfo.m_imagePath.get(trueIdx);

        if(new File(imgPath).exists() == false) {
            showFileNotFoundAlertDialog();
            return;
        }
        
        try {
           Point point = PictureInfo.GetImageSize(imgPath);
            LOG.i("imgPath = " + imgPath);
            int imgWidth = point.x;
            int imgHeight = point.y;

            // Only the file's dimensions are read. Width greater than height sets m_imgOrtation
            // true, so a square photo gets false. On a read failure loading stops with the editor
            // empty.
            if (imgWidth > imgHeight)
                m_imgOrtation = true;
            else
                m_imgOrtation = false;
        } catch (FileNotFoundException e) {
            LOG.e(e);
            return;
        } catch (IOException e) {
            LOG.e(e);
            return;
        }

        // Paper resolution in pixels for the chosen size in the photo's orientation.
        Point photoSize = PhotoPaperResolution.parseSize(
                getSelectPhotoSize(), m_imgOrtation
        );

        // A photo already edited is rebuilt from its stored matrix and output frame. Its
        // orientation comes from the frame's shape, not from the file, so a rotated photo keeps
        // its rotation.
        if (m_GlobalImageEditInfo.getIsEdited(trueIdx) == true) {
            Matrix oriMatrix = m_GlobalImageEditInfo.getOperatingMatrix(trueIdx);
            Rect bitmapOuputFrame = m_GlobalImageEditInfo.getOutputFrame(trueIdx);

            // Landscape or Portrait
            boolean bIsLandscape = true;
            if (bitmapOuputFrame.width() > bitmapOuputFrame.height()) {
                bIsLandscape = true;
            } else {
                bIsLandscape = false;
            }

            m_ImageEditorView.setOrientation(bIsLandscape);
            boolean bAddWhiteBorder = m_GlobalPrintOption.getIsAddWhiteBorder();
            m_ImageEditorView.setAddWhiteBorder(bAddWhiteBorder);

            String displayMode = m_GlobalPrintOption.getDisplayMode();
            m_ImageEditorView.setDisplayMode(displayMode);

            m_ImageEditorView
                    .initPhotoWorkspace(
                            imgPath,
                            photoSize, oriMatrix, bitmapOuputFrame
                    );

            // A stored custom border is drawn again, with the editor size given as the full
            // screen.
            if (m_GlobalImageEditInfo.getIsCustomBorder(trueIdx) == true) {
                LOG.d("bCustomBorder is true, draw the custom border");
                Point EditorViewSize = new Point(m_iScreenWidth, m_iScreenHeight);
                int iBorderID = m_GlobalImageEditInfo.getCustomBorderId(trueIdx);
                String strBorderPath = m_GlobalImageEditInfo.getCustomBorderPath(trueIdx);

                m_ImageEditorView.setCustomBorder(
                        iBorderID,
                        strBorderPath,
                        PhotoPaperResolution.parseSize(
                                m_GlobalPrintOption.getSelectPhotoSize()
                        ),
                        EditorViewSize
                );
            }
        } else {
            m_ImageEditorView.setOrientation(m_imgOrtation);

            boolean bAddWhiteBorder = m_GlobalPrintOption.getIsAddWhiteBorder();
            m_ImageEditorView.setAddWhiteBorder(bAddWhiteBorder);

            String displayMode = m_GlobalPrintOption.getDisplayMode();
            m_ImageEditorView.setDisplayMode(displayMode);

            m_ImageEditorView.initPhotoWorkspace(
                    imgPath,
                    photoSize
            );
        }

        // A new listener is attached on every load; its only action is to redraw the border
        // backgrounds when the editor enters border mode.
        m_ImageEditorView.SetDrawViewListener(new OnDrawViewListener());

        checkImgOrtation();
    }

    /**
     * Reads the orientation the editor actually uses and compares it with the previous photo's;
     * the result decides whether navigation rebuilds the border catalog. Both start as true, so a
     * first photo with false orientation counts as a change.
     */
    private void checkImgOrtation() {
        m_imgOrtation = m_ImageEditorView.getOrientation();

        if (m_preImgOrtation == m_imgOrtation) {
            m_isSameOrtation = true;
        } else {
            m_isSameOrtation = false;
        }

        m_preImgOrtation = m_imgOrtation;

        LOG.i("isSameOrtation:" + m_isSameOrtation);
    }

    /**
     * Fills the count label with an x and the copies, and the index label with the 1-based
     * position over the total: the third of five photos with 2 copies shows x2 and 3/5. With a
     * selection the copies come from the mapped photo.
     */
    private void setCurrentIndexAndNumber() {

        int iCopies = 0;

        int iSourceImgIdx = m_currentBitmapIndex;

        iCopies = m_GlobalImageEditInfo.m_copies.get(m_currentBitmapIndex);

        if (m_iSelectedIdxList.size() > 0) {
            iCopies = m_GlobalImageEditInfo.m_copies.get(
                    m_iSelectedIdxList.get(m_currentBitmapIndex)
            );
        }

        StringBuilder m_InfoNumber = new StringBuilder(MULTIPLY_MARK).append(String
                .valueOf(iCopies));

        m_InfoNumber_TextView.setText(m_InfoNumber.toString());

        StringBuilder m_InfoIndexNumber = new StringBuilder(
                String.valueOf(iSourceImgIdx + 1)
        ).append(DIVISION_MARK).append(
                String.valueOf(m_selectPhotoNumber)
        );

        m_InfoIndexNumber_TextView.setText(m_InfoIndexNumber.toString());
    }

    /**
     * Seeds the copy editor with the current photo's stored count, mapped through the selection
     * the same way as the labels.
     */
    private void setCurrentIndexCopies() {
        int targetIdx = m_currentBitmapIndex;

        int iCopies = m_GlobalImageEditInfo.m_copies.get(targetIdx);

        if (m_iSelectedIdxList.size() > 0) {
            iCopies = m_GlobalImageEditInfo.m_copies.get(
                    m_iSelectedIdxList.get(m_currentBitmapIndex)
            );
        }
        StringBuilder m_editNumber = new StringBuilder(String.valueOf(iCopies));

        m_EditNumber_TextView.setText(m_editNumber.toString());
    }

    /**
     * Built fresh on each call; it only informs, and its single button closes it.
     */
    private void showFileNotFoundAlertDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PhotoGeneralPreviewEditActivity.this);
        alertDialog.setTitle(R.string.WARNNING);
        alertDialog.setMessage(R.string.fileNotFound);
        alertDialog.setPositiveButton(
                R.string.CONFIRM,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }
        );

        alertDialog.show();
    }

    /**
     * Clears the chosen border index, rotates the photo anticlockwise, then refreshes the
     * orientation flags and the label position.
     */
    private void onRotateButtonClick() {
        if (m_BorderAdapter != null) {
            m_BorderAdapter.RefreshBorder();
        }

        m_ImageEditorView.anticlockwiseRotate();
        checkImgOrtation();

        setMarginsValue();

        // Borders come from separate vertical and horizontal folders, so an applied border is
        // removed and the catalog is rebuilt for the new orientation. After a 500 ms pause,
        // changeBorderOrientation applies the matching border from the opposite folder.
        if (m_ImageEditorView.getIsCustomBorder() == true) {
            m_ImageEditorView.setClearCustomBorder();
            checkIsShowBorder();
            CreateBorderCatalog();

            try {
                Thread.sleep(500);
                changeBorderOrientation();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            checkIsShowBorder();
            CreateBorderCatalog();
        }
    }

    /**
     * Discards the current photo's edits by clearing its edited flag and reloading, which takes
     * the unedited branch of loadCurrentBitmapAndSetEditInfo. The border is then cleared and the
     * catalog rebuilt. This is ignored while a bitmap is still loading.
     */
    private void onRecoveryEditPhtotClickButton() {
        LOG.d("button_reset_onClick(...");

        if (m_ImageEditorView.isLoadingBitmap() == true) {
            return;
        }

        m_GlobalImageEditInfo.setIsEdited(m_iSelectedIdxList.size() > 0
                ? m_iSelectedIdxList.get(m_currentBitmapIndex) : m_currentBitmapIndex, false);

        loadCurrentBitmapAndSetEditInfo();
        setMarginsValue();
        m_ImageEditorView.setClearCustomBorder();

        if (m_BorderAdapter != null) {
            m_BorderAdapter.RefreshBorder();
        }

        checkIsShowBorder();
        CreateBorderCatalog();
    }

    private void onDeleteSelectPhotoButtonClick() {
        LOG.d("onDeleteSelectPhotoButtonClick()");

        // Deletes the photo in the editor. With a selection, the entry is dropped and every
        // selected index above the removed photo shifts down one: selection [1, 4, 6] at position
        // 1 deletes photo 4 and leaves [1, 5].
        int iCurrentBitmapIdx = m_currentBitmapIndex;

        if (m_iSelectedIdxList.size() > 0) {
            int iSrcImgIdx = m_iSelectedIdxList
                    .get(iCurrentBitmapIdx);
            m_iSelectedIdxList.remove(iCurrentBitmapIdx);

            for (int i = 0; i < m_iSelectedIdxList.size(); i++) {
                int index = m_iSelectedIdxList.get(i);
                if (index > iSrcImgIdx) {
                    m_iSelectedIdxList.set(i, --index);
                }
            }

            // The photo is removed from the full list by photo index and from the edit-temp list
            // by edit position.
            m_GlobalImageEditInfo.remove(iSrcImgIdx);
            m_GlobalImageEditInfo.removeForEditTemp(iCurrentBitmapIdx);
        } else {
            m_GlobalImageEditInfo.remove(iCurrentBitmapIdx);
        }

        if (m_RowId == -1) {
            m_GlobalImageEditInfo.save();
        } else {
            m_GlobalImageEditInfo.saveForShoppingCart(m_RowId);
        }

        // Flags the preview cache as stale. If photos remain, the same position now holds the
        // following photo; deleting the only photo leaves the screen.
        m_isDeletePhoto = true;
        m_selectPhotoNumber--;
        if (m_selectPhotoNumber > 0) {
            // Deleting position 4 of 5 leaves 4 photos, so the old position equals the new count
            // and wraps to 0.
            if (iCurrentBitmapIdx == m_selectPhotoNumber)
                m_currentBitmapIndex = 0;

            loadCurrentBitmapAndSetEditInfo();
            setMarginsValue();
            setCurrentIndexAndNumber();

            setCurrentIndexCopies();
            setImageIndexButtonShowOrHide();
        } else {
            onBackPressed(); // up level
        }
    }

    private void deletePreviewPhoto() {
        LOG.d("deletePreviewPhoto()");

        LOG.i("iSelectedIdxList:" + m_iSelectedIdxList);

        // delete selected photo in order
        int iCnt = m_iSelectedIdxList.size();
        if (iCnt > 0) {
            // Sorting and removing from the highest index down keeps the lower indexes valid.
            // Selection [5, 2] sorts to [2, 5], so photo 5 is removed first and photo 2 still
            // names the same photo.
            Collections.sort(m_iSelectedIdxList);
            LOG.i("iSelectedIdxList:" + m_iSelectedIdxList);
            for (int i = iCnt - 1; i >= 0; i--) {
                m_GlobalImageEditInfo.remove(m_iSelectedIdxList.get(i).intValue());
            }
            m_iSelectedIdxList.clear();

            // The selection and the edit-temp list are emptied together, since both hold indexes
            // that just shifted.
            m_GlobalImageEditInfo.clearForEditTemp();
        }

        if (m_RowId == -1) {
            m_GlobalImageEditInfo.save();
        } else {
            m_GlobalImageEditInfo.saveForShoppingCart(m_RowId);
        }

        // With photos left, the title and grid are refreshed and the running thumbnail task is
        // cancelled, because its position may now name another photo. With none left the screen
        // closes.
        int iSelectPhotoNum = m_GlobalImageEditInfo.getSelectPhotoNum();
        // delete all photos, exit
        if (iSelectPhotoNum > 0) {
            setTitleText();
            if (m_ImageAdapter != null) {
                if (m_ImageAdapter.m_ReflashThread != null) {
                    m_ImageAdapter.m_ReflashThread.cancel(true);
                    m_ImageAdapter.m_ReflashThread = null;
                }
                m_ImageAdapter.m_IDGroup.clear();
                m_ImageAdapter.m_BitmapGroup.clear();
                m_ImageAdapter.m_PenddingGroup.clear();
                m_ImageAdapter.notifyDataSetChanged();
            }
        } else {
            onBackPressed(); // up level
        }
    }

    /**
     * Re-applies the current border from the folder of the other orientation and records its id as
     * chosen. It stops without change when no matching asset exists.
     */
    private void changeBorderOrientation() {
        LOG.d("changeBorderOrientation()");

        int iBorderID = m_ImageEditorView.getCustomBorderId();
        String strBorderFile = getFullPathFromThumb(iBorderID);

        if (strBorderFile == null) {
            return;
        }

        m_iSelectBorder = iBorderID;
        Point EditorViewSize = new Point(m_iScreenWidth, m_iScreenHeight);
        m_ImageEditorView.setCustomBorder(
                iBorderID,
                strBorderFile,
                PhotoPaperResolution.parseSize(
                        m_GlobalPrintOption.getSelectPhotoSize()
                ),
                EditorViewSize
        );
    }

    /**
     * Derives the full-size border file for thumbnail iID in the opposite orientation. It drops
     * "/thumb" from the thumbnail's folder, swaps "hborder" and "vborder", then appends the
     * garnish folder name and the first picture name. A folder a/vborder/b/thumb becomes the base
     * a/hborder/b.
     */
    private String getFullPathFromThumb(int iID) {
        ArrayList<String> BorderFileListArray = GarnishItemUtility.GetAllGarnishPictureName(
                m_strBorderThumbnailPathList.get(iID), 1
        );

        // When no picture is listed for the thumbnail, there is no border file to use, so null is
        // returned.
        if (BorderFileListArray.size() <= 0) {
            return null;
        }

        // Border folder
        String strBorderFolderName = GarnishItemUtility.GetGarnishFolderName(
                m_strBorderThumbnailPathList.get(iID),
                1
        );

        // Border folder path
        String strBorderFolderPath = FileUtility.GetFolderFullPath(
                m_strBorderThumbnailPathList.get(iID)
        ).replace("/thumb", "");

        // switch to the border folder of the other orientation
        boolean h = strBorderFolderPath.contains("hborder");
        boolean v = strBorderFolderPath.contains("vborder");
        if (h) {
            strBorderFolderPath = strBorderFolderPath.replace("hborder", "vborder");
        } else if (v) {
            strBorderFolderPath = strBorderFolderPath.replace("vborder", "hborder");
        }

        // Border file path
        String strFilePath = strBorderFolderPath + "/"
                + strBorderFolderName + "/"
                + BorderFileListArray.get(0);

        LOG.i("strFilePath: " + strFilePath);

        // Borders are opened from the assets.
        try {
            m_AssetManager.open(strFilePath).close();
        } catch (IOException e) {
            return null;
        }

        return strFilePath;
    }

    /**
     * Copies the editor's matrix, output frame and sample size into the global info for the photo
     * behind the current position. Nothing is written in preview state or for an unedited photo,
     * so an untouched photo keeps its earlier stored values.
     */
    private void setCurrentEditInfoToGlobal() {
        LOG.d("setCurrentEditInfoToGlobal()");
        if (m_CurrentState == CURRENT_STATE_PREVIEW) {
            return;
        }

        int originIdx = m_currentBitmapIndex;
        int currentBitmapIndex = m_currentBitmapIndex;

        if (m_iSelectedIdxList.size() > 0) {
            currentBitmapIndex = m_iSelectedIdxList.get(originIdx);
        }

        int inSampleSize = m_ImageEditorView.getInSampleSize();
        boolean bIsEdited = m_ImageEditorView.getIsEdited();

        if (bIsEdited == true) {
            Matrix transMatrix = m_ImageEditorView.getTransformationMatrix();
            Rect outputFrame = m_ImageEditorView.getOutputFrame();
            boolean bIsCustomBorder = m_ImageEditorView.getIsCustomBorder();

            // With a custom border, its path, id and matrix are stored too, and the border is then
            // cleared from the editor; storeCurrentEditInfoAndKeepBorder puts it back when the
            // photo stays on screen.
            if (bIsCustomBorder == true) {
                String strBorderPath = m_ImageEditorView.getCustomBorderPath();
                int iBorderID = m_ImageEditorView.getCustomBorderId();
                Matrix borderMatrix = m_ImageEditorView.getBorderMatrix();

                m_GlobalImageEditInfo.set(
                        currentBitmapIndex,
                        bIsEdited,
                        m_RowId,
                        transMatrix,
                        outputFrame,
                        inSampleSize,
                        bIsCustomBorder, strBorderPath, iBorderID, borderMatrix
                );

                m_ImageEditorView.setClearCustomBorder();
            } else {
                m_GlobalImageEditInfo.set(
                        currentBitmapIndex, bIsEdited, m_RowId, transMatrix, outputFrame,
                        inSampleSize
                );
            }
        }
    }

    /**
     * The border id and path must be read before setCurrentEditInfoToGlobal, since that call
     * clears the border from the editor.
     */
    private void storeCurrentEditInfoAndKeepBorder() {
        int iBorderID = -1;
        String strBorderPath = null;
        if (m_CurrentState == CURRENT_STATE_EDIT && m_ImageEditorView.getIsEdited() == true
                && m_ImageEditorView.getIsCustomBorder() == true) {
            iBorderID = m_ImageEditorView.getCustomBorderId();
            strBorderPath = m_ImageEditorView.getCustomBorderPath();
        }

        setCurrentEditInfoToGlobal();

        // The photo stays on screen, so its border is shown again.
        if (strBorderPath != null) {
            m_ImageEditorView.setCustomBorder(
                    iBorderID,
                    strBorderPath,
                    PhotoPaperResolution.parseSize(
                            m_GlobalPrintOption.getSelectPhotoSize()
                    ),
                    new Point(m_iScreenWidth, m_iScreenHeight)
            );
            m_ImageEditorView.invalidate();
        }
    }

    // ====== S:Border UI ==============================================================
    // Border

    boolean CreateBorderCatalog() {
        // Rebuilds the border catalog strip for the current paper size and orientation. The views
        // are looked up only once. Any earlier adapter is detached, stopped and emptied, and any
        // running catalog loader is stopped, before a new pair starts.
        LOG.d("CreateBorderCatalog()");

        // UI
        if (m_BorderGroupRelativeLayout == null) {
            m_BorderCatalogrViewHorizontalSpacing = 12;

            m_BorderGroupRelativeLayout = (RelativeLayout) findViewById(R.id.m_BorderGroupRelativeLayout);
            m_BorderCatalogRelativeLayout = (RelativeLayout) findViewById(R.id.m_BorderCatalogRelativeLayout);
            m_BorderCatalogRelativeLayout.setVisibility(View.GONE);
            m_BorderCatalogHorizontalListView = (HorizontalListView) findViewById(R.id.m_BorderCatalogHorizontalListView);

            m_BorderListRelativeLayout = (RelativeLayout) findViewById(R.id.m_BorderListRelativeLayout);
            m_BorderListRelativeLayout.setVisibility(View.GONE);
            m_BorderHorizontalListView = (HorizontalListView) findViewById(R.id.m_BorderHorizontalListView);
        }

        if (m_BorderCatalogAdapter != null) {
            m_BorderCatalogHorizontalListView.setAdapter(null);
            m_BorderCatalogAdapter.StopReflashThumbnail();
            m_BorderCatalogAdapter.ClearCache();
            m_BorderCatalogAdapter = null;
        }
        // Adapter
        m_BorderCatalogAdapter = new BorderCatalogAdapter(
                PhotoGeneralPreviewEditActivity.this, m_BorderCatalogHorizontalListView,
                HORIZONTAL_CACHE_BITMAP_SIZE, PENDDING_SIZE
        );

        String selectPhotoSizeFolder = "4x6";

        // The 6x8 folder is chosen by comparing with the photo6x8 string resource; every other
        // size uses the 4x6 folder.
        if (m_GlobalPrintOption.getSelectPhotoSize().compareTo(
                getResources().getString(R.string.photo6x8)
        ) == 0) {
            selectPhotoSizeFolder = "6x8";
        }

        // If horizontal, change border security
        GarnishSecurity VBorderGarnishSecurity = m_VBorderGarnishSecurity;

        boolean isVertical = true;

        // A false getOrientation() selects vertical borders with the vertical verifier, and true
        // selects horizontal ones. The root then ends in 4x6/vborder, 4x6/hborder, 6x8/vborder or
        // 6x8/hborder.
        if (!m_ImageEditorView.getOrientation()) {
            isVertical = true;
        } else {
            isVertical = false;
            VBorderGarnishSecurity = m_HBorderGarnishSecurity;
        }

        String orientation = "vborder";
        if (!isVertical) {
            orientation = "hborder";
        }

        // root path
        String strRootPath = "LIKODA_BORDER/" + selectPhotoSizeFolder + "/" + orientation;

        // release other Border catalog
        if (m_BorderCatalogLoader != null) {
            m_BorderCatalogLoader.Stop();
            m_BorderCatalogLoader = null;
        }

        if (m_BorderCatalogLoadFinishListener == null) {
            m_BorderCatalogLoadFinishListener = new BorderCatalogLoadFinishListener();
        }

        if (m_strBorderCatalogPathList == null) {
            m_strBorderCatalogPathList = new ArrayList<String>();
        }

        LOG.d("CreateBorderCatalog, LoadThumbnailFromSDCardAndAssets");
        // LoadThumbnailFromSDCardAndAssets
        m_BorderCatalogLoader = new BorderCatalogLoader(
                PhotoGeneralPreviewEditActivity.this,
                VBorderGarnishSecurity,
                m_BorderCatalogLoadFinishListener, isVertical
        );

        // The catalog config is read under the path from FileUtility.GetSDAppRootPath, and
        // thumbnails under the same relative root plus catthumb. The loader fills
        // m_strBorderCatalogPathList, and when it is done BorderCatalogLoadFinishListener attaches
        // the adapter.
        m_BorderCatalogLoader.LoadThumbnailFromSDCardAndAssets(
                FileUtility.GetSDAppRootPath(PhotoGeneralPreviewEditActivity.this)
                        + "/" + strRootPath + "/config",
                strRootPath + "/catthumb",
                m_strBorderCatalogPathList
        );

        m_BorderCatalogLoader.execute();

        return true;
    }

    /**
     * Builds the border strip for one catalog. The background thumbnail is rendered first, and if
     * that fails nothing else changes. The thumbnail folder is the catalog's folder without
     * catthumb, plus the catalog folder name and thumb.
     */
    boolean CreateBorder(String strCatalogFilePath) {
        LOG.d("CreateBorder()");
        LOG.i("strCatalogFilePath: " + strCatalogFilePath);

        if (CreatePictureEditThumbnail() == false) {
            return false;
        }

        if (m_BorderAdapter != null) {
            m_BorderHorizontalListView.setAdapter(null);
            m_BorderAdapter.StopReflashThumbnail();
            m_BorderAdapter.ClearCache();
            m_BorderAdapter = null;
        }

        // Adapter
        m_BorderAdapter = new BorderAdapter(
                PhotoGeneralPreviewEditActivity.this, m_BorderHorizontalListView,
                HORIZONTAL_CACHE_BITMAP_SIZE, PENDDING_SIZE
        );

        // If horizontal, change border security
        GarnishSecurity VBorderGarnishSecurity = m_VBorderGarnishSecurity;

        // The verifier follows the catalog path rather than the editor orientation.
        if (strCatalogFilePath.contains("vborder")) {
            VBorderGarnishSecurity = m_VBorderGarnishSecurity;
        } else {
            VBorderGarnishSecurity = m_HBorderGarnishSecurity;
        }

        if (m_strBorderThumbnailPathList == null) {
            m_strBorderThumbnailPathList = new ArrayList<String>();
        }

        // File folder
        String strBorderFolderName = GarnishItemUtility.GetCatalogFolderName(
                strCatalogFilePath
        );
        // File path
        String strBorderFolderPath =
                FileUtility.GetFolderFullPath(strCatalogFilePath)
                        .replace("/catthumb", "") + "/"
                        + strBorderFolderName + "/thumb";
        LOG.i("strBorderFolderPath: " + strBorderFolderPath);

        if (m_BorderLoader != null) {
            m_BorderLoader.Stop();
            m_BorderLoader = null;
        }

        if (m_BorderLoadFinishListener == null) {
            m_BorderLoadFinishListener = new BorderLoadFinishListener();
        }

        // An unverified catalog returns false before any loader starts; the new adapter then stays
        // unattached.
        if (VBorderGarnishSecurity.CheckItemVerify(strCatalogFilePath) == false) {
            return false;
        }

        // Thumbnails and full files share the folder argument; on finish, BorderLoadFinishListener
        // attaches and shows the strip.
        m_BorderLoader = new BorderLoader(
                PhotoGeneralPreviewEditActivity.this, null,
                m_BorderLoadFinishListener
        );

        // LoadThumbnailFromSDCardAndAssets
        m_BorderLoader.LoadThumbnailFromSDCardAndAssets(
                strBorderFolderPath, strBorderFolderPath, m_strBorderThumbnailPathList
        );

        m_BorderLoader.execute();

        return true;
    }

    /**
     * Renders the photo in the editor at paper resolution, applying its current matrix and frame
     * when edited, and keeps it as the border background. The previous bitmap is recycled only
     * after the new one exists. The result is false when rendering gave null.
     */
    private boolean CreateDefaultUIThumbnail() {
        LOG.d("CreateDefaultUIThumbnail");

        Bitmap UIThumbnailBmp = m_DefaultUIThumbnailBmp;

        BitmapExporter bitmapExport = new BitmapExporter(getApplication(), false, false);

        // path
        String finalPath = "";
        boolean isVertical = true;

        // isVertical
        isVertical = m_ImageEditorView.getOrientation();

        // Resolution
        Point outputResolution = PhotoPaperResolution.parseSize(
                getSelectPhotoSize(), isVertical
        );

        int iSourceImgIdx = m_currentBitmapIndex;
        int sortIdx = iSourceImgIdx;

        if (m_iSelectedIdxList.size() > 0) {
            sortIdx = m_iSelectedIdxList.get(iSourceImgIdx);
            finalPath = m_GlobalImageEditInfo.m_imagePath.get(sortIdx);
        } else {
            finalPath = m_GlobalImageEditInfo.m_imagePath.get(sortIdx);
        }

        if (m_ImageEditorView.getIsEdited() == true) {
            boolean useThumbnail = false;
            m_DefaultUIThumbnailBmp = bitmapExport.getBitmap(
                    finalPath,
                    outputResolution,
                    m_ImageEditorView.getTransformationMatrix(),
                    m_ImageEditorView.getOutputFrame(),
                    useThumbnail, null
            );
        } else {
            m_DefaultUIThumbnailBmp = bitmapExport.getBitmap(
                    finalPath,
                    outputResolution
            );
        }

        // release the previous thumbnail
        if (UIThumbnailBmp != null) {
            UIThumbnailBmp.recycle();
            UIThumbnailBmp = null;
        }

        return (m_DefaultUIThumbnailBmp != null);
    }

    /**
     * Border items are square, a quarter of the screen width (270 pixels on 1080), with 12 pixels
     * added for the check frame. A failed render shows the outOfMemory_tryAgain message. On
     * success, visible border items are redrawn so ReflashBackground picks up the new bitmap.
     */
    boolean CreatePictureEditThumbnail() {
        LOG.d("CreatePictureEditThumbnail()");
        // UI
        m_BorderViewHorizontalSpacing = 12;
        m_iBorderItemSizeWidth = m_iScreenWidth / 4;
        m_iBorderItemSizeHeight = m_iScreenWidth / 4;

        if (CreateDefaultUIThumbnail() == false) {
            showAlertDialog(getString(R.string.outOfMemory_tryAgain));
            return false;
        }

        if (m_BorderAdapter != null) {
            m_BorderAdapter.ReflashViewScope();
        }

        return true;
    }

    /**
     * Reloads the photo count, then checks the edited flag of each photo in the edit sequence,
     * mapped through the selection, and stops at the first edited one. The result is false when
     * none is edited or the count is 0.
     */
    private boolean isPhotoEdited() {
        loadSelectPhotoNumber();

        boolean isEdit = false;
        int targetIdx = 0;

        for (int i = 0; i < m_selectPhotoNumber; ++i) {
            if (m_iSelectedIdxList.size() > 0) {
                targetIdx = m_iSelectedIdxList.get(i);
            } else {
                targetIdx = i;
            }

            isEdit = m_GlobalImageEditInfo.getIsEdited(targetIdx);

            if (isEdit == true)
                return true;
        }

        return isEdit;
    }

    // Class
    class OnDrawViewListener extends DrawViewListener {
        /**
         * Callbacks raised by the editor's draw view; this screen ignores all but border mode.
         */
        @Override
        public void OnIDPhotoMode(Matrix matrix) {
        }

        @Override
        public void OnFilterMode() {
        }

        @Override
        public void OnZoomStart(float scale) {
        }

        @Override
        public void OnZoomEnd(float scale) {
        }

        @Override
        public void OnBrushMode() {
        }

        @Override
        public void OnRollerMode() {

        }

        @Override
        public void OnColorGarnishMode() {

        }

        @Override
        public void OnFocusGarnish() {

        }

        @Override
        public void OnMissFocusGarnish() {

        }

        @Override
        public void OnGSGarnishMode() {

        }

        /**
         * Entering border mode redraws the photo behind the border thumbnails.
         */
        @Override
        public void OnBorderMode() {
            CreatePictureEditThumbnail();
        }

    }

    // Class for alert dialog
    private void showAlertDialog(int iType) {
        // Reuses one two-button dialog, building it on first use. Each call sets the message and
        // swaps the positive button's listener for the given type; an unknown type sets both to
        // null. The caller shows the dialog.
        LOG.d("showAlertDialog()");

        View.OnClickListener onClickListener = null;
        String strMessage = null;

        m_Type = iType;

        if (m_Type == BACK_DIALOG) {
            onClickListener = onBackPositiveListener;
            strMessage = getResources().getString(R.string.reset_edit_photo);
        } else if (m_Type == NEXT_DIALOG) {
            onClickListener = onNextPositiveListener;
            strMessage = getResources().getString(R.string.is_edit_finish);
        } else if (m_Type == DELETE_PHOTO_DIALOG) {
            onClickListener = onDeletePositiveListener;
            strMessage = getResources().getString(R.string.is_delete_photo);
        }

        if (m_Alert_Dialog == null) {
            m_Alert_Dialog = new Dialog(this);
            m_Alert_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Alert_Dialog.setCanceledOnTouchOutside(false);
            m_Alert_Dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            m_Dialog_View = getLayoutInflater().inflate(R.layout.dialog_positive_negative, null);

            m_DialogTitle_TextView = (TextView) m_Dialog_View
                    .findViewById(R.id.m_DialogTitle_TextView);
            m_DialogTitle_TextView.setText(getResources().getString(R.string.reminder));

            m_DialogMessage_TextView = (TextView) m_Dialog_View
                    .findViewById(R.id.m_DialogMessage_TextView);

            m_DialogNegative_Button = (Button) m_Dialog_View
                    .findViewById(R.id.m_DialogNegative_Button);
            m_DialogNegative_Button.setText(getResources().getString(R.string.CANCEL));
            m_DialogNegative_Button.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_Alert_Dialog.dismiss();
                }
            });

            m_DialogPositive_Button = (Button) m_Dialog_View
                    .findViewById(R.id.m_DialogPositive_Button);
            m_DialogPositive_Button.setText(getResources().getString(R.string.OK));

            m_Alert_Dialog.setContentView(m_Dialog_View);
        }

        m_DialogMessage_TextView.setText(strMessage);
        m_DialogPositive_Button.setOnClickListener(onClickListener);
    }

    /**
     * Confirms leaving: closes the dialog and takes the back path, which discards the edit info.
     */
    View.OnClickListener onBackPositiveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            m_Alert_Dialog.dismiss();
            onBackPressed(); // up level
        }
    };

    /**
     * Confirms the edits are finished and opens the print check screen.
     */
    View.OnClickListener onNextPositiveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            m_Alert_Dialog.dismiss();
            onNextButtonClick();
        }
    };

    /**
     * Deletes by tab: the preview tab removes all selected photos, the edit tab only the one in
     * the editor.
     */
    View.OnClickListener onDeletePositiveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            m_Alert_Dialog.dismiss();
            if (m_CurrentState == CURRENT_STATE_PREVIEW) {
                deletePreviewPhoto();
            } else if (m_CurrentState == CURRENT_STATE_EDIT) {
                onDeleteSelectPhotoButtonClick();
            }
        }
    };

    /**
     * One-button notice dialog, built once and shown on every call. A null message keeps whatever
     * text the previous call set.
     */
    private void showAlertDialog(String strMessage) {
        LOG.d("showAlertDialog()");

        if (m_Dialog == null) {
            m_Dialog = new Dialog(this);
            m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Dialog.setCanceledOnTouchOutside(false);
            m_Dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            View dialogView = getLayoutInflater().inflate(R.layout.dialog_positive, null);

            TextView dialogTitleTextView = (TextView) dialogView
                    .findViewById(R.id.m_DialogTitle_TextView);
            dialogTitleTextView.setText(getResources().getString(R.string.reminder));

            Button dialogPositiveButton = (Button) dialogView
                    .findViewById(R.id.m_DialogPositive_Button);
            dialogPositiveButton.setText(getResources().getString(R.string.CONFIRM));
            dialogPositiveButton.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_Dialog.dismiss();
                }
            });

            m_Dialog.setContentView(dialogView);
        }

        if (strMessage != null) {
            ((TextView) m_Dialog.findViewById(R.id.m_DialogMessage_TextView))
                    .setText(strMessage);
        }

        if (m_Dialog != null) {
            m_Dialog.show();
        }
    }
    // ====== E:Edit UI ===============================================================================

    // ====== S:Preview UI ============================================================================
    // class Photo Pool Adapter
    public class ImageAdapter extends BaseAdapter {
        /**
         * Decoded thumbnails are cached by grid position in the parallel lists m_IDGroup and
         * m_BitmapGroup, and waiting holders sit in m_PenddingGroup. Only one ReflashImage is
         * started at a time, and each one starts the next when it finishes.
         */
        public static final int CATCH_BITMAP_SIZE = 128;
        public static final int PENDDING_SIZE = 128;

        Bitmap m_bpDefaultPicture = null;
        Bitmap m_bpDefaultErrorPicture = null;
        ReflashImage m_ReflashThread = null;
        ArrayList<Integer> m_IDGroup = null;
        ArrayList<Bitmap> m_BitmapGroup = null;
        ArrayList<ImageViewHolder> m_PenddingGroup = null;

        private LayoutInflater mInflater = (LayoutInflater) PhotoGeneralPreviewEditActivity.this
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        /**
         * Besides the placeholders and caches, the constructor creates the activity's
         * m_iSelectedIdxList, so the selection is empty whenever the adapter is new.
         */
        public ImageAdapter() {
            m_bpDefaultPicture = com.evreza.image.BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_picture);

            m_bpDefaultErrorPicture = com.evreza.image.BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_error_picture);

            m_IDGroup = new ArrayList<Integer>();
            m_BitmapGroup = new ArrayList<Bitmap>();
            m_PenddingGroup = new ArrayList<ImageViewHolder>();
            m_iSelectedIdxList = new ArrayList<Integer>();
        }

        /**
         * One cell per photo in the global info.
         */
        public int getCount() {
            return m_GlobalImageEditInfo.m_imageIds.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Item views are built once per recycled view and sized to m_iItemSize, with the edit mark
         * a quarter of that. Each call then rebinds the position into the holder and into the
         * views' ids, which selectPicture reads back.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            View view = convertView;

            if (view == null) {
                holder = new ImageViewHolder();
                view = mInflater.inflate(R.layout.item_photo_preview_general_pool, null);

                holder.m_Default_ImageView = (ImageView) view
                        .findViewById(R.id.m_Default_ImageView);
                holder.m_Default_ImageView.getLayoutParams().height = m_iItemSize;
                holder.m_Default_ImageView.getLayoutParams().width = m_iItemSize;

                holder.m_HolderImageView = (ImageView) view
                        .findViewById(R.id.m_ContentImageView);
                holder.m_HolderImageView.getLayoutParams().height = m_iItemSize;
                holder.m_HolderImageView.getLayoutParams().width = m_iItemSize;

                holder.m_framView = (ImageView) view.findViewById(R.id.m_ItemFrameImageView);
                holder.m_framView.getLayoutParams().height = m_iItemSize;
                holder.m_framView.getLayoutParams().width = m_iItemSize;

                holder.m_editView = (ImageView) view.findViewById(R.id.m_EditImage);
                holder.m_editView.getLayoutParams().height = m_iItemSize / 4;
                holder.m_editView.getLayoutParams().width = m_iItemSize / 4;

                holder.m_amountTextView = (TextView) view.findViewById(R.id.m_ItemAmountText);
                holder.m_amountImageView = (ImageView) view
                        .findViewById(R.id.m_ItemAmountImageView);

                // On small screens the count background is picked by aspect ratio. Ratios just
                // above 1.666 or 1.779 get the small shape, 1.6 gets the large one, and other
                // screens keep the layout's default.
                if (m_dpWidth < 600) {
                    if ((m_screenRate < 1.667 && m_screenRate > 1.666)
                            || (m_screenRate < 1.78 && m_screenRate > 1.779)) {
                        holder.m_amountImageView
                                .setImageResource(R.drawable.shape_rectangle_amount_bg_small);
                    } else if (m_screenRate < 1.601 && m_screenRate > 1.599) {
                        holder.m_amountImageView
                                .setImageResource(R.drawable.shape_rectangle_amount_bg_large);
                    }
                }

                holder.m_amountImageView.getLayoutParams().width = m_iItemSize;
                holder.m_amountImageView.getLayoutParams().height = m_iItemSize;

                view.setTag(holder);
            } else {
                holder = (ImageViewHolder) view.getTag();
            }

            // Listeners are set on every bind; the view's id, not the listener, carries the
            // position.
            holder.m_framView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPicture(v);
                }
            });

            holder.m_HolderImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPicture(v);
                }
            });

            holder.m_id = position;
            holder.m_editView.setId(position);
            holder.m_framView.setId(position);
            holder.m_HolderImageView.setId(position);
            holder.m_HolderImageView.setTag(holder.m_framView);

            holder.m_amountTextView.setText(
                    String.valueOf(m_GlobalImageEditInfo.m_copies.get(position))
            );

            if (m_GlobalImageEditInfo.getIsEdited(position) == true) {
                holder.m_editView.setVisibility(View.VISIBLE);
            } else {
                holder.m_editView.setVisibility(View.INVISIBLE);
            }

            // The frame overlay marks the selected photos.
            if (m_iSelectedIdxList.contains(position) == true) {
                holder.m_framView.setVisibility(View.VISIBLE);
            } else {
                holder.m_framView.setVisibility(View.INVISIBLE);
            }

            // Refresh Image
            try {
                // A cache miss shows the placeholder and queues a load. A hit uses the bitmap at
                // the same list index as its id.
                if (!m_IDGroup.contains(holder.m_id)) {
                    holder.m_HolderImageView.setImageBitmap(m_bpDefaultPicture);
                    PenddingReflash(holder);
                } else {
                    holder.m_HolderImageView.setImageBitmap(m_BitmapGroup.get(m_IDGroup
                            .indexOf(holder.m_id)));
                }
            } catch (Exception e) {
                LOG.i("Error", "ReflashImage");
                e.printStackTrace();
            }

            return view;
        }

        /**
         * Toggles one photo in the selection. The order of taps is the order of the edit sequence,
         * so tapping photo 3 then photo 0 gives [3, 0] and editing opens on photo 3. Removal
         * passes the selection position to the edit-temp list, while addition passes the photo
         * index.
         */
        void selectPicture(View v) {
            LOG.d("selectPicture()");

            int iIndex = 0;

            if (v != null) {
                iIndex = v.getId();
            }

            /* toggle selection of the photo */
            if (m_iSelectedIdxList.contains(iIndex) == true) {
                int targetIdx = m_iSelectedIdxList.indexOf(iIndex);

                m_iSelectedIdxList.remove(targetIdx);
                m_GlobalImageEditInfo.removeForEditTemp(targetIdx);
            } else {
                m_iSelectedIdxList.add(iIndex);
                m_GlobalImageEditInfo.addForEditTemp(iIndex);
            }

            if (m_ImageAdapter != null) {
                m_ImageAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Queues a holder only once. When the queue already holds more than 128, the oldest
         * waiting holder is dropped. A new task starts only when none exists or the last one
         * finished, and it always takes the head of the queue.
         */
        void PenddingReflash(ImageViewHolder holder) {
            if (!m_PenddingGroup.contains(holder)) {
                if (m_PenddingGroup.size() > PENDDING_SIZE) {
                    m_PenddingGroup.remove(0);
                }

                m_PenddingGroup.add(holder);

                if (m_ReflashThread == null
                        || m_ReflashThread.getStatus() == AsyncTask.Status.FINISHED) {
                    m_ReflashThread = new ReflashImage(
                            m_PenddingGroup.get(0).m_id,
                            m_PenddingGroup.get(0)
                    );
                    m_ReflashThread.execute();
                }
            }
        }

        // Asynchronous loading picture
        class ReflashImage extends AsyncTask<Object, String, Bitmap> {
            /**
             * m_ID is the position this task loads; the holder may be rebound to another position
             * while the task runs.
             */
            private ImageViewHolder m_holder;
            public int m_ID;
            boolean bNeedLowQty = false;

            public ReflashImage(int iID, ImageViewHolder holder) {
                m_holder = holder;
                this.m_ID = iID;
            }

            /**
             * Missing files and any failure fall back to the error placeholder, so a non-null
             * bitmap is returned. Existing files are decoded through Glide, center-cropped to 96
             * by 96 pixels; futureTarget.get() blocks this worker thread until the bitmap is
             * ready.
             */
            @Override
            protected Bitmap doInBackground(Object... params) {
                Bitmap bitmap = null;

                if (isCancelled() == false) {
                    try {
                        String strImagePath = m_GlobalImageEditInfo.m_imagePath.get(m_ID);
                        if (new File(strImagePath).exists() == false) {
                            bitmap = com.evreza.image.BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_error_picture);
                        } else {
                            FutureTarget<Bitmap> futureTarget =
                                    Glide.with(getApplicationContext())
                                            .load(strImagePath)
                                            .asBitmap()
                                            .centerCrop()
                                            .into(96, 96);
                            bitmap = futureTarget.get();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (bitmap == null) {
                    bitmap = com.evreza.image.BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_error_picture);
                }

                return (bitmap);
            }

            /**
             * Applies the result only if the holder still shows the same position. The old bitmap
             * is recycled only when it is not a placeholder, differs from the new one, and m_ID is
             * not yet cached.
             */
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (m_ID == m_holder.m_id && bitmap != null) {
                    Drawable oldDrawable = m_holder.m_HolderImageView.getDrawable();

                    if (oldDrawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) oldDrawable;
                        Bitmap oldBitmap = bitmapDrawable.getBitmap();

                        if (oldBitmap != null && oldBitmap != m_bpDefaultPicture
                                && oldBitmap != m_bpDefaultErrorPicture
                                && oldBitmap != bitmap
                                && m_IDGroup.contains(m_ID) == false) {
                            oldBitmap.recycle();
                            oldBitmap = null;
                            LOG.i("RecycleBitmap", "RecycleBitmap");
                        }
                    }

                    m_holder.m_HolderImageView.setImageBitmap(bitmap);

                    // When the cache already holds more than 128 entries it evicts its oldest,
                    // removing index 0 from both lists to keep ids and bitmaps aligned.
                    if (m_BitmapGroup.size() > CATCH_BITMAP_SIZE) {
                        m_BitmapGroup.remove(0);
                        m_IDGroup.remove(0);
                    }

                    m_BitmapGroup.add(bitmap);
                    m_IDGroup.add(m_ID);
                    m_PenddingGroup.remove(m_holder);
                }

                // The next task takes the head of the queue. A holder that was rebound was not
                // removed, so the head may be that same holder, now loaded for its new position.
                // An empty queue hides the grid's progress bar.
                if (m_PenddingGroup.size() > 0) {
                    m_ReflashThread = new ReflashImage(
                            m_PenddingGroup.get(0).m_id,
                            m_PenddingGroup.get(0)
                    );

                    m_ReflashThread.execute();
                } else {
                    m_ProgressBar.setVisibility(View.INVISIBLE);
                    LOG.i("onPostExecute", "m_PenddingGroup < 0");
                }
            }

        }
    }

    /**
     * m_id is the grid position the holder shows, compared by ReflashImage before it sets a
     * bitmap.
     */
    public class ImageViewHolder extends BaseViewHolder {
        public int m_id;

        public ImageView m_Default_ImageView;
        public ImageView m_framView;
        public ImageView m_editView;
        public TextView m_amountTextView;
        public ImageView m_amountImageView;
    }
    // ====== E:Preview UI ============================================================================

    // Class Border
    class BorderLoadFinishListener extends LoadFinishListener {
        /**
         * Runs when the border thumbnails are loaded: sizes the strip to one item's height,
         * attaches the current BorderAdapter and shows it.
         */
        @Override
        public void LoadFinish() {
            LOG.d("LoadFinish()");
            m_BorderHorizontalListView.getLayoutParams().height = m_iBorderItemSizeHeight;
            m_BorderHorizontalListView.setAdapter(m_BorderAdapter);
            m_BorderHorizontalListView.setVisibility(View.VISIBLE);
            m_BorderAdapter.notifyDataSetChanged();
        }

        @Override
        public String BeforeLoadFinish() {
            String strRootPath = "IMG_PRINGO/4x6/Common/vborder";
            return strRootPath;
        }
    }

    // Class BorderCatalog
    class BorderCatalogLoadFinishListener extends LoadFinishListener {
        /**
         * Runs when the catalog thumbnails are loaded: attaches the catalog adapter and opens the
         * remembered catalog, or the first one on first use. If the remembered index is past the
         * new list's end, no border strip is built.
         */
        @Override
        public void LoadFinish() {
            LOG.d("BorderCatalogLoadFinishListener(), LoadFinish()");

            m_BorderCatalogHorizontalListView.getLayoutParams().height = m_iBorderCatalogItemSize;
            m_BorderCatalogHorizontalListView.setAdapter(m_BorderCatalogAdapter);
            m_BorderCatalogAdapter.notifyDataSetChanged();

            if (m_strBorderCatalogPathList.size() > 0
                    && m_iCurrentBorderCatalog < m_strBorderCatalogPathList.size()) {
                if (m_iCurrentBorderCatalog == -1) {
                    m_iCurrentBorderCatalog = 0;
                }

                CreateBorder(m_strBorderCatalogPathList.get(m_iCurrentBorderCatalog));
            }
        }

        @Override
        public String BeforeLoadFinish() {
            String strRootPath = "IMG_PRINGO/4x6/Common/vborder";
            return strRootPath;
        }
    }

    /**
     * Catalog strip adapter over m_strBorderCatalogPathList.
     */
    public class BorderCatalogAdapter extends CacheAdapter {
        public BorderCatalogAdapter(
                Context context, AdapterView<?> adapterView,
                int iCatchBitmapSize, int iPenddingSize) {
            super(context, adapterView, iCatchBitmapSize, iPenddingSize);
        }

        /**
         * Items are sized only when first inflated, each widened by the 12-pixel spacing; the
         * progress spinner shows until a thumbnail arrives.
         */
        @Override
        public View InitItem(int position, View convertView, ViewGroup parent) {
            BorderViewHolder holder = new BorderViewHolder();

            if (convertView == null) {
                convertView = m_Inflater.inflate(R.layout.item_border_catalog, parent, false);

                holder.m_DefaultImageView = (ImageView) convertView
                        .findViewById(R.id.DefaultBorderCatalogImageView);

                holder.m_HolderImageView = (ImageView) convertView
                        .findViewById(R.id.BorderCatalogImageView);

                holder.m_CheckView = (ImageView) convertView
                        .findViewById(R.id.BorderCatalogCheckImageView);

                holder.m_ProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.BorderCatalogProgressBar);

                holder.m_DefaultImageView.getLayoutParams().height = m_iBorderCatalogItemSize;
                holder.m_DefaultImageView.getLayoutParams().width =
                        m_iBorderCatalogItemSize + m_BorderCatalogrViewHorizontalSpacing;

                holder.m_HolderImageView.getLayoutParams().height = m_iBorderCatalogItemSize;
                holder.m_HolderImageView.getLayoutParams().width =
                        m_iBorderCatalogItemSize + m_BorderCatalogrViewHorizontalSpacing;

                holder.m_CheckView.getLayoutParams().height = m_iBorderCatalogItemSize;
                holder.m_CheckView.getLayoutParams().width =
                        m_iBorderCatalogItemSize + m_BorderCatalogrViewHorizontalSpacing;

                convertView.setTag(holder);
            } else {
                holder = (BorderViewHolder) convertView.getTag();
            }

            holder.m_ProgressBar.setVisibility(View.VISIBLE);

            return convertView;
        }

        /**
         * A null bitmap leaves the spinner running.
         */
        @Override
        public void GetCachePhoto(BaseViewHolder baseViewHolder, Bitmap bitmap) {
            BorderViewHolder holder = (BorderViewHolder) baseViewHolder;

            if (bitmap != null) {
                holder.m_ProgressBar.setVisibility(View.GONE);
            }

            holder.m_HolderImageView.setImageBitmap(bitmap);
        }

        /**
         * Loads catalog thumbnail iID from the file path when FileUtility.IsFromSDCard says so,
         * and from the assets otherwise. A failed load is returned as it is, and an IOException
         * sets result code 97.
         */
        @Override
        public BitmapMonitorResult LoadThumbnail(int iID) {
            LOG.d("BorderCatalogAdapter, LoadThumbnail()");
            LOG.i("iID: " + iID);

            BitmapMonitorResult result = new BitmapMonitorResult();

            LOG.i("strBorderCatalogPathList: " + m_strBorderCatalogPathList);

            String strBorderCatalog = m_strBorderCatalogPathList.get(iID);

            try {
                if (FileUtility.IsFromSDCard(
                        PhotoGeneralPreviewEditActivity.this,
                        strBorderCatalog
                )) {
                    result = BitmapMonitor.CreateBitmap(
                            m_strBorderCatalogPathList.get(iID), false, null
                    );

                    if (result.IsSuccess() == false) {
                        return result;
                    }
                } else {
                    result = BitmapMonitor.CreateBitmap(
                            m_AssetManager
                                    .open(m_strBorderCatalogPathList.get(iID)),
                            false, null
                    );

                    if (result.IsSuccess() == false) {
                        return result;
                    }
                }
            } catch (IOException e) {
                result.SetResult(97);
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Switches the catalog being browsed and loads its borders. The border check marks then
         * show whether the chosen border belongs to this catalog.
         */
        @Override
        public void OnClickItem(int iID) {
            LOG.d("BorderCatalogAdapter, OnClickItem()");

            m_iCurrentBorderCatalog = iID;
            CreateBorder(m_strBorderCatalogPathList.get(iID));

            m_BorderCatalogAdapter.notifyDataSetChanged();
        }

        /**
         * Failures are shown in the one-button dialog, with the text BitmapMonitorResult gives for
         * the code.
         */
        @Override
        public void LoadThumbnailFail(int iError) {
            showAlertDialog(BitmapMonitorResult.GetError(PhotoGeneralPreviewEditActivity.this, iError));
        }

        /**
         * The new bitmap is set before the one previously shown is recycled, so the view never
         * draws a recycled bitmap.
         */
        @Override
        public void LoadThumbnailSuccess(BaseViewHolder baseViewHolder, Bitmap bitmap) {
            LOG.d("BorderCatalogAdapter, LoadThumbnailSuccess()");

            BorderViewHolder holder = (BorderViewHolder) baseViewHolder;

            // UI
            holder.m_ProgressBar.setVisibility(View.GONE);

            Bitmap currentBmp = GetCurrentBmp(baseViewHolder);

            holder.m_HolderImageView.setImageBitmap(bitmap);

            if (currentBmp != null) {
                if (currentBmp != bitmap) {
                    if (!currentBmp.isRecycled())
                        currentBmp.recycle();
                    currentBmp = null;
                    Log.e("Get Current Bmp", "Recycle");
                }
            }
        }

        /**
         * Catalog items have no photo background or check mark to refresh.
         */
        @Override
        public void ReflashBackground(BaseViewHolder baseViewHolder) {
        }

        @Override
        public void ReflashCheckState(BaseViewHolder baseViewHolder) {
        }

        @Override
        public int GetListSize() {
            return m_strBorderCatalogPathList.size();
        }
    }

    /**
     * Border strip adapter over m_strBorderThumbnailPathList. Each item draws the current photo
     * thumbnail behind a border thumbnail, with a check mark on the chosen border.
     */
    public class BorderAdapter extends CacheAdapter {
        public BorderAdapter(
                Context context, AdapterView<?> adapterView, int iCatchBitmapSize,
                int iPenddingSize) {
            super(context, adapterView, iCatchBitmapSize, iPenddingSize);
        }

        /**
         * Unlike the catalog adapter, sizes are applied on every bind; the check frame is 12
         * pixels larger each way.
         */
        @Override
        public View InitItem(int position, View convertView, ViewGroup parent) {
            BorderViewHolder holder = new BorderViewHolder();

            if (convertView == null) {
                convertView = m_Inflater.inflate(R.layout.item_border, parent, false);

                holder.m_DefaultImageView = (ImageView) convertView
                        .findViewById(R.id.DefaultBorderImageView);
                holder.m_HolderImageView = (ImageView) convertView
                        .findViewById(R.id.BorderImageView);
                holder.m_CheckView = (ImageView) convertView
                        .findViewById(R.id.BorderCheckImageView);
                holder.m_ProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.BorderProgressBar);

                convertView.setTag(holder);
            } else {
                holder = (BorderViewHolder) convertView.getTag();
            }

            holder.m_DefaultImageView.getLayoutParams().height = m_iBorderItemSizeHeight;
            holder.m_DefaultImageView.getLayoutParams().width = m_iBorderItemSizeWidth;

            holder.m_HolderImageView.getLayoutParams().height = m_iBorderItemSizeHeight;
            holder.m_HolderImageView.getLayoutParams().width = m_iBorderItemSizeWidth;

            holder.m_CheckView.getLayoutParams().height =
                    m_iBorderItemSizeHeight + m_BorderViewHorizontalSpacing;
            holder.m_CheckView.getLayoutParams().width =
                    m_iBorderItemSizeWidth + m_BorderViewHorizontalSpacing;

            holder.m_ProgressBar.setVisibility(View.VISIBLE);

            return convertView;
        }

        @Override
        public void GetCachePhoto(BaseViewHolder baseViewHolder, Bitmap bitmap) {
            BorderViewHolder holder = (BorderViewHolder) baseViewHolder;

            if (bitmap != null) {
                holder.m_ProgressBar.setVisibility(View.GONE);
            }

            holder.m_HolderImageView.setImageBitmap(bitmap);
        }

        /**
         * Same loading scheme as the catalog adapter, by position in the border thumbnail list.
         */
        @Override
        public BitmapMonitorResult LoadThumbnail(int iID) {
            LOG.d("BorderLoader, LoadThumbnail()");
            LOG.i("iID: " + iID);

            String strFile = "";

            BitmapMonitorResult result = new BitmapMonitorResult();

            try {
                strFile = m_strBorderThumbnailPathList.get(iID);

                if (FileUtility.IsFromSDCard(PhotoGeneralPreviewEditActivity.this, strFile)) {
                    result = BitmapMonitor.CreateBitmap(
                            m_strBorderThumbnailPathList.get(iID), false, null
                    );
                } else {
                    result = BitmapMonitor.CreateBitmap(
                            m_AssetManager
                                    .open(m_strBorderThumbnailPathList.get(iID)), false, null
                    );
                }
            } catch (IOException e) {
                // Catch error
                result.SetResult(97);

                e.printStackTrace();
            }

            return result;
        }

        /**
         * Tapping the chosen border again in the same catalog removes it. Any other tap clears the
         * old border, records the new one with its catalog and applies the full-size file, scaled
         * to the paper size with the editor size given as the full screen.
         */
        @Override
        public void OnClickItem(int iID) {
            LOG.d("BorderAdapter: OnClickItem()");

            LOG.i("m_iSelectBorder: " + m_iSelectBorder);
            LOG.i("iID: " + iID);

            if (m_iSelectBorder == iID
                    && m_iSelectBorderCatalog == m_iCurrentBorderCatalog) {
                m_iSelectBorder = -1;

                m_ImageEditorView.setClearCustomBorder();
            } else {
                m_ImageEditorView.setClearCustomBorder();

                m_iSelectBorder = iID;
                m_iSelectBorderCatalog = m_iCurrentBorderCatalog;

                String strBorderFile = getBorderPath(iID);
                if (strBorderFile == null) {
                    return;
                }

                Point EditorViewSize = new Point(m_iScreenWidth, m_iScreenHeight);
                m_ImageEditorView.setCustomBorder(
                        iID,
                        strBorderFile,
                        PhotoPaperResolution.parseSize(
                                m_GlobalPrintOption.getSelectPhotoSize()
                        ),
                        EditorViewSize
                );
            }

            m_ImageEditorView.invalidate();
        }

        /**
         * Same path building as getFullPathFromThumb, but for the current orientation and without
         * the asset check: drop "/thumb", then append the folder name and the first picture name.
         * Returns null when the thumbnail lists no picture.
         */
        private String getBorderPath(int iID) {
            ArrayList<String> BorderFileListArray = GarnishItemUtility.GetAllGarnishPictureName(
                    m_strBorderThumbnailPathList.get(iID), 1
            );

            LOG.i("borderList: " + BorderFileListArray);

            if (BorderFileListArray.size() <= 0) {
                return null;
            }

            // Border folder
            String strBorderFolderName = GarnishItemUtility.GetGarnishFolderName(
                    m_strBorderThumbnailPathList.get(iID),
                    1
            );

            // Border folder path
            String strBorderFolderPath = FileUtility.GetFolderFullPath(
                    m_strBorderThumbnailPathList.get(iID)
            ).replace("/thumb", "");

            // Border file path
            String strBorderPath = strBorderFolderPath + "/"
                    + strBorderFolderName + "/"
                    + BorderFileListArray.get(0);

            LOG.i("strBorderPath: " + strBorderPath);

            return strBorderPath;
        }

        @Override
        public void LoadThumbnailFail(int iError) {
            showAlertDialog(BitmapMonitorResult.GetError(PhotoGeneralPreviewEditActivity.this, iError));
        }

        /**
         * Same ordering as the catalog adapter: the new bitmap is shown first, then the replaced
         * one is recycled.
         */
        @Override
        public void LoadThumbnailSuccess(BaseViewHolder baseViewHolder, Bitmap bitmap) {
            LOG.d("BorderLoader, LoadThumbnailSuccess()");

            BorderViewHolder holder = (BorderViewHolder) baseViewHolder;

            holder.m_ProgressBar.setVisibility(View.GONE);

            Bitmap currentBmp = GetCurrentBmp(baseViewHolder);

            holder.m_HolderImageView.setImageBitmap(bitmap);

            if (currentBmp != null) {
                if (currentBmp != bitmap) {
                    if (!currentBmp.isRecycled())
                        currentBmp.recycle();
                    currentBmp = null;
                    Log.e("Get Current Bmp", "Recycle");
                }
            }
        }

        /**
         * The check mark needs both the border id and its catalog to match, so the same position
         * in another catalog is not marked.
         */
        @Override
        public void ReflashCheckState(BaseViewHolder baseViewHolder) {
            BorderViewHolder holder = (BorderViewHolder) baseViewHolder;

            // Check
            holder.m_CheckView.setVisibility(View.INVISIBLE);

            if (m_iSelectBorder == holder.m_iID
                    && m_iSelectBorderCatalog == m_iCurrentBorderCatalog) {
                holder.m_CheckView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Every item shows the same background bitmap, the render made by
         * CreateDefaultUIThumbnail.
         */
        @Override
        public void ReflashBackground(BaseViewHolder baseViewHolder) {
            BorderViewHolder holder = (BorderViewHolder) baseViewHolder;
            holder.m_DefaultImageView.setImageBitmap(m_DefaultUIThumbnailBmp);
        }

        /**
         * Forgets only the chosen border id; the border drawn in the editor is left to the caller.
         */
        public void RefreshBorder() {
            m_iSelectBorder = -1;
        }

        @Override
        public int GetListSize() {
            return m_strBorderThumbnailPathList.size();
        }
    }
}
