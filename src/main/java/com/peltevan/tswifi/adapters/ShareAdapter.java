/*
 * Backs a list of follow records in which the user ticks rows to pick people to share with. Each
 * row object holds two user pointers, fans_user and user_id, and getView shows whichever of the
 * two is the other party of the current user, with name and avatar. A badge appears only when the
 * current user is fans_user. Ticking or unticking a row's check box adds or removes that row's
 * object in the selected list, which getLists hands out and which survives refresh.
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

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.jauker.widget.BadgeView;
import com.peltevan.tswifi.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ShareAdapter extends BaseAdapter {

    private Context context;
    /**
     * Ticked row objects, kept across refresh calls. Ticking skips an object whose objectId is
     * already present, and unticking drops every entry with that objectId.
     */
    private List<AVObject> selected=new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Rows shown by the list. refresh replaces the whole list, and nothing here edits it.
     */
    private List<AVObject> datas;
    private DisplayImageOptions mOptions;
    protected ImageLoader mImageLoader = ImageLoader.getInstance();

    public ShareAdapter(Context context,List<AVObject> datas){
        this.context=context;
        this.datas=datas;
        this.inflater= LayoutInflater.from(context);
        // Sets up the shared ImageLoader singleton with a default configuration each time an
        // adapter is built. The avatars in getView are loaded with Picasso instead.
        mImageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    /**
     * Returns the selected list itself, so the caller sees later ticks and unticks, and any change
     * the caller makes lands in this adapter's state.
     */
    public List<AVObject> getLists(){
        return selected;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow a row when refresh reorders the data.
        return position;
    }

    @Override
    public AVObject getItem(int position) {
        // Null only when datas is null. A position out of range still throws from List.get.
        AVObject item = null;
        if (datas != null) {
            item = datas.get(position);
        }
        return item;
    }
    /**
     * Swaps in a new row list and redraws. The selected list is not cleared, so earlier ticks stay
     * even for rows no longer shown.
     */
    public void refresh(List<AVObject> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // On first use of a row view, inflate it and cache its child views in a holder kept as the
        // view's tag. A recycled view takes the holder back from that tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.share_to_friends_item, parent, false);
            viewHolder.Title= (TextView) convertView.findViewById(R.id.share_to_list_name);
            viewHolder.image= (ImageView) convertView.findViewById(R.id.share_list_image);
            viewHolder.box= (CheckBox) convertView.findViewById(R.id.share_to_select_all);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The box carries the position it now shows. The listener reads this tag when the tick
        // happens, so it acts on this row even after the view has been reused for another
        // position.
        viewHolder.box.setTag(position);
        AVObject markerItem = getItem(position);
        if (markerItem != null) {

            // Setting a listener replaces the one attached when this view showed an earlier row.
            viewHolder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int p= (int) buttonView.getTag();
                    if(isChecked){
                        // With nothing selected, the row is added at once. Otherwise it is added
                        // only if no selected entry has its objectId. An exception during the
                        // check is printed, and the row is then not added.
                        if(selected.size()>0){
                            try{
                                // add only if no selected item has the same id
                                boolean exists=false;
                                for (AVObject pt:selected){
                                    if(pt.getObjectId().equals(datas.get(p).getObjectId())){
                                        exists=true;
                                    }
                                }
                                if(!exists){
                                    Log.e("size","->");
                                    selected.add(datas.get(p));
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }else{
                            Log.e("size","->");
                            selected.add(datas.get(p));
                        }
                    }else{
                        if(selected!=null){
                            // Removing by index while walking forward needs i-- so the element
                            // that shifts into slot i is checked too. Example: ids [a, b, a],
                            // untick a: index 0 goes, i returns to 0 where b stays, then the a now
                            // at index 1 goes, leaving [b].
                            for(int i=0;i<selected.size();i++){
                                if(selected.get(i).getObjectId().equals(datas.get(p).getObjectId())){
                                    selected.remove(i);
                                    i--;
                                }

                            }
                        }

                    }
                }
            });
            // A recycled row shows whether its own row is ticked, not the tick of the row its view
            // showed before.
            viewHolder.box.setChecked(selected.contains(markerItem));

            // Current user is fans_user, so the row shows the user_id user and gets a badge.
            if(markerItem.getAVUser("fans_user").equals(AVUser.getCurrentUser())){
                Log.e("name","--->"+markerItem.getAVUser("user_id").getString("user_name"));
                viewHolder.Title.setText(markerItem.getAVUser("user_id").getString("user_name"));
                // One badge per row view: a recycled view reuses the badge it already has.
                BadgeView badge=viewHolder.badge;
                // An avatar is loaded only when the user has a user_head file. Otherwise the image
                // view shows the default head.
                if (markerItem.getAVUser("user_id").getAVFile("user_head")!=null) {
                    Picasso.with(context).load(markerItem.getAVUser("user_id").getAVFile("user_head").getUrl()).into(viewHolder.image);
                } else {
                    viewHolder.image.setImageResource(R.mipmap.chat_user);
                }
                // The badge is created once per row view and pinned to the avatar. Later rows on
                // the same view only restyle it and show it.
                if (badge==null) {
                    badge=viewHolder.badge=new BadgeView(context);
                    badge.setTargetView(viewHolder.image);
                }
                Drawable btnDrawable = context.getResources().getDrawable(R.mipmap.index_like);
                badge.setBackgroundDrawable(btnDrawable);
                badge.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
                // The count is a fixed 4 for every such row and is not read from the row object.
                badge.setBadgeCount(4);
                badge.setVisibility(View.VISIBLE);
            }else if (markerItem.getAVUser("user_id").equals(AVUser.getCurrentUser())){
                Log.e("name","--->"+markerItem.getAVUser("fans_user").getString("user_name"));
                viewHolder.Title.setText(markerItem.getAVUser("fans_user").getString("user_name"));
                BadgeView badge=viewHolder.badge;
                if (markerItem.getAVUser("fans_user").getAVFile("user_head")!=null) {
                    Picasso.with(context).load(markerItem.getAVUser("fans_user").getAVFile("user_head").getUrl()).into(viewHolder.image);
                } else {
                    viewHolder.image.setImageResource(R.mipmap.chat_user);
                }
                if (badge!=null) {
                    badge.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }
    /**
     * Child views of one inflated row, looked up once. badge stays null until this view first
     * shows a row that needs a badge.
     */
    private static class ViewHolder {
        public TextView Title;
        public ImageView image;
        public CheckBox box;
        public BadgeView badge;
    }
}
