/*
 * Stand-in for the operator's community server. The real one cannot be had, so this server was
 * written from the client's own calls (src/main/java/unnamed: HttpHelper, HighScoreClient,
 * RequestThread, ItemList) and does the work of each command on its own data. It is a test aid,
 * not part of the game.
 *
 *   java stubs/StandInServer.java PORT      (JDK 17, no libraries)
 *
 * It listens on 127.0.0.1:PORT and answers every HTTP POST, whatever the path, so the JAD's
 * UNITYENTRYPOINT can be http://127.0.0.1:PORT/. Bodies may be chunked. The data lives in memory.
 * A GET on any path answers a plain-text listing of the data (also usable as the lobby page).
 *
 * Wire format: java.io.Data{Input,Output}Stream (big-endian int/long, UTF = 2-byte length +
 * modified UTF-8).
 *   request : int 70001, UTF userId, int deviceId, int gameId, UTF language, int requestType,
 *             UTF command, arguments
 *   response: HTTP 200, long serverTime, int 70001, UTF userId, int requestType, payload
 * Commands (arguments -> payload):
 *   LookupUserProp  UTF property              -> int result, UTF value
 *   M7Register      UTF name [, UTF password] -> int playerId or error (password absent for IPC)
 *   M7RateGame      int rating                -> int ok
 *   M7RecommendGame (none)                    -> int status [, int n, n x UTF]
 *   addHighScore    int points, UTF user, UTF team -> int rank or -1, UTF message
 *   getHighScore    int start, int count, UTF user -> int status [, ItemList]
 *     ItemList: UTF boardName, int boardId, int ownIndex, int ownRank, int n,
 *               n x (int playerId, UTF name, int score, UTF team)
 * A malformed envelope, an unknown command or a truncated argument list gets HTTP 400.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Pattern;

public class StandInServer {
    static final int MAGIC = 70001;

    // LookupUserProp: no nickname registered for this user id (the client opens its register page).
    static final int UNKNOWN_USER = -40;

    // M7Register errors. The client shows message 201..204 for -1000..-1003 and reopens the login
    // form. The rules follow that form: the name is up to 15 characters from its key layout
    // (letters A-Z a-z, digits, '_'), the password up to 10 digits.
    static final int REG_EMPTY = -1000;      // name or (when sent) password empty
    static final int REG_TAKEN = -1001;      // name held by another user id (any case), or "guest"
    static final int REG_TOO_SHORT = -1002;  // name under 3 characters or password under 4 digits
    static final int REG_MALFORMED = -1003;  // other characters, or longer than the form allows
    static final int NAME_MIN = 3, NAME_MAX = 15, PASSWORD_MIN = 4, PASSWORD_MAX = 10;
    static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1," + NAME_MAX + "}");
    static final Pattern PASSWORD = Pattern.compile("[0-9]{1," + PASSWORD_MAX + "}");

    static final int MAX_ROWS = 100;         // largest list getHighScore returns

    static final class User {
        String userId, nickname, password;   // nickname/password null until M7Register
        int playerId, deviceId;
    }

    static final class Score {
        String userId, name, team;           // name: the one sent with the score ("" = nickname)
        int score;
        long seq;                            // order of arrival; the earlier of equal scores ranks first
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Map<String, Score>> boards = new TreeMap<>();            // game -> user -> best
    final Map<Integer, Map<String, Integer>> ratings = new TreeMap<>();         // game -> user -> rating
    final Map<Integer, Map<String, Integer>> recommendations = new TreeMap<>(); // game -> user -> times
    int nextPlayerId = 1;
    long nextSeq = 1;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/StandInServer.java PORT");
            System.exit(2);
        }
        StandInServer state = new StandInServer();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", state::handle);
        server.start();
        System.out.println("stand-in community server on http://127.0.0.1:" + args[0] + "/");
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            if ("GET".equals(method)) {
                byte[] page;
                synchronized (this) {
                    page = listing().getBytes(StandardCharsets.UTF_8);
                }
                reply(ex, 200, "text/plain; charset=utf-8", page);
                return;
            }
            if (!"POST".equals(method)) {
                reply(ex, 405, "text/plain", "POST only\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The server decodes a chunked body itself, so both kinds arrive here as plain bytes.
            byte[] body = ex.getRequestBody().readAllBytes();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            String log;
            try {
                if (in.readInt() != MAGIC) {
                    throw new IllegalArgumentException("bad magic");
                }
                String userId = in.readUTF().trim();
                int deviceId = in.readInt();
                int gameId = in.readInt();
                String language = in.readUTF().trim();
                int requestType = in.readInt();
                String command = in.readUTF();
                out.writeLong(System.currentTimeMillis());
                out.writeInt(MAGIC);
                out.writeUTF(userId);
                out.writeInt(requestType);
                synchronized (this) {
                    log = command(command, userId, deviceId, gameId, in, out);
                }
                log = command + " user=" + userId + " device=" + deviceId + " game=" + gameId
                        + " lang=" + language + " -> " + log;
            } catch (EOFException | UTFDataFormatException | IllegalArgumentException e) {
                reply(ex, 400, "text/plain", ("bad request: " + e + "\n").getBytes(StandardCharsets.UTF_8));
                System.out.println("400 " + e + " (" + body.length + " bytes"
                        + (ex.getRequestHeaders().containsKey("Transfer-encoding") ? ", chunked)" : ")"));
                return;
            }
            out.flush();
            reply(ex, 200, "application/octet-stream", bytes.toByteArray());
            System.out.println(log + (ex.getRequestHeaders().containsKey("Transfer-encoding") ? " [chunked]" : ""));
        } catch (IOException e) {
            System.out.println("I/O error: " + e);
        }
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Runs one command, writes its payload, and returns a line for the log. */
    String command(String command, String userId, int deviceId, int gameId,
                   DataInputStream in, DataOutputStream out) throws IOException {
        switch (command) {
            case "LookupUserProp": {
                String property = in.readUTF();
                User u = users.get(userId);
                int result;
                String value = "";
                if (u == null || u.nickname == null) {
                    result = UNKNOWN_USER;
                } else if ("nickname".equals(property)) {
                    result = u.playerId;         // > 0
                    value = u.nickname;
                } else {
                    result = 0;                  // known user, no such property
                }
                out.writeInt(result);
                out.writeUTF(value);
                return result + " \"" + value + "\"";
            }
            case "M7Register": {
                String name = in.readUTF();
                String password = in.available() > 0 ? in.readUTF() : null;   // IPC sends none
                int result = checkRegistration(userId, name, password);
                if (result == 0) {
                    User u = user(userId, deviceId);
                    u.nickname = name;
                    if (password != null) {
                        u.password = password;
                    }
                    result = u.playerId;
                }
                out.writeInt(result);
                return result + " (name \"" + name + "\")";
            }
            case "M7RateGame": {
                int rating = in.readInt();
                int ok = 0;
                if (!userId.isEmpty() && rating >= 0) {
                    Map<String, Integer> game = ratings.computeIfAbsent(gameId, k -> new LinkedHashMap<>());
                    game.put(userId, rating);
                    user(userId, deviceId);
                    ok = game.size();            // ratings this game now has, >= 1
                }
                out.writeInt(ok);
                return ok + " (rating " + rating + ")";
            }
            case "M7RecommendGame": {
                if (userId.isEmpty()) {
                    out.writeInt(0);
                    return "0";
                }
                Map<String, Integer> game = recommendations.computeIfAbsent(gameId, k -> new LinkedHashMap<>());
                game.merge(userId, 1, Integer::sum);
                user(userId, deviceId);
                int total = game.values().stream().mapToInt(Integer::intValue).sum();
                // The list: every game this user has recommended so far (the client reads and drops it).
                List<String> games = new ArrayList<>();
                recommendations.forEach((g, m) -> { if (m.containsKey(userId)) games.add(String.valueOf(g)); });
                out.writeInt(total);
                out.writeInt(games.size());
                for (String g : games) {
                    out.writeUTF(g);
                }
                return total + " " + games;
            }
            case "addHighScore": {
                int points = in.readInt();
                String name = in.readUTF().trim();
                String team = in.readUTF();
                User u = users.get(userId);
                if (points < 0 || (name.isEmpty() && (u == null || u.nickname == null))) {
                    out.writeInt(-1);
                    out.writeUTF("");
                    return "-1 (points " + points + ", no name)";
                }
                Map<String, Score> board = boards.computeIfAbsent(gameId, k -> new LinkedHashMap<>());
                Score best = board.get(userId);
                boolean improved = best == null || points > best.score;
                if (improved) {
                    best = new Score();
                    best.userId = userId;
                    best.score = points;
                    best.seq = nextSeq++;
                    best.name = name;
                    best.team = team;
                    board.put(userId, best);
                }
                user(userId, deviceId);
                List<Score> ranked = ranked(gameId);
                int rank = ranked.indexOf(best) + 1;
                String message = improved
                        ? "New best score " + points + ". Rank " + rank + " of " + ranked.size() + "."
                        : "Score " + points + ". Your best " + best.score + " is rank " + rank
                          + " of " + ranked.size() + ".";
                out.writeInt(rank);
                out.writeUTF(message);
                return rank + " \"" + message + "\"";
            }
            case "getHighScore": {
                int start = in.readInt();        // 0.. = from that row of the board, -1 = from the user's row
                int count = in.readInt();
                String name = in.readUTF().trim();
                if (start < -1 || count < 0) {
                    out.writeInt(-1);
                    return "-1 (start " + start + ", count " + count + ")";
                }
                List<Score> ranked = ranked(gameId);
                int own = -1;                    // the user's row on the board
                for (int i = 0; i < ranked.size() && own < 0; i++) {
                    Score s = ranked.get(i);
                    if (name.isEmpty() ? s.userId.equals(userId) : displayName(s).equalsIgnoreCase(name)) {
                        own = i;
                    }
                }
                int from = start == -1 ? (own < 0 ? ranked.size() : own) : start;
                int to = Math.min(ranked.size(), from + Math.min(count, MAX_ROWS));
                List<Score> rows = from < to ? ranked.subList(from, to) : List.of();
                out.writeInt(ranked.size());     // status: entries on the board, >= 0
                out.writeUTF("game " + gameId);  // board name
                out.writeInt(gameId);            // board id
                out.writeInt(own >= from && own < to ? own - from : -1);  // user's row in this list
                out.writeInt(own + 1 > 0 ? own + 1 : -1);                 // user's rank, 1-based
                out.writeInt(rows.size());
                StringBuilder log = new StringBuilder();
                for (Score s : rows) {
                    User u = users.get(s.userId);
                    out.writeInt(u != null ? u.playerId : 0);
                    out.writeUTF(displayName(s));
                    out.writeInt(s.score);
                    out.writeUTF(s.team == null ? "" : s.team);
                    log.append(' ').append(displayName(s)).append('=').append(s.score);
                }
                return ranked.size() + " own row " + (own >= from && own < to ? own - from : -1)
                        + " rank " + (own + 1 > 0 ? own + 1 : -1) + " rows" + log;
            }
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /** 0 when the registration may go ahead, else one of the REG_ codes (-1 without a user id). */
    int checkRegistration(String userId, String name, String password) {
        if (userId.isEmpty()) {
            return -1;
        }
        if (name.isEmpty() || (password != null && password.isEmpty())) {
            return REG_EMPTY;
        }
        if (!NAME.matcher(name).matches() || (password != null && !PASSWORD.matcher(password).matches())) {
            return REG_MALFORMED;
        }
        if (name.length() < NAME_MIN || (password != null && password.length() < PASSWORD_MIN)) {
            return REG_TOO_SHORT;
        }
        if (name.equalsIgnoreCase("guest")) {
            return REG_TAKEN;                    // the client's own name for guest mode
        }
        for (User u : users.values()) {
            if (!u.userId.equals(userId) && name.equalsIgnoreCase(u.nickname)) {
                return REG_TAKEN;
            }
        }
        return 0;
    }

    User user(String userId, int deviceId) {
        User u = users.computeIfAbsent(userId, id -> {
            User n = new User();
            n.userId = id;
            n.playerId = nextPlayerId++;
            return n;
        });
        u.deviceId = deviceId;
        return u;
    }

    /** The name shown for a score: the one sent with it, else the user's current nickname. */
    String displayName(Score s) {
        if (s.name != null && !s.name.isEmpty()) {
            return s.name;
        }
        User u = users.get(s.userId);
        return u != null && u.nickname != null ? u.nickname : s.userId;
    }

    List<Score> ranked(int gameId) {
        List<Score> list = new ArrayList<>(boards.getOrDefault(gameId, Map.of()).values());
        list.sort(Comparator.comparingInt((Score s) -> -s.score).thenComparingLong(s -> s.seq));
        return list;
    }

    /** The GET page: users, boards, ratings and recommendations in plain text. */
    String listing() {
        StringBuilder b = new StringBuilder("Stand-in community server\n\nUsers:\n");
        users.values().forEach(u -> b.append("  #").append(u.playerId).append(' ').append(u.userId)
                .append(" nickname=").append(u.nickname).append('\n'));
        boards.keySet().forEach(g -> {
            b.append("\nHigh scores, game ").append(g).append(":\n");
            List<Score> ranked = ranked(g);
            for (int i = 0; i < ranked.size(); i++) {
                b.append("  ").append(i + 1).append(". ").append(displayName(ranked.get(i)))
                        .append(' ').append(ranked.get(i).score).append('\n');
            }
        });
        ratings.forEach((g, m) -> b.append("\nRatings, game ").append(g).append(": ").append(m).append('\n'));
        recommendations.forEach((g, m) -> b.append("\nRecommendations, game ").append(g).append(": ").append(m).append('\n'));
        return b.toString();
    }
}
