package com.fennevio.biom.commanderlink.util;

import com.fennevio.biom.commanderlink.bean.ApplicationEntity;

import java.util.List;

/**
 * Listing of installed applications. Only its callback is declared.
 */
public class AppListTask {

    /**
     * Receives the list of applications found.
     */
    public interface OnFinish {
        void onFinish(List<ApplicationEntity> result);
    }
}
