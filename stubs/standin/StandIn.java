package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the two servers the app talks to and that can't be had here: the practice's SOAP
 * web service (RecApplication.SERVER_URL, see PracticeService) and the dictation service at
 * test.nvoq.com (REST and WebSocket, see DictationService). One HTTPS server on 127.0.0.1:443
 * serves both; stubs/hosts, given to the JVM as jdk.net.hosts.file, sends both host names there.
 * Its certificate is made at run time and trusted through the JVM's trust store properties, so
 * the app's own clients and URLs stay as they are.
 */
public class StandIn extends Dispatcher {
    private static final String CERTIFICATE = "standin.certificate";
    public static PracticeService practice;
    public static DictationService dictation;
    private static MockWebServer server;

    /**
     * Starts the server with fresh state, seeded from stubs/webservice.json.
     */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        stop();
        practice = new PracticeService(new File("stubs/webservice.json"));
        dictation = new DictationService();
        server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate()).build()
                .sslSocketFactory(), false);
        server.setDispatcher(new StandIn());
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    public static synchronized void stop() throws IOException {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

    /**
     * The JVM builds its default TLS context once, so the whole run keeps the first certificate.
     */
    private static HeldCertificate certificate() throws IOException, GeneralSecurityException {
        String pem = System.getProperty(CERTIFICATE);
        if (pem != null) {
            return HeldCertificate.decode(pem);
        }
        HeldCertificate held = new HeldCertificate.Builder().commonName("test.nvoq.com")
                .addSubjectAlternativeName("test.nvoq.com")
                .addSubjectAlternativeName("service.example")
                .addSubjectAlternativeName("localhost")
                .build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("standin", held.certificate());
        File file = File.createTempFile("standin", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "standin".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(CERTIFICATE, held.certificatePem() + held.privateKeyPkcs8Pem());
        return held;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getPath().startsWith("/etransVR/WebService/M2VRBarService.asmx")) {
            return practice.answer(request);
        }
        return dictation.answer(request);
    }
}
