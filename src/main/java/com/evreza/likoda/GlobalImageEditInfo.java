/*
 * Keeps one ImageEditInfo per selected photo in a list aligned by index with the photo list of
 * GlobalVariable, and persists it to SharedPreferences. The global set lives in the
 * PREF_IMAGE_EDIT_INFO file; each shopping-cart row uses that name with the row id appended.
 * Restoring restores the parent first, because getSelectPhotoNum decides how many entries are
 * read, and saving clears the file before writing entries 0 up to that count. add and remove keep
 * both lists in step. A separate index list with its counter tracks the photos chosen for a
 * temporary edit.
 */
package com.evreza.likoda;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.evreza.debug.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalImageEditInfo extends GlobalVariable{

	private static final String PREF_IMAGE_EDIT_INFO = "PREF_IMAGE_EDIT_INFO";
	/**
	 * Preference file of the shopping-cart row most recently restored, saved or cleared; each of
	 * those calls reopens it.
	 */
	private SharedPreferences m_sp_editInfo = null;
	private SharedPreferences m_sp_editInfo_rowid = null;
	/**
	 * Index i holds the edit state of parent photo i. Every getter and setter by position reads
	 * this list, so a position must be below its size.
	 */
	private ArrayList<ImageEditInfo> m_imgEditInfos = null;
	private ArrayList<Integer> m_imgSelEditIdx = null; 
	
	/**
	 * Mirrors the size of m_imgSelEditIdx through addForEditTemp, removeForEditTemp and
	 * clearForEditTemp.
	 */
	public int m_iCount = 0; 
	
	/**
	 * After restoreForShoppingCartAllItem, holds the row ids in the order their entries were
	 * appended to m_imgEditInfos.
	 */
	public ArrayList<Long> m_allRow_rowid = null;
	
	public GlobalImageEditInfo(Context context) {
		super(context);
		initLogManager();
		initSharedPreference();
		initEditInfo();
	}

	@Override
	protected void initLogManager() {
		// The log level is parsed from a string resource; a non-numeric value makes the
		// constructor throw NumberFormatException.
		int level = Integer.parseInt(m_Context
				.getString(R.string.GlobalImageEditInfo_DEBUG_LOG));
		String myName = this.getClass().getSimpleName();
		LOG = new LogManager(level, "MyLog: " + myName); 
 
	}


	private void initSharedPreference() {
		m_sp_editInfo = m_Context.getSharedPreferences(
				PREF_IMAGE_EDIT_INFO, Context.MODE_PRIVATE);
	}

	/**
	 * Assigns new lists rather than clearing the old ones, so a list obtained earlier from
	 * getImgEditInfos, getImgSelEditIdx or getRowidList no longer reflects this object.
	 */
	public void initEditInfo() {
		m_imgEditInfos = new ArrayList<ImageEditInfo>();
		m_imgSelEditIdx = new ArrayList<Integer>();	//有編輯的idx
		m_allRow_rowid = new ArrayList<Long>();
	}

	/**
	 * Appends to m_imgEditInfos without clearing it, so callers start from an empty list, as
	 * clearEditInfo does.
	 */
	public void restore() {
		RestoreGlobalVariable();
		for (int i = 0; i < getSelectPhotoNum(); i++) {
			ImageEditInfo info = new ImageEditInfo();
			info.restore(i, m_sp_editInfo);
			m_imgEditInfos.add(info);
		}
	}

	public void save() {
		SaveGlobalVariable();
		SharedPreferences.Editor editor = m_sp_editInfo.edit();
		// Clearing first drops entries of photos removed since the last save; with 3 photos left,
		// only indices 0 to 2 remain.
		editor.clear();
		for (int i = 0; i < getSelectPhotoNum(); i++) {
			ImageEditInfo info = m_imgEditInfos.get(i);
			info.save(i, editor);
		}

		// A failed commit is only logged; the in-memory list is unchanged.
		if (!editor.commit()) {
			LOG.e("save() -> commit fail!");
		}
	}

	public void clearAll() {
		ClearGlobalVariable();
		clearEditInfo();
	}

	public void clearEditInfo() {
		initEditInfo();
		try {
			SharedPreferences.Editor editor = m_sp_editInfo.edit();
			editor.clear();
			if (!editor.commit()) {
				LOG.e("clear() -> commit fail");
			}
		} catch (Exception ex) {
			LOG.e(ex);
		}
		// The restore reads the file just emptied, so each rebuilt entry comes from
		// ImageEditInfo.restore finding no keys, one per photo the parent still reports.
		restore();
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////
	//用rowid綁定每筆ID的資料 
	public void restoreForShoppingCartAllItem(
			ArrayList<HashMap<String, Object>> allIteminDB) {

		// The parent's aggregate lists, m_allRow_rowid and m_imgEditInfos are cleared first.
		// m_imgEditInfos ends up holding the entries of all rows,
		// row after row.
		m_allRow_rowid.clear();
		m_imgEditInfos.clear();
		clearAllPhotoNum();
		clearAllImageIds();
		clearAllImagePath();
		clearAllCopies();

		// Example: rows with 2 and 3 photos give m_imgEditInfos 5 entries (0 to 1 from the first
		// row, 2 to 4 from the second) and m_allRow_rowid 2 entries.
		for (int i = 0; i < allIteminDB.size(); i++) {

			// Each map must hold the row id under "_id" as a Long; any other type throws
			// ClassCastException.
			long rowid = ((Long) allIteminDB.get(i).get("_id"));

			// Must run before the addAll* calls so those see the parent restored for this row.
			restoreForShoppingCart(rowid);

			m_allRow_rowid.add(rowid);

			addAllPhotoNum();
			addAllImageIds();
			addAllImagePath();
			addAllCopies();
		}
	} 

	//restore : set data from stored preferences to program
	public void restoreForShoppingCart(long rowid) {

		// The parent is restored for the row first, so getSelectPhotoNum gives that row's photo
		// count.
		RestoreGlobalVariableForShoppingCart(rowid);
		m_sp_editInfo_rowid = m_Context.getSharedPreferences(
				PREF_IMAGE_EDIT_INFO + rowid, Context.MODE_PRIVATE);
		for (int i = 0; i < getSelectPhotoNum(); i++) {
			ImageEditInfo info = new ImageEditInfo();
			info.restore(i, m_sp_editInfo_rowid);
			m_imgEditInfos.add(info);
		}

	}
	//save : set data from program to stored preferences
	public void saveForShoppingCart(long rowid) {
		SaveGlobalVariableForShoppingCart(rowid);
		m_sp_editInfo_rowid = m_Context.getSharedPreferences(
				PREF_IMAGE_EDIT_INFO + rowid, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = m_sp_editInfo_rowid.edit();
		editor.clear();
		for (int i = 0; i < getSelectPhotoNum(); i++) {
			// Each entry is stamped with the row id before it is written, so restored entries
			// carry their row.
			m_imgEditInfos.get(i).setRowid(rowid);
			ImageEditInfo info = m_imgEditInfos.get(i);
			info.save(i, editor);
		}
		if (!editor.commit()) {
			LOG.e("save() -> commit fail!");
		}
	}
	//clear edit info & restore 
	public void clearAllForShoppingCart(long rowid) {
		ClearGlobalVariableForShoppingCart(rowid);
		clearEditInfoForShoppingCart(rowid);

	}
	public void clearEditInfoForShoppingCart(long rowid) {
		initEditInfo();
		try {
			m_sp_editInfo_rowid = m_Context.getSharedPreferences(
					PREF_IMAGE_EDIT_INFO + rowid, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = m_sp_editInfo_rowid.edit();
			editor.clear();
			// The row id is written back after clearing, so the cleared file still records which
			// row it belongs to.
			editor.putLong("key_rowid", rowid);

			if (!editor.commit()) {
				LOG.e("clear() -> commit fail");
			}
		} catch (Exception ex) {
			LOG.e(ex);
		}
		// Rebuilds this row's entries from the file just cleared.
		restoreForShoppingCart(rowid);
	}
	
	/////////////////////////////////////////////////////////////
	public ArrayList<Long> getRowidList(){
		return m_allRow_rowid;
	}
	
	
	
	@Override
	public void add(String strImageID, String strImagePath, int iCopies) {
		super.add(strImageID, strImagePath, iCopies);
		// A blank entry is appended with each photo so indices stay aligned with the parent.
		m_imgEditInfos.add(new ImageEditInfo());
	}

	@Override
	public void remove(int position) {
		super.remove(position);
		// Removing at the same position keeps later entries aligned after both lists shift.
		m_imgEditInfos.remove(position);
	}

	public ArrayList<ImageEditInfo> getImgEditInfos() {
		return m_imgEditInfos;
	}
	
	/////////////////////////////////
	public void addForEditTemp(int iPosition) {
		m_imgSelEditIdx.add(iPosition);
		m_iCount++;
	}
	
	public void removeForEditTemp(int iPosition) {
		// iPosition indexes the selection list; the value found there is then removed by equality,
		// which takes its first occurrence.
		m_imgSelEditIdx.remove(m_imgSelEditIdx.get(iPosition));
		m_iCount--;
	}

	public void clearForEditTemp() {
		m_imgSelEditIdx.clear();
		m_iCount = 0;
	}

	public ArrayList<Integer> getImgSelEditIdx() {
		return m_imgSelEditIdx;
	}
	
	public int getSelectPhotoNumForEdit() {
		return m_iCount;
	}
	/////////////////////////////////

		
	
	public boolean getIsEdited(int position) {
		return m_imgEditInfos.get(position).isEdited();
	}
	
	public long getRowid(int position) {
		return m_imgEditInfos.get(position).getRowid();
	}
	
	/**
	 * <pre>
	 * Get "inSampleSize" of normal ImageEditInfo.
	 * Note: Only for normal edit.
	 * </pre>
	 */
	public int getInSampleSize(int position) {
		return m_imgEditInfos.get(position).getInSampleSize();
	}
	
	/**
	 * <pre>
	 * Get operating matrix of normal ImageEditInfo.
	 * Note: Only for normal edit.
	 * </pre>
	 */
	public Matrix getOperatingMatrix(int position) {
		return m_imgEditInfos.get(position).getOperatingMatrix();
	}
	
	public Rect getOutputFrame(int position) {
		return m_imgEditInfos.get(position).getOutputFrame();
	}
	
	public boolean getIsCustomBorder(int position){
		return m_imgEditInfos.get(position).getIsCustomBorder();
	}

	public String getCustomBorderPath(int position) {
		return m_imgEditInfos.get(position).getCustomBorderPath();
	}
	
	public int getCustomBorderId(int position) {
		return m_imgEditInfos.get(position).getCustomBorderId();
	}

	public boolean getIsIdPhoto(int position) {
		return m_imgEditInfos.get(position).isIdPhoto();
	}
	
	/**
	 * For ID photo.
	 */
	public int getCollageGroupSize(int position) {
		return m_imgEditInfos.get(position).getCollageGroupSize();
	}
	
	/**
	 * For ID photo.
	 */
	public String getCollageViewIdx(int position) {
		return m_imgEditInfos.get(position).getCollageViewIdx();
	}
	
	/**
	 * For ID photo
	 */
	public String getEditPhotoXMLPath(int position) {
		return m_imgEditInfos.get(position).getEditPhotoXMLPath();
	}
	
	/**
	 * For ID photo.
	 * It will be path of saved collage image.
	 */
	public String getEditPhotoSavePath(int position) {
		return m_imgEditInfos.get(position).getEditPhotoSavePath();
	}
	
	public void setIsEdited(int position, boolean isEdited) {
		m_imgEditInfos.get(position).setIsEdited(isEdited);
	}
	
	public void setOperatingMatrix(int position, Matrix operatingMatrix) {
		m_imgEditInfos.get(position).setOperatingMatrix(operatingMatrix);
	}
	
	public void setOutputFrame(int position, Rect outputFrame) {
		m_imgEditInfos.get(position).setOutputFrame(outputFrame);
	}
	
	/**
	 * Arguments for normal, with custom border.
	 */
	public void set(
			int position,
			boolean isEdited,
			long rowid,
			Matrix operatingMatrix, 
			Rect outputFrame, 
			int inSampleSize,
			boolean isCustomBorder,
			String customBorderPath, 
			int customBorderId,
			Matrix customBorderMatrix) {
		
		// A fresh object replaces the entry, so any field not passed here gets ImageEditInfo
		// defaults rather than earlier values.
		ImageEditInfo imgEditInfo = new ImageEditInfo();
		imgEditInfo.setIsEdited(isEdited);
		imgEditInfo.setIsIdPhoto(false);
		imgEditInfo.setRowid(rowid);
		imgEditInfo.setOperatingMatrix(operatingMatrix);
		imgEditInfo.setOutputFrame(outputFrame);
		imgEditInfo.setInSampleSize(inSampleSize);
		imgEditInfo.setIsCustomBorder(isCustomBorder);
		imgEditInfo.setCustomBorderPath(customBorderPath);
		imgEditInfo.setCustomBorderId(customBorderId);
		imgEditInfo.setCustomBorderMatrix(customBorderMatrix);
			
		set(position, imgEditInfo);
	}
	
	/**
	 * Arguments for normal.
	 */
	public void set(
			int position, 
			boolean isEdited,
			long rowid, 
			Matrix operatingMatrix, 
			Rect outputFrame, 
			int inSampleSize) {
		// Unlike the border variant, the border fields are left at their defaults.
		ImageEditInfo imgEditInfo = new ImageEditInfo();
		imgEditInfo.setIsEdited(isEdited);
		imgEditInfo.setIsIdPhoto(false);
		imgEditInfo.setRowid(rowid);
		imgEditInfo.setOperatingMatrix(operatingMatrix);
		imgEditInfo.setOutputFrame(outputFrame);
		imgEditInfo.setInSampleSize(inSampleSize);
		
		set(position, imgEditInfo);
	}
	
	/**
	 * Arguments for ID photo
	 */
	public void set(
			int position, 
			boolean isEdited,
			long rowid, 
			int collageGroupSize, String collageViewIdx,
			String editPhotoXMLPath, String editPhotoSavePath, int inSampleSize) {
		ImageEditInfo imgEditInfo = new ImageEditInfo();
		imgEditInfo.setIsEdited(isEdited);
		// Marks the entry as an ID photo; the matrix and frame fields are left at their defaults.
		imgEditInfo.setIsIdPhoto(true);
		imgEditInfo.setRowid(rowid);
		imgEditInfo.setCollageGroupSize(collageGroupSize);
		imgEditInfo.setCollageViewIdx(collageViewIdx);
		imgEditInfo.setEditPhotoXMLPath(editPhotoXMLPath);
		imgEditInfo.setEditPhotoSavePath(editPhotoSavePath);
		imgEditInfo.setInSampleSize(inSampleSize);
		
		set(position, imgEditInfo);
	}
	
	public void set(int position, ImageEditInfo imgEditInfo) {
		// The position must already exist: ArrayList.set throws IndexOutOfBoundsException for an
		// index at or beyond the size and never grows the list.
		m_imgEditInfos.set(position, imgEditInfo);
	}
	
}
