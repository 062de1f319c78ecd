/*
 * Fills a grid with one cell per string in the given list. Each cell shows the string as text and
 * a drawable picked from a fixed list by the cell's position. Cell views are reused through a
 * ViewHolder kept in the view's tag, so findViewById runs only when a new view is inflated.
 */
package com.garratix.rn.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratix.rn.R;

import java.util.List;

public class GridAdapter extends BaseAdapter {
    private Context context;
    /**
     * The list is kept as the same reference. Changes the caller makes to it show up once the grid
     * redraws, and getCount follows its size.
     */
    private List<String> data; // 数据源

    public GridAdapter(Context context, List<String> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the item the parent's layout params
            // without adding it to the parent. The grid adds it itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.imageView);
            holder.textView = convertView.findViewById(R.id.textView);
            // The holder is stored on the view so that recycled views skip the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            // A recycled view keeps the image it showed before until one of the calls below
            // replaces it.
            holder = (ViewHolder) convertView.getTag();
        }

        // 设置图片和文本
        holder.textView.setText(data.get(position));
        // 根据位置设置不同的图片资源
        if (position == 0) {
            holder.imageView.setImageResource(R.drawable.item11);
        } else  if (position == 1) {
            holder.imageView.setImageResource(R.drawable.item22);
        }
        else  if (position == 2) {
            holder.imageView.setImageResource(R.drawable.item1);
        } else  if (position == 3) {
            holder.imageView.setImageResource(R.drawable.item2);
        }
        else  if (position == 4) {
            holder.imageView.setImageResource(R.drawable.item3);
        }
        else  if (position == 5) {
            holder.imageView.setImageResource(R.drawable.item4);
        }
        else  if (position == 6) {
            holder.imageView.setImageResource(R.drawable.item5);
        }else  if (position == 7) {
            holder.imageView.setImageResource(R.drawable.item6);
        }
        else  if (position == 8) {
            holder.imageView.setImageResource(R.drawable.item9);
        }
        else  if (position == 9) {
            holder.imageView.setImageResource(R.drawable.item10);
        }
        else  if (position == 10) {
            holder.imageView.setImageResource(R.drawable.item11);
        }
        else  if (position == 11) {
            holder.imageView.setImageResource(R.drawable.item12);
        }else  if (position == 12) {
            holder.imageView.setImageResource(R.drawable.item13);
        }
        else  if (position == 13) {
            holder.imageView.setImageResource(R.drawable.item14);
        }
        else  if (position == 14) {
            holder.imageView.setImageResource(R.drawable.item15);
        }
        else  if (position == 15) {
            holder.imageView.setImageResource(R.drawable.item16);
        }
        
        // The switch runs after the if-chain, so for positions 0 to 15 the image set here is the
        // one that shows. Positions 0 and 1 end up with item_11 and item_22.
        switch (position){
            case 0:
                holder.imageView.setImageResource(R.drawable.item_11);
                break;
            case 1:
                holder.imageView.setImageResource(R.drawable.item_22);
                break;
            case 2:
                holder.imageView.setImageResource(R.drawable.item1);
                break;
            case 3:
                holder.imageView.setImageResource(R.drawable.item2);
                break;
            case 4:
                holder.imageView.setImageResource(R.drawable.item3);
                break;
            case 5:
                holder.imageView.setImageResource(R.drawable.item4);
                break;
            case 6:
                holder.imageView.setImageResource(R.drawable.item5);
                break;
            case 7:
                holder.imageView.setImageResource(R.drawable.item6);
                break;
            case 8:
                holder.imageView.setImageResource(R.drawable.item9);
                break;
            case 9:
                holder.imageView.setImageResource(R.drawable.item10);
                break;
            case 10:
                holder.imageView.setImageResource(R.drawable.item11);
                break;
            case 11:
                holder.imageView.setImageResource(R.drawable.item12);
                break;
            case 12:
                holder.imageView.setImageResource(R.drawable.item13);
                break;
            case 13:
                holder.imageView.setImageResource(R.drawable.item14);
                break;
            case 14:
                holder.imageView.setImageResource(R.drawable.item15);
                break;
            case 15:
                holder.imageView.setImageResource(R.drawable.item16);
                break;
        }
        return convertView;
    }

    /**
     * Holds the two child views of a grid cell so they are looked up only once per inflated view.
     */
    static class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
}
