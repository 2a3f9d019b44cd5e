/*
 * Background HTTP fetch that reports to an Imizurlconnection listener on the UI thread. conntype
 * picks one of three paths in doInBackground. HTML reads the body as text in htmlCharset. FILE
 * streams the response into a randomly named zip file in the app's files directory. TWSE reads
 * text while following redirects by hand, carrying cookies and a fixed Host header. A successful
 * path yields a non-empty result, and onPostExecute passes tmphtml or tmpfile to the listener;
 * otherwise it reports a generic failure exception. conntype, tagetip, cookie and htmlCharset must
 * be set before execute, because the background work reads them.
 */
package com.ralleZa.twstock;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang.RandomStringUtils;

public class mizurlconnection extends AsyncTask<Object, Integer, String> {
    String urlstr;
    Imizurlconnection pvc;
    ApplicationBanner app;
    File tmpfile;
    String tmphtml;
    File fpath;

    public mizurlconnection(Imizurlconnection vc
            , ApplicationBanner a, String url) {
        pvc = vc;
        urlstr = url;
        app = a;
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory set first is kept as the fallback.
        fpath = ApplicationBanner.getAppContext().getFilesDir();
        File externalFilesDir = ApplicationBanner.getAppContext().getExternalFilesDir(null);
        if (externalFilesDir != null) {
            fpath = externalFilesDir;
        }
    }

    /**
     * Replaces the listener that onPostExecute reports to; this takes effect if it is called
     * before the task finishes.
     */
    public void setListener(Imizurlconnection vc) {
        pvc = vc;
    }

    public int tag;
    connectiontype conntype = connectiontype.HTML;//0=html;1=file

    /**
     * Address substituted for the exchange host names in redirect URLs in gettwse. When the
     * request URL's host equals it, the certificate is checked against the exchange name instead.
     */
    public String tagetip = "";
    public Charset htmlCharset = Charset.forName("UTF-8");
    /**
     * Collects Set-Cookie values across the requests of this task; each value is appended followed
     * by ';' and sent on later requests.
     */
    public String cookie = "";

    public enum connectiontype {
        HTML, FILE, TWSE
    }

    /**
     * Resumable download. If the file already exists, a Range header asks for bytes from its
     * current length onward, and output is appended. fileLength becomes the expected full size so
     * progress is a percentage of the whole file. Example: 40000 bytes on disk plus a 60000-byte
     * response give fileLength 100000, so progress starts near 40%. Returns false on any
     * exception.
     */
    private boolean streamit(File file) {
        try {
            URL url = new URL(urlstr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            conn.setRequestProperty("Accept", "*/*");
            if (file.exists()) {
                conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
                fileLength = conn.getContentLength();
                fileLength = (int) (fileLength + file.length());
            } else {
                fileLength = conn.getContentLength();
            }
            // 連接
            conn.connect();
            // If an existing file gets any status other than 206 (Range ignored), the partial file
            // is deleted and fileLength is reset to this response's length. The appending stream
            // below then writes a new file from the start.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL || !file.exists()) {
            } else {
                file.delete();
                fileLength = conn.getContentLength();
            }
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            FileOutputStream fileOutputStream = new FileOutputStream(file, true);
            byte[] buffer = new byte[1024 * 128];
            // Starts at the bytes already on disk, which is 0 after a delete, so progress includes
            // resumed data.
            int total = (int) file.length();
            while (true) {
                int count = bis.read(buffer);
                total += count;
                if (count <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, count);
                // update progress
                publishProgress((int) (total * 100L / fileLength));
            }
            conn.disconnect();
            bis.close();
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Expected total size in bytes, set by streamit and used as the progress denominator.
     */
    int fileLength;

    /**
     * Reads the whole body line by line in htmlCharset and rejoins the lines with "\n", including
     * one after the last line. Read timeout is 10 s and connect timeout 3 s; any exception returns
     * false.
     */
    protected boolean gethtml() {
        try {
            URL url = new URL(urlstr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.addRequestProperty("User-Agent", "Mozilla/5.0");
            con.setReadTimeout(10000);
            con.setConnectTimeout(3000);
            con.connect();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), htmlCharset));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            tmphtml = sb.toString();
            in.close();
            con.disconnect();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean downloadfile() {
        // An 8-character random alphanumeric name gives each download its own file, so streamit's
        // resume branch applies only if a name repeats.
        tmpfile = new File(fpath, String.format("%s.%s", RandomStringUtils.randomAlphanumeric(8), "zip"));
        if (streamit(tmpfile)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected String doInBackground(Object... params) {
        try {
            if (conntype == connectiontype.FILE) {
                if (downloadfile()) {
                    return "Succeed";
                }
            } else if (conntype == connectiontype.HTML) {
                if (gethtml()) {
                    return "Succeed";
                }
            } else if (conntype == connectiontype.TWSE) {
                if (gettwse()) {
                    return "Succeed";
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result.length() > 0) {
            if (conntype == connectiontype.FILE) {
                pvc.mizUrlConnectionDidFinishLoadingFile(tmpfile,
                        mizurlconnection.this);
            } else if (conntype == connectiontype.HTML) {
                pvc.mizUrlConnectionDidFinishLoadingHTML(tmphtml,
                        mizurlconnection.this);
            } else if (conntype == connectiontype.TWSE) {
                // TWSE reuses the HTML callback because gettwse also fills tmphtml.
                pvc.mizUrlConnectionDidFinishLoadingHTML(tmphtml,
                        mizurlconnection.this);
            }
        } else {
            Exception ex = new Exception("Failed");
            pvc.mizUrlConnectionDidFailWithError(ex, mizurlconnection.this);
        }
    }

    /**
     * Redirects are followed by hand so that, for each 301, 302 or 303, the Location host names
     * can be rewritten to tagetip, cookies can be accumulated, and a new connection can be built
     * with the same headers. Any other status ends the loop by reading the body into tmphtml. The
     * loop ends only on a non-redirect response or an exception.
     */
    public boolean gettwse() {
        URL url1;
        HttpURLConnection connection1;
        try {
            url1 = new URL(urlstr);
            connection1 = (HttpURLConnection) url1.openConnection();
            // When the URL already targets tagetip, the certificate is checked against the
            // exchange name instead of the address.
            if (tagetip != null && tagetip.length() > 0 && url1.getHost().equals(tagetip)) {
                verifyHostAs(connection1, "mis.twse.com.tw");
            }
            connection1.setInstanceFollowRedirects(false);
            connection1.setRequestMethod("GET");
            connection1.setReadTimeout(10000);
            connection1.setConnectTimeout(3000);
            if (cookie!=null&&cookie.length()>0) {
                connection1.addRequestProperty("Cookie", cookie);
            }
            // Host is fixed to the exchange name so the server sees that name even when the URL
            // points at tagetip.
            connection1.addRequestProperty("Host", "mis.twse.com.tw");
            connection1.addRequestProperty("User-Agent", "Mozilla/5.0");
            connection1.addRequestProperty("Referer", "http://mis.twse.com.tw");
            while (true) {
                // getResponseCode sends the request; Set-Cookie from every response, redirects
                // included, is kept for the next hop.
                int status = connection1.getResponseCode();
                String newCookie = connection1.getHeaderField("Set-Cookie");
                if (newCookie != null) {
                    cookie = cookie + newCookie + ";";
                }
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER) {
                    String url = connection1.getHeaderField("Location");
                    // The redirect's host is captured before rewriting, so the new connection's
                    // certificate is checked against that name while the URL points at tagetip.
                    String redirectHost = new URL(url).getHost();
                    url = url.replace("mis.twse.com.tw", tagetip);
                    url = url.replace("mis.tse.com.tw", tagetip);
                    url1 = new URL(url);
                    connection1 = (HttpURLConnection) url1.openConnection();
                    verifyHostAs(connection1, redirectHost);
                    connection1.setInstanceFollowRedirects(false);
                    connection1.setRequestMethod("GET");
                    connection1.setReadTimeout(10000);
                    connection1.setConnectTimeout(3000);
                    if (cookie!=null&&cookie.length()>0) {
                        connection1.addRequestProperty("Cookie", cookie);
                    }
                    connection1.addRequestProperty("Host", "mis.twse.com.tw");
                    connection1.addRequestProperty("User-Agent", "Mozilla/5.0");
                    connection1.addRequestProperty("Referer", "http://mis.twse.com.tw");
                } else {
                    // The body is always decoded as UTF-8 here, whatever htmlCharset holds. An
                    // error status makes getInputStream throw, which ends the method with false.
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection1.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb2 = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb2.append(line + "\n");
                    }
                    tmphtml = sb2.toString();
                    br.close();
                    connection1.disconnect();
                    break;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For HTTPS connections, the platform default verifier is run against the given host name
     * instead of the URL's host, so the certificate must be valid for that name. Plain HTTP
     * connections are left unchanged.
     */
    private static void verifyHostAs(HttpURLConnection connection, final String host) {
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                }
            });
        }
    }
}
