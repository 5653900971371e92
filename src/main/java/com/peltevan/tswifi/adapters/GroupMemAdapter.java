/*
 * Lists group member records, showing each member's user_name and head image. A record with no
 * head file gets the launcher icon instead. Row views are recycled through a ViewHolder stored as
 * the row's tag. refresh swaps in a new list and redraws.
 */
package com.peltevan.tswifi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.jauker.widget.BadgeView;
import com.peltevan.tswifi.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GroupMemAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    // 缓存当前layout中的内容
    private List<AVObject> datas;
    private Context context;
    // 加载图片
    private DisplayImageOptions mOptions;
    /**
     * Shared ImageLoader singleton; the constructor initializes it with a default configuration,
     * while the rows load images with Picasso.
     */
    protected ImageLoader mImageLoader = ImageLoader.getInstance();

    public GroupMemAdapter(Context context, List<AVObject> datas) {
        this.context = context;
        this.datas = datas;
        this.inflater = LayoutInflater.from(context);
        mImageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @Override
    public int getCount() {
        // Reads datas directly, so the list must be non-null whenever the view asks for the count.
        return datas.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public AVObject getItem(int position) {
        AVObject item = null;
        if (datas != null)
            item = datas.get(position);
        // getItem returns null when datas is null; otherwise it returns the record at position.
        return item;
    }

    public void refresh(List<AVObject> datas) {
        // Keeps the caller's list reference instead of a copy, so later changes to that list
        // appear on the next redraw.
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Passing parent with attachToRoot false applies the parent's layout params without
            // attaching the row twice.
            convertView = inflater.inflate(R.layout.chat_list_content, parent, false);
            viewHolder.Title = (TextView) convertView.findViewById(R.id.chat_list_name);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.chat_list_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AVObject markerItem = getItem(position);

        if (markerItem != null) {
            viewHolder.Title.setText(markerItem.getString("user_name"));
            BadgeView badge;
            // The BadgeView is built on each bind but is neither stored nor given a target view
            // here.
            badge = new BadgeView(context);//创建一个BadgeView对象，view为你需要显示的控件

            AVFile imageFile = markerItem.getAVFile("user_head");
            // A null user_head picks the default icon. Setting it explicitly also clears a picture
            // left by a recycled row.
            if (imageFile != null)
                Picasso.with(context).load(imageFile.getUrl()).into(viewHolder.image);
            else
                viewHolder.image.setImageResource(R.mipmap.ic_launcher_app);// 没有头像时显示默认头像
        }
        return convertView;
    }


    private static class ViewHolder {
        TextView Title;
        ImageView image;
    }
}
