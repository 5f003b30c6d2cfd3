/*
 * Fetches text and images over HTTP(S) on AsyncTask background threads and hands the results to
 * callbacks. Text GETs go through GetURLContent and POSTs through PostURLContent, both inside
 * DownloadStrContentTask, and a failed request yields "". getCacheBmpContent looks for a cached
 * image file first. If there is none, it downloads to a file named by URL-encoding the whole
 * address and then decodes that file. Uncached image fetches go through DownloadBmpContentTask,
 * whose listener is a static field shared by every instance.
 */
package tw.alrodor.mikelee.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class WebData {
    /**
     * Joined to the encoded URL with no separator, so a directory path needs its trailing slash.
     */
    public String cachePath = "";
    /**
     * Static, so setOnImgLoadFinish on any instance replaces the listener for every pending and
     * future image task.
     */
    private static OnImgLoadFinish onImgLoadFinish;
    /**
     * PostURLContentAsync reads this when it starts a task, so setOnLoadFinish must be called
     * first.
     */
    private OnLoadFinish onLoadFinish;

    /**
     * Returns the body with its line breaks removed, since readLine drops them. Any exception
     * yields "", because result is assigned only after the full read. The timeout is in
     * milliseconds and applies to connect and read separately.
     */
    private String GetURLContent(String urlString, String charset, int Timeout) throws Throwable {
        String result = "";

        try {
            System.out.print(urlString);

            URL url = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            if (urlString.startsWith("https")) {
                ((HttpsURLConnection) con).setHostnameVerifier(DEFAULT_VERIFIER);
            }

            con.setReadTimeout(Timeout);
            con.setConnectTimeout(Timeout);
            con.setInstanceFollowRedirects(true);
            // A 302 is followed by recursing through the one-argument overload, so the new request
            // uses UTF-8 and 30000 ms whatever the arguments here.
            if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String new_url = con.getHeaderField("Location");
                con.disconnect();
                return GetURLContent(new_url);
            } else {
                // Read response.
                InputStream in = new BufferedInputStream(con.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
                StringBuilder out = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                result = out.toString();

                // Close streams.
                reader.close();
                in.close();
                con.disconnect();
            }
        } catch (Exception e) {
            System.out.print(e.getMessage());
        }

        return result;
    }

    private String GetURLContent(String urlString, String charset) throws Throwable {
        return GetURLContent(urlString, charset, 30000);
    }

    private String GetURLContent(String urlString) throws Throwable {
        return GetURLContent(urlString, "UTF-8");
    }
    /**
     * Verifies hostnames with the platform default verifier
     */
    private static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };


    /**
     * The body is written in the platform default charset with no content type set. Only HTTP 200
     * is read, other codes return "", and exceptions go to the caller.
     */
    private String PostURLContent(String _url, String POST_STR) throws Throwable {
        URL url = new URL(_url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
        out.write(POST_STR);
        out.close();
        int resCode = conn.getResponseCode();
        if (resCode == HttpURLConnection.HTTP_OK) {
            StringBuilder stringBuilder = new StringBuilder("");
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            String line;
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }
            in.close();
            return stringBuilder.toString();
        }

        conn.disconnect();
        return "";
    }

    public void setOnLoadFinish(final OnLoadFinish onLoadFinish) {
        this.onLoadFinish = onLoadFinish;
    }

    public WebData GetURLContentAsync(String url, OnLoadFinish onLoadFinish) {
        // This callback belongs to this one task, unlike the field PostURLContentAsync uses.
        new DownloadStrContentTask(onLoadFinish).execute(url);
        return this;
    }

    public WebData PostURLContentAsync(String url, String POST_STR) {
        // Takes the field's value now; a later setOnLoadFinish does not reach a task already
        // started.
        new DownloadStrContentTask(onLoadFinish).execute(url, POST_STR);
        return this;
    }

    public WebData() {
    }

    public String ConvertURL(String file) {
        try {
            file = URLEncoder.encode(file, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return file;
    }

    public String GetCacheFile(String url) {
        return cachePath + ConvertURL(url);
    }

    public String GetSafeFile(String url) {
        // With no cachePath, falls back to the platform download cache directory plus a slash.
        String cp = (cachePath.isEmpty()) ? Environment.getDownloadCacheDirectory() + "/" : cachePath;
        return cp + ConvertURL(url);
    }

    /**
     * Returns null unless cachePath exists; otherwise it tries url as a local file path first,
     * then its cache file name.
     */
    private Bitmap getCacheBmpContent(String url) {
        Bitmap rs = null;
        File file = new File(cachePath);
        if (file.exists()) {
            rs = getBitmapFile(url);
            if (rs == null) {
                rs = getBitmapFile(GetCacheFile(url));
            }
        }
        return rs;
    }

    /**
     * A cache hit calls back at once on the caller's thread. A miss downloads to GetCacheFile(url)
     * and reads the cache again, so the callback gets null if the download or decode failed or
     * cachePath does not exist.
     */
    public void getCacheBmpContent(final String url, final OnImgLoadFinish onImgLoadFinish) {
        Bitmap rs;
        if (url == null || url.isEmpty()) {
            if (onImgLoadFinish != null)
                onImgLoadFinish.finish(null);
            return;
        }
        if ((rs = getCacheBmpContent(url)) != null) {
            if (onImgLoadFinish != null)
                onImgLoadFinish.finish(rs);
            return;
        }
        DownloadFileAsync(url, GetCacheFile(url), new OnDownloadFinish() {
            @Override
            public void finish(String filename) {
                Bitmap rs = getCacheBmpContent(url);
                if (onImgLoadFinish != null)
                    onImgLoadFinish.finish(rs);
            }
        });
    }

    private Bitmap getBitmapFile(String file) {
        File file0 = new File(file);
        if (file0.exists()) {
            return BitmapFactory.decodeFile(file0.getAbsolutePath());
        }
        return null;
    }

    public void saveBitmapFile(Bitmap myBitmap, String file) {//filename
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect.
            myBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setOnImgLoadFinish(OnImgLoadFinish onImgLoadFinish) {
        WebData.onImgLoadFinish = onImgLoadFinish;
    }

    public WebData GetImgURLContentAsync(String url) {
        // The result goes to the static listener, not to a per-call callback.
        new DownloadBmpContentTask().execute(url);
        return this;
    }

    public String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        try {
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            image.compress(compressFormat, quality, byteArrayOS);
            // The DEFAULT flag wraps the output with line breaks; any failure returns "".
            return android.util.Base64.encodeToString(byteArrayOS.toByteArray(), android.util.Base64.DEFAULT);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The callback travels as the third execute argument and is picked out by type on the
     * background thread.
     */
    private void DownloadFileAsync(String path, String fileName, OnDownloadFinish onDownloadFinish) {
        class DownloadTask extends AsyncTask<Object, Void, String> {
            private OnDownloadFinish onDownloadFinish = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Object... strs) {
                String path = strs[0].toString();//get the path.
                String fileName = strs[1].toString();//get the fileName.
                // An empty target name falls back to GetSafeFile(path).
                fileName = fileName.isEmpty() ? GetSafeFile(path) : fileName;

                if (strs[2] instanceof OnDownloadFinish) {
                    onDownloadFinish = ((OnDownloadFinish) strs[2]);
                }

                DownloadFile(path, fileName);
                // Returned whether or not DownloadFile succeeded, so the receiver must check the
                // file itself.
                return fileName;
            }

            @Override
            protected void onPostExecute(String filename) {
                // onPostExecute runs on the UI thread, so the download callback does too.
                super.onPostExecute(null);
                if (onDownloadFinish != null)
                    onDownloadFinish.finish(filename);
            }
        }
        new DownloadTask().execute(path, fileName, onDownloadFinish);
    }

    private void DownloadFile(String address, String fileName) {
        int count;
        try {
            URL url = new URL(address);
            HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();

            // A 302 restarts with the Location target and the same file name; any other status
            // goes on to read the original URL.
            if (urlcon.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String new_url = urlcon.getHeaderField("Location");
                urlcon.disconnect();
                DownloadFile(new_url, fileName);
                return;
            }
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            OutputStream output = new FileOutputStream(fileName);

            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte data[] = new byte[1024];
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            // Errors are only logged; the caller gets no signal.
            Log.e("Error: ", e.toString());
        }
    }

    public interface OnDownloadFinish {
        void finish(String filename);
    }

    public interface OnLoadFinish {
        void finish(String result);
    }

    public interface OnImgLoadFinish {
        void finish(Bitmap result);
    }

    private static class DownloadBmpContentTask extends AsyncTask<String, Void, Bitmap> {
        public DownloadBmpContentTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strs) {
            String url = strs[0];
            Bitmap result = null;
            try {
                URL imgUrl = new URL(url);
                InputStream in = imgUrl.openConnection().getInputStream();
                // decodeStream yields null for data that is not an image, so listeners must accept
                // null.
                result = BitmapFactory.decodeStream(in);
                in.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(null);
            // Reads the static listener when the task finishes, not when it started.
            if (onImgLoadFinish != null)
                onImgLoadFinish.finish(result);
        }
    }

    private class DownloadStrContentTask extends AsyncTask<String, String, String> {
        private OnLoadFinish onLoadFinish;

        public DownloadStrContentTask(OnLoadFinish onLoadFinish) {
            this.onLoadFinish = onLoadFinish;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strs) {
            String url = strs[0];//get the path.
            String result = "";
            try {
                // One argument means GET; a second argument is taken as the POST body.
                if (strs.length == 1) {
                    result = GetURLContent(url);
                } else {
                    result = PostURLContent(url, strs[1]);//post string
                }
            } catch (MalformedURLException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();

            } catch (Exception e) {

                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread; result is "" when the request failed.
            if (onLoadFinish != null)
                onLoadFinish.finish(result);
        }
    }
}
