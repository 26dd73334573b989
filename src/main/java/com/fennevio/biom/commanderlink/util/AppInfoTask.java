package com.fennevio.biom.commanderlink.util;

import com.fennevio.biom.commanderlink.bean.ApplicationDetailsEntity;

/**
 * Lookup of one application's details. Only its callback is declared.
 */
public class AppInfoTask {

    /**
     * Receives the details of the application looked up.
     */
    public interface OnFinish {
        void onFinish(ApplicationDetailsEntity result);
    }
}
