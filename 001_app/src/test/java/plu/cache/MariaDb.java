package plu.cache;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A MariaDB server (Debian's mariadbd) run for a test: a fresh data folder, loopback only, a free
 * port, no grant tables (any user gets in). Stopped by close().
 */
class MariaDb implements AutoCloseable {
    static final String SERVER = "/usr/sbin/mariadbd";

    final String host = InetAddress.getLoopbackAddress().getHostAddress();
    final int port;
    private final File dir;
    private final Process process;

    MariaDb() throws Exception {
        if (!new File(SERVER).canExecute()) {
            throw new IllegalStateException(SERVER + " missing: install Debian's mariadb-server-core");
        }
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        dir = Files.createTempDirectory("mariadb").toFile();
        File data = new File(dir, "data");
        data.mkdirs();
        process = new ProcessBuilder(SERVER, "--no-defaults", "--datadir=" + data, "--user=root",
                "--skip-grant-tables", "--skip-log-bin", "--bind-address=" + host, "--port=" + port,
                "--socket=" + new File(dir, "sock"), "--pid-file=" + new File(dir, "pid"),
                "--innodb-buffer-pool-size=16M", "--character-set-server=utf8mb4",
                "--collation-server=utf8mb4_general_ci")
                .redirectErrorStream(true)
                .redirectOutput(new File(dir, "server.log"))
                .start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Connection ignored = connect("")) {
                return;
            } catch (SQLException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    close();
                    throw new IOException("mariadbd did not start: "
                            + new String(Files.readAllBytes(new File(dir, "server.log").toPath())), e);
                }
                Thread.sleep(100);
            }
        }
    }

    Connection connect(String db) throws SQLException {
        Properties props = new Properties();
        props.put("user", "root");
        props.put("useSSL", "false");
        props.put("characterEncoding", "UTF-8");
        return DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + db, props);
    }

    @Override
    public void close() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
        deleteTree(dir);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
