/*
 * Shows the command list kept by CentralDataEngine in a RecyclerView. The constructor takes the
 * list reference from the engine once, and getItemCount and onBindViewHolder both read that same
 * list. Each row inflates command_item, and its holder caches four TextViews that are filled from
 * one CommandBean.
 */
package com.fennevio.biom.commanderlink.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennevio.biom.commanderlink.R;
import com.fennevio.biom.commanderlink.bean.CommandBean;
import com.fennevio.biom.commanderlink.service.CentralDataEngine;

import java.util.List;

/**
 * Description: The Adapter of the RecyclerView. It is for the Command received list
 *
 */
public class CommandListAdapter extends RecyclerView.Adapter<CommandListAdapter.CommandListViewHolder> {

    /**
     * Set once in the constructor from the engine. A null list makes getItemCount return 0, so the
     * view shows no rows.
     */
    private List<CommandBean> commandReceivedList = null;


    @Override
    public CommandListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new View
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.command_item, parent, false);

        return new CommandListViewHolder(v);
    }


    @Override
    public void onBindViewHolder(CommandListViewHolder holder, int position) {
        // If the position is past the end of the list, nothing is set. A recycled holder then
        // keeps the text of the row it showed before.
        if(commandReceivedList != null && commandReceivedList.size() > position) {
            holder.updateContentUIHolder(commandReceivedList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        if(commandReceivedList != null) {
            return commandReceivedList.size();
        } else {
            return 0;
        }
    }

    public CommandListAdapter() {
        commandReceivedList = CentralDataEngine.getEngine().getCommandListReceive();
    }


    public static class CommandListViewHolder extends RecyclerView.ViewHolder {

        TextView mCommandTextView;
        TextView mArriveTimeTextView;
        TextView mExecuteTimeTextView;
        TextView mStatusTextView;

        public CommandListViewHolder(View v) {
            super(v);
            mCommandTextView = v.findViewById(R.id.commandId);
            mArriveTimeTextView = v.findViewById(R.id.arriveDataTime);
            mExecuteTimeTextView = v.findViewById(R.id.executeDateTime);
            mStatusTextView = v.findViewById(R.id.statusTextView);
        }

        /**
         * A null command leaves every view as it was. Otherwise the command, arrival time, execute
         * time and status are written in that order.
         */
        public void updateContentUIHolder(CommandBean command) {
            if(command != null) {
                mCommandTextView.setText(command.getCommand());
                mArriveTimeTextView.setText(command.getArrivalDateTimeStr());
                mExecuteTimeTextView.setText(command.getExecuteDateTimeStr());

                mStatusTextView.setText(command.getStatus());
            }
        }
    }

}
