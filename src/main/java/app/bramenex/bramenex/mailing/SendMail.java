/*
 * Sends one support mail per task instance through the three AsyncTask callbacks. onPreExecute
 * shows a blocking dialog on the UI thread. doInBackground builds the SMTP session and message off
 * the UI thread and records success in sent. onPostExecute closes the dialog and reports that flag
 * in a toast. The caller's address is used only as reply-to.
 */
package app.bramenex.bramenex.mailing;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/*
        Sends an HTML mail over Gmail SMTP (SSL, port 465) in the background.
        A progress dialog is shown while sending and dismissed afterwards.
        If sending fails, the exception is printed and the toast says the message was not sent.
  */
public class SendMail extends AsyncTask<Void,Void,Void> {
    private Context context;
    private Session session;

    private String email;
    private String subject;
    private String message;

    private ProgressDialog progressDialog;
    /**
     * Set only after Transport.send returns; AsyncTask runs onPostExecute after doInBackground, so
     * the toast sees the final value.
     */
    private boolean sent;

    public SendMail(Context context, String email, String subject, String message) {
        this.context = context;
        this.email = email;
        this.subject = subject;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is non-cancelable, so the context must be able to show a dialog, such as a
        // running Activity.
        progressDialog = ProgressDialog.show(context, "Sending message", "Please wait...", false, false);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        progressDialog.dismiss();
        Toast.makeText(context, sent ? "Message Sent" : "Message not sent", Toast.LENGTH_LONG).show();

    }

    @Override
    protected Void doInBackground(Void... params) {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", "smtp.gmail.com");
        properties.put("mail.smtp.socketFactory.port", "465");
        properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.port", "465");
        session = Session.getDefaultInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {

                return new PasswordAuthentication("","");
            }
        });
        try {
            MimeMessage mm = new MimeMessage(session);
            mm.setFrom(new InternetAddress("support@mail.example"));
            mm.setRecipients(Message.RecipientType.TO, InternetAddress.parse("support@mail.example"));
            mm.setRecipients(Message.RecipientType.BCC, InternetAddress.parse("archive@mail.example,copy@mail.example"));
            // Replies go to the user's address, since sender and recipient are fixed mailboxes; a
            // malformed address throws AddressException, a MessagingException, and leaves sent
            // false.
            mm.setReplyTo(InternetAddress.parse(email));
            mm.setSubject(subject);
            // The body is sent as UTF-8 HTML, so markup in message is rendered rather than shown
            // literally.
            mm.setText(message,"utf-8","html");
            Transport.send(mm);
            sent = true;
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
