/*
 * Shows a notice screen with two buttons: one closes the activity, the other passes a website
 * address to triggerIntent.
 */
package com.dalmeria.halooglasi;

import android.os.Bundle;
import android.view.View;

public class NoticeActivity extends AppActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice__);

        onClick(R.id.btn_finish, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        onClick(R.id.btn_website, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerIntent("http://www.adsportal.example");
            }
        });
    }
}
