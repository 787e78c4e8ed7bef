// Stand-in for Emojiconize's io.github.rockerhieu.emojiconize.Emojiconize: a no-op hook, the layouts' Emojicon views of the served emojicon 1.4.1 render the emoji.
package io.github.rockerhieu.emojiconize;

import android.app.Activity;
import android.view.View;

public class Emojiconize {

    public static Emojiconize activity(Activity activity) {
        return new Emojiconize();
    }

    public static Emojiconize view(View view) {
        return new Emojiconize();
    }

    public void go() {
    }
}
