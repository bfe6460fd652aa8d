// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as the device receives it, built by
// the host from the FCM send body the app posted ({"to":..,"notification":{..},"data":{..}}).
package com.google.firebase.messaging;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();
    private Notification notification;

    /** Builds the message a device receives for an FCM send body (JSON text). */
    public static RemoteMessage fromSend(String json) {
        JsonObject send = JsonParser.parseString(json).getAsJsonObject();
        RemoteMessage message = new RemoteMessage();
        if (send.has("data")) {
            // FCM hands every data value over as a string.
            for (Map.Entry<String, JsonElement> e : send.getAsJsonObject("data").entrySet()) {
                message.data.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        }
        if (send.has("notification")) {
            JsonObject n = send.getAsJsonObject("notification");
            message.notification = new Notification(text(n, "title"), text(n, "body"), text(n, "click_action"));
        }
        return message;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title, body, clickAction;

        Notification(String title, String body, String clickAction) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getClickAction() {
            return clickAction;
        }
    }
}
