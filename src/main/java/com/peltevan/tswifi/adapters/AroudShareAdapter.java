/*
 * Lists user records, each with a name, a thumbnail and a share button. Tapping share posts to the
 * SHARE_WIFI endpoint through HttpClientHelper. The post sends the adapter's wifi id, the current
 * user's id and a JSON array holding the row user's id. A toast appears when the response code is
 * 200. Each share button carries its row position as a tag, which the click handler reads. The
 * two-argument constructor leaves wifi null, so share clicks need the constructor that takes a
 * wifi.
 */
package com.peltevan.tswifi.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.peltevan.tswifi.R;
import com.peltevan.tswifi.untils.HttpClientHelper;
import com.peltevan.tswifi.untils.MyKeys;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class AroudShareAdapter extends BaseAdapter {

    /**
     * Nothing in this class adds to this list; getLists returns the same list object.
     */
    private List<AVObject> selected = new ArrayList<>();
    private LayoutInflater inflater;
    // 缓存当前layout中的内容
    private List<AVObject> datas;
    private Context context;
    /**
     * The wifi whose id every share request sends.
     */
    private AVObject wifi;

    public AroudShareAdapter(Context context, AVObject wifi, List<AVObject> datas) {
        this.context = context;
        this.datas = datas;
        this.wifi = wifi;
        this.inflater = LayoutInflater.from(context);
    }

    public AroudShareAdapter(Context context, List<AVObject> datas) {
        this.context = context;
        this.datas = datas;
        this.inflater = LayoutInflater.from(context);
    }

    public List<AVObject> getLists() {
        return this.selected;
    }

    @Override
    public int getCount() {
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
        return item;
    }

    /**
     * Swaps in the caller's list reference and redraws; wifi stays unchanged.
     */
    public void refresh(List<AVObject> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.around_friends_item, parent, false);
            viewHolder.Title = (TextView) convertView.findViewById(R.id.around_to_list_name);
            viewHolder.image = (ImageView) convertView.findViewById(R.id.around_list_image);
            viewHolder.Share = (TextView) convertView.findViewById(R.id.around_share);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Rewritten on each bind so a recycled button points at its current row.
        viewHolder.Share.setTag(position);

        AVObject markerItem = getItem(position);

        if (markerItem != null) {
            viewHolder.Title.setText(markerItem.getString("user_name"));
            try {
                // Asks for a 100 by 100 thumbnail URL of user_head. Any exception, for example a
                // record without a head file, is printed and leaves the image view unchanged.
                Picasso.with(context).load(markerItem.getAVFile("user_head").getThumbnailUrl(true, 100, 100)).into(viewHolder.image);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Set on every bind, even when markerItem is null. The handler reads the position from the
        // tag at click time, not from the captured position.
        viewHolder.Share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                updateInvate(wifi.getObjectId(), datas.get(position).getObjectId());
            }
        });
        return convertView;
    }

    private void updateInvate(String wifiId, String userId) {

        // share_id is sent as a JSON array; here it always holds a single id.
        JSONArray array = new JSONArray();
        array.put(userId);
        RequestParams param = new RequestParams();
        param.put("wifi_id", wifiId);
        // user_id is the logged-in sharer, not the row user, so AVUser.getCurrentUser() must be
        // non-null when share is tapped.
        param.put("user_id", AVUser.getCurrentUser().getObjectId());
        param.put("share_id", array);

        // The handlers only log or show a toast; the list and the rows are not changed by the
        // response.
        HttpClientHelper.post(context, MyKeys.SHARE_WIFI, param, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e("API", "fail----->" + errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("API", "----->" + response.toString());
                // The toast shows only for code 200; other success codes are only logged.
                if (statusCode == 200) {
                    Toast.makeText(context, "分享成功!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private static class ViewHolder {
        TextView Title;
        TextView Share;
        ImageView image;
    }
}
