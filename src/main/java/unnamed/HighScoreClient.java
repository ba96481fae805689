/*
 * Sends high-score and user-property requests to the server through HttpHelper. Each request opens
 * a connection and writes an operation name followed by its arguments as ints and UTF strings on a
 * POST stream. It then reads an int status from the response stream. submitHighScore and
 * lookupUserProp read everything and close all resources. getHighScore instead hands its open
 * response stream to the caller.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

public final class HighScoreClient extends HttpHelper {
    /**
     * Returns the server's int status, or -1 if any step throws; the UTF message after it is
     * appended to response when one is given.
     */
    public static int submitHighScore(int points, String username, String teamName, StringBuffer response) {
        HttpConnection con = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        int result = -1;

        try {
            con = HttpHelper.openConnection();
            out = HttpHelper.openPostStream(con, 1);
            out.writeUTF("addHighScore");
            out.writeInt(points);
            // Null names go out as empty strings, because writeUTF cannot take null.
            out.writeUTF(username == null ? "" : username);
            out.writeUTF(teamName == null ? "" : teamName);
            in = HttpHelper.openResponseStream(con);
            result = in.readInt();
            if (response != null) {
                response.append(in.readUTF());
            }
        } catch (Exception e) {
        } finally {
            // Runs on success and failure alike, releasing both streams and the connection.
            HttpHelper.closeQuietly(in, out, con);
        }

        return result;
    }

    /**
     * Returns the response stream positioned just after the status int, for the caller to read and
     * close; returns null on a negative status or any exception.
     */
    public static DataInputStream getHighScore(int operator, int userCount, String username) {
        HttpConnection con = null;
        DataInputStream in = null;
        DataOutputStream out = null;

        try {
            con = HttpHelper.openConnection();
            out = HttpHelper.openPostStream(con, 1);
            out.writeUTF("getHighScore");
            out.writeInt(operator);
            out.writeInt(userCount);
            out.writeUTF(username == null ? "" : username);
            in = HttpHelper.openResponseStream(con);
            if (in.readInt() < 0) {
                in.close();
                in = null;
            }
        } catch (Exception e) {
            // On failure everything is closed and nulled, so the finally block skips them and the
            // method returns null.
            HttpHelper.closeQuietly(in, out, con);
            in = null;
            out = null;
            con = null;
        } finally {
            //the response stream and its connection stay open for the caller
            HttpHelper.closeQuietly(null, out, null);
        }

        return in;
    }

    public static int lookupUserProp(String property, StringBuffer response) {
        HttpConnection con = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        // Starts at 0 rather than -1, so any failure, including a null property making writeUTF
        // throw, returns 0.
        int result = 0;

        try {
            con = HttpHelper.openConnection();
            out = HttpHelper.openPostStream(con, 1);
            out.writeUTF("LookupUserProp");
            out.writeUTF(property);
            in = HttpHelper.openResponseStream(con);
            result = in.readInt();
            if (response != null) {
                response.append(in.readUTF());
            }
        } catch (Exception e) {
        } finally {
            HttpHelper.closeQuietly(in, out, con);
        }

        return result;
    }
}
