/*
 * Downloads one URL on an AsyncTask background thread with HttpURLConnection, going through the
 * proxy from HttpInvoker when one is set. It streams the body to a file: either the exact path
 * given as the second parameter, or a name from Content-Disposition or the URL path under App's
 * download directory. Progress, completion and failure reach the optional listener straight from
 * the background thread. The saved path is the task result, and onPostExecute then loads it into
 * the attached ImageView through a static loader, but only while the view's tag still equals the
 * requested URL.
 */
package com.welnerio.cl.yj.task;

import android.os.AsyncTask;
import android.widget.ImageView;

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
 * The result is the saved file path, or null when the response was unusable or an IOException
 * occurred.
 */
public class DownloadTask extends AsyncTask<String, Double, String> {
    private OnDownloadListener mOnListener;
    private File downloadfile;
    /**
     * One loader is shared by every instance and built when the class is first used, from the
     * screen width and height of the App context.
     */
    private static final SDCardImageLoader loader = new SDCardImageLoader(
			WindowUtil.width(App.getContext()),
			WindowUtil.height(App.getContext()));
    private ImageView imageView;
    /**
     * Passed unchanged as the loader's first argument; it stays 4 unless the three-argument
     * constructor sets it.
     */
    private int samplerate = 4;
    /**
     * Set from params[0] in doInBackground and compared with the ImageView tag after the download.
     */
    private String url;

    public DownloadTask(OnDownloadListener onDownloadListener) {
        super();
        mOnListener = onDownloadListener;
       
    }
    public DownloadTask(OnDownloadListener onDownloadListener,ImageView imageView) {
    	this(onDownloadListener);
		this.imageView = imageView;
    }
    
    public DownloadTask(OnDownloadListener onDownloadListener,ImageView imageView,int samplerate) {
    	this(onDownloadListener);
		this.imageView = imageView;
		this.samplerate = samplerate;
    }

    @Override
    protected String doInBackground(String... params) {
    	
        try {
            // params[0] is the URL. A non-empty second param is the exact file to write.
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
            
            urlConn.setRequestProperty("User-Agent", HttpClientFactory.USER_AGENT);
            urlConn.setUseCaches(false);
            urlConn.setConnectTimeout(100000);
            urlConn.setReadTimeout(100000);
            // Redirects are not followed, so a 301 or 302 reply keeps a non-200 code and ends in
            // the failure branch.
            urlConn.setInstanceFollowRedirects(false);
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("Charset", "UTF-8");
            urlConn.setRequestProperty("Accept-Encoding", "gzip, deflate");

            urlConn.connect();
            // getContentLength gives -1 when the server sends no length, as with a chunked reply,
            // so such a response fails even with status 200.
            long fileTotalSize = urlConn.getContentLength();
          
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK && fileTotalSize > 0) {
                InputStream in = urlConn.getInputStream();
                // Accept-Encoding is set by hand above, so a gzip body arrives still compressed.
                if ("gzip".equals(urlConn.getContentEncoding()))
                    in = new GZIPInputStream(in);
                // 如果没指定保存下载文件路径的情况下，则使用默认的路径
                if(params.length == 2 && StringUtil.isNotNullOrEmpty(params[1])){
                    String savePath = params[1];
                    if (StringUtil.isNotNullOrEmpty(savePath)) {
                        downloadfile = new File(savePath);
                        if (!downloadfile.exists()) {
                            try {
                                if (!downloadfile.createNewFile()) {
                                    System.out.println("File already exists");
                                }
                            } catch (IOException e) {
                                System.out.println(e);
                            }
                        }
                    }
                    
                }else{
                	String DIR = App.getDownLoadDir();
                	String s = urlConn.getHeaderField("Content-Disposition");
                    // The header characters are turned back into their raw bytes and decoded as
                    // GBK, so a filename sent as raw GBK bytes reads correctly.
                    s = s == null ? "" : new String(s.getBytes("ISO-8859-1"), "GBK");  
                    // Keeps the text between the first and last double quote, e.g. attachment;
                    // filename="a.pdf" gives a.pdf. No header or no quoted name gives the fallback below.
                    s = s.indexOf('"') < s.lastIndexOf('"') ? s.substring(s.indexOf('"')+1, s.lastIndexOf("\"")) : "";
                    if(StringUtil.isNullOrEmpty(s)){
                        // getFile keeps the path and any query, e.g. /files/a.pdf?v=2, which
                        // File(DIR, ...) places under DIR as DIR/files/a.pdf?v=2; that is why the
                        // parent folders are created below.
                        s = urlConn.getURL().getFile();
                        AppLogger.i(s);
                        }
                        
                    downloadfile = new File(DIR, s) ;
                    // A name whose .. climbs out of DIR, such as ../x, throws here, and the catch
                    // below turns that into OnFailed and a null result.
                    if (!isInsideDir(new File(DIR, "."), downloadfile)) {
                        throw new IOException("Invalid file name: " + s);
                    }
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
                    sum += readsize;
                    // sum counts cumulative bytes written; with a gzip body it counts decompressed
                    // bytes against the header length, so it can pass the total.
                    if (mOnListener != null)
                        mOnListener.OnProgress(sum, fileTotalSize);
                }

                in.close();
                out.flush();
                out.close();

                urlConn.disconnect();
                if (mOnListener != null)
                    mOnListener.OnCompleted(downloadfile.getPath());
                return downloadfile.getPath();

            } else {

                // Also reached for status 200 with no positive length; the listener gets an
                // HttpException with the status code and message.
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
     * Canonical paths resolve .. and symlinks before the prefix test, and the added separator
     * keeps a sibling such as /sd/dl2 from passing for /sd/dl. For example, /sd/dl/../x becomes
     * /sd/x, which does not start with /sd/dl/, so the result is false.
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
    	// The tag check skips a view that has since been given another URL, as when list rows are
    	// reused; a null path loads nothing.
    	if(imageView!=null && StringUtil.isNotNullOrEmpty(path) && imageView.getTag()!=null && imageView.getTag().equals(url) ){
    		loader.loadImage(samplerate, path, imageView);
    	}
        super.onPostExecute(path);
    }

    @Override
    protected void onProgressUpdate(Double... values) { 

        super.onProgressUpdate(values);
    }

    /**
     * Called from doInBackground, so callbacks arrive off the UI thread; OnProgress's second
     * argument receives the content length.
     */
    public interface OnDownloadListener {
        public abstract void OnCompleted(String fileName);

        public abstract void OnProgress(long progress, long rate);

        public abstract void OnFailed(Throwable error);

    }
}
