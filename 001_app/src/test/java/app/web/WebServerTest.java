package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.freePort;
import static support.TestSupport.initApp;

import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The archive upload server the ark demo starts on its folder: the archive list, show and
 * delete of an archive's unpacked folder, and its upload page, whose uploads are unpacked beside
 * their archive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServerTest {

    private static String request(String method, String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void zip(File file, String entry, String text) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    @Test
    public void listsShowsDeletesAndUnpacksUploadedArchives() throws Exception {
        Application app = initApp(true);
        File root = new File(app.getFilesDir(), "ark");
        File unpacked = new File(root, "promo");
        unpacked.mkdirs();
        zip(new File(root, "promo.zip"), "index.html", "<html></html>");
        new FileOutputStream(new File(unpacked, "index.html")).close();
        int port = freePort();
        List<List<String>> shown = new ArrayList<>();
        WebServer server = new WebServer();
        server.start(root.getPath(), port, shown::add);
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;

        JSONArray files = new JSONArray(request("GET", base + "/files", null));
        assertEquals(1, files.length());
        assertEquals("promo.zip", files.getJSONObject(0).getString("name"));

        request("POST", base + "/files/promo.zip", "_method=show");
        assertEquals(1, shown.size());
        assertEquals(unpacked.getAbsolutePath(), shown.get(0).get(0));

        request("POST", base + "/files/promo.zip", "_method=delete");
        assertFalse(new File(root, "promo.zip").exists());
        assertFalse(unpacked.exists());
        assertTrue(shown.get(1).isEmpty());
        assertEquals("[]", request("GET", base + "/files", null));

        // The upload page (GET /) holds a multipart form posting to /files: its name field, then
        // its file field, as the page sends them; the archive is unpacked beside it.
        String page = request("GET", base + "/", null);
        assertTrue(page, page.contains("<form action=\"/files\" method=\"post\" enctype=\"multipart/form-data\">"));
        java.util.regex.Matcher field = java.util.regex.Pattern.compile("<input type=\"(text|file)\" name=\"(\\w+)\"").matcher(page);
        assertTrue(field.find() && field.group(1).equals("text"));
        String nameField = field.group(2);
        assertTrue(field.find() && field.group(1).equals("file"));
        String fileField = field.group(2);
        java.io.ByteArrayOutputStream archive = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(archive)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>sale</p>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        assertEquals(200, upload(base, nameField, fileField, archive.toByteArray()));
        File index = new File(root, "sale/index.html");
        for (long end = System.currentTimeMillis() + 15000; !index.exists() && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertEquals("<p>sale</p>", new String(java.nio.file.Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
        JSONArray progress = new JSONArray("[" + request("GET", base + "/progress/sale.zip", null) + "]");
        assertEquals(1.0, progress.getJSONObject(0).getDouble("progress"), 0);
        server.stop();
    }

    @Test
    public void uploadedArchiveReplacesTheFolderOfItsEarlierVersion() throws Exception {
        Application app = initApp(true);
        File root = new File(app.getFilesDir(), "ark");
        File index = new File(root, "sale/index.html");
        index.getParentFile().mkdirs();
        zip(new File(root, "sale.zip"), "index.html", "<p>old</p>");
        try (FileOutputStream out = new FileOutputStream(index)) {
            out.write("<p>old</p>".getBytes(StandardCharsets.UTF_8));
        }
        int port = freePort();
        WebServer server = new WebServer();
        server.start(root.getPath(), port, list -> { });
        File update = new File(app.getCacheDir(), "sale.zip");
        zip(update, "index.html", "<p>new</p>");
        assertEquals(200, upload("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port, "fileName", "file",
                java.nio.file.Files.readAllBytes(update.toPath())));
        String text = "";
        for (long end = System.currentTimeMillis() + 15000; !text.equals("<p>new</p>") && System.currentTimeMillis() < end; Thread.sleep(10)) {
            try {
                text = new String(java.nio.file.Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                // Between the old folder's removal and the rename.
            }
        }
        assertEquals("<p>new</p>", text);
        server.stop();
    }

    // Posts sale.zip to /files as the upload page's multipart form does, and returns the status.
    private static int upload(String base, String nameField, String fileField, byte[] zip) throws Exception {
        String boundary = "----p8boundary";
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nameField + "\"\r\n\r\nsale.zip\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"sale.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(zip);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/files").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        return c.getResponseCode();
    }
}
