package lanrabex.permission;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import ru.pelraro.notify.core.api.NetworkSyncInterceptorWrapper;
import ru.pelraro.notify.core.utils.ClientException;
import ru.pelraro.notify.core.utils.ServerException;

/**
 * Opens connections to one URL through {@link java.net.HttpURLConnection}, telling the app's
 * network sync interceptor, when there is one, about each transfer.
 */
public class DefaultConnectionBuilder implements ConnectionBuilder {

    public final String url;
    public final NetworkSyncInterceptorWrapper interceptor;

    public DefaultConnectionBuilder(String url, NetworkSyncInterceptorWrapper interceptor) {
        this.url = url;
        this.interceptor = interceptor;
    }

    /**
     * The interceptor hears of the upload before and after the body is written, and of the
     * download once the answer's headers are in and after its body is read; the identity of this
     * builder ties the stages of one request together.
     */
    @NonNull
    @Override
    public byte[] send(@NonNull HttpMethod method, @Nullable byte[] body, boolean json, boolean gzip,
                       boolean trustAllCertificates)
            throws IOException, NoSuchAlgorithmException, ClientException, ServerException {
        // The value is the same for every call on this builder, so the stages of one send share
        // it. Distinct builders can still collide.
        final int contextId = System.identityHashCode(this);
        // openConnection does not connect; the request goes out at getOutputStream or
        // getResponseCode.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (trustAllCertificates && connection instanceof HttpsURLConnection) {
                trustAll((HttpsURLConnection) connection);
            }
            // Must be set before the output stream is opened.
            connection.setRequestMethod(method.name());
            if (body != null) {
                // The size reported and sent is that of the compressed data.
                final byte[] data = gzip ? gzip(body) : body;
                // Reported before the stream is opened, so a ClientException from the interceptor
                // stops the request before anything is sent.
                onTransfer(contextId, TransferStage.BEFORE_UPLOAD, data.length);
                connection.setDoOutput(true);
                if (json) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                }
                if (gzip) {
                    connection.setRequestProperty("Content-Encoding", "gzip");
                }
                // Sends Content-Length and streams the body without buffering it again. Writing
                // any other number of bytes fails.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
                onTransfer(contextId, TransferStage.AFTER_UPLOAD, data.length);
            }
            // For a request without body, this is the call that sends it.
            final int responseCode = connection.getResponseCode();
            // Any code outside 200–299, 304 included, throws before the body is read and before
            // the download stages are reported.
            if (responseCode < 200 || responseCode >= 300) {
                throw new ServerException(responseCode);
            }
            // getContentLength is -1 when the length is unknown, e.g. a chunked answer, and the
            // interceptor then receives -1.
            onTransfer(contextId, TransferStage.BEFORE_DOWNLOAD, connection.getContentLength());
            final ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                // Read in 8 KiB chunks until end of stream; the whole answer is held in memory.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, count);
                }
            }
            // The number of bytes actually read, which can differ from the announced length.
            onTransfer(contextId, TransferStage.AFTER_DOWNLOAD, answer.size());
            return answer.toByteArray();
        } finally {
            // Runs on every path, including after a ServerException.
            connection.disconnect();
        }
    }

    private void onTransfer(int contextId, TransferStage stage, int size) throws ClientException {
        if (interceptor != null) {
            interceptor.onTransfer(contextId, stage, size);
        }
    }

    private static byte[] gzip(byte[] body) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The gzip stream must be closed before toByteArray, because closing writes the trailer.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(body);
        }
        return bytes.toByteArray();
    }

    /**
     * For the config's trustAllCertificates: any certificate and host name is accepted.
     */
    private static void trustAll(HttpsURLConnection connection) throws NoSuchAlgorithmException, SSLException {
        final TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        final SSLContext context = SSLContext.getInstance("TLS");
        try {
            context.init(null, new TrustManager[]{trustManager}, null);
        } catch (KeyManagementException e) {
            throw new SSLException(e);
        }
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((hostname, session) -> true);
    }
}
