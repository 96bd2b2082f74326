package com.dorsazo.tbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the document view built on the Tencent TBS reader (not served by a registry): it
 * shows a document file page by page, turning to the next page every autoplay gap and starting
 * over after the last. Here PDF documents are drawn with the platform's PdfRenderer; other types
 * are reported to the listener as errors.
 */
public class TbsView extends FrameLayout {
    public interface TbsListener {
        void onError(String msg);
    }

    private final ImageView pageView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TbsListener listener;
    private PdfRenderer renderer;
    private ParcelFileDescriptor fd;
    private int page;
    private long gapMs;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (renderer == null) {
                return;
            }
            page = (page + 1) % renderer.getPageCount();
            showPage();
        }
    };

    public TbsView(Context context) {
        super(context);
        pageView = new ImageView(context);
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pageView.setBackgroundColor(Color.WHITE);
        addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTbsListener(TbsListener listener) {
        this.listener = listener;
    }

    /** Opens the file (its type given by extension, e.g. "pdf"), turning pages every gapMs. */
    public void open(String filePath, String extension, long gapMs) {
        close();
        this.gapMs = gapMs;
        if (!"pdf".equalsIgnoreCase(extension)) {
            notifyError("unsupported document type: " + extension);
            return;
        }
        try {
            fd = ParcelFileDescriptor.open(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
        } catch (IOException | RuntimeException e) {
            close();
            notifyError("can't open " + filePath + ": " + e.getMessage());
            return;
        }
        if (renderer.getPageCount() == 0) {
            close();
            notifyError("empty document: " + filePath);
            return;
        }
        page = 0;
        showPage();
    }

    private void showPage() {
        PdfRenderer.Page p = renderer.openPage(page);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, p.getWidth()), Math.max(1, p.getHeight()),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        p.close();
        pageView.setImageBitmap(bitmap);
        if (renderer.getPageCount() > 1 && gapMs > 0) {
            handler.postDelayed(nextPage, gapMs);
        }
    }

    private void notifyError(String msg) {
        if (listener != null) {
            listener.onError(msg);
        }
    }

    private void close() {
        handler.removeCallbacks(nextPage);
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
            fd = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        close();
    }
}
