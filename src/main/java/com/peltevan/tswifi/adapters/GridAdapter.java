/*
 * Shows user records in a grid cell, each with a name and a 100 by 100 thumbnail; a missing head
 * image falls back to a default. A cell whose record has object id "0" shows a badge with a count
 * of 4; recycled cells hide any earlier badge first. Tapping the image opens OtherInfoActivity.
 * The activity receives the tapped user's mobilePhoneNumber as the "username" extra. The image's
 * tag holds the cell position, which the click handler reads.
 */
package com.peltevan.tswifi.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.jauker.widget.BadgeView;
import com.peltevan.tswifi.OtherInfoActivity;
import com.peltevan.tswifi.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class GridAdapter extends BaseAdapter {

    /**
     * The empty list is replaced at once by the constructor's argument, so the adapter shows
     * whatever list the caller passes in.
     */
    private List<AVObject> mUserList = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Wrap-content, centered layout params, built once in the constructor.
     */
    LinearLayout.LayoutParams params;

    public GridAdapter(Context context, List<AVObject> userList) {
        mUserList = userList;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
    }

    public void refresh(List<AVObject> userList) {
        // Keeps the new list reference and redraws the grid.
        this.mUserList = userList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mUserList.size();
    }

    @Override
    public AVObject getItem(int position) {
        AVObject item = null;
        if (mUserList != null)
            item = mUserList.get(position);
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // With a null root, the item layout's own root layout_ attributes are not applied; the
            // GridView supplies the cell's params.
            convertView = mInflater.inflate(R.layout.gridview_item, null);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.grid_list_images);
            viewHolder.name = (TextView) convertView.findViewById(R.id.group_list_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The tag is rewritten on each bind so a recycled cell's click opens its current user.
        viewHolder.image.setTag(position);
        AVObject markerItem = getItem(position);
        if (markerItem != null) {
            viewHolder.name.setText(markerItem.getString("user_name"));
            Log.e("name", "--->" + markerItem.getString("user_name"));
            try {
                Picasso.with(mContext).load(markerItem.getAVFile("user_head").getThumbnailUrl(true, 100, 100)).into(viewHolder.image);

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while building the thumbnail request, such as a record with no
                // user_head, shows the default image.
                viewHolder.image.setImageResource(R.mipmap.chat_user);// 没有头像时显示默认头像
            }

        }
        if (viewHolder.badge != null) {
            viewHolder.badge.setVisibility(View.GONE);// 复用的格子先隐藏原来的标记
        }
        // Only records with object id "0" get the badge; any other cell keeps the hidden one from
        // the step above.
        if (markerItem.getObjectId().equals("0")) {
            if (viewHolder.badge == null) {// 复用的格子沿用已有的标记，不再叠加
                viewHolder.badge = new BadgeView(mContext);//创建一个BadgeView对象，view为你需要显示的控件
                viewHolder.badge.setTargetView(viewHolder.image);//设置BadgeView依赖的控件
            }
            BadgeView badge = viewHolder.badge;
            // The badge uses chat_user as its background, sits at the image's top-right and shows
            // a count of 4.
            Drawable btnDrawable = mContext.getResources().getDrawable(R.mipmap.chat_user);
            badge.setBackgroundDrawable(btnDrawable);
            badge.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
            badge.setBadgeCount(4);
            badge.setVisibility(View.VISIBLE);
        }
        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int num = (Integer) v.getTag();

                Intent intent = new Intent();
                intent.setClass(mContext, OtherInfoActivity.class);
                // The extra key is "username", but its value is the record's mobilePhoneNumber
                // field.
                intent.putExtra("username", mUserList.get(num).getString("mobilePhoneNumber"));
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView name;
        /**
         * Created lazily the first time this cell shows a badged record, then reused so badges do
         * not stack on the image.
         */
        BadgeView badge;
    }

}
