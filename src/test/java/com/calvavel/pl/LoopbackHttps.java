package com.calvavel.pl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: answers the https addresses fixed in the code from a loopback HTTP server, so the
 * code's URLs stay as they are. https://host/path is served as http://127.0.0.1:port/host/path.
 * The JVM takes one URL handler factory; it reads the port of the latest server from a system
 * property, so test classes in other class loaders share it.
 */
public final class LoopbackHttps {
  public interface Answer {
    void handle(HttpExchange exchange) throws IOException;
  }

  private static final String PORT = "calvavel.test.loopback.port";
  public static final Map<String, Answer> answers = new ConcurrentHashMap<>();
  private static HttpServer server;

  private LoopbackHttps() {}

  /** Starts the server once and forgets the answers of earlier tests; unknown paths get 404. */
  public static synchronized void start() throws IOException {
    answers.clear();
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", exchange -> {
        Answer answer = answers.get(exchange.getRequestURI().getPath());
        if (answer == null) send(exchange, 404, "");
        else answer.handle(exchange);
        exchange.close();
      });
      server.start();
    }
    System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
    try {
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
          return new URL("http", "127.0.0.1", Integer.getInteger(PORT),
            "/" + url.getHost() + url.getFile()).openConnection();
        }
      });
    } catch (Error alreadySet) {
      // Set by an earlier test class; it reads the same property.
    }
  }

  public static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, status == 304 || bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  /** The plain loopback address at which hostAndPath is served. */
  public static String address(String hostAndPath) {
    return "http://127.0.0.1:" + System.getProperty(PORT) + "/" + hostAndPath;
  }

  /** Answers "https://" + hostAndPath with a status and body. */
  public static void reply(String hostAndPath, int status, String body) {
    answers.put("/" + hostAndPath, exchange -> send(exchange, status, body));
  }
}
