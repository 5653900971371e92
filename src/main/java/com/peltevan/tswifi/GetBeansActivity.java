/*
 * Claims shared beans for the signed-in user and shows how many were received. onCreate reads the
 * sharer's userid and share time from the starting Intent, then posts them with the current user's
 * id to the MyKeys.GETBEAN endpoint. The progress bar stays visible until the reply arrives. A res
 * of 1 shows the count and passes it to updateNum, which adds it to the user's tswifi_beans
 * record. Either button besides the look-up button closes the screen.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.peltevan.tswifi.untils.HttpClientHelper;
import com.peltevan.tswifi.untils.MyKeys;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBeansActivity extends BaseActivity {
    private TextView beannum;
    private ImageView back;
    private TextView lookBean;
    private TextView giveBean;
    private LinearLayout bj;
    private String userid;
    /**
     * Filled from the "time" extra, which falls back to 0 when the starting Intent lacks it.
     */
    private Long time;
    private ProgressBar bar;
    @Override
    public String setPagerName() {
        return "获取仙豆界面";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status and navigation bars are requested only on KitKat and later, where
        // these flags exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.get_beans);
        Intent i = getIntent();
        userid = i.getStringExtra("userid");
        time = i.getLongExtra("time",0);
        beannum = (TextView) findViewById(R.id.get_beans_count);
        back = (ImageView) findViewById(R.id.hearts_left);
        lookBean = (TextView) findViewById(R.id.see_my_beans);
        lookBean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inTent(MoneyActivity.class, null);
            }
        });

        giveBean = (TextView) findViewById(R.id.share_beans);
        bj= (LinearLayout) findViewById(R.id.bj_one1);
        giveBean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar = (ProgressBar) findViewById(R.id.bean_progress_bar);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RequestParams param = new RequestParams();
        param.put("user_id", userid);
        // Requires a signed-in user; a null current user here stops onCreate with an exception.
        param.put("getuser_id", AVUser.getCurrentUser().getObjectId());
        param.put("sharebeans_time", time);
        HttpClientHelper.post(this, MyKeys.GETBEAN, param, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure the progress bar is swapped for the content panel, which still shows
                // the layout's default count.
                bar.setVisibility(View.GONE);
                bj.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("API", "----->" + response.toString());
                // The result panel is revealed only for HTTP 200; other success codes leave the
                // progress bar spinning.
                if (statusCode == 200) {
                    bar.setVisibility(View.GONE);
                    bj.setVisibility(View.VISIBLE);
                    try {
                        // Any res other than 1 treats "data" as a message string and shows it; a
                        // missing key lands in the JSONException catch.
                        if(response.getInt("res")==1){
                            JSONObject data = response.getJSONObject("data");
                            beannum.setText(data.getString("count"));
                            updateNum(data.getString("count"));
                        }else{
                            Toast.makeText(GetBeansActivity.this, response.getString("data"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void updateNum(final String count){
        AVQuery<AVObject> query = new AVQuery<AVObject>("tswifi_beans");
        query.whereEqualTo("user_id", AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if(e==null){
                    if(list.size()>0){
                        // Adds the received count to the first matching record, e.g. a stored 5
                        // plus "3" saves 8. If the user has no record, nothing is saved. A
                        // non-numeric count makes Integer.valueOf throw inside the callback.
                        list.get(0).put("beans_count", ((Integer) list.get(0).getNumber("beans_count")).intValue()+Integer.valueOf(count));
                        list.get(0).saveInBackground();
                    }
                }
            }
        });
    }
}
