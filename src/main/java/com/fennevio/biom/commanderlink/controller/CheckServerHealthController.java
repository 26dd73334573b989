package com.fennevio.biom.commanderlink.controller;

import android.content.Context;

/// checks whether the server is still alive.
public class CheckServerHealthController extends ResultHandler {

    private Context context =null;
    /**
     * Keeps the Context passed in. No other state is set up.
     */
    public CheckServerHealthController(Context mContext){context=mContext;}

    public  void CheckServerStillAlive()
    {

    }


}
