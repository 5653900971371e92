/*
 * Binds BeanSearch rows to chat_list_content views, showing each row's title and an image. Picasso
 * loads the image from the row's URL, or the app icon is set when the URL is null or empty.
 * refresh swaps the whole list and redraws. The ViewHolder keeps the two looked-up views on each
 * inflated row so a recycled row skips findViewById.
 */
package com.peltevan.tswifi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltevan.tswifi.R;
import com.peltevan.tswifi.untils.BeanSearch;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of the message search: each chat partner's or group's title and image.
 */
public class NewsSeatchAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<BeanSearch> datas;
    private Context context;

    public NewsSeatchAdapter(Context context, List<BeanSearch> datas) {
        this.context = context;
        this.datas = datas;
        this.inflater = LayoutInflater.from(context);
    }

    public void refresh(List<BeanSearch> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public BeanSearch getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.chat_list_content, parent, false);
            viewHolder.title = (TextView) convertView.findViewById(R.id.chat_list_name);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.chat_list_image);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row reuses the holder stored in its tag when it was first inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BeanSearch item = getItem(position);
        viewHolder.title.setText(item.getTitle());
        if (item.getImg() != null && !item.getImg().equals("")) {
            Picasso.with(context).load(item.getImg()).into(viewHolder.image);
        } else {
            // Setting the icon also replaces any picture a recycled row still held from an earlier
            // item.
            viewHolder.image.setImageResource(R.mipmap.ic_launcher_app);
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        ImageView image;
    }
}
