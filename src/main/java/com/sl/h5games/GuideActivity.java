/*
 * Shows the guide layout and registers itself with AppManager. When the enter button is tapped, it
 * starts MainActivity and finishes itself, so pressing back from the game does not return to the
 * guide.
 */
package com.sl.h5games;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.sl.h5games.util.AppManager;
import com.sl.yx.R;

/** Shown on the first launch of a version; its button leads to the game. */
public class GuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        AppManager.getInstance().addActivity(this);
        findViewById(R.id.btn_guide_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
