/*
 * Displays a medical-record PDF whose path or address arrives under the extra_params key. A value
 * starting with http is replaced by the absolute path of the local file that FileManager holds for
 * that key. The file is then opened in the PDFView with a minimap and swipe paging.
 */
package com.ralsara.doctoreach.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsara.doctoreach.R;
import com.ralsara.doctoreach.helpers.FileManager;
import com.ralsara.doctoreach.helpers.LogUtil;
import com.ralsara.doctoreach.helpers.ToastManager;
import com.joanzapata.pdfview.PDFView;

import java.io.File;

public class PDFDetailActivity extends BaseActivity {
    private PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfdetail);
        setupViews();
        initData();
    }

    private void setupViews() {
        ((TextView) findViewById(R.id.tv_title)).setText("病历详情");
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        pdfView = (PDFView) findViewById(R.id.pdfView);

    }

    private void initData() {
        String localPath = getIntent().getExtras().getString("extra_params");
        // An absent or blank value shows a toast and leaves the viewer empty.
        if (localPath == null || localPath.trim().length() == 0) {
            ToastManager.show(this, "PDF文件加载失败...");
            return;
        }
        LogUtil.e(TAG, ">>>>>path:" + localPath);
        if (localPath.startsWith("http")) {
            File fileLocal = FileManager.getFileByKey(this, localPath);
            localPath = fileLocal.getAbsolutePath();
        }
        // A loading error shows a toast and keeps the screen open; runtime exceptions are also
        // printed.
        try {
            pdfView.fromFile(new File(localPath))
                    .showMinimap(true)
                    .enableSwipe(true)
                    .load();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            ToastManager.show(this, "文件加载失败...");
        } catch (Exception e) {
            ToastManager.show(this, "文件加载失败...");
        }
    }
}
