// Stand-in for a Countly server: an HTTP server on a loopback port that keeps and prints the SDK's
// requests on /i, GET and POST, and answers a JSON "result", which the SDK takes as delivered.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CountlyServer
{
    public static class Request
    {
        public String method;
        public String raw;
        public final Map<String, String> params = new LinkedHashMap<>();
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;

    public CountlyServer() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/i", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.raw = "POST".equals(request.method)
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : exchange.getRequestURI().getRawQuery();
            for (String pair : request.raw.split("&")) {
                int splitIndex = pair.indexOf('=');
                if (splitIndex > 0) {
                    request.params.put(pair.substring(0, splitIndex),
                            URLDecoder.decode(pair.substring(splitIndex + 1), StandardCharsets.UTF_8));
                }
            }
            System.out.println("server got " + request.method + " " + request.params);
            requests.add(request);
            byte[] body = "{\"result\":\"Success\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Waits up to ten seconds for a request with the parameter, and returns it or null. */
    public Request await(String key) throws InterruptedException
    {
        for (int i = 0; i < 100; i++) {
            for (Request request : requests) {
                if (request.params.containsKey(key)) {
                    return request;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    public void stop()
    {
        mServer.stop(0);
    }
}
