/*
 * A share dialog with three choices. Two of them start an activity, either the friends share
 * screen or the nearby-users screen, and hand it the wifi object as the "wifi" intent extra. The
 * third only closes the dialog. Every choice dismisses the dialog after acting.
 */
package com.peltevan.tswifi.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.peltevan.tswifi.AroundFriendsActivity;
import com.peltevan.tswifi.R;
import com.peltevan.tswifi.ShareFriendsActivity;

public class ShareDialog extends Dialog {

    /**
     * Kept so the click handlers can start activities from the context the dialog was created
     * with.
     */
    Context context;
    /**
     * Stays null when the one-argument constructor is used, and then the "wifi" extra is null too.
     */
    private AVObject wifi;

    public ShareDialog(Context context) {
        super(context);
        this.context = context;
    }

    public ShareDialog(Context context, int theme,AVObject wifi) {
        super(context, theme);
        this.context = context;
        this.wifi = wifi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews(). Otherwise findViewById returns null and
        // setting the click listeners throws.
        setContentView(R.layout.share_dialog);
        initViews();
    }

    private void initViews() {

        TextView shareFriends = (TextView)findViewById(R.id.hearts_to_friend);
        shareFriends.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intents = new Intent();
                intents.setClass(context, ShareFriendsActivity.class);
                // The target activity must read the extra under this same "wifi" key.
                intents.putExtra("wifi", wifi);
                context.startActivity(intents);
                // Dismissed after the launch so the dialog is not left open over the screen when
                // the user comes back.
                dismiss();
            }
        });

        TextView shareAround = (TextView)findViewById(R.id.hearts_to_friend_around);
        shareAround.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intents = new Intent();
                intents.setClass(context, AroundFriendsActivity.class);
                intents.putExtra("wifi", wifi);
                context.startActivity(intents);
                dismiss();
            }
        });

        TextView cancel = (TextView)findViewById(R.id.hearts_to_friend_cancel);
        cancel.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
