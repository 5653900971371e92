/*
 * Lets the user send beans in a chat. A chatType of 1 in the launching intent gives the one-to-one
 * layout, and any other value gives the group layout, which adds a field for the number of bags.
 * The current balance is loaded from the user's tswifi_beans record into a text view, and the send
 * button checks the amount against that shown balance before deducting it from the stored record.
 * Only after the deduction is saved does the screen finish with RESULT_OK and an intent carrying
 * beannum, chatType and, for groups, beanbag; otherwise it shows a toast and re-enables the
 * button.
 */
package com.peltevan.tswifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.peltevan.tswifi.untils.MyApplication;

import java.util.List;

public class SendbeanActivity extends Activity{
    private TextView Balancebeans;
    private ImageView backbt;
    private TextView Sendbt;
    /**
     * Last balance fetched from the server, as text; the send check parses the copy shown in
     * Balancebeans.
     */
    private  String num;
    private EditText  Beannum;
    /**
     * Looked up only for the group layout; stays null in a one-to-one chat.
     */
    private EditText  Beanbag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if(getIntent().getIntExtra("chatType",0)==1){
            setContentView(R.layout.send_beans);
            initview(1);
        }else {
           setContentView(R.layout.send_beans_group);
            initview(2);
        }
        MyApplication.getInstance().addActivity(this);
    }

    private void  initview(int type){
        Balancebeans = (TextView) findViewById(R.id.balance_beans);
        Sendbt  = (TextView) findViewById(R.id.hearts_next);
        backbt = (ImageView) findViewById(R.id.hearts_left);
        Beannum = (EditText) findViewById(R.id.send_beans_count);
        if(type != 1){
            Beanbag = (EditText) findViewById(R.id.send_beans_bag);
        }
        // The balance is fetched asynchronously, so until it returns the send check compares
        // against the initial layout text of Balancebeans.
        getBeabs(AVUser.getCurrentUser());
        Sendbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty count field is read as 0, which the num<=0 branch then rejects.
                int num = Integer.valueOf(Beannum.getText().toString().trim().equals("")?"0":Beannum.getText().toString().trim());
                Log.e("a",String.valueOf(num));
                // The amount is compared with the displayed balance: with a balance of 50, an
                // input of 60 is refused and 50 is allowed.
                if(num>Integer.valueOf(Balancebeans.getText().toString().trim())){
                    Toast.makeText(SendbeanActivity.this, "\u60a8\u6ca1\u6709\u8fd9\u4e48\u591a\u4ed9\u8c46\u54e6\uff01", Toast.LENGTH_SHORT).show();
                }else if(num<=0){
                    Toast.makeText(SendbeanActivity.this,"\u4e00\u9897\u90fd\u6ca1\u6709\u54e6\uff01",Toast.LENGTH_SHORT).show();
                }else{
                    Intent i = new Intent();
                    if(type != 1){
                        int bag = Integer.valueOf(Beanbag.getText().toString().trim().equals("")?"0":Beanbag.getText().toString().trim());
                        // Each bag must get at least one bean, so bags may not outnumber beans: 10
                        // beans in 3 bags passes, while 3 beans in 10 bags is refused and focus
                        // goes back to the bean count.
                        if(bag>num){
                            Toast.makeText(SendbeanActivity.this,"\u60a8\u7684\u4ed9\u8c46\u4e0d\u591f\u5206\u54e6\uff01",Toast.LENGTH_SHORT).show();
                            Beannum.requestFocus();
                            return;
                        }else if (bag<=0){
                            Toast.makeText(SendbeanActivity.this,"\u4e00\u888b\u90fd\u6ca1\u6709\u54e6\uff01",Toast.LENGTH_SHORT).show();
                            return;
                        }else {
                           i.putExtra("beannum",num);
                            i.putExtra("beanbag",bag);
                            i.putExtra("chatType",2);
                        }
                    }else{
                        i.putExtra("beannum",num);
                        i.putExtra("chatType",1);
                    }
                    // Disabled before the network round trip so repeated taps cannot start a
                    // second deduction; notDeducted re-enables it on failure.
                    Sendbt.setEnabled(false);
                    updateNum(Beannum.getText().toString().trim(), i);
                }
            }
        });
        backbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendbeanActivity.this.finish();
            }
        });
    }

    /**
     * Deducts the sent beans from the user's stored bean count; only once that is saved does the
     * screen return OK with the send, otherwise it says so and stays open
     */
    private void updateNum(final String beanCount, final Intent i){
        AVQuery<AVObject> query = new AVQuery<>("tswifi_beans");
        query.whereEqualTo("user_id",AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // A failed query and a user with no tswifi_beans record both end in notDeducted;
                // only the first matching record is changed.
                if (e == null && list.size() > 0) {
                    list.get(0).put("beans_count",
                            list.get(0).getInt("beans_count") - Integer.valueOf(beanCount));
                    list.get(0).saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if (e == null) {
                                // The result intent reaches the caller only after the save has
                                // succeeded.
                                setResult(RESULT_OK, i);
                                finish();
                            } else {
                                notDeducted();
                            }
                        }
                    });
                } else {
                    notDeducted();
                }
            }
        });
    }

    private void notDeducted(){
        // The same message covers a failed query, a missing record and a failed save.
        Toast.makeText(SendbeanActivity.this,"\u7f51\u7edc\u72b6\u6001\u4e0d\u7a33\u5b9a\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01",Toast.LENGTH_SHORT).show();
        Sendbt.setEnabled(true);
    }
    /**
     * Shows the remaining bean count
     */
    private void getBeabs(AVUser user){
        AVQuery<AVObject> query = new AVQuery<>("tswifi_beans");
        query.whereEqualTo("user_id",user);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        // If the query fails or the user has no record, the balance view keeps its
                        // previous text.
                        num = String.valueOf(list.get(0).getNumber("beans_count"));
                        Balancebeans.setText(num);
                    }
                }
            }
        });
    }
}
