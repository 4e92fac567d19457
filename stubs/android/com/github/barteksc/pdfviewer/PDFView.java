// Stand-in for the AndroidPdfViewer library's PDFView (a PDF renderer, not rebuilt here): a plain
// view whose configurator opens the given file or asset and shows its name and size.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one line about the document it was given, "PDF: name (N bytes)", after reading the whole
 * file or asset to prove it is there and readable; pages are not drawn.
 */
public class PDFView extends TextView {

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(null, assetName);
    }

    /** The chained display options of one document; only load() has an effect here. */
    public class Configurator {

        private final File file;
        private final String assetName;

        private Configurator(File file, String assetName) {
            this.file = file;
            this.assetName = assetName;
        }

        /**
         * Ignored in this stub, unlike the library, where spacing, swipe, double tap and default
         * page change the display.
         */
        public Configurator spacing(int spacingDp) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        /** Reads the document and shows its line, or why it could not be read. */
        public void load() {
            String name = file != null ? file.getName() : assetName;
            try (InputStream in = file != null
                    ? new FileInputStream(file) : getContext().getAssets().open(assetName)) {
                long size = 0;
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    size += read;
                }
                setText("PDF: " + name + " (" + size + " bytes)");
            } catch (IOException e) {
                setText("PDF: " + name + " cannot be read (" + e.getMessage() + ")");
            }
        }
    }
}
