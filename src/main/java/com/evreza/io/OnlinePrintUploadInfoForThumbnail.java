/*
 * Holds the state of a thumbnail upload run in memory and mirrors it to a private
 * SharedPreferences file. The state covers two tokens, start and finish flags, two progress
 * indices, an album pid, a list of thumbnail ids with a separate count, and an order time id.
 * Setters change only the fields; save() writes every field in one commit, and restore() reads
 * them all back, for example after the process restarts. clear() empties the file and then
 * reloads, so each restored field falls back to its default.
 */
package com.evreza.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.evreza.debug.LogManager;
import com.evreza.likoda.R;

import java.util.ArrayList;

public class OnlinePrintUploadInfoForThumbnail {
	private static final String PREF_OnlinePrintUploadInfoForThumbnail = "PREF_OnlinePrintUploadInfoForThumbnail";

    private static final String KEY_isStartUploadPhotoProcedure = "KEY_isStartUploadPhotoProcedure";
    private static final String KEY_isUploadPhotoRrocedureFinish = "KEY_isUploadPhotoRrocedureFinish";

    private static final String KEY_token = "KEY_token";
    private static final String KEY_userToken = "KEY_user_token";

    private static final String KEY_createUploadPhotoIndex = "KEY_createUploadPhotoIndex";
    private static final String KEY_uploadPhotoIndex = "KEY_uploadPhotoIndex";
    
    private static final String KEY_tempThumbnailNum = "KEY_tempThumbnailNum";
    private static final String KEY_tempThumbnailAlbum_pid = "KEY_tempThumbnailAlbum_pid";
    private static final String KEY_tempThumbnailId = "KEY_tempThumbnailId";
    private static final String KEY_orderTimeId = "KEY_orderTimeId";
    
    private String m_token = null;
    private String m_userToken = null;

    private boolean m_isStartUploadPhotoProcedure = false;
    private boolean m_isUploadFinish = false;

    private int m_createUploadPhotoIndex =0;
    private int m_uploadPhotoIndex = 0;
    
    private String m_TempThumbnailAlbumPid = null;
    private int m_TempThumbnailNum = 0;
    /**
     * Ids kept in insertion order; save() stores them under indexed keys, and restore() reads back
     * only as many slots as m_TempThumbnailNum says.
     */
    private ArrayList<String> m_UploadTempThumbnailArray = new ArrayList<String>();
    private String m_OrderTimeId = null;
    
    private Context context = null;

    private LogManager LOG = null;

    private SharedPreferences sharedPreference = null;

    /**
     * The order matters: LOG must exist before init() logs, and the context must be non-null
     * because initSharedPreference dereferences it without a check.
     */
    public OnlinePrintUploadInfoForThumbnail(Context context) {
            this.context = context;
            initLogManager();
            initSharedPreference();
            init();
    }

    private void initLogManager() {
            // Stays 0 only when there is no context; otherwise the resource string must parse as
            // an int, or parseInt throws NumberFormatException.
            int DEBUG_LOG = 0;

            if(context != null){
                    DEBUG_LOG = Integer.parseInt(context.getString(R.string.OnlinePrintUploadInfo_DEBUG_LOG));
            }

            String tag = this.getClass().getSimpleName();

            LOG = new LogManager(DEBUG_LOG,"MyLog: "+tag);
    }

    private void initSharedPreference() {
            sharedPreference = context.getSharedPreferences(PREF_OnlinePrintUploadInfoForThumbnail, Context.MODE_PRIVATE);
    }

    /**
     * Resets the fields to their defaults in memory only; the file is untouched, and m_OrderTimeId
     * is not reset here.
     */
    private void init(){
            LOG.d("clearAll()");

            m_token = null;
            m_userToken = null;

            m_isStartUploadPhotoProcedure = false;
            m_isUploadFinish = false;

            m_createUploadPhotoIndex = 0;
            m_uploadPhotoIndex = 0;
            
            m_TempThumbnailAlbumPid = null;
            m_UploadTempThumbnailArray = new ArrayList<String>(); 
            m_TempThumbnailNum = 0;
    }

    public void restore(){
            LOG.d("restore()");

            restore_token();
            restore_userToken();
            restore_isStartUploadPhotoPrecedure();
            restore_isUploadPhotoPrecedureFinish();
            restore_createUploadPhotoIndex();
            restore_uploadPhotoIndex();
            
            // Must run before restoreTempThumbnailId, which uses the restored count as its loop
            // bound.
            restoreTempThumbnailNum();
            restoreTempThumbnailAlbumPid();
            restoreTempThumbnailId();
            restoreOrderTimeId();
    }

    private void restore_token(){

            m_token = sharedPreference.getString(KEY_token, null);

            // The token value itself is masked; the log shows only whether it is null.
            LOG.i("restore token = "+(m_token == null ? "null" : "***"));
    }

    private void restore_userToken(){

            m_userToken = sharedPreference.getString(KEY_userToken, null);

            LOG.i("restore userToken = "+(m_userToken == null ? "null" : "***"));
    }

    private void restore_isStartUploadPhotoPrecedure(){

            m_isStartUploadPhotoProcedure = sharedPreference.getBoolean(KEY_isStartUploadPhotoProcedure, false);

            LOG.i("restore isStartUpload = "+m_isStartUploadPhotoProcedure);
    }

    private void restore_isUploadPhotoPrecedureFinish(){

            m_isUploadFinish = sharedPreference.getBoolean(KEY_isUploadPhotoRrocedureFinish, false);

            LOG.i("restore isUploadFinish = "+m_isUploadFinish);
    }

    private void restore_createUploadPhotoIndex(){

            m_createUploadPhotoIndex = sharedPreference.getInt(KEY_createUploadPhotoIndex, 0);

            LOG.i("restore createUploadPhotoIndex = "+m_createUploadPhotoIndex);
    }

    private void restore_uploadPhotoIndex(){

            m_uploadPhotoIndex = sharedPreference.getInt(KEY_uploadPhotoIndex, 0);

            LOG.i("restore uploadPhotoIndex = "+m_uploadPhotoIndex);
    }

    public void save(){
            LOG.d("save()");

            Editor editor = sharedPreference.edit();

            // Wiping the file first drops keys from earlier saves that are no longer written. For
            // example, an old KEY_tempThumbnailId4 from a five-item list does not survive a save
            // of three items.
            editor.clear();

            save_token(editor);
            save_userToken(editor);
            save_isStartUploadPhotoProcedure(editor);
            save_isUploadPhotoProcedureFinish(editor);
            save_createUploadPhotoIndex(editor);
            save_uploadPhotoIndex(editor);
            
            saveTempThumbnailNum(editor);
            saveTempThumbnailAlbumPid(editor);
            saveTempThumbnailId(editor);
            saveOrderTimeId(editor);
            
            // The commit is synchronous and returns false on a write failure; the failure is only
            // logged, and the fields keep their values.
            if(!editor.commit())
            {
                    LOG.e("save() -> commit fail!");
            }
    }

    private void save_token(Editor editor) {

            editor.putString(KEY_token, m_token);

            LOG.i("save token = "+(m_token == null ? "null" : "***"));
    }

    private void save_userToken(Editor editor) {

            editor.putString(KEY_userToken, m_userToken);

            LOG.i("save userToken = "+(m_userToken == null ? "null" : "***"));
    }

    private void save_isStartUploadPhotoProcedure(Editor editor) {

            editor.putBoolean(KEY_isStartUploadPhotoProcedure, m_isStartUploadPhotoProcedure);

            LOG.i("save isStartUploadPhotoProcedure = "+m_isStartUploadPhotoProcedure);
    }

    private void save_isUploadPhotoProcedureFinish(Editor editor){

            // Reads through the getter, which returns the same m_isUploadFinish field that the log
            // line prints.
            editor.putBoolean(KEY_isUploadPhotoRrocedureFinish, isUploadPhotoProcedureFinish());

            LOG.i("save isUploadPhotoProcedureFinish = "+m_isUploadFinish);
    }

    private void save_createUploadPhotoIndex(Editor editor){

            editor.putInt(KEY_createUploadPhotoIndex, m_createUploadPhotoIndex);

            LOG.i("save createUploadPhotoIndex = "+m_createUploadPhotoIndex);
    }

    private void save_uploadPhotoIndex(Editor editor){

            editor.putInt(KEY_uploadPhotoIndex, m_uploadPhotoIndex);

            LOG.i("save uploadPhotoIndex = "+m_uploadPhotoIndex);
    }

    public void clear(){
            LOG.d("clear()");

            Editor editor = sharedPreference.edit();

            editor.clear();

            if(!editor.commit()){
                    LOG.e("clear() -> commit fail");
            }

            // The file is now empty, so restore() puts every field back to its default: null
            // strings, false flags, zero counters and indices, and an empty id list because the
            // count reads as 0.
            restore();
    }

    public boolean isStartUploadPhotoProcedure(){

            return m_isStartUploadPhotoProcedure;
    }

    public void setIsStartUploadPhotoProcedure(boolean status){

            m_isStartUploadPhotoProcedure = status;
    }

    public boolean isUploadPhotoProcedureFinish(){

            return m_isUploadFinish;
    }

    public void setIsUploadPhotoProcedureFinish(boolean status){

            m_isUploadFinish = status;
    }

    public String getToken(){

            if(m_token == null)
            {
                    return null;
            }
            else
            {
                    // Returns a fresh String copy, not the stored reference.
                    return new String(m_token);
            }
    }

    public void setToken(String val){

            // val must not be null, because new String(null) throws NullPointerException;
            // setUserToken and setTempThumbnailAlbumPid share this rule.
            m_token  = new String(val);
    }

    public String getUserToken(){

            if(m_userToken == null)
            {
                    return null;
            }
            else
            {
                    return new String(m_userToken);
            }
    }

    public void setUserToken(String val){

            m_userToken = new String(val);
    }

    public boolean isCreate(int index){
            // True for indices already past the create step. With m_createUploadPhotoIndex = 3,
            // indices 0, 1 and 2 give true, and 3 gives false.
            return index < m_createUploadPhotoIndex;
    }

    public int getCreateUploadPhotoIndex(){
            return m_createUploadPhotoIndex;
    }
    public void setCreateUploadPhotoIndex(int index){
            LOG.d("setCreateUploadPhotoIndex("+index+")");

            m_createUploadPhotoIndex = index;
    }

    public int getUploadPhotoIndex(){
            return m_uploadPhotoIndex;
    }
    public void setUploadPhotoIndex(int index){
            LOG.d("setUploadPhotoIndex("+index+")");

            m_uploadPhotoIndex = index;
    }
    
    /**
     * This count alone decides how many id slots restore() reads. It is not derived from the list
     * size, so the two agree only if the caller sets it.
     */
    public void setTempThumbnailNum(int value){
        m_TempThumbnailNum = value;
    }
    
    public int getTempThumbnailNum(){
        return m_TempThumbnailNum;
    }
    
    private void restoreTempThumbnailNum(){
        m_TempThumbnailNum = sharedPreference.getInt(KEY_tempThumbnailNum, 0);
        LOG.i("restoreTempThumbnailNum = "+m_TempThumbnailNum);
    }
    
    private void saveTempThumbnailNum(Editor editor){
        editor.putInt(KEY_tempThumbnailNum, m_TempThumbnailNum);
        LOG.i("saveTempThumbnailNum = "+m_TempThumbnailNum);
    }
    
    
    private void restoreTempThumbnailAlbumPid(){

        m_TempThumbnailAlbumPid = sharedPreference.getString(KEY_tempThumbnailAlbum_pid, null);

        LOG.i("restore m_TempThumbnailAlbumPid = "+m_TempThumbnailAlbumPid);
    }
    
    private void saveTempThumbnailAlbumPid(Editor editor) {

        editor.putString(KEY_tempThumbnailAlbum_pid, m_TempThumbnailAlbumPid);

        LOG.i("save m_TempThumbnailAlbumPid = "+m_TempThumbnailAlbumPid);
    }
    
    public String getTempThumbnailAlbumPid(){

        if(m_TempThumbnailAlbumPid == null)
        {
                return null;
        }
        else
        {
                return new String(m_TempThumbnailAlbumPid);
        }
    }

    public void setTempThumbnailAlbumPid(String val){

        m_TempThumbnailAlbumPid = new String(val);
    }
    
    /**
     * Clears the pid in memory only; the old value stays in the file until the next save().
     */
    public void initTempThumbnailAlbumPid(){

        m_TempThumbnailAlbumPid = null;
    }
    
    /**
     * Accepts null and duplicates without checks and always returns true.
     */
    public boolean addTempThumbnailId(String hm)
    {
        this.m_UploadTempThumbnailArray.add(hm);
        LOG.d("[addTempThumbnailId]this.m_UploadTempThumbnailArray.add(hm) = "+hm);
        LOG.d("[addTempThumbnailId]this.m_UploadTempThumbnailArray.size  = "+this.m_UploadTempThumbnailArray.size());
        return true;
    }
    
    private void saveTempThumbnailId(Editor editor){
        
        // Key names are the prefix plus the list position, such as KEY_tempThumbnailId0 and
        // KEY_tempThumbnailId1.
        for(int i=0; i<m_UploadTempThumbnailArray.size(); i++){
            String tempThumbnailId = m_UploadTempThumbnailArray.get(i);
            
            // A null entry writes no key, so its slot is empty in the file.
            if(tempThumbnailId != null){
                editor.putString(KEY_tempThumbnailId+i, tempThumbnailId);
            }
            
            LOG.i("saveTempThumbnailId"+i+" = "+tempThumbnailId);
        }
    }
    
    private void restoreTempThumbnailId(){

        // Clearing first keeps repeated restores from appending onto ids that are already loaded.
        m_UploadTempThumbnailArray.clear();
        
        for(int i=0; i<m_TempThumbnailNum; i++){
            String tempThumbnailId = sharedPreference.getString(KEY_tempThumbnailId+i, null);
            
            // Missing slots are skipped, so later ids move down. For example, a list [a, null, c]
            // saved with a count of 3 comes back as [a, c].
            if(tempThumbnailId != null){
                m_UploadTempThumbnailArray.add(tempThumbnailId);
                // Set to null after adding, so the log line below prints null for every slot that
                // was found.
                tempThumbnailId = null;
            }
            LOG.i("restoreTempThumbnailId"+i+" = "+tempThumbnailId);
        }
    }
    
    public String getTempThumbnailId(int index){
        LOG.d("[getTempThumbnailId] index = "+index);
        LOG.d("this.m_UploadTempThumbnailArray.size()" + " = "+m_UploadTempThumbnailArray.size());
        // Any index outside 0..size-1, including a negative one, falls into the catch and returns
        // null instead of throwing.
        try
        {
            String tempThumbnailId = m_UploadTempThumbnailArray.get(index);
            return tempThumbnailId == null ? null : new String(tempThumbnailId);
        }
        catch(IndexOutOfBoundsException e)
        {
            return null;
        }
    }

    /**
     * Empties only the list; the stored count and the file are unchanged until the next save().
     */
    public void clearTempThumbnailId()
    {
        m_UploadTempThumbnailArray.clear();
    }
    
    /**
     * Unlike the other string setters, this stores the reference as given and accepts null.
     */
    public void setOrderTimeId(String val){

        m_OrderTimeId = val;
        
        LOG.i("setOrderTimeId = "+m_OrderTimeId);
    }
    
    public String getOrderTimeId(){
        return m_OrderTimeId;
    }
    
    private void saveOrderTimeId(Editor editor){

        editor.putString(KEY_orderTimeId, m_OrderTimeId);

        LOG.i("saveOrderTimeId = "+m_OrderTimeId);
    }
    
    /**
     * Public, unlike the other per-field restores, so it can reload just the order time id without
     * touching the other fields.
     */
    public void restoreOrderTimeId(){

        m_OrderTimeId = sharedPreference.getString(KEY_orderTimeId, null);

        LOG.i("OrderTimeId = "+m_OrderTimeId);
    }
}
