/*
 * Talks to a remote reception server over HTTP POST for two jobs: sending a byte array as one of
 * two apply requests, and reading the server's clock. A lazily made shared instance holds the base
 * URL in second and, after a non-200 send, a date in first. Both request methods build their URLs
 * from second, so initServer should run first to replace the built-in default with the configured
 * URL. initServer also sets JVM-wide proxy properties and the default Authenticator, while each
 * request method adds its own Proxy-Authorization header when host, user and password are all set.
 */
package app.pelvevo.online;

import android.util.Base64;

import app.ui.JpkiException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.log.JpkiProgressDialog;

import proxy.ProxyAuthenticator;

import jpki.ocsp.ConfirmResult;

import app.nfc.JpkiUtil;
import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;

// The kind field decides which role an instance plays and how first and second are read.
public class TaggedHolder {
    /**
     * Shared instance created on the first getInstance call; it is public and mutable, so callers
     * may also replace it.
     */
    public static TaggedHolder instance;
    public final int kind;
    /**
     * Holds a Date after a non-200 send: the server time, or the device time if that lookup throws
     * JpkiException.
     */
    public Object first;
    /**
     * Base URL string ending in reception, read with a String cast by both request methods.
     */
    public Object second;

    public TaggedHolder(int kind) {
        this.kind = kind;
    }

    /**
     * Lazily builds the shared holder with kind 18, no date and a default base URL; later calls
     * return that same object, including any second that initServer changed.
     */
    public static TaggedHolder getInstance() {
        if (instance == null) {
            TaggedHolder holder = new TaggedHolder(18);
            holder.first = null;
            holder.second = "https://online2.pelvevo.go.jp/reception";
            instance = holder;
        }
        return instance;
    }

    /**
     * Posts data to the revoke path when flag is true, else to the confirm path, and returns the
     * HTTP status in a ConfirmResult. Any IOException, including a malformed URL, yields code 707
     * with a fixed message and the exception; other throwables are rethrown after cleanup.
     */
    public ConfirmResult requestTransmit(boolean flag, byte[] data) {
        JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::requestTransmit: start");
        HttpURLConnection connection = null;
        ObjectOutputStream stream = null;
        BufferedReader reader = null;
        String path = flag ? "/servlet/jp.go.pelvevo.AccRvRq.servlet.AcceptApply?Request=PostRevokeApply" : "/servlet/jp.go.pelvevo.AccRvRq.servlet.AcceptApply?Request=PostConfirmApply";
        try {
            URL url = new URL((String) second + path);
            connection = (HttpURLConnection) url.openConnection();
            String proxyHost = JPKIPropertyFileManager.getInstance().getProxyHost();
            String proxyPort = JPKIPropertyFileManager.getInstance().getProxyUser();
            String proxyBypass = JPKIPropertyFileManager.getInstance().getProxyPassword();
            // The header is added only when host, user and password are all non-empty; the token
            // comes from getProxyUser and getProxyPassword, and flag 2 is Base64.NO_WRAP, so no
            // line break ends up in the header.
            if (proxyHost != null && !proxyHost.equals("") && proxyPort != null && !proxyPort.equals("") && proxyBypass != null && !proxyBypass.equals("")) {
                String token = Base64.encodeToString((proxyPort + ":" + proxyBypass).getBytes(), 2);
                connection.setRequestProperty("Proxy-Authorization", "Basic " + token);
            }
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // The body is the Java serialization of the array, so it carries a stream header and
            // array type data around the raw bytes.
            ObjectOutputStream stream2 = new ObjectOutputStream(connection.getOutputStream());
            // only a stream that failed while being written is cleaned up below
            stream = stream2;
            stream2.writeObject(data);
            stream2.reset();
            stream2.close();
            // Cleared after a successful close so the catch blocks don't reset or close it again.
            stream = null;
            // getResponseCode returns -1 when the reply is not valid HTTP; that case is reported
            // as 612 further down.
            int statusCode = connection.getResponseCode();
            String message = connection.getResponseMessage();
            JpkiProgressDialog.getInstance().logInfo("JPKIOnlineServer::requestTransmit: HTTP return=" + statusCode + " " + message, 3);
            if (statusCode == 200) {
                // The body is read to its end and discarded; the second getResponseCode call just
                // returns the cached 200.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                if (connection.getResponseCode() == 200) {
                    while (reader.readLine() != null) {
                    }
                }
            } else {
                // Any non-200 status triggers a time request over a new connection; first may end
                // up null if that request gets a non-200 reply, since fetchServerDate then returns
                // null.
                try {
                    first = fetchServerDate();
                } catch (JpkiException e) {
                    first = new Date();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    JpkiProgressDialog.getInstance().logWarning("JPKIOnlineServer::requestTransmit: e.getMessage() :" + e.getMessage(), 3);
                }
            }
            connection.disconnect();
            if (statusCode == -1) {
                statusCode = 612;
            }
            JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::requestTransmit: end");
            // On this path only the status is passed back; message and cause stay null.
            return new ConfirmResult(statusCode, null, null);
        } catch (IOException e2) {
            JpkiProgressDialog.getInstance().logWarning("JPKIOnlineServer::requestTransmit: e.getMessage() :" + e2.getMessage(), 3);
            ConfirmResult result = new ConfirmResult(707, "\u30aa\u30f3\u30e9\u30a4\u30f3\u7a93\u53e3\u30b5\u30fc\u30d0\u3078\u306e\u30a2\u30af\u30bb\u30b9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", e2);
            // stream is non-null here only if writing or closing the object stream threw.
            if (stream != null) {
                try {
                    stream.reset();
                    stream.close();
                } catch (IOException e3) {
                    JpkiProgressDialog.getInstance().logWarning("JPKIOnlineServer::requestTransmit: e.getMessage() :" + e3.getMessage(), 3);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e3) {
                    JpkiProgressDialog.getInstance().logWarning("JPKIOnlineServer::requestTransmit: e.getMessage() :" + e3.getMessage(), 3);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            return result;
        } catch (Throwable th) {
            if (stream != null) {
                try {
                    stream.reset();
                    stream.close();
                } catch (IOException e3) {
                    JpkiProgressDialog.getInstance().logWarning("JPKIOnlineServer::requestTransmit: e.getMessage() :" + e3.getMessage(), 3);
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e3) {
                    JpkiProgressDialog.getInstance().logWarning("JPKIOnlineServer::requestTransmit: e.getMessage() :" + e3.getMessage(), 3);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            throw th;
        }
    }

    /**
     * POSTs an empty body to the getTime servlet and parses each reply line as yyyy/MM/dd HH:mm:ss
     * in GMT. Returns null when the status isn't 200 or the body is empty. Failures become
     * JpkiException with 81 and 116 plus a last code of 1 for a bad URL, 2 for an unparsable line,
     * 3 for an I/O error and 4 for a failed close.
     */
    public Date fetchServerDate() throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::getDate: start");
        Date date = null;
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        URL url;
        try {
            url = new URL((String) second + "/servlet/jp.go.pelvevo.AccRvRq.servlet.getTime");
        } catch (MalformedURLException e5) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::getDate: Abnormal end");
            throw new JpkiException(81, 116, 1, e5);
        }
        try {
            try {
                connection = (HttpURLConnection) url.openConnection();
                String proxyHost = JPKIPropertyFileManager.getInstance().getProxyHost();
                String proxyPort = JPKIPropertyFileManager.getInstance().getProxyUser();
                String proxyBypass = JPKIPropertyFileManager.getInstance().getProxyPassword();
                if (proxyHost != null && !proxyHost.equals("") && proxyPort != null && !proxyPort.equals("") && proxyBypass != null && !proxyBypass.equals("")) {
                    String token = Base64.encodeToString((proxyPort + ":" + proxyBypass).getBytes(), 2);
                    connection.setRequestProperty("Proxy-Authorization", "Basic " + token);
                }
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                // Closing the empty output stream sends the POST with no body before the reply is
                // read.
                connection.getOutputStream().close();
                // getInputStream throws for statuses of 400 and above, so those end as code 3; the
                // 200 check below then filters only other statuses.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                if (connection.getResponseCode() == 200) {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        try {
                            // Each line overwrites date, so the last line wins; one unparsable
                            // line aborts the whole call with code 2.
                            date = format.parse(line);
                        } catch (ParseException e) {
                            JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::getDate: Abnormal end");
                            throw new JpkiException(81, 116, 2, e);
                        }
                    }
                }
            } catch (IOException e3) {
                JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::getDate: Abnormal end");
                throw new JpkiException(81, 116, 3, e3);
            }
        } catch (Throwable th) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e4) {
                    JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::getDate: Abnormal end");
                    throw new JpkiException(81, 116, 4, e4);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            throw th;
        }
        // reader is non-null here because getInputStream succeeded on this path.
        try {
            reader.close();
        } catch (Exception e2) {
            JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::getDate: Abnormal end");
            throw new JpkiException(81, 116, 4, e2);
        }
        connection.disconnect();
        JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::getDate: end");
        return date;
    }

    /**
     * Rebuilds second from the configured online URL, appending a slash when the last character
     * isn't one and passing the result with reception to JpkiUtil.concat2. A null or empty setting
     * keeps the current second. The proxy is then applied whether or not the URL changed.
     */
    public void initServer() {
        JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::initServer: start");
        String urlBase = JPKIPropertyFileManager.getInstance().getOnlineUrl();
        if (urlBase != null && !urlBase.equals("")) {
            if (urlBase.charAt(urlBase.length() - 1) != '/') {
                urlBase = urlBase.concat("/");
            }
            second = JpkiUtil.concat2(urlBase, "reception");
            JpkiProgressDialog.getInstance().logInfo("JPKIOnlineServer::initServer: mUrlBase=" + (String) second, 3);
            // The end message is logged here and again at the bottom, so a URL update logs end
            // twice.
            JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::initServer: end");
        }
        String proxy = JPKIPropertyFileManager.getInstance().getProxyHost();
        int port = JPKIPropertyFileManager.getInstance().getProxyPort();
        // Sets the proxy through JVM-wide system properties for both http and https, so every
        // connection in the process is affected, and clears them when no proxy is set. Failures
        // here are only logged.
        if (proxy != null && !proxy.equals("")) {
            try {
                System.setProperty("https.proxyHost", proxy);
                System.setProperty("https.proxyPort", Integer.toString(port));
                System.setProperty("http.proxyHost", proxy);
                System.setProperty("http.proxyPort", Integer.toString(port));
                JpkiProgressDialog.getInstance().logInfo("JPKIOnlineServer::initServer: proxy=" + proxy + ":" + port, 3);
                String user = JPKIPropertyFileManager.getInstance().getProxyUser();
                String pass = JPKIPropertyFileManager.getInstance().getProxyPassword();
                if (user != null && !user.equals("") && pass != null && !pass.equals("")) {
                    // Installs a process-wide default Authenticator when both user and password
                    // are non-empty, and clears it otherwise.
                    Authenticator.setDefault(new ProxyAuthenticator(user, pass));
                } else {
                    Authenticator.setDefault(null);
                }
            } catch (Exception e) {
                JpkiProgressDialog.getInstance().logWarning("JPKIOnlineServer::initServer: e.getMessage() :" + e.getMessage(), 3);
            }
        } else {
            // Both schemes are cleared so values left by an earlier call with a proxy are removed.
            for (String scheme : new String[] {"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
            Authenticator.setDefault(null);
        }
        JpkiProgressDialog.getInstance().logVerbose("JPKIOnlineServer::initServer: end");
    }
}
