package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;

/**
 * Stand-in for the android-pdfview view (its native renderer is not served here). It shows that
 * a file is open: its name and page count when android.graphics.pdf.PdfRenderer can read it,
 * else its name and size. There are no pages to swipe or a minimap to show, so those settings
 * are accepted and have no effect.
 */
public class PDFView extends TextView {
    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableSwipe(boolean swipeEnabled) {
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void show(File file) {
        if (!file.isFile()) {
            setText(file.getName() + "\n文件不存在");
            return;
        }
        String detail;
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            detail = renderer.getPageCount() + " 页";
            renderer.close();
        } catch (Exception e) {
            detail = Formatter.formatFileSize(getContext(), file.length());
        }
        setText(file.getName() + "\n" + detail);
    }

    public class Configurator {
        private final File file;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public void load() {
            show(file);
        }
    }
}
