/*
 * Builds a plain-text ACTION_SEND intent with the game name as subject and "name (code)" as text.
 * It wraps the intent in a chooser titled with the name and starts it from the stored context.
 */
package com.norratro.utils.support;

import android.content.Context;
import android.content.Intent;

/**
 * Lets the user tell others about a game through any app that sends text (ACTION_SEND chooser).
 */
public class ShareHelper {

    private final Context context;
    private final String gameCd;
    private final String gameName;

    public ShareHelper(Context context, String gameCd, String gameName) {
        this.context = context;
        this.gameCd = gameCd;
        this.gameName = gameName;
    }

    public void share() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, gameName);
        // For example, name "Gods" and code "G01" give "Gods (G01)".
        send.putExtra(Intent.EXTRA_TEXT, gameName + " (" + gameCd + ")");
        Intent chooser = Intent.createChooser(send, gameName);
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
