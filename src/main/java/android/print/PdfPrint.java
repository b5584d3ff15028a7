/*
 * Turns a print adapter's output into a file through two chained callbacks: onLayout with the
 * stored attributes, then, once layout finishes, onWrite of all pages into a newly opened file.
 * The descriptor is opened only after layout succeeds. It is closed on either write outcome before
 * the caller's CallbackPrint hears back.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Writes a print adapter's document (a WebView's) to a PDF file. It lives in android.print to
 * reach the package-private constructors of the layout and write callbacks.
 */
public class PdfPrint {

    private static final String TAG = "PdfPrint";
    private final PrintAttributes printAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    public void print(final PrintDocumentAdapter printAdapter, final File directory, final String fileName, final CallbackPrint callback) {
        // The nulls stand for the old attributes, the cancellation signal and the extras bundle.
        // All later work happens inside this callback, so print may return before the file exists.
        printAdapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final File file = new File(directory, fileName);
                ParcelFileDescriptor output;
                try {
                    // CREATE makes a missing file and TRUNCATE empties an existing one, so a
                    // shorter new PDF leaves no tail of an older file behind.
                    output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    Log.e(TAG, "open " + file, e);
                    callback.onFailure();
                    return;
                }
                final ParcelFileDescriptor out = output;
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        // The descriptor is closed before the caller is told, so the caller never
                        // has to close it.
                        closeQuietly(out);
                        callback.success(file.getAbsolutePath());
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        closeQuietly(out);
                        callback.onFailure();
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                // Layout failed before any file was opened, so there is nothing to close; the
                // error text is dropped.
                callback.onFailure();
            }
        }, null);
    }

    /**
     * A failing close is only logged, so the result callback still runs after it.
     */
    private static void closeQuietly(ParcelFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException e) {
            Log.e(TAG, "close", e);
        }
    }

    /**
     * success receives the file's absolute path. onFailure carries no reason, which reaches the
     * log only when opening the file fails.
     */
    public interface CallbackPrint {
        void success(String path);

        void onFailure();
    }
}
