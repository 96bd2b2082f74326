/*
 * Reads product rows from a MySQL database on one of three configured hosts and hands them to a
 * DataCallback as JSON arrays. A single instance is created lazily; its constructor posts an init
 * task that loads hosts, port, credentials, database name and a saved page offset from
 * HistoryStore, falling back to screen info or LocalDefaults. A screen-info listener replaces the
 * hosts and posts a task that saves them. The static dispatch keys unpack event arguments and
 * forward them to the two query methods: one fetches a category slice, the other walks the whole
 * product list page by page through the shared pageIndex.
 */
package plu.cache;

import app.data.PlayerScreenInfo;

import com.dorsazo.player.base.app.AppContext;

import app.task.AsyncCallback;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.task.SyncMethod;
import app.download.TaskFactory;
import app.task.ActionKey;
import app.task.QueryArgs;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.core.Logger2;

import com.dorsazo.player.base.app.ScreenManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dorsazo.client.HistoryStore;

import config.LocalDefaults;

import dbquery.DataCallback;

public class PluDbConnector {
    /**
     * Posted by the constructor, so loadSettings runs through the app task queue rather than
     * inside the constructor.
     */
    private static final ActionKey ACTION_INIT = new ActionKey(PluDbConnector.class, "init") {
        @Override
        public Object dispatch(Object owner, EventArgs args) {
            return invoke((PluDbConnector) owner, (EmptyEventArgs) args);
        }

        public Void invoke(PluDbConnector owner, EmptyEventArgs args) {
            owner.loadSettings();
            return null;
        }
    };
    /**
     * Posted by updateQdmIp so that the new hosts are written to HistoryStore through the task
     * queue by saveIpSettings.
     */
    private static final ActionKey ACTION_UPDATE_QDM_IP = new ActionKey(PluDbConnector.class, "updateQdmIp") {
        @Override
        public Object dispatch(Object owner, EventArgs args) {
            return invoke((PluDbConnector) owner, (EmptyEventArgs) args);
        }

        public Void invoke(PluDbConnector owner, EmptyEventArgs args) {
            owner.saveIpSettings();
            return null;
        }
    };
    /**
     * Expects an Integer page size as the first argument and a DataCallback as the second, and
     * forwards both to queryMposInfo.
     */
    public static final AsyncCallback mposInfoQuery = new AsyncCallback(PluDbConnector.class, "getMPOSInfoForDB") {
        @Override
        public Object dispatch(Object owner, EventArgs args) {
            return invoke((PluDbConnector) owner, (ErrorArgs) args);
        }

        public Void invoke(PluDbConnector owner, ErrorArgs args) {
            int pageSize = EventUtils.toInt((Integer) args.first);
            owner.queryMposInfo(pageSize, (DataCallback) args.second);
            return null;
        }
    };
    /**
     * Shared host list in the order ip1, ip2, ip3. loadSettings appends to it and updateQdmIp
     * clears and refills it. The SQLException handler in queryDbForWindows compares connectIp with
     * its last entry.
     */
    public static List connectIps = new ArrayList();
    /**
     * Argument order is retry delay in seconds, category code, row offset, row limit, then the
     * DataCallback.
     */
    public static final SyncMethod windowsDataQuery = new SyncMethod(PluDbConnector.class, "getDBDataForWindows") {
        @Override
        public Object dispatch(Object owner, EventArgs args) {
            return invoke((PluDbConnector) owner, (QueryArgs) args);
        }

        public Void invoke(PluDbConnector owner, QueryArgs args) {
            int retryDelay = EventUtils.toInt((Integer) args.first);
            String category = (String) args.second;
            int offset = EventUtils.toInt((Integer) args.third);
            int limit = EventUtils.toInt((Integer) args.fourth);
            owner.queryDbForWindows(retryDelay, category, offset, limit, (DataCallback) args.fifth);
            return null;
        }
    };
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile PluDbConnector instance;
    /**
     * Host placed in the JDBC URL. It comes from the saved "connectSuccessIp" key, otherwise from
     * the first list entry, and is reset to ip1 whenever screen info updates.
     */
    public String connectIp;
    /**
     * Shared by both query methods; each call opens a new connection here and closes it in its
     * finally block.
     */
    private Connection connection;
    private String localAndroidPosPort;
    private String localIp1;
    private String localIp2;
    private String localIp3;
    private String localMposInfoDbName;
    private String localMposInfoPassword;
    private String localMposInfoPort;
    private String localMposInfoUsername;
    /**
     * Replaced with a fresh array on every query; the callback receives that same array reference.
     */
    private JSONArray prodArray;
    /**
     * Within this class it is only ever assigned, reset to 0 by retryHandler.
     */
    public int retryCount;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * instance, so that thread needs a Looper.
     */
    private Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is the delayed message that queryDbForWindows sends after a connection
            // failure on the last host.
            if (msg.what == 1) {
                PluDbConnector.this.retryCount = 0;
            }
        }
    };
    /**
     * Row offset of the next page read by queryMposInfo, restored from the "pageIndex" key at
     * init; this class reads that key but never writes it.
     */
    private int pageIndex = 0;
    /**
     * Page size that queryMposInfo restores when the offset wraps exactly at the row count.
     */
    private int pageSize = 18;

    /**
     * Settings load later on the task queue, but the listener is registered at once, so each
     * screen-info change calls updateQdmIp.
     */
    private PluDbConnector() {
        AppContext.getTaskQueue().post(TaskFactory.create(ACTION_INIT, this));
        ScreenManager.getInstance().addScreenInfoListener(info -> updateQdmIp());
    }

    /**
     * Called only when local_ip1 is already stored; loadSettings has set localIp1 itself, and this
     * reads every other stored setting.
     */
    private void loadLocalIps() {
        this.localIp2 = HistoryStore.get().getString("local_ip2");
        this.localIp3 = HistoryStore.get().getString("local_ip3");
        this.localAndroidPosPort = HistoryStore.get().getString("local_android_pos_port");
        this.localMposInfoPort = HistoryStore.get().getString("local_mposinfo_port");
        this.localMposInfoUsername = HistoryStore.get().getString("local_mposinfo_username");
        this.localMposInfoPassword = HistoryStore.get().getString("local_mposinfo_password");
        this.localMposInfoDbName = HistoryStore.get().getString("local_mposinfo_dbname");
    }

    public static PluDbConnector getInstance() {
        if (instance == null) {
            synchronized (PluDbConnector.class) {
                if (instance == null) {
                    instance = new PluDbConnector();
                }
            }
        }
        return instance;
    }

    /**
     * On first run local_ip1 is empty, so applyDefaultIps picks the values and writes them; on
     * later runs the stored values are read back through loadLocalIps.
     */
    private void loadSettings() {
        this.localIp1 = HistoryStore.get().getString("local_ip1");
        if (TextUtils.isEmpty(this.localIp1)) {
            applyDefaultIps();
        } else {
            loadLocalIps();
        }
        // Integer.parseInt throws NumberFormatException if the stored value is not numeric;
        // nothing here catches it.
        String pageIdx = HistoryStore.get().getString("pageIndex");
        if (!TextUtils.isEmpty(pageIdx)) {
            this.pageIndex = Integer.parseInt(pageIdx);
        }
        connectIps.add(this.localIp1);
        connectIps.add(this.localIp2);
        connectIps.add(this.localIp3);
        // A previously stored successful host takes priority over ip1.
        String connectSuccessIp = HistoryStore.get().getString("connectSuccessIp");
        if (!TextUtils.isEmpty(connectSuccessIp)) {
            this.connectIp = connectSuccessIp;
        } else {
            this.connectIp = (String) connectIps.get(0);
        }
    }

    /**
     * Host values come from screen info only when its ip1 is non-empty, and otherwise from
     * LocalDefaults. Port, credentials, database name and the android POS port always come from
     * LocalDefaults. All eight keys are written so that the next start goes through loadLocalIps.
     */
    private void applyDefaultIps() {
        PlayerScreenInfo.QdamaInfo qdamaInfo;
        PlayerScreenInfo info = ScreenManager.getInstance().getScreenInfo();
        if (info != null) {
            qdamaInfo = info.qdamaInfo;
        } else {
            qdamaInfo = null;
        }
        if (qdamaInfo != null && !TextUtils.isEmpty(qdamaInfo.ip1)) {
            this.localIp1 = qdamaInfo.ip1;
            this.localIp2 = qdamaInfo.ip2;
            this.localIp3 = qdamaInfo.ip3;
        } else {
            this.localIp1 = LocalDefaults.ip1;
            this.localIp2 = LocalDefaults.ip2;
            this.localIp3 = LocalDefaults.ip3;
        }
        this.localMposInfoPort = LocalDefaults.mposPort;
        this.localMposInfoUsername = LocalDefaults.mposUsername;
        this.localMposInfoPassword = LocalDefaults.mposPassword;
        this.localMposInfoDbName = LocalDefaults.mposDbName;
        this.localAndroidPosPort = LocalDefaults.androidPort;
        HistoryStore.get().putString("local_ip1", this.localIp1);
        HistoryStore.get().putString("local_ip2", this.localIp2);
        HistoryStore.get().putString("local_ip3", this.localIp3);
        HistoryStore.get().putString("local_android_pos_port", this.localAndroidPosPort);
        HistoryStore.get().putString("local_mposinfo_port", this.localMposInfoPort);
        HistoryStore.get().putString("local_mposinfo_username", this.localMposInfoUsername);
        HistoryStore.get().putString("local_mposinfo_password", this.localMposInfoPassword);
        HistoryStore.get().putString("local_mposinfo_dbname", this.localMposInfoDbName);
    }

    /**
     * Each empty screen-info host keeps its old value. For example, an empty ip1 and a set ip2
     * keep localIp1 and replace localIp2. The list is then rebuilt, connectIp is reset to ip1, and
     * saving is posted as a task.
     */
    private void updateQdmIp() {
        PlayerScreenInfo screenInfo = ScreenManager.getInstance().getScreenInfo();
        if (screenInfo != null && screenInfo.qdamaInfo != null) {
            PlayerScreenInfo.QdamaInfo qdamaInfo = screenInfo.qdamaInfo;
            Logger2.info(LocalDefaults.TAG, "updateQdmIp:" + qdamaInfo.toString());
            this.localIp1 = TextUtils.isEmpty(qdamaInfo.ip1) ? this.localIp1 : qdamaInfo.ip1;
            this.localIp2 = TextUtils.isEmpty(qdamaInfo.ip2) ? this.localIp2 : qdamaInfo.ip2;
            this.localIp3 = TextUtils.isEmpty(qdamaInfo.ip3) ? this.localIp3 : qdamaInfo.ip3;
            connectIps.clear();
            connectIps.add(this.localIp1);
            connectIps.add(this.localIp2);
            connectIps.add(this.localIp3);
            this.connectIp = this.localIp1;
            AppContext.getTaskQueue().post(TaskFactory.create(ACTION_UPDATE_QDM_IP, this));
        }
    }

    /**
     * Writes the three hosts and the android POS port; the MySQL port, credentials and database
     * name are left as stored.
     */
    private void saveIpSettings() {
        HistoryStore.get().putString("local_ip1", this.localIp1);
        HistoryStore.get().putString("local_ip2", this.localIp2);
        HistoryStore.get().putString("local_ip3", this.localIp3);
        HistoryStore.get().putString("local_android_pos_port", this.localAndroidPosPort);
    }

    /**
     * Opens a new connection on every call with a 1000 ms connect timeout, runs one SELECT chosen
     * by category, and reports either onCategoryData or onError.
     */
    public void queryDbForWindows(int retryDelay, String foodCate, final int page, int pageSize2, DataCallback callback) {
        try {
            // Loading the driver class registers it with DriverManager; if the class is absent,
            // ClassNotFoundException is passed to the callback.
            Class.forName("com.mysql.jdbc.Driver");
            String connectUrl = "jdbc:mysql://" + this.connectIp + ":" + this.localMposInfoPort + "/" + this.localMposInfoDbName;
            Logger2.debug(LocalDefaults.TAG, "connectIp:" + this.connectIp + "connectUrl:" + connectUrl);
            Properties connectionProps = new Properties();
            String userName = this.localMposInfoUsername;
            String password = this.localMposInfoPassword;
            // A null user name or password is left out of the properties rather than stored as a
            // null value.
            if (userName != null) {
                connectionProps.put("user", userName);
            }
            if (password != null) {
                connectionProps.put("password", password);
            }
            connectionProps.put("connectTimeout", "1000");
            this.connection = DriverManager.getConnection(connectUrl, connectionProps);
            if (this.connection != null) {
                Statement statement = this.connection.createStatement();
                // An empty category runs no query and calls no callback; the connection is still
                // closed in finally.
                if (!TextUtils.isEmpty(foodCate)) {
                    // Codes "01" and "02" filter on PLUCATNO with the given offset and limit, so
                    // offset 18 and limit 18 return rows 19 to 36. Any other code returns the
                    // first 10 rows with PLUTYPE 1 or 2 and ignores the offset and limit. The
                    // ORDER BY puts rows with a non-null PLUSEQ first.
                    ResultSet resultSet = statement.executeQuery(foodCate.equals("01") ? "SELECT * from pluscreen WHERE PLUCATNO = 01 ORDER BY IF (ISNULL(PLUSEQ), 0, 1) DESC limit " + page + "," + pageSize2 : foodCate.equals("02") ? "SELECT * from pluscreen WHERE PLUCATNO = 02 ORDER BY IF (ISNULL(PLUSEQ), 0, 1) DESC limit " + page + "," + pageSize2 : "SELECT * from pluscreen WHERE PLUTYPE IN (1, 2)  ORDER BY IF (ISNULL(PLUSEQ), 0, 1) DESC limit 0,10");
                    this.prodArray = new JSONArray();
                    while (resultSet.next()) {
                        JSONObject saleObject = new JSONObject();
                        saleObject.putOpt("prod_id", resultSet.getString("PLUCATNO"));
                        // Strip bracketed notes (ASCII or full-width) from the product name
                        saleObject.putOpt("prod_name", resultSet.getString("PLUNAME").replaceAll("[\\(（].*?[\\)）]", ""));
                        // Formats prices to two decimals, so 12.5 becomes "12.50".
                        NumberFormat priceFormat = new DecimalFormat("0.00");
                        saleObject.putOpt("origin_price", priceFormat.format(resultSet.getDouble("PLUOPRICE")));
                        saleObject.putOpt("prod_price", priceFormat.format(resultSet.getDouble("PLUPRICE")));
                        saleObject.putOpt("prod_unit", resultSet.getString("PLUUNIT"));
                        saleObject.putOpt("sku_code", Integer.valueOf(resultSet.getInt("PLUNO")));
                        this.prodArray.put(saleObject);
                    }
                    // The category and offset are passed back so the receiver can match the data
                    // to its request.
                    callback.onCategoryData(this.prodArray, foodCate, page);
                    Logger2.debug(LocalDefaults.TAG, this.prodArray.toString() + "foodCate:" + foodCate + "pageSize:" + pageSize2);
                    resultSet.close();
                    statement.close();
                }
            }
        } catch (SQLException ex) {
            // A retry is scheduled only when the failing host is the last one in connectIps. With
            // retryDelay 5, message 1 arrives after 5000 ms and resets retryCount.
            ex.printStackTrace();
            // All known IPs failed: schedule the retry counter reset
            if (this.connectIp.equals(connectIps.get(connectIps.size() - 1))) {
                Logger2.debug(LocalDefaults.TAG, "getDBDataForWindows retry delayed" + retryDelay);
                this.retryHandler.sendEmptyMessageDelayed(1, (long) (retryDelay * 1000));
            }
            // Every SQLException is reported, whichever host failed.
            callback.onError(ex);
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (SQLException ex2) {
                ex2.printStackTrace();
            }
        } catch (JSONException ex3) {
            ex3.printStackTrace();
            callback.onError(ex3);
        } catch (ClassNotFoundException ex4) {
            ex4.printStackTrace();
            callback.onError(ex4);
        } finally {
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (SQLException closeEx) {
                closeEx.printStackTrace();
            }
        }
    }

    /**
     * Counts all product rows, reads one page at offset pageIndex sorted by PLUNAME descending,
     * advances pageIndex, and reports the page through onPageData.
     */
    public void queryMposInfo(int pageSize2, DataCallback callback) {
        try {
            Class.forName("com.mysql.jdbc.Driver");
            String connectUrl = "jdbc:mysql://" + this.connectIp + ":" + this.localMposInfoPort + "/" + this.localMposInfoDbName;
            Logger2.debug(LocalDefaults.TAG, "connectIp:" + this.connectIp + "connectUrl:" + connectUrl);
            Properties connectionProps = new Properties();
            String userName = this.localMposInfoUsername;
            String password = this.localMposInfoPassword;
            if (userName != null) {
                connectionProps.put("user", userName);
            }
            if (password != null) {
                connectionProps.put("password", password);
            }
            connectionProps.put("connectTimeout", "1000");
            this.connection = DriverManager.getConnection(connectUrl, connectionProps);
            if (this.connection != null) {
                Statement statement = this.connection.createStatement();
                // Counts the rows of the same join the page query uses, so the count matches the
                // rows that paging can reach.
                ResultSet rs = statement.executeQuery("SELECT COUNT(0) FROM (SELECT a.CATNO AS PLUCATNO, a.PLUNAME, IFNULL(b.plu_price, a.PLUPRICE) AS PLUPRICE, CASE a.CATGRP WHEN '000' THEN '份' WHEN '002' THEN 'kg' ELSE '' END AS PLUUNIT, c.PLUCOUNT AS PLUSEQ FROM plu a LEFT JOIN p_time b ON a.PLUNO = b.plu_id LEFT JOIN (SELECT PLUNO, COUNT(PLUNO) AS PLUCOUNT FROM trandetail WHERE DATE(SYSDATE) > DATE_SUB(CURDATE(), INTERVAL 100 DAY) GROUP BY PLUNO) c ON a.PLUNO = c.PLUNO ORDER BY c.PLUCOUNT) r");
                int count = 0;
                while (rs.next()) {
                    count = rs.getInt(1);
                }
                // Built before pageIndex advances, so this query reads the current page while
                // pageIndex then points to the next one. Changes made to pageSize2 below only show
                // in the debug log.
                String pageSql = "SELECT a.CATNO AS PLUCATNO, a.PLUNAME, IFNULL(b.plu_price, a.PLUPRICE) AS PLUPRICE, CASE a.CATGRP WHEN '000' THEN '份' WHEN '002' THEN 'kg' ELSE '' END AS PLUUNIT, c.PLUCOUNT AS PLUSEQ FROM plu a LEFT JOIN p_time b ON a.PLUNO = b.plu_id LEFT JOIN (SELECT PLUNO, COUNT(PLUNO) AS PLUCOUNT FROM trandetail WHERE DATE(SYSDATE) > DATE_SUB(CURDATE(), INTERVAL 100 DAY) GROUP BY PLUNO) c ON a.PLUNO = c.PLUNO ORDER BY a.PLUNAME DESC limit " + this.pageIndex + "," + pageSize2;
                // Advance to the next page; wrap to the start once all rows were shown
                this.pageIndex += pageSize2;
                // With count 40 and size 18, the calls read offsets 0, 18 and 36; after the second
                // call pageIndex is 36, and 36+18 ≥ 40 sets pageSize2 to 4. With count 36,
                // pageIndex reaches 36, which equals count, so it is reset to 0 and pageSize2 to
                // 18.
                if (this.pageIndex + pageSize2 >= count) {
                    pageSize2 = count - this.pageIndex;
                }
                if (this.pageIndex == count) {
                    this.pageIndex = 0;
                    pageSize2 = this.pageSize;
                }
                ResultSet resultSet = statement.executeQuery(pageSql);
                this.prodArray = new JSONArray();
                while (resultSet.next()) {
                    JSONObject saleObject = new JSONObject();
                    saleObject.putOpt("prod_id", resultSet.getString("PLUCATNO"));
                    // Unlike queryDbForWindows, the name keeps its bracketed text and the price is
                    // taken as the database string without formatting.
                    saleObject.putOpt("prod_name", resultSet.getString("PLUNAME"));
                    saleObject.putOpt("prod_price", resultSet.getString("PLUPRICE"));
                    saleObject.putOpt("prod_unit", resultSet.getString("PLUUNIT"));
                    this.prodArray.put(saleObject);
                }
                callback.onPageData(this.prodArray);
                Logger2.debug(LocalDefaults.TAG, this.prodArray.toString() + "pageIndex:" + this.pageIndex + "pageSize:" + pageSize2);
                // A page shorter than 18 rows means the end was reached, so the next call starts
                // again at offset 0. For example, the 4-row page at offset 36 of 40 sets pageIndex
                // from 54 back to 0.
                if (this.prodArray.length() < 18) {
                    this.pageIndex = 0;
                }
                rs.close();
                resultSet.close();
                statement.close();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            callback.onError(ex);
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (SQLException ex2) {
                ex2.printStackTrace();
            }
        } catch (JSONException ex3) {
            ex3.printStackTrace();
            callback.onError(ex3);
        } catch (ClassNotFoundException ex4) {
            ex4.printStackTrace();
            callback.onError(ex4);
        } finally {
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (SQLException closeEx) {
                closeEx.printStackTrace();
            }
        }
    }

    /**
     * After a query this is the offset the next queryMposInfo call will read from.
     */
    public int getPageIndex() {
        return this.pageIndex;
    }
}
