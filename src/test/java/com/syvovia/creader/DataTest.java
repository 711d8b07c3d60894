package com.syvovia.creader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    @Test
    public void ebookRowsAreFoundByIdAndDeviceAndUpdated() {
        EbookDao dao = new EbookDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.insertEbook("7", "", "Title", "Author", "Pub", "cat", "sub", "dev1", "10", "big_7.png", "tok", "desc");
        assertNull(dao.findByEbookId("8"));
        assertNull(dao.findByDeviceId("dev2"));
        Ebook update = new Ebook();
        update.setEbookId("7");
        update.setHtml("book.pdf");
        update.setStatus("11");
        dao.updateEbook(update);
        Ebook found = dao.findByEbookId("7");
        assertEquals("11", found.getStatus());
        assertEquals("book.pdf", found.getHtml());
        assertEquals(1, dao.findByDeviceId(" dev1 ").size());
        dao.close();
    }

    @Test
    public void userBalanceIsStoredByRowId() {
        UserDao dao = new UserDao(RuntimeEnvironment.getApplication());
        dao.open();
        UserAccount user = dao.insertUser("12", "reader1", "READER");
        assertEquals("-", user.getBalance());
        user.setBalance("5000");
        dao.updateUser(user);
        UserAccount stored = (UserAccount) dao.findAll().get(0);
        assertEquals("reader1", stored.getUsername());
        assertEquals("5000", stored.getBalance());
    }

    @Test
    public void httpRequestSendsFormAndQueryAndJoinsLines() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = (exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getRawQuery() + "\n" + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
            Map<String, String> params = new LinkedHashMap<>();
            params.put("user", "a b");
            assertEquals("POST\nnull\nuser=a+b\n", new HttpRequest(url, params, HttpMethod.POST).execute());
            assertEquals("GET\nuser=a+b\n", new HttpRequest(url, params, HttpMethod.GET).execute());
            assertEquals("", new HttpRequest("http://127.0.0.1:1/none", params, HttpMethod.GET).execute());
        } finally {
            server.stop(0);
        }
    }
}
