/*
 * Keeps one image's edit settings and writes them to, or reads them back from, SharedPreferences
 * under keys that end in a tab index, so each tab has its own stored state. save and restore
 * follow the same branches: the edited/ID-photo flags are handled first and then decide which
 * other groups of fields are written or read. Getters for the crop and border data refuse to
 * answer unless the edited flag is set. Getters for the matrix and frame hand back new Matrix and
 * Rect objects built from the stored ones.
 */
package com.evreza.likoda;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * Setters store the objects they are given, so a caller that later changes a passed Matrix or Rect
 * also changes what save writes.
 */
class ImageEditInfo {

    /**
     * Package-visible, unlike the other keys, and never suffixed with a tab index, so all tabs
     * share one stored row id and the last save wins.
     */
    static final String key_rowid = "key_rowid";
    private static final String key_isEdited = "key_isEdited";
    private static final String key_isIdPhoto = "key_isIdPhoto";

    private static final String key_opMatrix = "key_opMatrix";
    private static final String key_outputFrame = "key_outputFrame";
    private static final String key_inSampleSize = "key_inSampleSize";

    private static final String key_isCustomBorder = "key_isCustomBorder";
    private static final String key_customBorderPath = "key_customBorderPath";
    private static final String key_borderId = "key_borderId";

    // collage info
    private static final String key_collageGroupSize = "key_collageIndex";
    private static final String key_collageViewIdx = "key_collageViewIdx";

    // idPhoto info
    private static final String key_editPhotoXMLPath = "key_editPhotoXMLPath";
    private static final String key_editPhotoSavePath = "key_editPhotoSavePath";
    private static final String key_imgLoadInSize = "key_imgLoadInSize";

    // db id
    private long rowid = -1;

    // edit data
    private boolean isEdited = false;
    /**
     * Picks which branch save and restore take. When true, the collage and path fields are
     * handled, and the crop/border group is skipped even if isEdited is true.
     */
    private boolean isIdPhoto = false;

    /**
     * Must be non-null before save runs with isEdited true and isIdPhoto false, because
     * save_operatingMatrix calls getValues on it.
     */
    private Matrix opMatrix = null;
    /**
     * Same precondition as opMatrix: save_outputFrame reads its four sides directly.
     */
    private Rect outputFrame = null;
    /**
     * Defaults to 1 and is saved and restored for every tab, whatever the two flags say.
     */
    private int inSampleSize = 1;

    // borders info
    private boolean isCustomBorder = false;
    private String strCustomBorderPath = null;
    /**
     * -1 is the value restore falls back to when no border id was stored.
     */
    private int customBorderId = -1;
    /**
     * Only set through its setter; neither save nor restore touches it, so it does not survive a
     * save/restore cycle.
     */
    private Matrix borderMatrix = null;

    // collage info
    private int collageGroupSize = 0;
    private String collageViewIdx = null;

    private String editPhotoXMLPath = null;
    private String editPhotoSavePath = null;

    public long getRowid() {

        return rowid;
    }

    public boolean isEdited() {

        return isEdited;
    }

    public boolean isIdPhoto() {

        return isIdPhoto;
    }

    public int getInSampleSize() {

        return inSampleSize;
    }

    /**
     * Works through the Matrix copy constructor, so callers can modify the result freely. It
     * throws when the edited flag is false, even if a matrix was set.
     */
    public Matrix getOperatingMatrix() throws IllegalArgumentException {

        if(!isEdited)
            throw new IllegalArgumentException("Non edited!");

        return new Matrix(opMatrix);
    }

    public Rect getOutputFrame() throws IllegalArgumentException {

        if(!isEdited)
            throw new IllegalArgumentException("Non edited!");

        return new Rect(outputFrame);
    }

    /**
     * Like the other border getters, this guards on isEdited only. It does not check isIdPhoto, so
     * for an ID photo it returns whatever the field held before.
     */
    public boolean getIsCustomBorder() throws IllegalArgumentException {

        if(!isEdited)
            throw new IllegalArgumentException("Non edited!");

        return isCustomBorder;
    }

    public int getCustomBorderId() throws IllegalArgumentException {

        if(!isEdited)
            throw new IllegalArgumentException("Non edited!");

        return customBorderId;
    }

    public String getCustomBorderPath() throws IllegalArgumentException {

        if(!isEdited)
            throw new IllegalArgumentException("Non edited!");

        return strCustomBorderPath;
    }

    public Matrix getCustomBorderMatrix() throws IllegalArgumentException {

        if(!isEdited)
            throw new IllegalArgumentException("Non edited!");

        return new Matrix(borderMatrix);
    }

    public int getCollageGroupSize() {

        return collageGroupSize;
    }

    public String getCollageViewIdx() {

        return collageViewIdx;
    }

    public String getEditPhotoXMLPath() {

        return editPhotoXMLPath;
    }

    public String getEditPhotoSavePath() {

        return editPhotoSavePath;
    }

    public void setRowid(long id) {

        rowid = id;
    }

    public void setIsEdited(boolean edited) {

        this.isEdited = edited;
    }

    public void setIsIdPhoto(boolean idPhoto) {

        this.isIdPhoto = idPhoto;
    }

    public void setInSampleSize(int inSampleSize) {

        this.inSampleSize = inSampleSize;
    }

    public void setOperatingMatrix(Matrix operatingMatrix) {

        opMatrix = operatingMatrix;
    }

    public void setCustomBorderMatrix(Matrix borderMatrix) {

        this.borderMatrix = borderMatrix;
    }

    public void setOutputFrame(Rect outputFrame) {

        this.outputFrame = outputFrame;
    }

    public void setIsCustomBorder(boolean isCustomBorder) {

        this.isCustomBorder = isCustomBorder;
    }

    public void setCustomBorderPath(String customBorderPath) {

        this.strCustomBorderPath = customBorderPath;
    }

    public void setCustomBorderId(int borderId) {

        this.customBorderId = borderId;
    }

    public void setCollageGroupSize(int collageGroupSize) {

        this.collageGroupSize = collageGroupSize;
    }

    public void setCollageViewIdx(String collageViewIdx) {

        this.collageViewIdx = collageViewIdx;
    }

    public void setEditPhotoXMLPath(String editPhotoXMLPath) {

        this.editPhotoXMLPath = editPhotoXMLPath;
    }

    public void setEditPhotoSavePath(String editPhotoSavePath) {

        this.editPhotoSavePath = editPhotoSavePath;
    }

    /**
     * Fields in a skipped branch are not reset. For example, restoring an ID-photo tab leaves
     * opMatrix and outputFrame as they were from any earlier restore or setter call.
     */
    public void restore(final int currentTabIndex, final SharedPreferences preferences) {

        restore_rowid(preferences);
        // The two flags must be read before the checks below, because those checks use the
        // restored values rather than the values held before the call.
        restore_isEdited(currentTabIndex, preferences);
        restore_isIdPhoto(currentTabIndex, preferences);
        restore_inSampleSize(currentTabIndex, preferences);

        // Mirrors the condition in save, so only keys that save writes for this combination of
        // flags are read back.
        if(isEdited()) {

            if(!isIdPhoto()) {

                restore_operatingMatrix(currentTabIndex, preferences);
                restore_outputFrame(currentTabIndex, preferences);
                restore_isCustomBorder(currentTabIndex, preferences);
                restore_customBorderPath(currentTabIndex, preferences);
                restore_customBorderId(currentTabIndex, preferences);
            }
        }

        if(isIdPhoto()) {

            restore_collageGroupSize(currentTabIndex, preferences);
            restore_collageViewIdx(currentTabIndex, preferences);
            restore_editPhotoXMLPath(currentTabIndex, preferences);
            restore_editPhotoSavePath(currentTabIndex, preferences);
        }
    }

    private void restore_isEdited(final int currentTabIndex, final SharedPreferences preferences) {

        isEdited = preferences.getBoolean(key_isEdited + currentTabIndex, false);
    }

    private void restore_isIdPhoto(final int currentTabIndex, final SharedPreferences preferences) {

        isIdPhoto = preferences.getBoolean(key_isIdPhoto + currentTabIndex, false);
    }

    private void restore_rowid(final SharedPreferences preferences) {

        // Missing key gives -1, which matches the field's initial value.
        rowid = preferences.getLong(key_rowid, -1);
    }

    private void restore_inSampleSize(final int currentTabIndex, final SharedPreferences preferences) {

        inSampleSize = preferences.getInt(key_inSampleSize + currentTabIndex, 1);
    }

    /**
     * Keys look like "key_opMatrix2[0]" through "key_opMatrix2[8]" for tab 2, one float per entry
     * of the 3x3 matrix, in the order Matrix.getValues uses.
     */
    private void restore_operatingMatrix(final int currentTabIndex, final SharedPreferences preferences) {

        String key_opMatrix = ImageEditInfo.key_opMatrix + currentTabIndex;

        float[] values = new float[9];

        // Any entry that was never saved comes back as NaN, so a partly stored matrix yields NaN
        // values rather than identity values.
        for(int i = 0; i < values.length; i++)
            values[i] = preferences.getFloat(key_opMatrix + "[" + i + "]", Float.NaN);

        opMatrix = new Matrix();
        opMatrix.setValues(values);
    }

    /**
     * Keys are the prefix plus ".left", ".top", ".right" and ".bottom", for example
     * "key_outputFrame2.left". A missing side defaults to 0, so a frame with nothing stored
     * becomes the empty rect (0,0,0,0).
     */
    private void restore_outputFrame(final int currentTabIndex, final SharedPreferences preferences) {

        String key_outputFrame = ImageEditInfo.key_outputFrame + currentTabIndex;

        int left = preferences.getInt(key_outputFrame + ".left", 0);
        int top = preferences.getInt(key_outputFrame + ".top", 0);
        int right = preferences.getInt(key_outputFrame + ".right", 0);
        int bottom = preferences.getInt(key_outputFrame + ".bottom", 0);

        outputFrame = new Rect(left, top, right, bottom);
    }

    private void restore_isCustomBorder(final int currentTabIndex, final SharedPreferences preferences) {

        isCustomBorder = preferences.getBoolean(key_isCustomBorder + currentTabIndex, false);
    }

    private void restore_customBorderPath(final int currentTabIndex, final SharedPreferences preferences) {

        // A missing key yields null, which is also what save_customBorderPath writes when the path
        // field is null.
        strCustomBorderPath = preferences.getString(key_customBorderPath + currentTabIndex, null);
    }

    private void restore_customBorderId(final int currentTabIndex, final SharedPreferences preferences) {

        customBorderId = preferences.getInt(key_borderId + currentTabIndex, -1);
    }

    private void restore_collageGroupSize(final int currentTabIndex, final SharedPreferences preferences) {

        // Reads the stored key "key_collageIndex" plus the tab index. That string must stay
        // unchanged for earlier saves to be found.
        collageGroupSize = preferences.getInt(key_collageGroupSize + currentTabIndex, 0);
    }

    private void restore_collageViewIdx(final int currentTabIndex, final SharedPreferences preferences) {

        collageViewIdx = preferences.getString(key_collageViewIdx + currentTabIndex, null);
    }

    private void restore_editPhotoXMLPath(final int currentTabIndex, final SharedPreferences preferences) {

        editPhotoXMLPath = preferences.getString(key_editPhotoXMLPath + currentTabIndex, null);
    }

    private void restore_editPhotoSavePath(final int currentTabIndex, final SharedPreferences preferences) {

        editPhotoSavePath = preferences.getString(key_editPhotoSavePath + currentTabIndex, null);
    }

    /**
     * Only queues values on the editor. The caller still has to commit or apply it, and can batch
     * several tabs into one write by calling save for each index before doing so.
     */
    public void save(final int currentTabIndex, final SharedPreferences.Editor editor) {

        // The row id is written without a tab suffix, so saving tab 0 and then tab 1 with
        // different ids leaves tab 1's id in storage.
        save_rowid(editor);
        save_isEdited(currentTabIndex, editor);
        save_isIdPhoto(currentTabIndex, editor);
        save_inSampleSize(currentTabIndex, editor);

        // Both flags are saved above first, so a later restore can evaluate this same condition
        // before it reads anything else.
        if(isEdited()) {

            if(!isIdPhoto()) {

                save_operatingMatrix(currentTabIndex, editor);
                save_outputFrame(currentTabIndex, editor);
                save_isCustomBorder(currentTabIndex, editor);
                save_customBorderPath(currentTabIndex, editor);
                save_customBorderId(currentTabIndex, editor);
            }
        }

        // This holds independently of isEdited: an ID photo's collage and path fields are saved
        // even when it is not marked edited.
        if(isIdPhoto()) {

            save_collageGroupSize(currentTabIndex, editor);
            save_collageViewIdx(currentTabIndex, editor);
            save_editPhotoXMLPath(currentTabIndex, editor);
            save_editPhotoSavePath(currentTabIndex, editor);
        }
    }

    private void save_rowid(final SharedPreferences.Editor editor) {

        editor.putLong(key_rowid, rowid);
    }

    private void save_isEdited(final int currentTabIndex, final SharedPreferences.Editor editor) {

        editor.putBoolean(key_isEdited + currentTabIndex, isEdited);
    }

    private void save_isIdPhoto(final int currentTabIndex, final SharedPreferences.Editor editor) {

        editor.putBoolean(key_isIdPhoto + currentTabIndex, isIdPhoto);
    }

    private void save_inSampleSize(final int currentTabIndex, final SharedPreferences.Editor editor) {

        editor.putInt(key_inSampleSize + currentTabIndex, inSampleSize);
    }

    private void save_operatingMatrix(final int currentTabIndex, final SharedPreferences.Editor editor) {

        String key_opMatrix = ImageEditInfo.key_opMatrix + currentTabIndex;

        float[] values = new float[9];
        // getValues fills all nine slots, and the loop below stores them as index-suffixed float
        // keys that restore_operatingMatrix reads back in the same order.
        opMatrix.getValues(values);

        for(int i = 0; i < values.length; i++)
            editor.putFloat(key_opMatrix + "[" + i + "]", values[i]);
    }

    private void save_outputFrame(final int currentTabIndex, final SharedPreferences.Editor editor) {

        String key_outputFrame = ImageEditInfo.key_outputFrame + currentTabIndex;

        // Stores the Rect's public fields one by one, because SharedPreferences has no Rect type.
        editor.putInt(key_outputFrame + ".left", outputFrame.left);
        editor.putInt(key_outputFrame + ".top", outputFrame.top);
        editor.putInt(key_outputFrame + ".right", outputFrame.right);
        editor.putInt(key_outputFrame + ".bottom", outputFrame.bottom);
    }

    private void save_isCustomBorder(final int currentTabIndex, final SharedPreferences.Editor editor) {

        editor.putBoolean(key_isCustomBorder + currentTabIndex, isCustomBorder);
    }

    private void save_customBorderPath(final int currentTabIndex, final SharedPreferences.Editor editor) {

        // putString with a null value removes the key, and a later getString then falls back to
        // its null default.
        editor.putString(key_customBorderPath + currentTabIndex, strCustomBorderPath);
    }

    private void save_customBorderId(final int currentTabIndex, final SharedPreferences.Editor editor) {

        editor.putInt(key_borderId + currentTabIndex, customBorderId);
    }

    private void save_collageGroupSize(final int currentTabIndex, final SharedPreferences.Editor editor) {

        editor.putInt(key_collageGroupSize + currentTabIndex, collageGroupSize);
    }

    private void save_collageViewIdx(final int currentTabIndex, final SharedPreferences.Editor editor) {

        editor.putString(key_collageViewIdx + currentTabIndex, collageViewIdx);
    }

    private void save_editPhotoXMLPath(final int currentTabIndex, final SharedPreferences.Editor editor) {

        editor.putString(key_editPhotoXMLPath + currentTabIndex, editPhotoXMLPath);
    }

    private void save_editPhotoSavePath(final int currentTabIndex, final SharedPreferences.Editor editor) {

        editor.putString(key_editPhotoSavePath + currentTabIndex, editPhotoSavePath);
    }
}
