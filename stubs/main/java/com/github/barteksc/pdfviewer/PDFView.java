package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.itextpdf.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the PDF viewer, whose only served build renders through a native library made
 * for Android devices: it opens the file as a PDF with iText and keeps its page count, and draws
 * no pages.
 */
public class PDFView extends View {

    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public class Configurator {
        private final File source;

        Configurator(File source) {
            this.source = source;
        }

        /**
         * Opens the file; a missing or unreadable file leaves the view empty.
         */
        public void load() {
            pageCount = 0;
            try {
                PdfReader reader = new PdfReader(source.getAbsolutePath());
                pageCount = reader.getNumberOfPages();
                reader.close();
            } catch (IOException e) {
                Log.e("PDFView", "Cannot open " + source, e);
            }
        }
    }
}
