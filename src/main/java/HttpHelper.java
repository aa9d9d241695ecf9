/*
 * Performs a blocking HTTP GET or POST and returns the body of a 200 response as a DataInputStream
 * over an in-memory copy, or null for any other status or any exception. fetch is the GET shortcut
 * into sendRequest. The connection and its network streams are closed before sendRequest returns,
 * so callers read only from the detached byte copy.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpHelper {

    public static DataInputStream fetch(String url, String[][] headers, boolean isHttps) {
        // A null body is allowed here because the body is written only for POST.
        return sendRequest(url, headers, null, true, isHttps);
    }

    public static DataInputStream sendRequest(String url, String[][] headers, byte[] body, boolean isGet, boolean isHttps) {
        HttpConnection connection = null;
        OutputStream output = null;
        DataInputStream input = null;
        DataInputStream responseStream = null;

        try {
            // Every URL gets the query string from MainCanvas.buildQuery appended, chosen by
            // isHttps.
            connection = (HttpConnection) Connector.open(url + MainCanvas.buildQuery(isHttps));
            connection.setRequestMethod(isGet ? "GET" : "POST");

            // headers itself must not be null; each non-null row is taken as a name at index 0 and
            // a value at index 1, and null rows are skipped.
            for (int i = 0; i < headers.length; i++) {
                if (headers[i] != null) {
                    connection.setRequestProperty(headers[i][0], headers[i][1]);
                }
            }

            if (!isGet) {
                output = connection.openOutputStream();
                output.write(body);
                output.flush();
                output.close();
            }

            // Any code other than 200, or any exception caught below, leaves input null, so null
            // is the only failure signal callers get.
            if (connection.getResponseCode() == 200) {
                responseStream = connection.openDataInputStream();

                // copy the whole response into memory
                ByteArrayOutputStream tempBuffer = new ByteArrayOutputStream();

                int b;
                while ((b = responseStream.read()) != -1) {
                    tempBuffer.write(b);
                }

                byte[] data = tempBuffer.toByteArray();
                tempBuffer.close();
                responseStream.close();

                // Wrapping the buffered copy lets the finally block close the connection while the
                // caller still reads the data.
                input = new DataInputStream(new ByteArrayInputStream(data));
            }

        } catch (Exception e) {
        } finally {
            // Closed whatever the outcome, also when the network drops mid-request.
            StreamUtil.closeQuietly(output);
            StreamUtil.closeQuietly(responseStream);
            StreamUtil.closeQuietly(connection);
        }

        return input;
    }
}
