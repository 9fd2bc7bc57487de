/*
 * Downloads one URL on an AsyncTask background thread with HttpURLConnection, sending the shared
 * cookie, and streams the body to a file. When exactly two parameters are given, a non-empty
 * second one is the exact target. Otherwise the name comes from Content-Disposition or the URL
 * path and is resolved under a directory. Progress and failures reach the optional listener from
 * the background thread, while completion is delivered in onPostExecute on the UI thread and is
 * skipped after cancellation.
 */
package com.welnerio.cl.yj.task;

import android.os.AsyncTask;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.comm.network.http.HttpException;
import com.welnerio.cl.yj.comm.network.http.HttpInvoker;
import com.welnerio.cl.yj.log.AppLogger;
import com.welnerio.cl.yj.util.SDCardImageLoader;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.WindowUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * The result is the saved path, or null after a failure that has already been reported to
 * OnFailed.
 */
public class DownloadersTask extends AsyncTask<String, Double, String> {
    private OnDownloadListener mOnListener;
    private String url;
    private File downloadfile;
    private static final SDCardImageLoader loader = new SDCardImageLoader(
			WindowUtil.width(App.getContext()),
			WindowUtil.height(App.getContext()));

    public DownloadersTask(OnDownloadListener onDownloadListener) {
        super();
        mOnListener = onDownloadListener;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // params[0] is the URL. With exactly two params, a non-empty params[1] is the exact file to write.
            URL url = new URL(params[0]);
            this.url = params[0];

            HttpURLConnection urlConn;
            Proxy proxy = HttpInvoker.getProxy();
            if(proxy != null) {
            	urlConn = (HttpURLConnection) url.openConnection(proxy);	
            }else {
            	urlConn = (HttpURLConnection) url.openConnection();
            }
                         
            urlConn.setRequestMethod("GET");
            urlConn.setDoInput(true);
            urlConn.setDoOutput(false);

            if (StringUtil.isNotNullOrEmpty(HttpClientFactory.Cookie))
                urlConn.setRequestProperty("Cookie", HttpClientFactory.Cookie);
            urlConn.setUseCaches(false);
            urlConn.setConnectTimeout(100000);
            urlConn.setReadTimeout(100000);
            // Redirects are not followed, so a 3xx reply goes to the failure branch.
            urlConn.setInstanceFollowRedirects(false);
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("Charset", "UTF-8");
            urlConn.setRequestProperty("Accept-Encoding", "gzip, deflate");

            urlConn.connect();
            // This is -1 when the length is unknown, and such a reply fails even with status 200.
            long fileTotalSize = urlConn.getContentLength();

            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK && fileTotalSize > 0) {
                InputStream in = urlConn.getInputStream();
                // Accept-Encoding is set by hand above, so a gzip body arrives still compressed.
                if ("gzip".equals(urlConn.getContentEncoding()))
                    in = new GZIPInputStream(in);
                // With params (url, "") the default branch is used, because the path must be
                // non-empty.
                if(params.length == 2 && StringUtil.isNotNullOrEmpty(params[1])){
                    String savePath = params[1];
                    if (StringUtil.isNotNullOrEmpty(savePath)) {
                        downloadfile = new File(savePath);
                        if (!downloadfile.exists()) {
                            try {
                                boolean boo = downloadfile.createNewFile();
                                if (!boo) {
                                    System.out.println("File already exists");
                                }
                            } catch (IOException e) {
                                System.out.println(e);
                            }
                        }
                    }
                    
                }else{
                	// In this branch a non-empty params[1] is the directory that the server-supplied
                	// name is resolved against; otherwise it is the app's download directory.
                	String DIR = params.length > 1 && StringUtil.isNotNullOrEmpty(params[1]) ? params[1] : App.getDownLoadDir();
                	String s = urlConn.getHeaderField("Content-Disposition");
                    // The header characters become their raw bytes again and are decoded as GBK.
                    s = s == null ? "" : new String(s.getBytes("ISO-8859-1"), "GBK");  
                    // No header or no quoted name gives the fallback below.
                    s = s.indexOf('"') < s.lastIndexOf('"') ? s.substring(s.indexOf('"')+1, s.lastIndexOf("\"")) : "";
                    if(StringUtil.isNullOrEmpty(s)){
                        // This is the path plus any query of the connection URL, placed under DIR
                        // as a relative path.
                        s = urlConn.getURL().getFile();
                        AppLogger.i(s);
                        }
                        
                    downloadfile = new File(DIR, s) ;
                    // A name such as ../x that leaves DIR throws, and the catch reports it to
                    // OnFailed.
                    if (!isInsideDir(new File(DIR, "."), downloadfile)) {
                        throw new IOException("Invalid file name: " + s);
                    }
                    // Creates any subfolders that the URL path adds under DIR.
                    downloadfile.getParentFile().mkdirs();
                    if (!downloadfile.exists()) {
                            downloadfile.createNewFile();
                    }
                }

                // 定义需要将网络流中的信息写入到downloadfile中
                FileOutputStream out = new FileOutputStream(downloadfile);

                byte[] buff = new byte[4096];
                int sum = 0;
                int readsize = 0;

                while ((readsize = in.read(buff)) > 0) { // 开始读取
                    out.write(buff, 0, readsize);
                    // The cumulative byte count goes out with the header length; gzip bodies count
                    // decompressed bytes, so the count may exceed the total.
                    sum += readsize;
                    if (mOnListener != null)
                        mOnListener.OnProgress(sum, fileTotalSize);
                }

                in.close();
                out.flush();
                out.close();

                urlConn.disconnect();

                // Completion is not reported here; onPostExecute does it on the UI thread.
                return downloadfile.getPath();

            } else {
                // A status other than 200, or no positive length, becomes an HttpException with
                // the code and message.
                urlConn.disconnect();
                HttpException ex = new HttpException(urlConn.getResponseCode()
                        ,urlConn.getResponseMessage());

                if (mOnListener != null)
                    mOnListener.OnFailed(ex);
            }

        } catch (MalformedURLException e) {

            if (mOnListener != null)
                mOnListener.OnFailed(e);

        } catch (IOException e) {

            if (mOnListener != null)
                mOnListener.OnFailed(e);
        }

        return null;
    }

    /**
     * Canonical paths collapse .. first, and appending the separator stops /sd/dl2 from matching
     * /sd/dl.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    @Override
    protected void onPostExecute(String path) {
        // A cancelled task delivers no completion, even if the file was fully written.
        if(isCancelled())
            return;

        // A null path means failure, which was already sent to OnFailed from the background
        // thread.
        if (mOnListener != null && path != null)
            mOnListener.OnCompleted(path);

        super.onPostExecute(path);
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        super.onProgressUpdate(values);
    }

    /**
     * The second OnProgress argument receives the content length.
     */
    public interface OnDownloadListener {
    	
        void OnCompleted(String fileName);

        void OnProgress(long progress, long rate);

        void OnFailed(Throwable error);

    }
}
