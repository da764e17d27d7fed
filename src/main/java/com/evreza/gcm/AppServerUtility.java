package com.evreza.gcm;

import android.content.Context;

import com.evreza.io.net.HttpPostTool;
import com.evreza.utility.UtilityConstant;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.HashMap;

/**
 * Hands a push token and the app mode to the app's own server, which keeps the tokens it may push
 * to. The server is UtilityConstant.ONLINE_LIKODA_API_PATH, or the address in the system property
 * "likoda.appserver" when that is set.
 */
public class AppServerUtility {

    /**
     * True when the server took the token. An unreachable server throws IOException, so the caller
     * may try again. Unless boOnlyAppServer, the GCM registrar records that the server holds it.
     */
    public static boolean Register(Context context, String regId, boolean boOnlyAppServer, int iAppMode) throws IOException {
        boolean boRegister = Post(context, "/gcm/register", regId, iAppMode);

        if (boRegister && !boOnlyAppServer) {
            GCMRegistrar.setRegisteredOnServer(context, true);
        }

        return boRegister;
    }

    public static void Unregister(Context context, String regId, int iAppMode) {
        try {
            if (Post(context, "/gcm/unregister", regId, iAppMode)) {
                GCMRegistrar.setRegisteredOnServer(context, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean Post(Context context, String strPath, String regId, int iAppMode) throws IOException {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("regId", regId);
        params.put("appMode", String.valueOf(iAppMode));

        HttpPostTool tool = new HttpPostTool(context);
        tool.setURL(System.getProperty("likoda.appserver", UtilityConstant.ONLINE_LIKODA_API_PATH) + strPath);
        tool.setContentType_application();
        tool.setPostContent(HttpPostTool.createContent_application(params));

        try {
            tool.send();
            return tool.getResponseCode() == 200;
        } finally {
            tool.disconnect();
        }
    }
}
