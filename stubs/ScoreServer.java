import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server (not the real service): a small HTTP server on this
 * machine that answers LeaderboardController's requests to "services/hybrid/ACTION" (createAccount,
 * login, reportStats, getLeaderBoard) in the binary form that its run() writes and reads. Accounts
 * and reported scores live in memory. A new account's password, which the real service sends by
 * SMS, is printed on the console. Start: "java ScoreServer [port]" (8765 by default).
 */
public class ScoreServer {

    /** Reply codes: 0 done; the others come with a message. */
    static final int OK = 0, NAME_TAKEN = 1, WRONG_LOGIN = 2, BAD_TOKEN = 100;

    static final Pattern BEST = Pattern.compile("\"T-(\\d+)-C-(\\d+)\":\\[(-?\\d+)\\]");

    static class Account {
        String name, phone, password;
        int games, total;
        // best value of each level's columns, by level
        Map<Integer, int[]> best = new HashMap<Integer, int[]>();
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Random random = new Random();
    private final HttpServer server;

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/hybrid/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ScoreServer s = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        s.start();
        System.out.println("score server stand-in on http://localhost:" + s.port() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // protocol, device and MIDlet version come first in every request
        in.readUTF();
        in.readUTF();
        in.readUTF();
        synchronized (this) {
            if (action.equals("createAccount")) {
                createAccount(in, out);
            } else if (action.equals("login")) {
                login(in, out);
            } else if (action.equals("reportStats")) {
                reportStats(in, out);
            } else if (action.equals("getLeaderBoard")) {
                leaderBoard(in, out);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        byte[] reply = bytes.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream body = exchange.getResponseBody();
        body.write(reply);
        body.close();
    }

    private void createAccount(DataInputStream in, DataOutputStream out) throws IOException {
        Account a = new Account();
        a.name = in.readUTF();
        a.phone = in.readUTF();
        if (a.name.length() == 0 || accounts.containsKey(a.name)) {
            out.writeInt(NAME_TAKEN);
            out.writeUTF("The name " + a.name + " is taken.");
            return;
        }
        a.password = String.valueOf(1000 + random.nextInt(9000));
        accounts.put(a.name, a);
        System.out.println("SMS to " + a.phone + ": your password for " + a.name + " is " + a.password);
        out.writeInt(OK);
    }

    private void login(DataInputStream in, DataOutputStream out) throws IOException {
        Account a = accounts.get(in.readUTF());
        String password = in.readUTF();
        if (a == null || !a.password.equals(password)) {
            out.writeInt(WRONG_LOGIN);
            out.writeUTF("Wrong user name or password.");
            return;
        }
        String token = Long.toHexString(random.nextLong());
        tokens.put(token, a);
        out.writeInt(OK);
        out.writeUTF(token);
    }

    private Account account(DataInputStream in, DataOutputStream out) throws IOException {
        Account a = tokens.get(in.readUTF());
        if (a == null) {
            out.writeInt(BAD_TOKEN);
            out.writeUTF("Unknown account: log in again.");
        }
        return a;
    }

    private void reportStats(DataInputStream in, DataOutputStream out) throws IOException {
        Account a = account(in, out);
        if (a == null) {
            return;
        }
        in.readInt();
        a.games += in.readInt();
        a.total += in.readInt();
        Matcher m = BEST.matcher(in.readUTF());
        while (m.find()) {
            int level = Integer.parseInt(m.group(1));
            int column = Integer.parseInt(m.group(2));
            int[] best = a.best.get(level);
            if (best == null) {
                best = new int[column + 1];
            } else if (best.length <= column) {
                best = java.util.Arrays.copyOf(best, column + 1);
            }
            best[column] = Math.max(best[column], Integer.parseInt(m.group(3)));
            a.best.put(level, best);
        }
        out.writeInt(OK);
    }

    private void leaderBoard(DataInputStream in, DataOutputStream out) throws IOException {
        Account me = account(in, out);
        if (me == null) {
            return;
        }
        int rows = in.readInt();
        in.readInt();
        int first = in.readInt();
        int last = in.readInt();
        List<Account> byTotal = ranking(-1);
        out.writeInt(OK);
        out.writeUTF(accounts.size() + " players, " + tokens.size() + " logins.");
        out.writeInt(byTotal.indexOf(me) + 1);
        out.writeInt(accounts.size());
        out.writeInt(first);
        out.writeInt(last);
        for (int level = first; level <= last; level++) {
            table(out, ranking(level), me, rows, level);
        }
        table(out, byTotal, me, rows, -1);
        out.writeBoolean(false);
    }

    /** Accounts by their best in the level's first column, or by their total for level -1. */
    private List<Account> ranking(int level) {
        List<Account> list = new ArrayList<Account>();
        for (Account a : accounts.values()) {
            if (level < 0 || a.best.containsKey(level)) {
                list.add(a);
            }
        }
        list.sort((a, b) -> level < 0 ? b.total - a.total : b.best.get(level)[0] - a.best.get(level)[0]);
        return list;
    }

    /** A table: rows of rank, name and values, after its size and its footer (entries, my place). */
    private void table(DataOutputStream out, List<Account> ranked, Account me, int rows, int level) throws IOException {
        int count = Math.min(rows, ranked.size());
        int columns = level < 0 ? 3 : 2 + (count > 0 ? ranked.get(0).best.get(level).length : 0);
        out.writeBoolean(true);
        out.writeInt(count);
        out.writeInt(columns);
        out.writeInt(ranked.size());
        out.writeInt(ranked.indexOf(me) + 1);
        for (int r = 0; r < count; r++) {
            Account a = ranked.get(r);
            out.writeUTF(String.valueOf(r + 1));
            out.writeUTF(a.name);
            if (level < 0) {
                out.writeUTF(String.valueOf(a.total));
            } else {
                int[] best = a.best.get(level);
                for (int c = 2; c < columns; c++) {
                    out.writeUTF(c - 2 < best.length ? String.valueOf(best[c - 2]) : "-");
                }
            }
        }
    }
}
