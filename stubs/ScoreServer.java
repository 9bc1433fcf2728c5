/*
 * Reads the port and path of GServer-URL from a JAD file and binds an HttpServer there on
 * loopback. Each request goes through handle, which parses the length-prefixed fields and lets
 * answer choose mode 0 (insert a score and reply with its zero-based place, ties going after equal
 * scores, plus an id) or mode 1 (list up to count entries). Every reply, refusals included, is
 * sent with HTTP status 200.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's score server (no registry serves it): a small HTTP server on localhost,
 * at the port of the JAD's GServer-URL. It keeps the submitted scores in memory for as long as it
 * runs. Request and reply bodies are fields of name '=' 4-byte big-endian length and value; a
 * reply starts with three ASCII digits of status, and a status other than 200 is followed by its
 * reason as plain bytes.
 */
public class ScoreServer {
  static class Entry {
    final String name;
    final int score;

    Entry(String name, int score) {
      this.name = name;
      this.score = score;
    }
  }

  /** Every submitted score, best first. */
  private final List<Entry> board = new ArrayList<>();

  private int lastId = 1000;

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? args[0] : "boxit.jad");
    System.out.println("ScoreServer listening on " + server.getAddress());
  }

  /** Starts a server at the port and path of the GServer-URL in the given JAD file. */
  public static HttpServer start(String jadPath) throws IOException {
    URI url = null;
    for (String line : Files.readAllLines(Paths.get(jadPath), StandardCharsets.UTF_8)) {
      if (line.startsWith("GServer-URL:")) {
        url = URI.create(line.substring("GServer-URL:".length()).trim());
      }
    }
    if (url == null) {
      throw new IOException("no GServer-URL in " + jadPath);
    }
    ScoreServer scores = new ScoreServer();
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
    server.createContext(url.getPath().isEmpty() ? "/" : url.getPath(), scores::handle);
    server.start();
    return server;
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] reply;
    try {
      reply = answer(readFields(exchange.getRequestBody()));
    } catch (IOException e) {
      reply = refuse("bad request");
    }
    exchange.sendResponseHeaders(200, reply.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply);
    }
  }

  static Map<String, String> readFields(InputStream body) throws IOException {
    Map<String, String> fields = new HashMap<>();
    DataInputStream in = new DataInputStream(body);
    StringBuilder name = new StringBuilder();
    int ch;
    while ((ch = in.read()) != -1) {
      if (ch != '=') {
        name.append((char) ch);
        continue;
      }
      int length = in.readInt();
      if (length < 0) {
        throw new EOFException("negative field length");
      }
      byte[] value = new byte[length];
      in.readFully(value);
      fields.put(name.toString(), new String(value, StandardCharsets.UTF_8));
      name.setLength(0);
    }
    return fields;
  }

  synchronized byte[] answer(Map<String, String> fields) throws IOException {
    String mode = fields.get("mode");
    if ("0".equals(mode)) {
      String name = fields.get("n");
      if (name == null || name.trim().isEmpty()) {
        return refuse("a name is needed");
      }
      int score;
      try {
        score = Integer.parseInt(fields.get("s0"));
      } catch (NumberFormatException e) {
        return refuse("bad score");
      }
      String id = fields.get("id");
      if (id == null) {
        id = Integer.toString(++lastId);
      }
      int place = 0;
      while (place < board.size() && board.get(place).score > score) {
        place++;
      }
      board.add(place, new Entry(name.trim(), score));
      ByteArrayOutputStream out = status("200");
      field(out, "place", Integer.toString(place));
      field(out, "id", id);
      return out.toByteArray();
    }
    if ("1".equals(mode)) {
      int count;
      try {
        count = Integer.parseInt(fields.get("count"));
      } catch (NumberFormatException e) {
        return refuse("bad count");
      }
      ByteArrayOutputStream out = status("200");
      for (int i = 0; i < count && i < board.size(); i++) {
        field(out, board.get(i).name, Integer.toString(board.get(i).score));
      }
      return out.toByteArray();
    }
    return refuse("mode " + mode + " is not served here");
  }

  private static ByteArrayOutputStream status(String code) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(code.getBytes(StandardCharsets.US_ASCII));
    return out;
  }

  private static byte[] refuse(String reason) {
    ByteArrayOutputStream out = status("400");
    out.writeBytes(reason.getBytes(StandardCharsets.UTF_8));
    return out.toByteArray();
  }

  private static void field(ByteArrayOutputStream out, String name, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    out.writeBytes(name.getBytes(StandardCharsets.UTF_8));
    out.write('=');
    out.write(bytes.length >>> 24);
    out.write(bytes.length >>> 16);
    out.write(bytes.length >>> 8);
    out.write(bytes.length);
    out.writeBytes(bytes);
  }
}
