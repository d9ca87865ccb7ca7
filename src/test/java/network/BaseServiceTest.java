/*
 * Runs a JDK HttpServer on a loopback port that answers every request with status 201 and an echo
 * of its method, raw query, Content-Type and body. The tests check how BaseService encodes
 * parameters for each method and how it reports a connection that fails. start and stop bracket
 * every test, so each test gets a new server and port.
 */
package network;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import json.JsonBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseServiceTest {

    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes method, query, content type and body.
        server.createContext("/", exchange -> {
            String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = echo.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Port 0 let the system choose the port, so the bound port is read back after start.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void encodesParamsByMethod() {
        BaseService service = new BaseService();
        ParamsBuilder params = new ParamsBuilder().add("patient[email]", "a b@c.de").put("id", 4L);
        HttpResponse post = service.doSyncronousRequest("POST", base + "x", Map.of("Authorization", "Basic x"), params, null);
        assertEquals(201, post.code);
        assertEquals("text/plain", post.header("Content-Type"));
        // A POST sends the params as a form body with no query, so the echoed query is null.
        // Brackets, the space and @ are percent-encoded, the space as %20, and toString gives the
        // response body.
        assertEquals("POST null application/x-www-form-urlencoded patient%5Bemail%5D=a%20b%40c.de&id=4", post.toString());
        HttpResponse get = service.doSyncronousRequest("GET", base + "x", null, params.build(), null);
        // A GET puts the same pairs in the query and sends no Content-Type and an empty body,
        // which leaves the echo's trailing space.
        assertEquals("GET patient%5Bemail%5D=a%20b%40c.de&id=4 null ", get.toString());
        HttpResponse json = service.doSyncronousRequest("PUT", base, null, JsonBuilder.object().put("k", "v").build(), null);
        assertEquals("PUT null application/json; charset=utf-8 {\"k\":\"v\"}", json.toString());
    }

    @Test
    public void transportErrorHasCodeZero() {
        // With the server stopped the connection fails, which is expected to come back as a
        // response with an error and code 0 instead of an exception.
        server.stop(0);
        HttpResponse r = new BaseService().doSyncronousRequest("GET", base, null, null, null);
        assertNotNull(r.error);
        assertEquals(0, r.code);
    }
}
