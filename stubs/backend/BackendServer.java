/*
 * Stand-in for the app's backend, which cannot be had here: one small HTTP server on this machine
 * (loopback, any free port) that answers from the data files in its data folder and computes its
 * answers. Each area of the backend is a handler class beside this one, registered in the
 * constructor; beside it runs the gRPC text service (TextService). The app finds them through its
 * backend_url and text_service settings.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class BackendServer implements AutoCloseable {
  public final Path dataDir;
  private final HttpServer http;
  private final io.grpc.Server textService;

  /** Starts on the given port (0 for any free one), answering from the files in dataDir. */
  public BackendServer(int port, Path dataDir) throws IOException {
    this.dataDir = dataDir;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    for (String area : AppDataHandler.AREAS) http.createContext("/" + area, new AppDataHandler(this, area));
    http.createContext("/devices", new DeviceHandler());
    http.createContext("/check/", new AccountHandler(this));
    new UserArea(this);
    http.start();
    textService = TextService.start(this);
  }

  /** Starts on any free port with the data files of stubs/backend/data. */
  public BackendServer() throws IOException {
    this(0, Paths.get("stubs", "backend", "data"));
  }

  public int port() {
    return http.getAddress().getPort();
  }

  /** The base URL the app's backend_url setting takes to reach this server. */
  public String baseUrl() {
    return "http://localhost:" + port() + "/";
  }

  /** Where the app's text_service setting points to reach the gRPC text service (host:port). */
  public String textServiceTarget() {
    return "localhost:" + textService.getPort();
  }

  public HttpServer http() {
    return http;
  }

  public String read(String file) throws IOException {
    return new String(Files.readAllBytes(dataDir.resolve(file)), StandardCharsets.UTF_8);
  }

  public static String body(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  public static void reply(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    http.stop(0);
    textService.shutdownNow();
  }
}
