/*
 * onCreate reads the message list from AdinfoDao once and turns each ad into a row of title,
 * describe and updateDate for a SimpleAdapter. An empty-state text shows when there are no rows.
 * The back icon finishes the activity, and the "new_message" flag in the "carnet" SPUtils store is
 * then set to false.
 */
package com.quarero.carnet.vt.app.main.message;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.quarero.carnet.autolayout.BaseActivity;
import com.quarero.carnet.vt.R;
import com.quarero.carnet.vt.app.main.message.db.bean.Adinfo;
import com.quarero.carnet.vt.app.main.message.db.dao.AdinfoDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message centre: the current MESSAGE_CENTER ads, newest first. Opening it clears the
 * new-message flag that GetAdInfo sets.
 */
public class MessageActivity extends BaseActivity {

    /**
     * FROM and TO pair by position, so "title" fills tv_message_title and so on; the keys must
     * match those put into each row map below.
     */
    private static final String[] FROM = {"title", "describe", "date"};
    private static final int[] TO = {R.id.tv_message_title, R.id.tv_message_describe, R.id.tv_message_date};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.message_title);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        List<Map<String, String>> rows = new ArrayList<>();
        // The list is read only here, so ads stored while the screen is open appear only after it
        // is opened again.
        for (Adinfo info : new AdinfoDao(this).getMessageList()) {
            Map<String, String> row = new HashMap<>();
            row.put("title", info.title);
            row.put("describe", info.describe);
            row.put("date", info.updateDate);
            rows.add(row);
        }
        ListView listView = findViewById(R.id.lv_message);
        // ListView shows this view in place of the list whenever the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.tv_message_empty));
        listView.setAdapter(new SimpleAdapter(this, rows, R.layout.item_message, FROM, TO));
        // Cleared on every creation of this screen, even when the list is empty.
        SPUtils.getInstance("carnet").put("new_message", false);
    }
}
