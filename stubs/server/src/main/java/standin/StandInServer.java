/*
 * Stand-in for the program's server (the machine that holds users, companies, company cards,
 * remote download terminals and driver cards, and relays the program's commands to the terminals).
 * It speaks the program's wire protocol on TCP and serves the program's web calls on HTTP, with
 * every answer computed from the configuration file it is given and from the requests it gets.
 * Start: java -cp stubs/server/target/classes standin.StandInServer <config.properties>
 * Console (stdin): online <id> | offline <id> | event <id> <hex> | button <id> 1|2 |
 *                  version <VERSION> <BUILD> | sessions | terminals | quit
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    /** A user of the program, as the login frame names it. */
    static final class User {
        String name, password;
        boolean active = true;
        int mode, id, company;
    }

    static final class Company {
        int id, parent, tachoDays = 90, cardDays = 28;
        String name;
    }

    static final class CompanyCard {
        int company, memberState;
        byte[] serial = new byte[8];
        String number = "", authority = "", companyName = "", address = "", language = "en";
        long issue, validityBegin, expiry;
    }

    static final class DriverCard {
        String number, surname = "", firstName = "", lastTerminal = "";
        int company, nation;
        long lastDownload, expiry;
        boolean displayError;
        Path file;
    }

    final Properties cfg = new Properties();
    final Path baseDir;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, Company> companies = new LinkedHashMap<>();
    final List<CompanyCard> companyCards = new CopyOnWriteArrayList<>();
    final List<DriverCard> driverCards = new CopyOnWriteArrayList<>();
    final Map<String, SimTerminal> terminals = new LinkedHashMap<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-timer");
        t.setDaemon(true);
        return t;
    });
    int serverVersion;
    long downloadDelay;
    private ServerSocket tcp, tls;
    private WebServer web;
    private volatile boolean running = true;

    private StandInServer(Reader config, Path baseDir) throws IOException {
        this.baseDir = baseDir;
        cfg.load(config);
        load();
    }

    /** Starts a server from a properties file; relative paths in it are resolved against its folder. */
    public static StandInServer start(Path configFile) throws IOException {
        try (Reader r = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            return new StandInServer(r, configFile.toAbsolutePath().getParent()).open();
        }
    }

    /** Starts a server from properties given in code (tests); relative paths resolve against baseDir. */
    public static StandInServer start(Properties config, Path baseDir) throws IOException {
        java.io.StringWriter w = new java.io.StringWriter();
        config.store(w, null);
        return new StandInServer(new java.io.StringReader(w.toString()), baseDir).open();
    }

    public int port() {
        return tcp.getLocalPort();
    }

    public int httpPort() {
        return web.port();
    }

    /** Folder where the web API upload stores received files. */
    public Path uploadDir() {
        return web.uploadDir();
    }

    public void stop() {
        running = false;
        try {
            tcp.close();
            if (tls != null) {
                tls.close();
            }
        } catch (IOException e) {
            log("close: " + e);
        }
        for (Session s : sessions) {
            s.close();
        }
        web.stop();
        timer.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(Paths.get(args.length > 0 ? args[0] : "stubs/server/example/standin.properties"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            if (line.trim().equals("quit")) {
                s.stop();
                return;
            }
            s.command(line);
        }
        // no console (started in the background): serve until the process is ended
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            s.stop();
        }
    }

    // ---------------------------------------------------------------- configuration

    private void load() {
        serverVersion = Integer.parseInt(get("server.version", "3"));
        downloadDelay = Long.parseLong(get("download.delay", "1000"));
        for (String key : names("user.")) {
            User u = new User();
            u.name = get("user." + key + ".name", key);
            u.password = get("user." + key + ".password", "");
            u.active = Boolean.parseBoolean(get("user." + key + ".active", "true"));
            u.mode = Integer.parseInt(get("user." + key + ".mode", "0"));
            u.id = Integer.parseInt(get("user." + key + ".id", "1"));
            u.company = Integer.parseInt(get("user." + key + ".company", "0"));
            users.put(u.name, u);
        }
        for (String key : names("company.")) {
            Company c = new Company();
            c.id = Integer.parseInt(key);
            c.name = get("company." + key + ".name", "Company " + key);
            c.parent = Integer.parseInt(get("company." + key + ".parent", "0"));
            c.tachoDays = Integer.parseInt(get("company." + key + ".tachoDays", "90"));
            c.cardDays = Integer.parseInt(get("company." + key + ".cardDays", "28"));
            companies.put(c.id, c);
        }
        for (String key : names("companycard.")) {
            String p = "companycard." + key + ".";
            CompanyCard c = new CompanyCard();
            c.company = Integer.parseInt(get(p + "company", "0"));
            c.serial = fixed(hex(get(p + "serial", "")), 8);
            c.number = get(p + "number", "");
            c.issue = time(get(p + "issue", "0"));
            c.validityBegin = time(get(p + "validityBegin", "0"));
            c.expiry = time(get(p + "expiry", "0"));
            c.memberState = Integer.parseInt(get(p + "memberState", "0"));
            c.authority = get(p + "authority", "");
            c.companyName = get(p + "companyName", companies.containsKey(c.company) ? companies.get(c.company).name : "");
            c.address = get(p + "address", "");
            c.language = get(p + "language", "en");
            companyCards.add(c);
        }
        for (String key : names("driver.")) {
            String p = "driver." + key + ".";
            DriverCard d = new DriverCard();
            d.number = get(p + "number", key);
            d.company = Integer.parseInt(get(p + "company", "0"));
            d.surname = get(p + "surname", "");
            d.firstName = get(p + "firstName", "");
            d.nation = Integer.parseInt(get(p + "nation", "0"));
            d.lastDownload = time(get(p + "lastDownload", "0"));
            d.expiry = time(get(p + "expiry", "0"));
            d.lastTerminal = get(p + "lastTerminal", "");
            d.displayError = Boolean.parseBoolean(get(p + "displayError", "false"));
            String f = get(p + "file", "");
            d.file = f.isEmpty() ? null : baseDir.resolve(f);
            driverCards.add(d);
        }
        for (String key : names("terminal.")) {
            SimTerminal t = new SimTerminal(this, "terminal." + key + ".");
            terminals.put(t.id, t);
        }
    }

    String get(String key, String def) {
        String v = cfg.getProperty(key);
        return v == null ? def : v.trim();
    }

    /** The distinct second parts of the keys that start with the prefix, in sorted order. */
    List<String> names(String prefix) {
        TreeSet<String> set = new TreeSet<>((a, b) -> {
            boolean na = a.matches("\\d+"), nb = b.matches("\\d+");
            return na && nb ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);
        });
        for (String k : cfg.stringPropertyNames()) {
            if (k.startsWith(prefix) && k.indexOf('.', prefix.length()) > 0) {
                set.add(k.substring(prefix.length(), k.indexOf('.', prefix.length())));
            }
        }
        return new ArrayList<>(set);
    }

    /** Seconds since 1970 from "0", "now", "-3d", "-5h", "-10m", "2024-05-01", "2024-05-01 12:30" or seconds. */
    static long time(String v) {
        long now = System.currentTimeMillis() / 1000;
        if (v.isEmpty() || v.equals("0")) {
            return 0;
        }
        if (v.equals("now")) {
            return now;
        }
        if (v.matches("[+-]\\d+[dhm]")) {
            long n = Long.parseLong(v.substring(0, v.length() - 1).replace("+", ""));
            char u = v.charAt(v.length() - 1);
            return now + n * (u == 'd' ? 86400 : u == 'h' ? 3600 : 60);
        }
        if (v.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return LocalDate.parse(v).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        }
        if (v.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
            return LocalDateTime.parse(v, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")).toEpochSecond(ZoneOffset.UTC);
        }
        return Long.parseLong(v);
    }

    static byte[] hex(String s) {
        s = s.replaceAll("[^0-9A-Fa-f]", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len && i < b.length; i++) {
            sb.append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }

    static byte[] fixed(byte[] b, int len) {
        byte[] r = new byte[len];
        System.arraycopy(b, 0, r, 0, Math.min(len, b.length));
        return r;
    }

    /** The text as a fixed-size field padded with the given byte. */
    static byte[] fixed(String s, int len, int pad) {
        byte[] r = new byte[len];
        java.util.Arrays.fill(r, (byte) pad);
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, r, 0, Math.min(len, b.length));
        return r;
    }

    // ---------------------------------------------------------------- what a user sees

    /** The user's company first, then its descendants, each parent before its children. */
    List<Company> companiesOf(User u) {
        List<Company> list = new ArrayList<>();
        Company root = companies.get(u.company);
        if (root == null) {
            return list;
        }
        list.add(root);
        for (int i = 0; i < list.size(); i++) {
            for (Company c : companies.values()) {
                if (c.parent == list.get(i).id && !list.contains(c)) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    boolean sees(User u, int companyId) {
        for (Company c : companiesOf(u)) {
            if (c.id == companyId) {
                return true;
            }
        }
        return false;
    }

    DriverCard driver(String number) {
        for (DriverCard d : driverCards) {
            if (d.number.trim().equals(number.trim())) {
                return d;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- listening

    private StandInServer open() throws IOException {
        InetAddress bind = InetAddress.getByName(get("bind", "127.0.0.1"));
        tcp = new ServerSocket(Integer.parseInt(get("tcp.port", "4040")), 50, bind);
        accept(tcp, "tcp");
        String ks = get("tls.keystore", "");
        if (!ks.isEmpty()) {
            try {
                char[] pw = get("tls.password", "").toCharArray();
                KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                try (FileInputStream in = new FileInputStream(baseDir.resolve(ks).toFile())) {
                    store.load(in, pw);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, pw);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                tls = ctx.getServerSocketFactory().createServerSocket(Integer.parseInt(get("tls.port", "4044")), 50, bind);
                accept(tls, "tls");
            } catch (Exception e) {
                throw new IOException("TLS key store " + ks + ": " + e, e);
            }
        }
        web = new WebServer(this, bind, Integer.parseInt(get("http.port", "8080")),
                baseDir.resolve(get("upload.dir", "uploads")), baseDir.resolve(get("update.dir", "update")));
        log("listening: tcp " + tcp.getLocalPort() + (tls != null ? ", tls " + tls.getLocalPort() : "") + ", http " + web.port());
        return this;
    }

    private void accept(ServerSocket ss, String name) {
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = ss.accept();
                    Session session = new Session(this, s);
                    sessions.add(session);
                    Thread st = new Thread(session, "standin-session " + s.getPort());
                    st.setDaemon(true);
                    st.start();
                } catch (IOException e) {
                    if (running) {
                        log(name + " accept: " + e);
                    }
                }
            }
        }, "standin-accept-" + name);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- console and pushes

    /** Runs one console line; the same commands can be given as "script.N=<seconds> <command>" in the configuration. */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+", 3);
        String out;
        SimTerminal t = w.length > 1 ? terminals.get(w[1]) : null;
        switch (w[0]) {
            case "online":
                if (t == null) {
                    out = "unknown terminal";
                    break;
                }
                t.state = 1;
                out = "pushed 12 to " + pushToMain(t, 0x12, t.onlineRecord());
                break;
            case "offline":
                if (t == null) {
                    out = "unknown terminal";
                    break;
                }
                t.state = 0;
                out = "pushed 13 to " + pushToMain(t, 0x13, fixed(t.id, 17, 0));
                break;
            case "event":
                if (t == null || w.length < 3) {
                    out = "usage: event <terminal id> <hex bytes>";
                    break;
                }
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.writeBytes(fixed(t.id, 17, 0));
                b.writeBytes(hex(w[2]));
                out = "pushed B0 to " + pushToMain(t, 0xB0, b.toByteArray());
                break;
            case "button":
                // a driver presses the terminal's download button: 1 = cards, 2 = all; the terminal
                // tells the server (B0 01/02) and, for front download, downloads from its vehicle unit
                if (t == null || w.length < 3 || !w[2].matches("[12]")) {
                    out = "usage: button <terminal id> 1|2";
                    break;
                }
                out = "pushed B0 0" + w[2] + " to " + pushToMain(t, 0xB0, SimTerminal.concat(fixed(t.id, 17, 0), new byte[]{(byte) Integer.parseInt(w[2])}));
                if (t.front) {
                    t.button(w[2].equals("1") ? SimTerminal.CARD1 | SimTerminal.CARD2 : SimTerminal.TACHO | SimTerminal.CARD1 | SimTerminal.CARD2);
                }
                break;
            case "version":
                out = web.writeVersion(w.length > 1 ? w[1] : "1.0", w.length > 2 ? w[2] : "0");
                break;
            case "sessions":
                StringBuilder sb = new StringBuilder();
                for (Session s : sessions) {
                    sb.append(s).append('\n');
                }
                out = sb.toString();
                break;
            case "terminals":
                StringBuilder tb = new StringBuilder();
                for (SimTerminal st : terminals.values()) {
                    tb.append(st).append('\n');
                }
                out = tb.toString();
                break;
            case "":
                out = "";
                break;
            default:
                out = "commands: online <id> | offline <id> | event <id> <hex> | button <id> 1|2 | version <VERSION> <BUILD> | sessions | terminals | quit";
        }
        log("> " + line + ": " + out);
        return out;
    }

    /** Sends a server push to every logged-in main connection whose user sees the terminal's company. */
    int pushToMain(SimTerminal t, int param, byte[] payload) {
        int n = 0;
        for (Session s : sessions) {
            if (s.isMain() && sees(s.user(), t.company)) {
                s.send(1, 2, param, 0, payload);
                n++;
            }
        }
        return n;
    }

    /** Runs the configured "script.N=<seconds> <command>" lines after a main connection logged in. */
    void loggedIn(Session s) {
        if (!s.isMain()) {
            return;
        }
        List<String> keys = new ArrayList<>();
        for (String k : cfg.stringPropertyNames()) {
            if (k.startsWith("script.")) {
                keys.add(k);
            }
        }
        Collections.sort(keys);
        for (String k : keys) {
            String[] v = get(k, "").split("\\s+", 2);
            if (v.length == 2) {
                timer.schedule(() -> command(v[1]), Long.parseLong(v[0]), TimeUnit.SECONDS);
            }
        }
    }

    static void log(String s) {
        System.out.println(java.time.LocalTime.now().withNano(0) + " standin: " + s);
    }
}
