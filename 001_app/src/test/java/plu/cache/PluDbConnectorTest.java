package plu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import app.dorsazo.client.HistoryStore;
import app.download.TaskFactory;

import dbquery.DataCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * C7: PLU rows read over JDBC from a MariaDB server (the local POS database) and handed to the
 * callback as JSON.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluDbConnectorTest {
    private static MariaDb db;

    private static class Rows implements DataCallback {
        final List<Object[]> pages = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();

        @Override
        public void onCategoryData(JSONArray data, String category, int page) {
            pages.add(new Object[]{data, category, page});
        }

        @Override
        public void onPageData(JSONArray data) {
            pages.add(new Object[]{data});
        }

        @Override
        public void onError(Exception error) {
            errors.add(error);
        }

        JSONArray last() {
            return (JSONArray) pages.get(pages.size() - 1)[0];
        }
    }

    @BeforeClass
    public static void startDb() throws Exception {
        db = new MariaDb();
        try (Connection c = db.connect(""); Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE mposinfo");
            s.execute("USE mposinfo");
            s.execute("CREATE TABLE pluscreen (PLUNO INT, PLUCATNO VARCHAR(8), PLUNAME VARCHAR(64),"
                    + " PLUOPRICE DECIMAL(8,2), PLUPRICE DECIMAL(8,2), PLUUNIT VARCHAR(8), PLUSEQ INT, PLUTYPE INT)");
            s.execute("CREATE TABLE plu (PLUNO INT, CATNO VARCHAR(8), PLUNAME VARCHAR(64), PLUPRICE DECIMAL(8,2), CATGRP VARCHAR(3))");
            s.execute("CREATE TABLE p_time (plu_id INT, plu_price DECIMAL(8,2))");
            s.execute("CREATE TABLE trandetail (PLUNO INT, SYSDATE DATETIME)");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO pluscreen VALUES (?,?,?,?,?,?,?,?)")) {
                addScreenRow(p, 1, "01", "Latte（大）", 15.0, 12.5, "cup", null, 1);
                addScreenRow(p, 2, "01", "Mocha (hot)", null, 14.0, "cup", 3, 1);
                addScreenRow(p, 3, "02", "Bagel", 6.0, 5.0, "pc", 1, 2);
                addScreenRow(p, 4, "03", "Gift card", 100.0, 100.0, "pc", 2, 3);
                p.executeBatch();
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO plu VALUES (?,?,?,?,?)")) {
                for (int i = 1; i <= 20; i++) {
                    p.setInt(1, i);
                    p.setString(2, "01");
                    p.setString(3, String.format("item-%02d", i));
                    p.setDouble(4, i);
                    p.setString(5, i % 2 == 0 ? "002" : "000");
                    p.addBatch();
                }
                p.executeBatch();
            }
        }
    }

    private static void addScreenRow(PreparedStatement p, int no, String cat, String name, Double oprice,
                                     double price, String unit, Integer seq, int type) throws SQLException {
        p.setInt(1, no);
        p.setString(2, cat);
        p.setString(3, name);
        if (oprice == null) p.setNull(4, Types.DECIMAL); else p.setDouble(4, oprice);
        p.setDouble(5, price);
        p.setString(6, unit);
        if (seq == null) p.setNull(7, Types.INTEGER); else p.setInt(7, seq);
        p.setInt(8, type);
        p.addBatch();
    }

    @AfterClass
    public static void stopDb() {
        if (db != null) db.close();
    }

    private PluDbConnector connector;

    @Before
    public void setUp() throws Exception {
        Application app = initApp(true);
        HistoryStore store = HistoryStore.get();
        store.putString("local_ip1", db.host);
        store.putString("local_ip3", "nohost.invalid");
        store.putString("local_mposinfo_port", String.valueOf(db.port));
        store.putString("local_mposinfo_username", "root");
        store.putString("local_mposinfo_password", "");
        store.putString("local_mposinfo_dbname", "mposinfo");
        connector = PluDbConnector.getInstance();
        long end = System.currentTimeMillis() + 15000;
        while (connector.connectIp == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        connector.connectIp = db.host;
    }

    @Test
    public void categoryRowsComeAsJson() throws Exception {
        Rows rows = new Rows();
        connector.queryDbForWindows(5, "01", 0, 10, rows);

        assertEquals(0, rows.errors.size());
        assertEquals(1, rows.pages.size());
        assertEquals("01", rows.pages.get(0)[1]);
        JSONArray data = rows.last();
        assertEquals(2, data.length());
        JSONObject first = data.getJSONObject(0);
        assertEquals("Mocha ", first.getString("prod_name"));
        assertEquals("0.00", first.getString("origin_price"));
        assertEquals("14.00", first.getString("prod_price"));
        assertEquals(2, first.getInt("sku_code"));
        JSONObject second = data.getJSONObject(1);
        assertEquals("Latte", second.getString("prod_name"));
        assertEquals("12.50", second.getString("prod_price"));
        assertEquals("cup", second.getString("prod_unit"));
    }

    @Test
    public void mposInfoQueryTaskHandsItsPageToTheCallback() {
        Rows rows = new Rows();
        TaskFactory.create(PluDbConnector.mposInfoQuery, connector, 18, rows).execute();
        assertEquals(0, rows.errors.size());
        assertEquals(1, rows.pages.size());
    }

    @Test
    public void windowsDataQueryTaskHandsItsRowsToTheCallback() {
        Rows rows = new Rows();
        TaskFactory.create(PluDbConnector.windowsDataQuery, connector, 5, "01", 0, 10, rows).execute();
        assertEquals(0, rows.errors.size());
        assertEquals(2, rows.last().length());
        assertEquals("01", rows.pages.get(0)[1]);
    }

    @Test
    public void categoryRulesPagingAndFailures() throws Exception {
        Rows rows = new Rows();
        connector.queryDbForWindows(5, "77", 3, 1, rows);
        assertEquals(3, rows.last().length());
        connector.queryDbForWindows(5, "", 0, 10, rows);
        assertEquals(1, rows.pages.size());

        int start = connector.getPageIndex();
        connector.queryMposInfo(18, rows);
        JSONArray page = rows.last();
        assertEquals(start == 0 ? 18 : 20 - start, page.length());
        if (start == 0) {
            assertEquals("item-20", page.getJSONObject(0).getString("prod_name"));
            assertEquals("kg", page.getJSONObject(0).getString("prod_unit"));
            assertEquals("20.00", page.getJSONObject(0).getString("prod_price"));
            connector.queryMposInfo(18, rows);
            assertEquals(2, rows.last().length());
        }
        assertEquals(0, connector.getPageIndex());

        // the last known host failing: the error reaches the callback, the retry count resets later
        connector.connectIp = (String) PluDbConnector.connectIps.get(PluDbConnector.connectIps.size() - 1);
        assertEquals("nohost.invalid", connector.connectIp);
        connector.retryCount = 4;
        Rows failed = new Rows();
        connector.queryDbForWindows(1, "01", 0, 10, failed);
        assertEquals(1, failed.errors.size());
        assertTrue(failed.errors.get(0) instanceof SQLException);
        assertEquals(0, failed.pages.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, connector.retryCount);
        assertNotNull(failed.errors.get(0).getMessage());
    }
}
