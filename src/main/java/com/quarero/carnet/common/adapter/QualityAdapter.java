/*
 * Shows a fixed array of names in a list. setCurIndex records which row to mark and redraws the
 * list, and getView marks only that row by selecting its text and showing the check icon.
 */
package com.quarero.carnet.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarero.carnet.common.R;

/**
 * The quality names of the mirroring menu; the entry at the current index is shown checked.
 */
public class QualityAdapter extends BaseAdapter {
    private final Context context;
    private final String[] names;
    /**
     * Starts at 0, so the first name shows checked until setCurIndex is called; an index outside
     * the array marks no row.
     */
    private int curIndex;

    public QualityAdapter(Context context, String[] names) {
        this.context = context;
        this.names = names;
    }

    public void setCurIndex(int index) {
        curIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_quality, parent, false);
        }
        TextView name = convertView.findViewById(R.id.tv_quality);
        name.setText(names[position]);
        // Both the selection and the icon are set on every call because convertView may be a
        // recycled row that was checked before. For example, with curIndex 2, row 0 reusing row
        // 2's view must hide the check again.
        boolean checked = position == curIndex;
        name.setSelected(checked);
        convertView.findViewById(R.id.iv_quality_check).setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
