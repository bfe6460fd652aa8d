package app.bramenex.bramenex.notifications;

import android.accounts.Account;
import android.accounts.AccountManager;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.CustomRequest;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    HashMap<String, String> params = new HashMap<String, String>();
    String email = MainActivity.email;
    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Sends the new token to the app's server, stored for the user's email.
     * If no email is known, the name of the last device account is used.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {

        if (email == null) {
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
                email = account.name;

            }
        }

        params.put("email", email);
        params.put("columna", "token");
        params.put("valor", token);
        params.put("token", MainActivity.token);
        final CustomRequest postRequestGAE = new CustomRequest(Request.Method.POST, Constants.urlEdUsu, params, null, null);
        RequestFuture.newFuture();


        MainActivity.queue.add(postRequestGAE);
    }
}
