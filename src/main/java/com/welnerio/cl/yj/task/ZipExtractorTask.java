/*
 * doInBackground wraps the zip file in a counting stream, hands it to UnzipFromAssets.unZip, and
 * returns any exception as the task result instead of throwing. onPostExecute maps a null result
 * to OnCompleted and anything else to OnFailed. The context argument is not kept. Progress counts
 * compressed bytes of the file, not bytes written out.
 */
package com.welnerio.cl.yj.task;

import android.content.Context;
import android.os.AsyncTask;

import com.welnerio.cl.yj.util.UnzipFromAssets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extracts a zip file into outDir in the background, by UnzipFromAssets' rules. Progress (bytes of
 * the zip read, its length) and the result are reported on the UI thread. Entries whose path leaves
 * outDir fail the task with an IOException.
 */
public class ZipExtractorTask extends AsyncTask<Void, Long, Throwable> {
    private final File zipFile;
    private final String outDir;
    private final boolean replaceAll;
    private final OnZipExtractorListener listener;

    public ZipExtractorTask(String zip, String outDir, Context context, boolean replaceAll,
                            OnZipExtractorListener listener) {
        this.zipFile = new File(zip);
        this.outDir = outDir;
        this.replaceAll = replaceAll;
        this.listener = listener;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try {
            // Length in bytes. If the file is missing this is 0, and opening it below throws,
            // which fails the task.
            final long total = zipFile.length();
            // Progress is the part of the zip file read so far.
            InputStream in = new FilterInputStream(new FileInputStream(zipFile)) {
                private long read;

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // Only this bulk read is counted. Single-byte read() calls pass through
                    // FilterInputStream uncounted.
                    int n = super.read(b, off, len);
                    if (n > 0) {
                        read += n;
                        // Posts one update per read: a 1 MB file read in 8 KB chunks sends about
                        // 128 updates to the UI thread.
                        publishProgress(read, total);
                    }
                    return n;
                }
            };
            UnzipFromAssets.unZip(in, outDir, replaceAll);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (listener != null) {
            // values[0] is the number of bytes read so far and values[1] is the file length, in
            // the order given to publishProgress.
            listener.OnProgress(values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(Throwable error) {
        if (listener == null) {
            return;
        }
        if (error == null) {
            listener.OnCompleted();
        } else {
            listener.OnFailed(error);
        }
    }

    public interface OnZipExtractorListener {
        void OnCompleted();

        void OnFailed(Throwable throwable);

        void OnProgress(long progress, long total);
    }
}
