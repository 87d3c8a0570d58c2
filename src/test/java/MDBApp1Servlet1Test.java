/*
 * Checks that the webapp, run in an embedded Jetty, answers GET and POST on /MDBApp1Servlet1 with
 * an empty 200 HTML response and puts one text message per request on MyQueue. The static server
 * is started once before all tests and stopped after them. Name order makes getAndPost run first,
 * then the concurrent test, then b_, which stops the broker and so must come last.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the webapp from src/main/webapp, with its web.xml and jetty-env.xml, in an embedded Jetty,
 * sends it HTTP requests and reads MyQueue with a JMS client.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MDBApp1Servlet1Test {

    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which assertEmptyHtmlAnswer reads back from the
        // connector.
        server = new Server(0);
        // Adding the Env and Plus configurations makes Jetty apply jetty-env.xml and the JNDI
        // entries of web.xml.
        Configuration.ClassList.setServerDefault(server).addAfter(
                "org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration",
                "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static void assertEmptyHtmlAnswer(String method) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection http = (HttpURLConnection)
                new URL("http://localhost:" + port + "/MDBApp1Servlet1").openConnection();
        http.setRequestMethod(method);
        assertEquals(200, http.getResponseCode());
        assertTrue(http.getContentType().startsWith("text/html"));
        try (InputStream body = http.getInputStream()) {
            // A first read of -1 proves the body is empty.
            assertEquals(-1, body.read());
        }
    }

    static void assertMessagesOnMyQueue(int count) throws Exception {
        Connection connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue("MyQueue"));
            for (int i = 0; i < count; i++) {
                // If no message comes within 5 s, message is null and getText throws, failing the
                // test.
                TextMessage message = (TextMessage) consumer.receive(5000);
                // Accepts for example "SIMPLE MESSAGE : 42"; only one to four digits match.
                assertTrue(message.getText().matches("SIMPLE MESSAGE : \\d{1,4}"));
            }
            // An extra message fails here, and draining leaves MyQueue empty for the next test.
            assertNull(consumer.receive(1000));
        } finally {
            // Closing in finally keeps a failed assertion from leaving a connection open on the
            // broker.
            connection.close();
        }
    }

    @Test
    public void a_getAndPostEachPutOneMessageOnMyQueue() throws Exception {
        assertEmptyHtmlAnswer("GET");
        assertEmptyHtmlAnswer("POST");
        assertMessagesOnMyQueue(2);
    }

    @Test
    public void a_manyConcurrentGetsEachSendOneMessageAndCloseTheirConnection() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(20);
        // Twenty identical tasks on twenty threads make the requests overlap.
        for (Future<Object> get : pool.invokeAll(Collections.nCopies(20, (Callable<Object>) () -> {
            assertEmptyHtmlAnswer("GET");
            return null;
        }))) {
            // get() rethrows a task's assertion failure, wrapped in an ExecutionException.
            get.get();
        }
        pool.shutdown();
        assertMessagesOnMyQueue(20);
        BrokerService broker = BrokerRegistry.getInstance().lookup("localhost");
        // Polls for up to 50 × 100 ms = 5 s until the broker reports no open connections.
        for (int i = 0; i < 50 && broker.getCurrentConnections() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, broker.getCurrentConnections());
    }

    @Test
    public void b_withTheBrokerStoppedGetStillAnswersEmpty() throws Exception {
        BrokerRegistry.getInstance().lookup("localhost").stop();
        assertEmptyHtmlAnswer("GET");
    }
}
