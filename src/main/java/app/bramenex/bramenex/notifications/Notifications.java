package app.bramenex.bramenex.notifications;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Notifications {
    public static final String API_URL_FCM = "https://fcm.googleapis.com/fcm/send";
    public static final String AUTH_KEY_FCM = "YOUR_FCM_SERVER_KEY";

    /**
     * Method to send Push Notification
     *
     * @param sendTo          The topic where we want to send the message (the topic is a name for one or more devices)
     * @param messageTitle
     * @param messageBody
     * @param data            Data payload, added only when not empty
     * @return return Send status (Exito/Fallo)
     * @throws IOException
     */
    public static String sendPushNotification(String sendTo, String messageTitle, String messageBody, JSONObject data) throws IOException {
        String result = "Exito";
        String inputLine;
        //Create connection to send GCM Message request.
        URL url = new URL(API_URL_FCM);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", "key=" + AUTH_KEY_FCM);
        conn.setRequestProperty("Content-Type", "application/json");

        //Create JSON Object & pass value
        try {
            JSONObject json = new JSONObject();

            //preparamos el JSONObject que se envia en la notificación
            JSONObject notification = new JSONObject();
            json.put("to", "/topics/" + sendTo);
            notification.put("title", messageTitle);
            notification.put("body", messageBody);
            notification.put("sound", "default");
            notification.put("icon", "logoemp");
            notification.put("tag", "UNION");
            notification.put("click_action", "MAIN_ACTIVITY");

            json.put("notification", notification);

            //Body data
            if(data.length()>0){
                json.put("data",data);
            }

            //Send Notification
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(json.toString());
            wr.flush();
            wr.close();

            BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));

            System.out.println("Output from Server .... \n");
            while ((inputLine = br.readLine()) != null) {
                System.out.println(inputLine);
            }
            br.close();

        } catch (Exception e) {
            e.printStackTrace();
            result ="Fallo";
        } finally {
            conn.disconnect();
        }

        System.out.println("GCM Notification is prepared to send");
        return result;
    }
}
