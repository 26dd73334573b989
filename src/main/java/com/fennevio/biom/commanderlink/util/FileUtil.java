package com.fennevio.biom.commanderlink.util;

import android.os.Environment;

import java.io.File;

/**
 * File locations shared by the data sync classes.
 */
public class FileUtil {

    /**
     * Folder that synced configuration is written to: CommanderLink/config at the external storage
     * root, where the partner app can read it. The folder is not created here; the callers create
     * it when they write.
     */
    public static String getConfigurationResourcePath() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "CommanderLink"
                + File.separator + "config";
    }
}
