/*
 * Backs an Android list widget with a list of PasswordBean items, one row per bean, each row a
 * single TextView inflated from a layout. setData keeps the caller's list by reference and
 * refreshes the view, so clearData empties that same list in place. getView reuses recycled rows
 * through a ViewHolder stored as the row's tag.
 */
package com.fennevio.biom.commanderlink.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fennevio.biom.commanderlink.R;
import com.fennevio.biom.commanderlink.bean.PasswordBean;

import java.util.List;

public class PasswordAdapter extends BaseAdapter {
    private List<PasswordBean> beans;

    public void setData(List<PasswordBean> data) {
        beans = data;
        notifyDataSetChanged();
    }

    public void clearData() {
        // Does nothing while no list has been set, so no refresh is triggered then.
        if (beans != null) {
            beans.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return beans != null ? beans.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Expects setData to have run; with no list getCount reports 0, so the widget asks for no
        // items.
        return beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // A row is inflated only when the widget has no recycled view to hand back.
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.password_layout, null);

            mHolder.word = convertView.findViewById(R.id.word);
            // Storing the holder as the tag lets recycled rows skip findViewById on later calls.
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        PasswordBean bean = beans.get(position);
        // Character beans always get text. Other beans get text only when getImg_id is nonzero,
        // else an empty string, as does a null password.
        if (bean.isChar()) {
            mHolder.word.setText(bean.getPassword()!=null? bean.getPassword():"");
        } else {
            if (bean.getImg_id() != 0) {
                mHolder.word.setText(bean.getPassword()!=null? bean.getPassword():"");
            } else {
                mHolder.word.setText("");
            }
        }
        return convertView;
    }

    static class ViewHolder {
        TextView word;
    }
}
