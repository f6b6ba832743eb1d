package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;

import com.joanzapata.pdfview.PDFView;

import java.io.File;

/**
 * Stand-in for MuPDF's document screen (its native library is not served here): opens the file
 * named by the intent's data in a PDFView stand-in.
 */
public class MuPDFActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PDFView pdfView = new PDFView(this);
        setContentView(pdfView);
        pdfView.fromFile(new File(getIntent().getData().getPath())).load();
    }
}
