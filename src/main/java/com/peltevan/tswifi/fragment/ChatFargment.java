package com.peltevan.tswifi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltevan.tswifi.R;

/**
 * Chat tab. Its layout includes the layouts of ChatFragment1 (members of the connected WiFi's
 * group) and ChatFragment2 (followed group chats), since both look their views up through the
 * activity. The two run as child fragments without a container and two tabs switch between
 * their pages.
 */
public class ChatFargment extends Fragment implements View.OnClickListener {
    private TextView tab1, tab2;
    private View page1, page2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        tab1 = (TextView) view.findViewById(R.id.chat_tab1);
        tab2 = (TextView) view.findViewById(R.id.chat_tab2);
        page1 = view.findViewById(R.id.chat_page1);
        page2 = view.findViewById(R.id.chat_page2);
        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);
        onClick(tab1);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This view is in the activity by now, so the pages' views can be found when they start.
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag("chat1") == null) {
            fm.beginTransaction().add(new ChatFragment1(), "chat1").add(new ChatFragment2(), "chat2").commit();
        }
    }

    @Override
    public void onClick(View v) {
        boolean first = v.getId() == R.id.chat_tab1;
        tab1.setSelected(first);
        tab2.setSelected(!first);
        tab1.setTextColor(first ? 0xff2196f3 : 0xff666666);
        tab2.setTextColor(first ? 0xff666666 : 0xff2196f3);
        page1.setVisibility(first ? View.VISIBLE : View.GONE);
        page2.setVisibility(first ? View.GONE : View.VISIBLE);
    }
}
