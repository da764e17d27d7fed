/*
 * Holds one photo bitmap for a print layout, together with a transform matrix and an output frame
 * centered on the origin, and lets callers translate, scale and rotate the photo while tracking
 * whether it counts as edited. Constructors taking a Context load the bitmap synchronously.
 * Constructors taking a View load it on an AsyncTask behind a spinner and invalidate the view when
 * it finishes. When no matrix is supplied, a new matrix and frame are built, and after a
 * successful load the image is centered on the origin, then scaled to fill or fit the frame. While
 * a background load runs, the transform methods and bitmap getters throw IllegalAccessException.
 */
package com.evreza.image;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;

import com.evreza.debug.LogManager;
import com.evreza.likoda.GlobalPrintOption;
import com.evreza.likoda.R;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PhotoWorkspace {

	private LogManager LOG = null;
	private Context m_context = null;
	private View m_view = null;	
	
	private LoadBitmapAsyncTask m_loadImgAsyncTask = null;	
	/**
	 * Set true once a load path finishes, whether or not a bitmap was decoded; each read and write
	 * happens inside a block synchronized on this field.
	 */
	private Boolean isLoadFinish = false;
	
	private String m_imgPath = null;
	private Bitmap m_bm = null;
	
	private boolean isShowLoadingProgressDialog = false;
	
	private boolean m_isEdited = false;
	/**
	 * Accumulates every post-translate, post-scale and post-rotate. Auto-centering puts the
	 * bitmap's center at the origin, where the output frame is also centered.
	 */
	private Matrix m_opMatrix = null;
	private Rect m_outputFrame = null;
	
	private PointF scale_UpperBound = new PointF(2 , 2);
	private PointF scale_LowerBound = new PointF(0.5f , 0.5f);
	
	private boolean m_bIsCustomBorder = false;
	private String m_strCustomBorderPath = "";
	private int m_customBorderId = -1;
	AssetManager m_assetManager = null;
	private String m_displayMode = null;
	/**
	 * Reset to 1 before each load, so a failed load leaves 1 rather than the previous value.
	 */
	private int m_inSampleSize = 1;
	
	/**
	 * Keeps the caller's own Matrix and Rect objects rather than copies, so later post-operations
	 * change the caller's matrix. Because m_isEdited starts true, no centering or scaling is
	 * applied after loading.
	 */
	public PhotoWorkspace(Context context, String imgPath, Point outputFrameSize, Matrix opMatrix, Rect opFrame, String displayMode){		
		
		m_context = context;
		
		initLogManager();
		
		isShowLoadingProgressDialog = false;
		m_imgPath = imgPath;
		m_isEdited = true;
		
		m_opMatrix = opMatrix;
		m_outputFrame = opFrame;		
		
		m_displayMode = displayMode;
		
		loadBitmapWithoutAsyncTask(m_context, m_imgPath, outputFrameSize, m_isEdited, m_displayMode);		
		LOG.d("constructor END");
	}	
	
	/**
	 * The frame is derived from the image file's dimensions and the paper size, so that the
	 * frame's orientation matches the image.
	 */
	public PhotoWorkspace(Context context, String imgPath, Point outputFrameSize, String displayMode){
		
		m_context = context;
		isShowLoadingProgressDialog = false;
		
		initLogManager();
		
		m_imgPath = imgPath;
		m_isEdited = false;		
		
		m_opMatrix = new Matrix();
		m_outputFrame = initOutputFrame(m_imgPath, outputFrameSize);
		
		m_displayMode = displayMode;
		
		loadBitmapWithoutAsyncTask(m_context, m_imgPath, outputFrameSize, m_isEdited, m_displayMode);		
		LOG.d("constructor END");
	}
	
	/**
	 * Same as the Context variant with a given matrix, but loads on an AsyncTask and shows a
	 * loading dialog; the view is invalidated once loading ends.
	 */
	public PhotoWorkspace(View view, String imgPath, Point outputFrameSize, Matrix opMatrix, Rect opFrame, String displayMode){
		m_view = view;
		m_context = view.getContext();
		
		isShowLoadingProgressDialog = true;
		
		initLogManager();
		
		m_imgPath = imgPath;
		m_isEdited = true;
		
		m_opMatrix = opMatrix;
		m_outputFrame = opFrame;
		
		m_displayMode = displayMode;
		
		loadBitmapWithAsyncTask(m_context, m_imgPath, outputFrameSize, m_isEdited, m_displayMode);
		LOG.d("constructor END");		
	}
	
	public PhotoWorkspace(View view, String imgPath, Point outputFrameSize, String displayMode){
		m_view = view;
		m_context = view.getContext();
		
		isShowLoadingProgressDialog = true;		
		
		initLogManager();
		
		m_imgPath = imgPath;
		m_isEdited = false;
		
		m_opMatrix = new Matrix();
		m_outputFrame = initOutputFrame(m_imgPath, outputFrameSize);
		
		m_displayMode = displayMode;
		
		loadBitmapWithAsyncTask(m_context, m_imgPath, outputFrameSize, m_isEdited, displayMode);
		LOG.d("constructor END");
	}
	
	private void initLogManager(){
		String LOG_TAG = this.getClass().getSimpleName();		
		// Needs m_context already set, so every constructor assigns it before calling this method.
		// A resource string that is not an integer throws NumberFormatException.
		int default_debug_log = Integer.parseInt(PhotoWorkspace.this.m_context.getString(R.string.PhotoWorkspace_DEBUG_LOG));
		LOG = new LogManager(default_debug_log , "MyLog: " + LOG_TAG);
	}
	
	/**
	 * Reads only the image dimensions through BitmapMonitor; returns null if the file is missing
	 * or unreadable.
	 */
	private Rect initOutputFrame(String imgPath, Point outputFrameSize){
		
		Point bmSize = null;
				
		try {
			bmSize = BitmapMonitor.getImageSize(imgPath);
		} catch (FileNotFoundException e) {
			LOG.e(e);			
			return null;
		} catch (IOException e) {
			LOG.e(e);			
			return null;	
		}
		
		return initOutputFrame(bmSize, outputFrameSize);
	}
    
    /**
     * Puts the paper's longer side along the image's longer side, and a square image counts as
     * portrait. Example: a 4000x3000 image with 1200x1800 paper gives a frame of 1800x1200, which
     * is Rect(-900,-600,900,600).
     */
    private Rect initOutputFrame(Point bmSize, Point selectPaperSize){
    	
    	LOG.d("initOutputFrame(Point bmSize, Point selectPaperSize)");
    	Point outputFrameSize = null;
    	
    	if(bmSize.x > bmSize.y){
    		outputFrameSize = new Point( Math.max(selectPaperSize.x, selectPaperSize.y), Math.min(selectPaperSize.x, selectPaperSize.y));
    	}else{
    		outputFrameSize = new Point( Math.min(selectPaperSize.x, selectPaperSize.y), Math.max(selectPaperSize.x, selectPaperSize.y));
    	}
    	
		// Integer halving drops odd pixels; an odd width of 1201 yields -600..600, a width of
		// 1200.
		int frame_left_point = -(outputFrameSize.x/2);	
		int frame_top_point = -(outputFrameSize.y/2);;
		int frame_right_point = (outputFrameSize.x/2);
		int frame_bottom_point = (outputFrameSize.y/2);
		
		Rect outputFrame = new Rect();
		outputFrame.set(frame_left_point, frame_top_point, frame_right_point, frame_bottom_point);
		
		LOG.i("outputFrame = " + outputFrame);
		return outputFrame;
    }
    
    private void loadBitmapWithoutAsyncTask(Context applicationContext, String imgPath, Point selectPaperSize, boolean isEdited, String displayMode){
    	
    	LOG.d("loadBitmapWithoutAsyncTask(...");
    	
    	// The old bitmap is recycled before decoding the new one, so anyone still holding it must
    	// not draw it.
    	if(m_bm != null && m_bm.isRecycled() == false){
    		m_bm.recycle();
    	}    	
    	m_inSampleSize = 1;
    	BitmapLoader bmLoader = new BitmapLoader(applicationContext);
    	
    	try {
			m_bm = bmLoader.load(imgPath, selectPaperSize);
			m_inSampleSize = bmLoader.getInSampleSize();
		} catch (FileNotFoundException e) {			
			m_bm = null;			
			LOG.e(e);
		} catch (IOException e) {
			m_bm = null;
			LOG.e(e);
		}
    	
    	synchronized (isLoadFinish) {
    		isLoadFinish = true;
		}
		
		if(isLoadBitmapSuccess()){
			
			// Centering runs before scaling because postScaleBitmap pivots at (0,0), so the image
			// stays centered after it is scaled.
			if(isEdited == false){			
				translateImageToCenter();  
				scaleImageToFill(displayMode);	
				m_isEdited = false;
			}
		}
		else{	
			m_isEdited = false;
		}
    }
    
    private void loadBitmapWithAsyncTask(Context applicationContext, String imgPath, Point selectPaperSize, boolean isEdited, String displayMode){
    	LOG.d("loadBitmapWithAsyncTask(...)");
    	if(m_bm != null && m_bm.isRecycled() == false){
    		m_bm.recycle();
    	}
    	
    	// A running previous load is cancelled so its result cannot overwrite the new one.
    	if(m_loadImgAsyncTask != null){
			if(m_loadImgAsyncTask.isCancelled() == false){
				m_loadImgAsyncTask.cancel(true);
			}
			m_loadImgAsyncTask = null;
		}
    	
    	m_loadImgAsyncTask = new LoadBitmapAsyncTask(applicationContext, imgPath, selectPaperSize, isEdited, displayMode);
    	m_loadImgAsyncTask.execute();
    }
    
    /**
     * Returns false when no task exists, so synchronous loads never report loading.
     */
    public synchronized boolean isLoading(){      
    	
    	if(m_loadImgAsyncTask == null)
    		return false;
    	
    	return m_loadImgAsyncTask.isLoading();
    }
    
    public boolean isLoadFinish(){
    	
    	synchronized (isLoadFinish) {
			return isLoadFinish;
		}
    }
    
    private boolean isLoadBitmapSuccess(){
		if(m_bm !=  null)
			return true;
		else
			return false;
	}
    
    private void showAlertDialog_loadBitmapFail(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(R.string.WARNNING);
		builder.setMessage(R.string.errorMessage_loadImageFail);
		builder.show();
	}
    
    public void setIsCustomBorder(boolean bIsCustomBorder){
    	m_bIsCustomBorder = bIsCustomBorder;
    	m_isEdited = true;
    }
    
    public void setCustomBorderPath(String strCustomBorderPath){
    	m_strCustomBorderPath = strCustomBorderPath;
    	m_isEdited = true;
    }
    
    public void setCustomBorderId(int customBorderId){
    	m_customBorderId = customBorderId;
    	m_isEdited = true;
    }
    
    public void setAssetManager(AssetManager assetManager){
    	m_assetManager = assetManager;
    }
    
    /**
     * May return null when decoding failed or after recycleBitmap.
     */
    public Bitmap getBitmap() throws IllegalAccessException{
    	
    	if(isLoading())
    		throw new IllegalAccessException("Loading bitmap! Can't get bitmap!");
    	else
    		return m_bm;
    }
    
    /**
     * A null bitmap makes the width call throw NullPointerException, which is caught so that the
     * size comes back as (0,0).
     */
    public Point getBitmapSize() throws IllegalAccessException{
    	
    	LOG.d("getBitmapSize()");
    	if(isLoading())
    		throw new IllegalAccessException("Loading bitmap! Can't get bitmap size!");
    	else{
    		Point bitmapSize;    
	    	try{
	    		bitmapSize = new Point();
	    		bitmapSize.x = m_bm.getWidth(); 
	    		bitmapSize.y = m_bm.getHeight();	    		
	    	}catch(NullPointerException npe){
	    		LOG.e(npe);
	    		bitmapSize = new Point();
	    	}
	    	
	    	return bitmapSize;	    	
	    }
    }
    
    public boolean isEdited(){
    	return m_isEdited;
    }
    
    public Matrix getOperatingMatrix(){
    	
    	LOG.i("getOperatingMatrix() = " +  m_opMatrix);
    	
    	// Returns a copy, so changing it does not touch this workspace's matrix.
    	return new Matrix(m_opMatrix);
    }
    
    public Rect getOutputFrame(){
    	return new Rect(m_outputFrame);
    }
    
    /**
     * For Rect(-900,-600,900,600) this yields (1800,1200).
     */
    public Point getOutputFrameSize(){
    	
    	int frame_width = m_outputFrame.width();
    	int frame_height = m_outputFrame.height();
    	
    	Point frameSize = new Point(frame_width, frame_height);
    	
    	LOG.i("getOutputFrameSize() = " +  frameSize);
    	return frameSize;
    }
    
    public boolean getIsCustomBorder(){
    	return m_bIsCustomBorder;
    }
    
    public String getCustomborderPath(){
    	return m_strCustomBorderPath;
    }
    
    public int getCustomborderId(){
    	return m_customBorderId;
    }
    
    /**
     * Only stores the mode; scaling already applied at load time is not redone.
     */
    public void setDisplayMode(String displayMode){
    	m_displayMode = displayMode;
    }
    
    public int getInSampleSize(){
    	return m_inSampleSize;
    }
    
    private class LoadBitmapAsyncTask extends AsyncTask<Void, Void, Bitmap>{
		
		private Context context = null;
		private ProgressDialog progressDialog_loadImg = null;
		/**
		 * Starts true, so the workspace reports loading from construction until onPostExecute
		 * clears it.
		 */
		private Boolean isLoading = true;
		
		private String path = null;
		private Point size = null;
		private boolean isEdited = false;
		private String displayMode = null;
		
		public LoadBitmapAsyncTask(Context context, String path, Point size, boolean isEdited, String displayMode){
			this.context = context;
			this.path = path;
			this.size = size;
			this.isEdited = isEdited;
			this.displayMode = displayMode;
		}		
		
		@Override
		protected void onPreExecute() {
			
			// Only the View constructors set this flag, so the Context constructors never reach
			// this dialog code.
			if(isShowLoadingProgressDialog){
				
				createAlertDialog_photoLoading();
				progressDialog_loadImg.show();	
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			
			LOG.d("LoadBitmapAsyncTask -> doInBackground(...");			
			
			synchronized (this) {
				isLoading = true;
			}
			
	    	// Runs on the background thread and writes the outer field directly.
	    	m_inSampleSize = 1;
	    	BitmapLoader bmLoader = new BitmapLoader(context);
	    	Bitmap bitmap = null;
	    	
	    	try {
	    		bitmap = bmLoader.load(path, size);
	    		m_inSampleSize = bmLoader.getInSampleSize();				 				
			} catch (FileNotFoundException e) {		
				
				LOG.e(e);
			} catch (IOException e) {				
				
				LOG.e(e);
			}
			
			return bitmap;						
			
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			
			LOG.d("LoadBitmapAsyncTask -> onPostExecute(...)");			
			
			// Runs on the UI thread after doInBackground; a null bitmap means the decode failed.
			m_bm = bitmap;
			
			// Loading is cleared before the centering below, because postTranslateBitmap and
			// postScaleBitmap throw while isLoading is true.
			synchronized (this) {
				isLoading = false;
			}
			
			synchronized (isLoadFinish) {
				isLoadFinish = true;
			}
			
			// When no dialog was shown the field is null, and the resulting NullPointerException
			// is only logged. An IllegalArgumentException from dismiss is logged as a warning.
			try{
				progressDialog_loadImg.dismiss();
				progressDialog_loadImg = null;
			}catch(IllegalArgumentException iae){
				LOG.w(iae);
			}catch(NullPointerException npe){
				LOG.w(npe);
			}
			
			if(isLoadBitmapSuccess()){
				
				if(isEdited == false){
					
					translateImageToCenter();
					scaleImageToFill(displayMode);					
					m_isEdited = false;
				}
				
				if(m_view != null){
					m_view.invalidate();
				}
			}
			else{	
				m_isEdited = false;
				
				showAlertDialog_loadBitmapFail();
			}
			
			LOG.d("LoadBitmapAsyncTask -> onPostExecute(...) END!");
			
		}		
		
		private void createAlertDialog_photoLoading() {

			if (progressDialog_loadImg == null) {
				progressDialog_loadImg = new ProgressDialog(context);
			}

			String strLoadingMsg = m_context
					.getString(R.string.LOADING);

			progressDialog_loadImg.setMessage(strLoadingMsg);
			progressDialog_loadImg
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Called from onPreExecute before show(), as Android requires window features to be
			// requested before the dialog is shown.
			progressDialog_loadImg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog_loadImg.setCanceledOnTouchOutside(false);
			progressDialog_loadImg.setCancelable(false);
		}
		
		public boolean isLoading(){
			synchronized (this) {
				return isLoading;
			}
		}
	}
    
    /**
     * Computes the scale per axis separately. Example: a 4000x3000 bitmap and a 1800x1200
     * workspace give (0.45, 0.4). A zero bitmap dimension produces Infinity or NaN through float
     * division.
     */
    public static PointF computeScaleRatio(Point bitmap_size, Point workspace_size){
    	
		float scale_ratio_x = (float)workspace_size.x / (float)bitmap_size.x;
		float scale_ratio_y = (float)workspace_size.y / (float)bitmap_size.y; 
		
		return new PointF(scale_ratio_x, scale_ratio_y);
	}
    
    private void translateImageToCenter(){
		
		LOG.d("translateImageToCenter()");
		
		Point bmSize;
		try {
			bmSize = getBitmapSize();
			// Integer division, so an odd width of 4001 shifts by -2000.
			postTranslateBitmap(-bmSize.x/2 , -bmSize.y/2); 
			LOG.d("[translateImageToCenter] bmSize().x = " + bmSize.x);
	        LOG.d("[translateImageToCenter] bmSize().y = " + bmSize.y);
	        LOG.d("[translateImageToCenter] -bmSize.x/2 = " + (-bmSize.x/2));
	        LOG.d("[translateImageToCenter] -bmSize.y/2 = " + (-bmSize.y/2));
			
		} catch (IllegalAccessException iae) {			
			LOG.e(iae);
		}    
	}
    
    private void scaleImageToFill(String displayMode){
		
		LOG.d("scaleImageToFill()");
		try {
			Point bmSize = getBitmapSize();
			Point frameSize = getOutputFrameSize();
			
			PointF scaleRatio = computeScaleRatio(bmSize, frameSize);
			
			// The larger ratio covers the whole frame and crops the overflow; in
			// DISPLAY_MODE_ORIGIN the smaller ratio fits the whole image inside. Example:
			// 4000x3000 into 1800x1200 gives 0.45, a size of 1800x1350 that fills, while 0.4 gives
			// 1600x1200 that fits.
			float scaleValue = Math.max(scaleRatio.x, scaleRatio.y);
			
			if(displayMode.equals(GlobalPrintOption.DISPLAY_MODE_ORIGIN)){
				scaleValue = Math.min(scaleRatio.x, scaleRatio.y);
			}
			 
			postScaleBitmap(scaleValue , scaleValue);
			
			
		} catch (IllegalAccessException iae) {			

			LOG.e(iae);
		}   	
	}
    
    /**
     * Post-operations apply after every transform already in the matrix, so the order of calls
     * matters.
     */
    public void postTranslateBitmap(float dx, float dy) throws IllegalAccessException{
		
		if(isLoading()){
			throw new IllegalAccessException("Loading bitmap!");
		}else{
			m_opMatrix.postTranslate(dx, dy);
			m_isEdited = true;
		}
	}
	
	public void postScaleBitmap(float sx, float sy) throws IllegalAccessException{
		postScaleBitmap(sx, sy, 0 , 0);
	}
	
	public void postScaleBitmap(float sx, float sy, float px, float py) throws IllegalAccessException{
		
		if(isLoading()){
			throw new IllegalAccessException("Loading bitmap!");
		}else{
			m_opMatrix.postScale(sx, sy, px, py);
			m_isEdited = true;
		}
	}
	
	public void postRotateBitmap(float degrees) throws IllegalAccessException{
		postRotateBitmap(degrees, 0 , 0);
	}
	
	public void postRotateBitmap(float degrees, float px, float py) throws IllegalAccessException{
		
		if(isLoading()){
			throw new IllegalAccessException("Loading bitmap!");
		}else{
			m_opMatrix.postRotate(degrees, px, py);
			m_isEdited = true;
		}
	}
	
	/**
	 * Rotates the image -90 degrees about the origin, then swaps the frame's axes so the frame
	 * turns with it.
	 */
	public void anticlockwiseRotateWithDispWin() throws IllegalAccessException{
		
		if(isLoading()){
			throw new IllegalAccessException("Loading bitmap!");
		}else{
			postRotateBitmap(-90);
			rotateOutputFrame();
		}
	}
	
	// Swaps the horizontal and vertical extents of the output frame
	private void rotateOutputFrame(){
		
		// Works because the frame is symmetric about the origin: Rect(-900,-600,900,600) becomes
		// Rect(-600,-900,600,900).
		int left = m_outputFrame.top;
		int top = m_outputFrame.left;
		int right = m_outputFrame.bottom;
		int bottom = m_outputFrame.right;
		
		m_outputFrame = new Rect(left, top, right, bottom);
	}
	
	/**
	 * Lets the garbage collector release the bitmap's pixels if recycleBitmap was never called.
	 */
	@Override
	protected void finalize() throws Throwable {
		
		LOG.d("finalize()");
		recycleBitmap();
		LOG = null;
		super.finalize();
	}
	
	/**
	 * After this, m_bm is null, so getBitmap returns null and getBitmapSize returns (0,0).
	 */
	public void recycleBitmap(){
		
		LOG.d("recycle()");
		// Only requests a collection; recycling below does not depend on it.
		System.gc();
		if(m_bm != null){
			if(m_bm.isRecycled() == false)
				m_bm.recycle();
			m_bm = null;
		}
	}
}
