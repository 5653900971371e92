/*
 * Shows group invitations, each with the inviter's name, a line naming the group and an optional
 * image. Refuse hides both buttons, shows a hint and deletes the invitation message from the chat
 * conversation named toChatname. Agree fetches the tswifi_group record by id with its wifi pointer
 * included. It then calls getMember and getFollow, which add the current user as a group member
 * and as a follower of that wifi when no such record exists. Finally agree updates the row the
 * same way as refuse and deletes the message. Each button carries its ids as view tags, which the
 * click handlers read.
 */
package com.peltevan.tswifi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.peltevan.tswifi.R;
import com.peltevan.tswifi.untils.BeanInvite;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

public class InviteAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    // 缓存当前layout中的内容
    private List<BeanInvite> datas;
    private Context ctx;
    /**
     * The conversation from which both handlers remove the answered invitation message.
     */
    private String toChatname;

    public InviteAdapter(List<BeanInvite> datas, Context ctx, String name) {
        this.ctx = ctx;
        this.datas = datas;
        this.inflater = LayoutInflater.from(ctx);
        this.toChatname = name;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns a BeanInvite, typed as Object to match the BaseAdapter signature.
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void refresh(List<BeanInvite> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.request_notify_item, viewGroup, false);
            viewHolder.username = (TextView) convertView.findViewById(R.id.request_list_name);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.news_list_image);
            viewHolder.agreebtn = (TextView) convertView.findViewById(R.id.agree_request);
            viewHolder.refusebtn = (TextView) convertView.findViewById(R.id.refuse_request);
            viewHolder.groupname = (TextView) convertView.findViewById(R.id.request_list_content);
            viewHolder.hint = (TextView) convertView.findViewById(R.id.request_hint);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // These ids are copied into the holder on every bind, so a recycled row always carries its
        // current invitation's ids.
        viewHolder.groupid = datas.get(i).getGroupid();
        viewHolder.userid = datas.get(i).getUserid();

        BeanInvite markerItem = datas.get(i);

        if (markerItem != null) {
            viewHolder.username.setText(markerItem.getUsername());
            viewHolder.groupname.setText("邀请您加入“" + markerItem.getGroupname() + "“群聊");
            // An empty image URL skips loading, so the image view keeps whatever it last showed.
            if (!markerItem.getImg().equals("")) {
                Picasso.with(ctx).load(markerItem.getImg()).into(viewHolder.image);
            }

            // The anonymous listeners need a final reference to reach this row's views.
            final ViewHolder finalViewHolder = viewHolder;
            // The message id is kept on the button so the click removes the message that belongs
            // to this row.
            viewHolder.refusebtn.setTag(markerItem.getMsgid());
            viewHolder.refusebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finalViewHolder.hint.setVisibility(View.VISIBLE);
                    finalViewHolder.hint.setText("已拒绝好友邀请");
                    finalViewHolder.refusebtn.setVisibility(View.GONE);
                    finalViewHolder.agreebtn.setVisibility(View.GONE);

                    EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatname);
                    // removeMessage drops the invitation from the conversation; the datas list
                    // itself is not changed.
                    conversation.removeMessage((String) view.getTag());
                }
            });
            // Three keyed tags hold the user, group and message ids. The click handler reads them
            // from the clicked view, not from the loop variables.
            viewHolder.agreebtn.setTag(R.id.InviteTAG1, viewHolder.userid);
            viewHolder.agreebtn.setTag(R.id.InviteTAG2, viewHolder.groupid);
            viewHolder.agreebtn.setTag(R.id.InviteTAG3, markerItem.getMsgid());
            viewHolder.agreebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final AVQuery<AVObject> q = new AVQuery<>("tswifi_group");
                    // Including wifi_id fills the group's wifi pointer, which getFollow reads.
                    q.include("wifi_id");
                    q.getInBackground((String) view.getTag(R.id.InviteTAG2), new GetCallback<AVObject>() {
                        @Override
                        public void done(final AVObject avObject, AVException e) {
                            // A null result leaves the row untouched, with both buttons still
                            // visible and no records written.
                            if (avObject != null) {
                                // Both lookups run in the background independently; the row is
                                // updated without waiting for their saves.
                                getMember(avObject);
                                getFollow(avObject);
                                finalViewHolder.hint.setVisibility(View.VISIBLE);
                                finalViewHolder.hint.setText("已同意好友邀请");
                                finalViewHolder.refusebtn.setVisibility(View.GONE);
                                finalViewHolder.agreebtn.setVisibility(View.GONE);

                                EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatname);
                                conversation.removeMessage((String) view.getTag(R.id.InviteTAG3));
                            }
                        }
                    });
                }
            });
        }
        return convertView;
    }

    /**
     * groupid and userid hold the current invitation's ids alongside its views.
     */
    private static class ViewHolder {
        TextView username;
        ImageView image;
        TextView groupname;
        TextView hint;
        TextView agreebtn;
        TextView refusebtn;
        String groupid;
        String userid;
    }

    /**
     * Looks for a tswifi_followwifi record matching both the group's wifi and the current user. A
     * new record is saved only when the query succeeds with no match. A failed query writes
     * nothing, and an existing follow is not duplicated.
     */
    private void getFollow(AVObject avObject) {
        AVQuery<AVObject> query = new AVQuery<>("tswifi_followwifi");
        query.whereEqualTo("mywifi_id", avObject.getAVObject("wifi_id"));
        AVQuery<AVObject> query2 = new AVQuery<>("tswifi_followwifi");
        query2.whereEqualTo("user_id", AVUser.getCurrentUser());

        AVQuery<AVObject> query31 = AVQuery.and(Arrays.asList(query, query2));
        query31.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && (list == null || list.size() == 0)) {//添加到关注
                    AVObject wifi = new AVObject("tswifi_followwifi");
                    wifi.put("mywifi_id", avObject.getAVObject("wifi_id"));
                    wifi.put("user_id", AVUser.getCurrentUser());
                    wifi.saveInBackground();
                }
            }
        });
    }

    /**
     * Looks for a tswifi_groupmember record with this group and the current user. The user is
     * added only when the query succeeds with an empty result, so repeated accepts do not create a
     * second membership.
     */
    private void getMember(AVObject avObject) {
        AVQuery<AVObject> query = new AVQuery<>("tswifi_groupmember");
        query.whereEqualTo("group_id", avObject);
        AVQuery<AVObject> query2 = new AVQuery<>("tswifi_groupmember");
        query2.whereEqualTo("user_id", AVUser.getCurrentUser());

        AVQuery<AVObject> query31 = AVQuery.and(Arrays.asList(query, query2));
        query31.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && (list == null || list.size() == 0)) {//添加到成员列表
                    AVObject group = new AVObject("tswifi_groupmember");
                    group.put("group_id", avObject);
                    group.put("user_id", AVUser.getCurrentUser());
                    group.saveInBackground();
                }
            }
        });
    }
}
