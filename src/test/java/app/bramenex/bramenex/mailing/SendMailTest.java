/*
 * Tests that SendMail delivers the support mail over SMTPS to a GreenMail server bound to port 465
 * at the address smtp.gmail.com resolves to, and that a failed send is not reported as sent. The
 * server is started before each test and stopped after it, so each test gets its own and the port
 * is free again afterwards. Results are read from GreenMail's received messages and the latest
 * Robolectric toast.
 */
package app.bramenex.bramenex.mailing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import app.bramenex.bramenex.Host;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The support mail, sent over SMTPS to the stand-in mail server. */
@RunWith(RobolectricTestRunner.class)
public class SendMailTest {
    private GreenMail smtp;

    /** The stand-in for Gmail's SMTP server: SMTPS on 465 where smtp.gmail.com resolves, with the stand-in certificate. */
    @Before
    public void startSmtp() throws Exception {
        Host.server();
        // GreenMail reads its TLS keystore from these system properties, so they are set before
        // the server is built; the keystore is a test resource.
        System.setProperty("greenmail.tls.keystore.file", new File(getClass().getResource("/backend/server.p12").toURI()).getPath());
        System.setProperty("greenmail.tls.keystore.password", "changeit");
        // Binding to the resolved address of the real host name lets SendMail connect without
        // changes; with authentication disabled, its login is not checked.
        smtp = new GreenMail(new ServerSetup(465, InetAddress.getByName("smtp.gmail.com").getHostAddress(), ServerSetup.PROTOCOL_SMTPS))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
    }

    @After
    public void stopSmtp() {
        smtp.stop();
    }

    @Test
    public void supportMailIsSentAsHtmlToTheTeamWithHiddenCopies() throws Exception {
        Activity screen = Host.startApp("ana@example.com");
        // execute runs in the background and shows a progress dialog until it ends.
        new SendMail(screen, "ana@example.com", "Consulta sobre la cafetera", "No calienta").execute();
        Dialog progress = Host.latestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        assertTrue(Host.idleUntil(() -> "Message Sent".equals(ShadowToast.getTextOfLatestToast()), 15000));
        assertFalse(progress.isShowing());
        MimeMessage[] received = smtp.getReceivedMessages();
        // GreenMail keeps one copy per recipient: the To address plus the two hidden copies makes
        // three.
        assertEquals(3, received.length);
        for (String to : new String[]{"support@mail.example", "archive@mail.example", "copy@mail.example"}) {
            assertEquals(to, 1, smtp.findReceivedMessages(u -> to.equals(u.getEmail()), m -> true).count());
        }
        MimeMessage mail = received[0];
        assertArrayEquals(new Address[]{new InternetAddress("support@mail.example")}, mail.getFrom());
        assertArrayEquals(new Address[]{new InternetAddress("support@mail.example")}, mail.getRecipients(Message.RecipientType.TO));
        // The hidden copies leave no BCC header in the delivered mail.
        assertNull(mail.getRecipients(Message.RecipientType.BCC));
        // Replies go to the user who wrote, while the mail itself comes from the support address.
        assertArrayEquals(new Address[]{new InternetAddress("ana@example.com")}, mail.getReplyTo());
        assertEquals("Consulta sobre la cafetera", mail.getSubject());
        assertTrue(mail.getContentType(), mail.getContentType().toLowerCase().startsWith("text/html; charset=utf-8"));
        assertEquals("No calienta", mail.getContent());
    }

    @Test
    public void mailThatCannotBeSentIsNotReportedAsSent() {
        Activity screen = Host.startApp("ana@example.com");
        // The mail server is stopped before sending, so the connection fails; the dialog must
        // still close.
        smtp.stop();
        new SendMail(screen, "ana@example.com", "Consulta sobre la cafetera", "No calienta").execute();
        Dialog progress = Host.latestDialog();
        assertTrue(Host.idleUntil(() -> !progress.isShowing(), 15000));
        assertEquals("Message not sent", ShadowToast.getTextOfLatestToast());
    }
}
