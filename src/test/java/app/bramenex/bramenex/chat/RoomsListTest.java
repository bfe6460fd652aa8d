package app.bramenex.bramenex.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.bramenex.bramenex.Host;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.vars.Constants;

import backend.BackendServer;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {RoomsListTest.RealTabHost.class, RoomsListTest.RealTabSpec.class})
public class RoomsListTest {
    @org.robolectric.annotation.Implements(android.widget.TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {}
    @org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {}

    private BackendServer server;

    @Before
    public void setUp() {
        server = Host.server();
        ShadowEnvironment.setExternalStorageDirectory(new File(Constants.APATH).getParentFile().toPath());
    }

    @Test
    public void explore() {
        Activity list = Host.startApp("ana@example.com");
        RecyclerView rows = list.findViewById(R.id.RecProductsListView);
        View cafetera = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if ("Cafetera".equals(((TextView) row.findViewById(R.id.LblTitulo)).getText().toString())) cafetera = row;
        }
        cafetera.findViewById(R.id.mensajesBlock).performClick();
        RoomsList rooms = Host.follow(list);
        System.out.println("ROOMS:\n" + Host.texts(rooms));
        View tp = rooms.findViewById(R.id.textPregunta);
        shadowOf(rooms).setCurrentFocus(tp);
        ((TextView) rooms.findViewById(R.id.textPregunta)).setText("¿Hace espuma?");
        rooms.findViewById(R.id.sendPregunta).performClick();
        Host.idleUntil(() -> false, 3000);
        System.out.println("ROOMS2:\n" + Host.texts(rooms));
        System.out.println("SERVER " + server.rooms() + "\nPUSH " + server.pushes());
        RecyclerView rv = rooms.findViewById(R.id.RecView);
        System.out.println("RV " + rv.getChildCount() + " adapter " + rv.getAdapter().getItemCount());
        rv.getChildAt(rv.getChildCount() - 1).findViewById(R.id.layout1).performClick();
        MessagesList chat = Host.follow(rooms);
        System.out.println("CHAT:\n" + Host.texts(chat));
        System.out.println("READ " + server.readMark("5f0a1b2c3d4e5f6a7b8c9d01", "ana@example.com"));
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.textSendChat));
        ((TextView) chat.findViewById(R.id.textSendChat)).setText("Gracias");
        chat.findViewById(R.id.sendMessage).performClick();
        Host.idleUntil(() -> false, 3000);
        System.out.println("CHAT2:\n" + Host.texts(chat));
        System.out.println("MSGS " + server.messages("5f0a1b2c3d4e5f6a7b8c9d01"));
    }
}
