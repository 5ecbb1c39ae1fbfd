/*
 * List adapter for the map menu. Each row shows a title from the given list and, when marking is
 * on, a marker prefix and a text color taken from MapTypeData lists at the same index. One row can
 * be highlighted: setSelected moves the highlight and redraws, and getView recycles rows through a
 * ViewHolder.
 */
package com.cyvirel.chinamrt.bmp;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvirel.chinamrt.R;
import com.cyvirel.chinamrt.bmp.data.MapTypeData;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<String> items;
    private ArrayList<Boolean> flags;
    private ArrayList<String> colors;
    private int selectedColor;
    private boolean markedEnabled = false;
    /**
     * Static, so it counts inflated rows across every instance, and each new adapter resets it to
     * 0.
     */
    private static int inflatedViews;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedPosition = -1;

    private static class ViewHolder {
        LinearLayout layout;
        TextView title;
    }

    /**
     * @param array_item item titles.
     * @param markType   1 enables marking and coloring of the items.
     * @param select_id  the row to highlight, -1 for none.
     */
    public MenuAdapter(Activity act, ArrayList<String> array_item, int markType, int select_id) {
        inflater = LayoutInflater.from(act);
        items = array_item;
        inflatedViews = 0;
        // Only markType 1 loads colors and mark flags; with any other value both stay null and
        // getView uses its default color.
        if (markType == 1)
            markedEnabled = true;
        if (markedEnabled) {
            colors = MapTypeData.getColors();
            flags = MapTypeData.getMarkFlags();
        }
        selectedColor = act.getResources().getColor(R.color.map_menu_select);
        selectedPosition = select_id;
    }

    @Override
    public int getCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position; // position == id.
    }

    @Override
    public String getItem(int pos) {
        try {
            String data = items.get(pos);
            // Flags are read at the same index as the title. An index out of range in either list,
            // or a null flag unboxed to boolean, throws, and the method returns "error at " plus
            // the index.
            if (markedEnabled && data != null && flags != null) {
                boolean mark_me = flags.get(pos);
                if (mark_me)
                    return "\u263a" + data;
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "error at " + pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Counts only newly inflated rows; recycled views reuse the holder stored in their
            // tag.
            inflatedViews++;
            convertView = inflater.inflate(R.layout.apapter_item_main, parent, false);
            holder = new ViewHolder();
            holder.layout = convertView.findViewById (R.id.LinearLayout1);
            holder.title  = convertView.findViewById (R.id.tv_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String data = getItem(position);
        holder.title.setText(data);
        String color = "";
        // With marking off there is no color list, so every row gets the default hex color. A
        // color list shorter than the items throws, which leaves color empty and the text white.
        try {
            if (colors != null)
                color = colors.get(position);
            else
                color = "#ffd601";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The selected row gets the highlight color with black text. Other rows are black with
        // their parsed color, and fall back to white when the string is empty, lacks '#', or
        // Color.parseColor rejects it.
        if (selectedPosition == position) {
            holder.layout.setBackgroundColor(selectedColor);
            holder.title.setTextColor(Color.BLACK);
        } else {
            holder.layout.setBackgroundColor(Color.BLACK);
            if (color != null && !color.trim().isEmpty() && color.startsWith("#")) {
                try {
                    holder.title.setTextColor(Color.parseColor(color));
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.title.setTextColor(Color.WHITE);
                }
            } else {
                holder.title.setTextColor(Color.WHITE);
            }
        }

        return convertView;
    }

    // highlight the row at pos and redraw all rows.
    public void setSelected(final int pos) {
        selectedPosition = pos;
        notifyDataSetChanged();
    }
}
