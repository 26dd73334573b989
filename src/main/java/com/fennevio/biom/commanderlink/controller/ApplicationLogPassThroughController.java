/*
 * Command controller whose ExecuteCommand reads the saved server address into a log update URL and
 * returns null; its ack and result callbacks are empty.
 */
package com.fennevio.biom.commanderlink.controller;

import android.content.Context;

import com.fennevio.biom.commanderlink.CommanderApplication;
import com.fennevio.biom.commanderlink.bean.CommandBean;

public class ApplicationLogPassThroughController extends ResultHandler implements ControllerInterface {

    Context context=null;
    public ApplicationLogPassThroughController(Context mContext)
    {
        context =mContext;

    }


    @Override
    public CommandBean.COMMAND_STATUS ExecuteCommand(CommandBean commandBean) {

       // ServerAddress is read at call time, so a changed saved address takes effect on the next
       // command.
       String logUrl ="https://"+ CommanderApplication.getInstance().getSaveString("ServerAddress")+
               "/api/v1/system/logs/update";
        return null;
    }

    @Override
    public void NotifyAck(CommandBean commandBean) {

    }

    @Override
    public void NotifyResult(CommandBean commandBean) {

    }
}
