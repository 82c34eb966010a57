import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online high-score, user-property, content and billing service, which
 * the unity package reaches by HTTP POST at the JAD's UNITYENTRYPOINT. It speaks the protocol as
 * unity.CoreServices and unity.ClientServices write and read it, over loopback, and keeps
 * everything in memory.
 * <p>
 * Ranking rule of this stand-in: one entry per user and board, the newest post replacing the
 * older one; the ladder (board "") ranks the highest score first, every other board (a track)
 * the lowest time first; equal values keep the order they were posted in. An entry is shown
 * under its poster's "nickname" property, else under the user id. No post is refused.
 * <p>
 * Content is the files of the folder given at start, a file's name being its id. An optional
 * NAME.properties beside a file gives its title, description, version and cost, and its other
 * keys become the item's properties. Billing is not rebuilt: every purchase is answered unpaid.
 * <p>
 * Start: mvn test-compile exec:java@server (the pom gives port and folder), or java
 * HighScoreServer PORT CONTENT_FOLDER (port 0 picks a free one).
 */
public final class HighScoreServer {

    /** Per board, the entries in rank order: each is {user, score, extra data}. */
    final Map<String, List<Object[]>> boards = new HashMap<>();
    /** Per user, the properties set with SetUserProp. */
    final Map<String, Map<String, String>> userProps = new HashMap<>();
    final File content;
    final HttpServer http;

    public static void main(String[] args) throws IOException {
        HighScoreServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("high-score server stand-in on http://localhost:" + server.port() + "/");
    }

    static HighScoreServer start(int port, File content) throws IOException {
        return new HighScoreServer(port, content);
    }

    private HighScoreServer(int port, File content) throws IOException {
        this.content = content;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    /**
     * Reads the request header (release, user, device, game, language, request type) and the
     * request name, and answers HTTP 200 with the header makeRequest reads past (status, message,
     * data length) before the request's own part.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        boolean known;
        try {
            in.readInt();
            String user = in.readUTF();
            in.readInt();
            in.readInt();
            in.readUTF();
            in.readInt();
            known = answer(in.readUTF(), user, in, out);
        } catch (IOException e) {
            known = false;
        }
        if (!known) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(reply);
        header.writeInt(0);
        header.writeUTF("OK");
        header.writeInt(body.size());
        body.writeTo(reply);
        exchange.sendResponseHeaders(200, reply.size());
        try (OutputStream response = exchange.getResponseBody()) {
            reply.writeTo(response);
        }
    }

    /** Writes the answer to one request; false for a request this service does not know. */
    private boolean answer(String request, String user, DataInputStream in, DataOutputStream out) throws IOException {
        if (request.equals("addHighScore")) {
            int score = in.readInt();
            String board = in.readUTF();
            String extra = in.readUTF();
            int rank = post(user, board, score, extra);
            out.writeInt(rank);
            out.writeUTF("Rank " + rank + " on " + (board.length() == 0 ? "the ladder" : board));
        } else if (request.equals("getHighScore")) {
            view(user, in.readInt(), in.readInt(), in.readUTF(), out);
        } else if (request.equals("LookupUserProp")) {
            String value = props(user).get(in.readUTF());
            out.writeInt(value == null ? -1 : 0);
            out.writeUTF(value == null ? "" : value);
        } else if (request.equals("SetUserProp")) {
            props(user).put(in.readUTF(), in.readUTF());
            out.writeInt(0);
        } else if (request.equals("ContentService")) {
            content(in.readInt(), in.readUTF(), in.readInt(), in.readInt(), in.readUTF(), out);
        } else if (request.equals("PurchaseItem")) {
            in.readUTF();
            out.writeInt(-1);
            out.writeUTF("Not paid: billing is not available");
        } else if (request.equals("ConfirmPurchase")) {
            in.readInt();
            in.readInt();
            out.writeInt(-1);
        } else {
            return false;
        }
        return true;
    }

    /** Files the user's entry on the board, replacing an older one; returns its rank from 1. */
    synchronized int post(String user, String board, int score, String extra) {
        List<Object[]> entries = boards.computeIfAbsent(board, b -> new ArrayList<>());
        entries.removeIf(e -> e[0].equals(user));
        boolean ladder = board.length() == 0;
        int at = 0;
        while (at < entries.size() && (ladder ? (Integer) entries.get(at)[1] >= score : (Integer) entries.get(at)[1] <= score)) {
            at++;
        }
        entries.add(at, new Object[] {user, score, extra});
        return at + 1;
    }

    /**
     * The view HighScoreView reads: description, number of entries, the caller's rank (0 when
     * absent), the index of the caller's entry in this view (-1 when not in it), then the entries.
     * A from of -1 starts one above the caller's entry, or at the top when the caller has none.
     */
    private void view(String user, int from, int range, String board, DataOutputStream out) throws IOException {
        List<Object[]> entries = boards.getOrDefault(board, new ArrayList<>());
        int own = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i)[0].equals(user)) {
                own = i;
            }
        }
        if (from == -1) {
            from = Math.max(own - 1, 0);
        }
        int to = Math.min(entries.size(), from + range);
        out.writeInt(0);
        out.writeUTF(board.length() == 0 ? "Ladder" : board);
        out.writeInt(entries.size());
        out.writeInt(own + 1);
        out.writeInt(own >= from && own < to ? own - from : -1);
        out.writeInt(Math.max(to - from, 0));
        for (int i = from; i < to; i++) {
            Object[] e = entries.get(i);
            out.writeInt(i + 1);
            out.writeUTF(name((String) e[0]));
            out.writeInt((Integer) e[1]);
            out.writeUTF((String) e[2]);
        }
    }

    private Map<String, String> props(String user) {
        return userProps.computeIfAbsent(user, u -> new HashMap<>());
    }

    private String name(String user) {
        return props(user).getOrDefault("nickname", user);
    }

    /** Mode 2 lists the items whose id contains the filter, mode 1 sends one item and its bytes. */
    private void content(int mode, String id, int from, int range, String filter, DataOutputStream out) throws IOException {
        String[] ids = content.list((dir, n) -> !n.endsWith(".properties") && n.contains(filter));
        ids = ids == null ? new String[0] : ids;
        Arrays.sort(ids);
        if (mode == 2) {
            int to = Math.min(ids.length, from + range);
            out.writeInt(0);
            out.writeInt(ids.length);
            out.writeInt(Math.max(to - from, 0));
            for (int i = from; i < to; i++) {
                Properties p = about(ids[i]);
                out.writeUTF(ids[i]);
                out.writeUTF(p.getProperty("title"));
                out.writeUTF(p.getProperty("description"));
                out.writeInt(Integer.parseInt(p.getProperty("version")));
                out.writeLong(new File(content, ids[i]).lastModified());
                out.writeUTF(p.getProperty("cost"));
                out.writeInt((int) new File(content, ids[i]).length());
            }
        } else if (mode == 1) {
            out.writeInt(0);
            if (!Arrays.asList(ids).contains(id)) {
                out.writeInt(-1);
                return;
            }
            Properties p = about(id);
            out.writeInt(0);
            out.writeUTF(id);
            out.writeUTF((String) p.remove("title"));
            out.writeUTF((String) p.remove("description"));
            out.writeInt(Integer.parseInt((String) p.remove("version")));
            out.writeLong(new File(content, id).lastModified());
            p.remove("cost");
            out.writeInt(p.size());
            for (String key : p.stringPropertyNames()) {
                out.writeUTF(key);
                out.writeUTF(p.getProperty(key));
            }
            byte[] data = Files.readAllBytes(new File(content, id).toPath());
            out.writeInt(data.length);
            out.write(data);
        } else {
            out.writeInt(-1);
        }
    }

    /** The item's NAME.properties, with title, description, version and cost always set. */
    private Properties about(String id) throws IOException {
        Properties p = new Properties();
        File file = new File(content, id + ".properties");
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                p.load(in);
            }
        }
        p.putIfAbsent("title", id);
        p.putIfAbsent("description", "");
        p.putIfAbsent("version", "1");
        p.putIfAbsent("cost", "0");
        return p;
    }
}
