/*
 * Removes working folders under the app's external files directory by building each path from that
 * directory and a fixed folder name, then passing it to FileUtility.DeleteALLFolder. The
 * constructor stores the context and builds the logger, so both exist before any delete call reads
 * them.
 */
package com.evreza.utility;

import android.content.Context;

import com.evreza.debug.LogManager;
import com.evreza.likoda.R;

/**
 * Deletes the temp and Likoda working folders
 */
public class UtilityFolderFunction {

    Context m_Context = null;
    LogManager LOG = null;

    public UtilityFolderFunction(Context context) {
        m_Context = context;
        initLogManager();
    }

    protected void initLogManager() {
        // The resource string must hold a decimal integer, or Integer.parseInt throws and
        // construction fails.
        int iTag = Integer.parseInt(m_Context.getString(R.string.UtilityFolderFunction_DEBUG_LOG));
        String TAG = this.getClass().getSimpleName();
        LOG = new LogManager(iTag, ( "MyLog: " + TAG ));
    }

    /**
     * Deletes the temp folder of the given row id
     */
    public void deleteIdTempFolder(long rowId) {
        LOG.d("deleteIdTempFolder():rowId:" + rowId);

        // The row id is appended straight onto the name, so row id 5 gives the sibling folder
        // temp5, not a folder inside temp.
        String strTempFolder = m_Context.getExternalFilesDir(null).getAbsolutePath() + "/temp" + rowId;
        FileUtility.DeleteALLFolder(strTempFolder);

        LOG.i("strTempFolder:" + strTempFolder);
    }

    public void deleteIdTempFolder() {
        LOG.d("deleteIdTempFolder()");

        String strTempFolder = m_Context.getExternalFilesDir(null).getAbsolutePath() + "/temp";
        FileUtility.DeleteALLFolder(strTempFolder);

        LOG.i("strTempFolder:" + strTempFolder);
    }

    public void deleteLikodaFolder() {
        LOG.d("deleteLikodaFolder()");

        String strLokodaFolder = m_Context.getExternalFilesDir(null).getAbsolutePath() + "/Likoda";
        FileUtility.DeleteALLFolder(strLokodaFolder);

        LOG.i("strLokodaFolder:" + strLokodaFolder);
    }
}
