/*
 * Stand-in for the ticketing back end and the vendor's site (not the real servers). It serves a
 * folder the way the device drivers manager downloads from them:
 *   /tnpr/?ticketEditorJnlp...   the folder's editor/ticketEditor.jnlp
 *   <folder>/?check&jar=NAME     the encrypted checksum of <folder>/NAME
 *   any other path               that file; jars carry the stxCk header; 304 when the request's
 *                                Last-Modified is not older than the file; in .jnlp files
 *                                "{port}" is replaced by the HTTP port
 * over HTTP, and over HTTPS with the key store given (the vendor's manifest lives in FF/).
 *
 * java Backend.java FOLDER HTTP_PORT HTTPS_PORT KEYSTORE.p12 STOREPASS CHECKSUM_KEY
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

  private static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

  private static Path root;
  private static PrivateKey checksumKey;
  private static int httpPort;

  public static void main(String[] args) throws Exception {
    root = Path.of(args[0]).toAbsolutePath();
    httpPort = Integer.parseInt(args[1]);
    checksumKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(Files.readAllBytes(Path.of(args[5])))));

    HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
    http.createContext("/", Backend::handle);
    http.start();

    char[] password = args[4].toCharArray();
    KeyStore keyStore = KeyStore.getInstance(new File(args[3]), password);
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[2])), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    https.createContext("/", Backend::handle);
    https.start();
    System.out.println("Back end stand-in serving " + root + " on ports " + args[1] + " and " + args[2]);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      String query = exchange.getRequestURI().getRawQuery();
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
      if (query != null && query.startsWith("check&jar=")) {
        Path jar = root.resolve(path.substring(1)).resolve(query.substring("check&jar=".length()));
        send(exchange, Files.exists(jar) ? 200 : 404, Files.exists(jar) ? checksum(jar).getBytes(StandardCharsets.US_ASCII) : new byte[0]);
        return;
      }
      Path file = query != null && query.startsWith("ticketEditorJnlp") ? root.resolve("editor/ticketEditor.jnlp")
          : root.resolve(path.substring(1)).normalize();
      if (!file.startsWith(root) || !Files.isRegularFile(file)) {
        send(exchange, 404, new byte[0]);
        return;
      }
      String since = exchange.getRequestHeaders().getFirst("Last-Modified");
      if (since != null && new SimpleDateFormat(PATTERN_RFC1123).parse(since).getTime() / 1000 >= Files.getLastModifiedTime(file).toMillis() / 1000) {
        exchange.sendResponseHeaders(304, -1);
        return;
      }
      if (file.toString().endsWith(".jar")) {
        exchange.getResponseHeaders().add("stxCk", checksum(file));
      }
      byte[] body = Files.readAllBytes(file);
      if (file.toString().endsWith(".jnlp")) {
        body = new String(body, StandardCharsets.UTF_8).replace("{port}", Integer.toString(httpPort)).getBytes(StandardCharsets.UTF_8);
      }
      send(exchange, 200, body);
    } catch (Exception e) {
      e.printStackTrace();
      exchange.sendResponseHeaders(500, -1);
    }
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    boolean head = exchange.getRequestMethod().equals("HEAD");
    exchange.sendResponseHeaders(status, body.length == 0 || head ? -1 : body.length);
    if (head) {
      return;
    }
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** The MD5 of the file in lower-case hex, RSA-encrypted with the private key, in Base64. */
  private static String checksum(Path file) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) {
      hex.append(String.format("%02x", b));
    }
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, checksumKey);
    return Base64.getEncoder().encodeToString(cipher.doFinal(hex.toString().getBytes(StandardCharsets.US_ASCII)));
  }
}
