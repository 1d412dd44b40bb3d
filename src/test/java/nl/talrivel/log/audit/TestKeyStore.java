package nl.talrivel.log.audit;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One self-signed localhost key pair made with the JDK's keytool, serving as the receivers' key,
 * the client certificate and the trust store of both sides (the JVM's javax.net.ssl stores).
 */
final class TestKeyStore {

  private static final String PASSWORD = "changeit";

  private TestKeyStore() {
  }

  /**
   * Call before anything in this JVM uses TLS, so the default context reads these stores.
   */
  static SSLContext createAndUseAsJvmStores() throws Exception {
    Path file = Files.createTempDirectory("audit-tls").resolve("localhost.p12");
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
      "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
      "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
      "-keystore", file.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed");
    }
    for (String store : new String[] {"keyStore", "trustStore"}) {
      System.setProperty("javax.net.ssl." + store, file.toString());
      System.setProperty("javax.net.ssl." + store + "Password", PASSWORD);
      System.setProperty("javax.net.ssl." + store + "Type", "PKCS12");
    }

    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file.toFile())) {
      keyStore.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keyStore, PASSWORD.toCharArray());
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(keyStore);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    return context;
  }
}
