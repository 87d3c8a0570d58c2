/*
 * Sends a text message to a JMS queue each time a GET or POST arrives. processRequest looks up a
 * connection factory and queue through JNDI, opens a connection, session and sender, sends
 * NUM_MSGS messages built by getMSG, then closes the connection. The JMS objects live in instance
 * fields, so processRequest is synchronized on the servlet and handles one request at a time. The
 * response has a content type but no body, and all diagnostics go to standard output.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MDBApp1Servlet1 extends HttpServlet {

   /**
    * These fields are reassigned on every request, so nothing carries over between calls except
    * the last references left behind.
    */
   Context                  jndiContext                = null;
   QueueConnectionFactory   queueConnectionFactory     = null;
   QueueConnection          queueConnection            = null;
   QueueSession             queueSession               = null;
   Queue                    queue                      = null;
   QueueSender              queueSender                = null;
   TextMessage              message                    = null;
   /**
    * With a value of 1, each request sends one message.
    */
   final int                NUM_MSGS                   = 1;


   public void init(ServletConfig config)
            throws ServletException {
        super.init(config);
    }

    public static Random random = new Random();

    /**
     * Static and synchronized, so it locks the class while using the shared Random. If nextInt
     * returns 42, the text is "SIMPLE MESSAGE : 42", and the value always falls in 0 to 9999.
     */
    public static synchronized String getMSG() {
        String MSG = "SIMPLE MESSAGE : " + random.nextInt(10000);
        System.out.println("Message TEXT FROM Message Servlet : " + MSG);
        return MSG;
    }

    public void destroy() {
    }

    protected synchronized void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        try {

            jndiContext = new InitialContext();

            // Both names resolve in the component environment, so the deployment must bind them.
            queueConnectionFactory = (QueueConnectionFactory) 
                       jndiContext.lookup("java:comp/env/jms/MyMDBQcf");

            queue = (Queue) jndiContext.lookup("java:comp/env/jms/MyQueue");
  

            queueConnection = queueConnectionFactory.createQueueConnection();

            // This only logs and the method continues, so a null surfaces as an exception on the
            // next call, which the catch block handles.
            if(queueConnection == null) {
                System.out.println("Message SERVLET : processRequest : queueConnection is null");
            }

            // The session is not transacted, so each send takes effect without a commit.
            queueSession    =
                  queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

            if(queueSession == null) {
                System.out.println("Message SERVLET : processRequest : queueSession is null");
            }

            queueSender      = queueSession.createSender(queue);

            if(queueSender == null) {
                System.out.println("Message SERVLET : processRequest : queueSender is null");
            }

            // One message object is reused, and the loop overwrites its text before each send.
            message          = queueSession.createTextMessage();

            if(message == null) {
                System.out.println("Message SERVLET : processRequest : message is null");
            }


            for (int i = 0; i < NUM_MSGS; i++) {

                message.setText(getMSG());

                System.out.println("Message SERVLET : Sending message: " + message.getText() );

                queueSender.send(message);
                System.out.println("Message SERVLET : Message SENT ");

                System.out.println("Message SERVLET : coming out of Thread.sleep(30secs)");

            }

        } catch (Exception e) {
            // Failures are logged and swallowed, so the client still gets the empty response.
            System.out.println("Message SERVLET : Exception occurred: " + e.toString());
            e.printStackTrace();
        } finally {
            // Closing the connection also closes the session and sender it created, and any error
            // while closing is ignored.
            if (queueConnection != null) {
                try {
                    queueConnection.close();
                } catch (JMSException e) {
                }
            }
        }

        // Closing the writer commits the response.
        out.close();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are handled the same way.
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
