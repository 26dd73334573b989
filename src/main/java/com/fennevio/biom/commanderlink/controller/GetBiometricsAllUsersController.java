/*
 * Stores the application context passed in. executeCommand takes an InternalProcessBean and
 * returns without doing anything.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;

import com.fennevio.biom.commanderlink.bean.InternalProcessBean;

public class GetBiometricsAllUsersController {

    private Context context;

    /**
     * @param context
     * 
     *            application 's context
     */
    public GetBiometricsAllUsersController(Context context) {
        super();
        this.context = context;
    }

    public void executeCommand(InternalProcessBean bean) {
    }
}
