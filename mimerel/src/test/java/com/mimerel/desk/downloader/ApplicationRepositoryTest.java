/*
 * Tests ApplicationRepository and RemoteApplication against an in-process HTTP server that is
 * started once for the class and serves the static FILES map. publish adds a JNLP and its main jar
 * under a folder prefix, and the server adds an RSA-encrypted MD5 checksum to each jar, either as
 * the stxCk header or as the body of a "?check&jar=NAME" request. FILES is shared by all tests, so
 * each test publishes under its own prefix, while each test's repository lives in its own @TempDir
 * folder. Jars are built in memory and, where needed, signed with keys made by the JDK keytool.
 */
package com.mimerel.desk.downloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mimerel.desk.manager.Bootstrap;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

import jdk.security.jarsigner.JarSigner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationRepositoryTest {

  /** Served files by path; a jar's checksum is sent as a header unless its path is in NO_HEADER. */
  private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

  /**
   * Paths whose checksum is computed over the given string instead of the served bytes, so the
   * header disagrees with the downloaded jar.
   */
  private static final Map<String, String> WRONG_CHECKSUM = new ConcurrentHashMap<>();

  /**
   * Folder prefix whose jars are served without the stxCk header.
   */
  private static final String NO_HEADER = "/nohead/";

  /**
   * RSA private key used by checksum(), loaded once in startBackend.
   */
  private static PrivateKey checksumKey;

  /**
   * Port picked by the system when the server starts. publish builds every code base with it.
   */
  private static int port;

  @TempDir
  Path folder;

  @BeforeAll
  static void startBackend() throws Exception {
    // Reads a Base64 PKCS#8 key relative to the working directory. The MIME decoder accepts the
    // line breaks of a wrapped key file.
    checksumKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
        Base64.getMimeDecoder().decode(Files.readAllBytes(Path.of("../stubs/backend/checksum.key")))));
    // Binds to loopback on port 0, so the system chooses a free port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Runs of slashes collapse to one, so "//nohead//app.jar" is looked up as "/nohead/app.jar".
      String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
      String query = exchange.getRequestURI().getQuery();
      // For a checksum request the lookup key is the path plus the jar name, with substring(10)
      // skipping "check&jar=". For example, "/mismatch/?check&jar=app.jar" looks up
      // "/mismatch/app.jar".
      byte[] body = FILES.get(query != null && query.startsWith("check&jar=") ? path + query.substring(10) : path);
      // A checksum request gets the checksum text as its body, but only when that jar is known;
      // otherwise body stays null and the reply is 404.
      if (body != null && query != null && query.startsWith("check&jar=")) {
        body = checksum(path + query.substring(10)).getBytes(StandardCharsets.US_ASCII);
      } else if (body != null && path.endsWith(".jar") && !path.startsWith(NO_HEADER)) {
        exchange.getResponseHeaders().add("stxCk", checksum(path));
      }
      // A length of -1 means no body for a 404. Writing the empty array then writes nothing.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body == null ? new byte[0] : body);
      }
    });
    server.start();
    port = server.getAddress().getPort();
  }

  /**
   * Takes the MD5 of the served bytes (or of the WRONG_CHECKSUM string), writes it as hex with
   * Crypto.toHex, encrypts that ASCII text with RSA/PKCS1 under the private key, and returns it in
   * Base64. Failures are rethrown unchecked so the handler lambda can call it.
   */
  private static String checksum(String path) {
    try {
      byte[] content = WRONG_CHECKSUM.containsKey(path) ? WRONG_CHECKSUM.get(path).getBytes() : FILES.get(path);
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, checksumKey);
      String md5 = Crypto.toHex(MessageDigest.getInstance("MD5").digest(content));
      return Base64.getEncoder().encodeToString(cipher.doFinal(md5.getBytes(StandardCharsets.US_ASCII)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Publishes a JNLP at /FOLDER/app.jnlp whose main jar is /FOLDER/app.jar. */
  private static URL publish(String folder, byte[] jar) throws IOException {
    FILES.put(folder + "app.jar", jar);
    String codeBase = "http://billetterie:" + port + folder;
    FILES.put(folder + "app.jnlp", ("<jnlp spec=\"1.0+\" codebase=\"" + codeBase + "\" href=\"app.jnlp\"><resources>"
        + "<jar href=\"app.jar\" main=\"true\"/></resources><application-desc main-class=\"app.Main\"></application-desc></jnlp>")
        .getBytes(StandardCharsets.UTF_8));
    return new URL(codeBase + "app.jnlp");
  }

  /**
   * Builds an in-memory jar with one entry, app/content.txt, holding content. Different contents
   * therefore give different bytes and checksums.
   */
  private static byte[] jar(String content) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream jar = new JarOutputStream(bytes)) {
      jar.putNextEntry(new JarEntry("app/content.txt"));
      jar.write(content.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  /** Adds a key pair to the test key store, self-signed unless the options name a "-signer". */
  private KeyStore genKeyPair(String alias, String dname, String... options) throws Exception {
    File keyStoreFile = folder.resolve("keys.p12").toFile();
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", alias, "-keyalg", "RSA", "-dname", dname, "-keystore", keyStoreFile.toString(), "-storepass", "changeit"));
    command.addAll(Arrays.asList(options));
    assertEquals(0, new ProcessBuilder(command).start().waitFor());
    return KeyStore.getInstance(keyStoreFile, "changeit".toCharArray());
  }

  /**
   * Makes a key pair whose subject is CN=signer and signs a jar whose content is that signer name
   * with the key and its certificate chain. The unsigned jar goes to a file first because
   * JarSigner.sign reads a ZipFile.
   */
  private byte[] signedJar(String alias, String signer, String... options) throws Exception {
    KeyStore keyStore = genKeyPair(alias, "CN=" + signer, options);
    JarSigner jarSigner = new JarSigner.Builder((PrivateKey) keyStore.getKey(alias, "changeit".toCharArray()),
        CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(keyStore.getCertificateChain(alias)))).build();
    Path unsigned = folder.resolve(alias + ".jar");
    Files.write(unsigned, jar(signer));
    ByteArrayOutputStream signed = new ByteArrayOutputStream();
    try (ZipFile zip = new ZipFile(unsigned.toFile())) {
      jarSigner.sign(zip, signed);
    }
    return signed.toByteArray();
  }

  @Test
  void downloadsTheJarsOfAJnlpAndFlagsAnUnsignedOne() throws Exception {
    byte[] jar = jar("unsigned");
    URL url = publish(NO_HEADER, jar);
    ApplicationRepository repository = new ApplicationRepository(folder.toFile());
    ApplicationRepository.Jnlp jnlp = repository.loadApplication(url, ApplicationRepository.DUMMY_FEEDBACK);
    assertEquals("app.Main", jnlp.getMainClass());
    assertArrayEquals(jar, Files.readAllBytes(jnlp.classPath().get(0).toPath()));
    assertEquals("mimerel.jar.not.signed", jnlp.getSecurityError());
  }

  @Test
  void aChecksumMismatchFailsTheDownload() throws Exception {
    URL url = publish("/mismatch/", jar("sent"));
    WRONG_CHECKSUM.put("/mismatch/app.jar", "expected");
    ApplicationRepository repository = new ApplicationRepository(folder.toFile());
    ApplicationException error = assertThrows(ApplicationException.class,
        () -> repository.loadApplication(url, ApplicationRepository.DUMMY_FEEDBACK));
    assertTrue(error.getMessage().contains("MD5 mismatch"), error.getMessage());
    assertFalse(new File(repository.getJarFolder(), "app.jar").exists());
  }

  @Test
  void onlyJarsSignedByMimeRelThroughATrustedIssuerPassTheSignatureCheck() throws Exception {
    ApplicationRepository repository = new ApplicationRepository(folder.toFile());
    URL other = publish("/other/", signedJar("other", "Other"));
    assertEquals("mimerel.bad.signer", repository.loadApplication(other, ApplicationRepository.DUMMY_FEEDBACK).getSecurityError());
    URL selfSigned = publish("/selfsigned/", signedJar("self", "MimeRel SA"));
    assertEquals("mimerel.bad.signer", new ApplicationRepository(folder.resolve("second").toFile())
        .loadApplication(selfSigned, ApplicationRepository.DUMMY_FEEDBACK).getSecurityError());
    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    trustStore.load(null, null);
    // "-ext bc:c" marks the key as a CA, so it can issue the "issued" certificate below.
    trustStore.setCertificateEntry("ca", genKeyPair("ca", "CN=Test CA", "-ext", "bc:c").getCertificate("ca"));
    try (OutputStream out = Files.newOutputStream(folder.resolve("trust.p12"))) {
      trustStore.store(out, "changeit".toCharArray());
    }
    // The trust store is set through system properties for this block only and cleared in finally,
    // so later tests see the default trust again.
    System.setProperty("javax.net.ssl.trustStore", folder.resolve("trust.p12").toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    try {
      URL mimerel = publish("/mimerel/", signedJar("issued", "MimeRel SA", "-signer", "ca"));
      assertNull(new ApplicationRepository(folder.resolve("third").toFile())
          .loadApplication(mimerel, ApplicationRepository.DUMMY_FEEDBACK).getSecurityError());
    } finally {
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");
    }
  }

  @Test
  void aJarVersionCannotLeadOutOfTheRepository() {
    String jnlp = "<jnlp codebase=\"http://billetterie/\" href=\"app.jnlp\"><jar href=\"app.jar\" version=\"../../x\" main=\"true\"/>"
        + "<application-desc main-class=\"app.Main\"></application-desc></jnlp>";
    assertThrows(IllegalStateException.class, () -> new ApplicationRepository(folder.toFile()).parseJnlp(jnlp));
  }

  @Test
  void anUnreachableServerFallsBackToTheCachedJnlp() throws Exception {
    ApplicationRepository repository = new ApplicationRepository(folder.toFile());
    URL url = publish("/offline/", jar("cached"));
    repository.loadApplication(url, ApplicationRepository.DUMMY_FEEDBACK);
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    URL unreachable = new URL("http", url.getHost(), closedPort, url.getFile());
    assertEquals("app.Main", repository.loadApplication(unreachable, ApplicationRepository.DUMMY_FEEDBACK).getMainClass());
  }

  @Test
  void stageAllGoesPastAnUnreadableJnlpAndKeepsOnlyTheJarsOfKnownJnlps() throws Exception {
    ApplicationRepository repository = new ApplicationRepository(folder.toFile());
    repository.loadApplication(publish("/clean/", jar("kept")), ApplicationRepository.DUMMY_FEEDBACK);
    Files.writeString(folder.resolve("jnlp/unreadable"), "<jnlp>");
    File unused = new File(repository.getJarFolder(), "unused.jar");
    Files.write(unused.toPath(), jar("unused"));
    repository.stageAll(url -> true);
    assertFalse(unused.exists());
    assertTrue(new File(repository.getJarFolder(), "app.jar").exists());
  }

  @Test
  void prepareApplicationHandsTheChildCommandLineToItsLauncher() throws Exception {
    URL url = publish("/tnpr/", jar("editor"));
    CompletableFuture<ProcessBuilder> launched = new CompletableFuture<>();
    new RemoteApplication(Bootstrap.getJar()).prepareApplication((builder, securityError) -> launched.complete(builder),
        launched::completeExceptionally, url, new Properties(), null, "'template'", "'10050'");
    List<String> command = launched.get(30, TimeUnit.SECONDS).command();
    assertEquals(System.getProperty("java.home") + "/bin/javaw", command.get(0));
    assertEquals(Bootstrap.getJar().toString(), command.get(command.indexOf("-cp") + 1));
    assertTrue(command.contains("-DcodeBase=" + url));
    assertEquals(List.of("com.mimerel.desk.manager.Bootstrap", "app.jar", "app.Main", "'template'", "'10050'"),
        command.subList(command.size() - 5, command.size()));
    assertEquals(new File(System.getProperty("user.home"), "mimerel/javacache/jars"), launched.get().directory());
  }
}
