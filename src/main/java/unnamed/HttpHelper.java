/*
 * Frames every server exchange as a binary HTTP POST to the URL in the UNITYENTRYPOINT app
 * property. init must run first, because the other methods read app properties through the stored
 * MIDlet. openPostStream writes a fixed header and returns the stream so the caller can append its
 * command and arguments. openResponseStream checks the status and skips a reply header before
 * handing back the body, and closeQuietly releases whatever was opened.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public class HttpHelper {
    /**
     * Set only by init, and dereferenced by every other method here.
     */
    public static MIDlet midlet;

    public static String language = "";

    public static void init(MIDlet midlet) {
        HttpHelper.midlet = midlet;
        // A missing UNITYLANGUAGE becomes the empty string, so the writeUTF in openPostStream
        // never receives null.
        language = HttpHelper.midlet.getAppProperty("UNITYLANGUAGE");
        if (language != null) {
            language = language.trim();
        } else {
            language = "";
        }
    }

    public static HttpConnection openConnection() throws IOException {
        // A missing UNITYENTRYPOINT makes trim throw NullPointerException rather than IOException.
        return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    public static DataOutputStream openPostStream(HttpConnection request, int requestType)
            throws IOException {
        request.setRequestMethod(HttpConnection.POST);
        String contentType;
        if ((contentType = midlet.getAppProperty("UNITYCONTENTTYPE")) == null) {
            contentType = "*/*";
        } else {
            contentType = contentType.trim();
            if ("NONE".equals(contentType)) {
                contentType = null;
            }
        }
        if (contentType != null) {
            request.setRequestProperty("content-type", contentType);
        }
        request.setRequestProperty("accept", "*/*");
        DataOutputStream stream = new DataOutputStream(request.openOutputStream());
        String userTagIdAtt;
        // UNITYUSERTAG names which app property holds the user identifier; without it the
        // identifier is read from UNITYUSERID.
        if (midlet.getAppProperty("UNITYUSERTAG") != null) {
            userTagIdAtt = midlet.getAppProperty("UNITYUSERTAG").trim();
        } else {
            userTagIdAtt = "UNITYUSERID";
        }
        // The header order is an int, the user UTF, the device int, the game int, the language UTF
        // and the request type int, and the server reads it in that order.
        int n = 70001;
        stream.writeInt(n);
        stream.writeUTF(midlet.getAppProperty(userTagIdAtt).trim());
        // A non-numeric device id throws NumberFormatException out to the caller.
        n = Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim());
        stream.writeInt(n);
        n = getGameId();
        stream.writeInt(n);
        stream.writeUTF(HttpHelper.language);
        stream.writeInt(requestType);
        return stream;
    }

    /**
     * Returns null unless the status is 200; an IOException from getResponseCode is mapped to 0,
     * which also yields null.
     */
    public static DataInputStream openResponseStream(HttpConnection request) throws IOException {
        int n = 0;
        DataInputStream stream = null;
        try {
            n = request.getResponseCode();
        } catch (IOException e) {
            n = 0;
        }
        if (n == HttpConnection.HTTP_OK) {
            stream = request.openDataInputStream();
            // These reads consume a reply header of a long, an int, a UTF string and an int, so
            // the caller's first read lands on the payload.
            n = (int) stream.readLong();
            n = stream.readInt();
            n = stream.readUTF().length();

            n = stream.readInt();

        } else {
            stream = null;
        }
        return stream;
    }

    /**
     * Returns -1 when UNITYGAMEID is absent or does not parse.
     */
    public static int getGameId() {
        int gameId = -1;
        try {
            String s;
            if ((s = midlet.getAppProperty("UNITYGAMEID")) != null) {
                gameId = Integer.parseInt(s.trim());
            }
        } catch (Exception e) {
            gameId = -1;
        }
        return gameId;
    }

    /**
     * Each resource is null-checked and its IOException swallowed, so this can run in a finally
     * block after a partial setup.
     */
    public static void closeQuietly(DataInputStream dataIn, DataOutputStream dataOut,
            HttpConnection connection) {
        if (dataOut != null) {
            try {
                dataOut.close();
            } catch (IOException e) {
            }
        }
        if (dataIn != null) {
            try {
                dataIn.close();
            } catch (IOException e) {
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }
}
