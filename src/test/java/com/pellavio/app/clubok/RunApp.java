package com.pellavio.app.clubok;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: starts the server stand-in and the app's launcher activity as a phone
 * does, and prints the screen the app reaches (its activity and its visible texts).
 */
public class RunApp extends AppTestBase {

    @Test
    public void start() {
        // The generic follow returns whatever screen the launch leads to, so the printed class is
        // the one actually reached.
        Activity screen = follow(launch());
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        print(screen.getWindow().getDecorView());
    }

    private void print(View view) {
        // A hidden view skips its whole subtree, since children of a hidden group are not on
        // screen either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, so input boxes still show what they ask
            // for.
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
