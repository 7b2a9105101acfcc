/*
 * Posts one BenchmarkResult to a URL as a URL-encoded form and reports progress and outcome by
 * appending strings to the given Form. run builds the body with formBody, which percent-encodes
 * the four text fields through encode and writes the numbers and flags as plain decimal or
 * true/false. It then sends the body and appends one of three things: the status line of a non-200
 * answer, the whole response body decoded as UTF-8, or the IOException text. Once Connector.open
 * has returned, the connection is closed in every case.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Form;

/**
 * Sends a finished result to the benchmark site as a form-encoded POST and appends the site's
 * answer, or the reason the upload failed, to the uploading form.
 */
public class ResultUploader implements Runnable {
    /**
     * Indexed by a nibble value 0..15 to get its uppercase hex digit; encode uses it twice for
     * each escaped byte.
     */
    private static final String HEX = "0123456789ABCDEF";

    private BenchmarkResult result;
    private Form form;
    private String url;

    public ResultUploader(BenchmarkResult result, Form form, String url) {
        this.result = result;
        this.form = form;
        this.url = url;
    }

    public void run() {
        form.append("Uploading results...\n");
        HttpConnection connection = null;

        try {
            // The body is built and encoded before the connection is opened, so a failure here
            // leaves connection null and the finally block has nothing to close.
            byte[] body = formBody().getBytes("UTF-8");
            connection = (HttpConnection) Connector.open(url);
            // The method and header must be set while the connection is still in setup, before any
            // data is sent.
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();

            // Closing the output stream ends the body, and getResponseCode then waits for the
            // server's status.
            int status = connection.getResponseCode();
            // Only 200 counts as success; any other code, other 2xx codes included, is reported
            // with the server's message and no body is read.
            if(status != HttpConnection.HTTP_OK) {
                form.append("Upload failed: the server answered " + status + " " + connection.getResponseMessage());
                return;
            }

            InputStream in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            int read;
            // Reads byte by byte until end of stream and decodes only once the whole answer is
            // collected, so a multi-byte UTF-8 character never gets split.
            while((read = in.read()) != -1) {
                answer.write(read);
            }
            in.close();
            form.append(new String(answer.toByteArray(), "UTF-8"));
        } catch (IOException e) {
            // Catches failures from encoding, connecting, writing or reading; toString gives the
            // class name and message, such as java.net.ConnectException followed by its detail.
            form.append("Upload failed: " + e.toString());
        } finally {
            // A failure while closing is ignored, because the outcome has already been appended to
            // the form.
            try {
                if(connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Joins name=value pairs with &; only the strings go through encode, because ints and booleans
     * append as digits, a minus sign or letters that need no escaping. Example start:
     * deviceName=Test%20phone&login=tester&password=...
     */
    private String formBody() throws IOException {
        StringBuffer body = new StringBuffer();
        body.append("deviceName=").append(encode(result.deviceName));
        body.append("&login=").append(encode(result.login));
        body.append("&password=").append(encode(result.password));
        body.append("&version=").append(encode(result.version));
        body.append("&trianglesPerSecond=").append(result.trianglesPerSecond);
        body.append("&ktexelsPerSecond=").append(result.ktexelsPerSecond);
        body.append("&lowQualityScore=").append(result.lowQualityScore);
        body.append("&highQualityScore=").append(result.highQualityScore);
        body.append("&canvasWidth=").append(result.canvasWidth);
        body.append("&canvasHeight=").append(result.canvasHeight);
        body.append("&hasColor=").append(result.hasColor);
        body.append("&numColors=").append(result.numColors);
        body.append("&alphaLevels=").append(result.alphaLevels);
        body.append("&doubleBuffered=").append(result.doubleBuffered);
        return body.toString();
    }

    /**
     * Percent-encodes the UTF-8 bytes of value; CLDC has no URLEncoder. A null value is sent empty.
     */
    private static String encode(String value) throws IOException {
        // A null field becomes an empty string, so its pair is sent as, for example, "login=" with
        // nothing after it.
        byte[] bytes = (value == null ? "" : value).getBytes("UTF-8");
        StringBuffer encoded = new StringBuffer();

        for(int i = 0; i < bytes.length; i++) {
            // Masks the signed byte to 0..255; without the mask a UTF-8 byte above 127 would be
            // negative, c >> 4 would be negative and charAt would throw.
            int c = bytes[i] & 0xff;
            // Only ASCII letters and digits pass unchanged. Every other byte is escaped, including
            // space, '-', '.' and '_': space 0x20 gives %20, and é (UTF-8 C3 A9) gives %C3%A9.
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                encoded.append((char) c);
            } else {
                encoded.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }

        return encoded.toString();
    }
}
