package com.motorola.cmp.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.host.Host;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Steps the music tests share. */
final class Music {

    private Music() {}

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Starts the app, accepts the licence and opens the music library tab. */
    static void openLibrary(Host host) {
        host.launch();
        host.click(text(R.string.eula_accept));
        host.click(text(R.string.music_library));
        host.follow();
    }

    /** The screen shown inside the tab host in front. */
    static Activity child(Host host) {
        return ((MainActivity) host.current()).getLocalActivityManager().getCurrentActivity();
    }

    /** The song titles of the list in front, top to bottom, with a mark (*) on the one playing. */
    static List<String> rows(Host host) {
        ListView list = (ListView) child(host).findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View mark = row.findViewById(R.id.now_playing_icon);
            rows.add(((TextView) row.findViewById(R.id.text1)).getText()
                    + (mark != null && mark.getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return rows;
    }

    /** The extra of the player's last song broadcast (com.android.music.metachanged). */
    static String playing(String extra) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.android.music.metachanged".equals(sent.get(i).getAction())) return sent.get(i).getStringExtra(extra);
        }
        return null;
    }
}
