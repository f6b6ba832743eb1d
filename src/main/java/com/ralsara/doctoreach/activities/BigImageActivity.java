package com.ralsara.doctoreach.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.helpers.FileManager;

/**
 * Full-screen view of one image given under extra_params as a file path, URL or file key. A tap
 * closes it.
 */
public class BigImageActivity extends BaseActivity {
    private ImageView iv_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bigimage);
        findViews();
        setupViews();
        initData();
    }

    private void findViews() {
        iv_image = (ImageView) findViewById(R.id.iv_image);
    }

    private void setupViews() {
        iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        FileManager.downloadImg(this, getIntent().getStringExtra("extra_params"), iv_image);
    }
}
