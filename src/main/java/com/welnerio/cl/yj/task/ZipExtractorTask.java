package com.welnerio.cl.yj.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip file into outDir in the background. Progress (bytes written, total uncompressed
 * bytes) and the result are reported on the UI thread. Entries whose path leaves outDir fail the
 * task with an IOException.
 */
public class ZipExtractorTask extends AsyncTask<Void, Long, Throwable> {
    private final File zipFile;
    private final File outDir;
    private final boolean replaceAll;
    private final OnZipExtractorListener listener;

    public ZipExtractorTask(String zip, String outDir, Context context, boolean replaceAll,
                            OnZipExtractorListener listener) {
        this.zipFile = new File(zip);
        this.outDir = new File(outDir);
        this.replaceAll = replaceAll;
        this.listener = listener;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try {
            extract();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    private void extract() throws IOException {
        outDir.mkdirs();
        String root = outDir.getCanonicalPath() + File.separator;
        ZipFile zip = new ZipFile(zipFile);
        try {
            long total = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                total += Math.max(0, e.nextElement().getSize());
            }
            long progress = 0;
            byte[] buffer = new byte[8192];
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File file = new File(outDir, entry.getName());
                if (!(file.getCanonicalPath() + File.separator).startsWith(root)) {
                    throw new IOException("Zip entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                if (file.exists() && !replaceAll) {
                    progress += Math.max(0, entry.getSize());
                    publishProgress(progress, total);
                    continue;
                }
                file.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(file);
                try {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                        progress += len;
                    }
                } finally {
                    out.close();
                    in.close();
                }
                publishProgress(progress, total);
            }
        } finally {
            zip.close();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (listener != null) {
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
