/*
 * Binds AVObject records to list rows showing the linked user's name, head image and creation
 * time, plus a checkbox that is visible only in delete mode. Each checkbox carries its row
 * position as a tag. Its listener adds or removes the record at that position in the selected
 * list, matching records by object id. getLists hands that same list to the caller. refresh swaps
 * the data list and the mode and then redraws; row views are recycled through a ViewHolder kept in
 * the row's tag.
 */
package com.peltevan.tswifi.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class AllPeopleAdapter extends BaseAdapter {

    /**
     * Formats as year-month-day, then a space-colon-space separator, then 24-hour
     * hours:minutes:seconds.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd : HH:mm:ss");

    /**
     * Checked records. getLists returns this very list object, and refresh does not clear it, so
     * checks survive a data refresh.
     */
    private List<AVObject> selected = new ArrayList<>();
    private LayoutInflater inflater;
    // 缓存当前layout中的内容
    private List<AVObject> datas;
    private Context context;
    private boolean isDel;// 是否删除模式
    // 加载图片
    private DisplayImageOptions mOptions;
    protected ImageLoader mImageLoader = ImageLoader.getInstance();

    public AllPeopleAdapter(Context context, List<AVObject> datas, boolean isDel) {
        this.isDel = isDel;
        this.context = context;
        this.datas = datas;
        this.inflater = LayoutInflater.from(context);
        // Each new adapter initializes the shared ImageLoader with a default configuration; the
        // row images themselves are loaded with Picasso.
        mImageLoader.init(ImageLoaderConfiguration.createDefault(context));

    }

    /**
     * Returns the live selection list, so later checkbox changes show up in the list the caller
     * already holds.
     */
    public List<AVObject> getLists() {
        return this.selected;
    }

    @Override
    public int getCount() {
        // Reads datas directly, so datas must be non-null whenever the list asks for the count.
        return datas.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public AVObject getItem(int position) {
        // getItem returns null when datas is null; otherwise it returns the record at position.
        AVObject item = null;
        if (datas != null)
            item = datas.get(position);
        return item;
    }

    /**
     * Keeps the caller's list reference rather than copying it, and switches the checkbox
     * visibility mode for the next redraw.
     */
    public void refresh(List<AVObject> datas, boolean isDel) {
        this.datas = datas;
        this.isDel = isDel;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Passing parent with attachToRoot false applies the parent's layout params, and
            // leaves attaching the row to the ListView.
            convertView = inflater.inflate(R.layout.all_people_list_item, parent, false);
            viewHolder.name = (TextView) convertView.findViewById(R.id.all_to_list_name);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.all_list_image);
            viewHolder.del = (CheckBox) convertView.findViewById(R.id.all_to_select_all);
            viewHolder.time = (TextView) convertView.findViewById(R.id.all_time);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The tag is rewritten on every bind because a recycled checkbox may still hold another
        // row's position; the listener reads it only at click time.
        viewHolder.del.setTag(position);

        AVObject markerItem = getItem(position);
        if (markerItem != null) {

            // The name comes from the user_name field of the record's user_id pointer.
            viewHolder.name.setText(markerItem.getAVUser("user_id").getString("user_name"));

            AVFile file = markerItem.getAVUser("user_id").getAVFile("user_head");
            // If the user has no head file, file is null and file.getUrl() throws, so the catch
            // shows the default image.
            try {
                Picasso.with(context).load(file.getUrl()).into(viewHolder.image);

            } catch (Exception e) {
                e.printStackTrace();
                viewHolder.image.setImageResource(R.mipmap.chat_user);// 没有头像时显示默认头像
            }

            if (isDel) {
                viewHolder.del.setVisibility(View.VISIBLE);
            } else {
                viewHolder.del.setVisibility(View.GONE);
            }


            // The listener is replaced before setChecked below, so that call runs this listener
            // for the current position; the id check keeps it from adding the same record twice.
            viewHolder.del.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton v, boolean isCheck) {

                    int p = (Integer) v.getTag();// 位置
                    // An empty selection takes the new record directly; otherwise the loop looks
                    // for a record with the same object id first.
                    if (isCheck) {
                        if (selected.size() > 0) {
                            // 已选中的不重复添加
                            boolean exists = false;
                            for (AVObject pt : selected) {
                                if (pt.getObjectId().equals(datas.get(p).getObjectId())) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                Log.e("size", "->");
                                selected.add(datas.get(p));
                            }
                        } else {
                            Log.e("size", "->");
                            selected.add(datas.get(p));
                        }

                    } else {
                        if (selected != null) {
                            // Removes every entry with this object id. Stepping i back after a
                            // removal stops the loop from skipping the element that shifts into
                            // slot i. For example, with ids [a,b,b], removing at i=1 moves the
                            // second b to slot 1; i goes to 0 and then back to 1, so that b is
                            // removed too.
                            for (int i = 0; i<selected.size(); i++) {
                               if (selected.get(i).getObjectId().equals(datas.get(p).getObjectId())){
                                   selected.remove(i);
                                   i = i-1;
                               }
                            }
                        }
                    }
                }

            });
            viewHolder.del.setChecked(selected.contains(markerItem));// 复用的行显示本行是否选中

            if (viewHolder.badge != null) {
                viewHolder.badge.setVisibility(View.GONE);// 复用的行先隐藏原来的标记
            }
            // Only rows whose linked user has object id "0" show a badge; every other row leaves
            // it hidden.
            if (markerItem.getAVUser("user_id").getObjectId().equals("0")){
                if (viewHolder.badge == null) {// 复用的行沿用已有的标记，不再叠加
                    viewHolder.badge = new BadgeView(context);//创建一个BadgeView对象，view为你需要显示的控件
                    viewHolder.badge.setTargetView(viewHolder.image);//设置BadgeView依赖的控件
                }
                BadgeView badge = viewHolder.badge;
                // The badge takes chat_user as its background, sits at the image's top-right and
                // shows a count of 4.
                Drawable btnDrawable = context.getResources().getDrawable(R.mipmap.chat_user);
                badge.setBackgroundDrawable(btnDrawable);
                badge.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
                badge.setBadgeCount(4);
                badge.setVisibility(View.VISIBLE);
            }
            // Shows the record's creation time in the sdf pattern.
            viewHolder.time.setText(sdf.format(markerItem.getCreatedAt()));
        }
        return convertView;
    }

    /**
     * badge starts null and is created the first time this row view shows a badged record; after
     * that it is reused.
     */
    private static class ViewHolder {
        CheckBox del;
        TextView name;
        TextView time;
        ImageView image;
        BadgeView badge;
    }
}
