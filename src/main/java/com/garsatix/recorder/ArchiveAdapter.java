/*
 * Supplies a fixed array of display strings to a ListView and paints the row whose index was last
 * given to SetItemClicked in a highlight color.
 */
package com.garsatix.recorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ArchiveAdapter extends BaseAdapter {
	private String[] m_FileNames;
	private Context m_Context;
	/**
	 * Starts at 0 to match the first row that Archive selects when it builds the list.
	 */
	private int m_ItemClicked;
	
	public ArchiveAdapter(String[] fileNames, Context context) {
		m_FileNames = fileNames;
		m_Context = context;
		m_ItemClicked = 0;
	}
	
    public long getItemId(int pos) {
        return pos;
    }

    public Object getItem(int pos) {
        return null;
    }

    public int getCount() {
        return m_FileNames.length;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        TextView v;
        if (convertView != null) {
            v = (TextView) convertView;
        } else {
        	// no recycled view available, inflate a new one
            v = (TextView) LayoutInflater.from(m_Context).inflate(R.layout.list_item, null);
        }
        v.setText(m_FileNames[position]);
        
        // Each non-selected row gets its background reset, because a recycled view may still carry
        // the highlight.
        if (m_ItemClicked == position) {
        	v.setBackgroundColor(0xff555555);
        } else {
        	// force background, not really clean but it works
        	v.setBackgroundResource(R.drawable.bg_list_item);
        }
        return v;
	}
	
	public void SetItemClicked(int item) {
		m_ItemClicked = item;
		// Redraws the visible rows, so the old highlight is cleared and the new one drawn.
		notifyDataSetChanged();
	}
}
