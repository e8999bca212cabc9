package com.renremex.music.wahyudev;

import android.widget.Toast;

final class Audio604916$19 implements Runnable {
    final Audio604916 this$0;

    Audio604916$19(Audio604916 audio604916) {
        this$0 = audio604916;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first so the failure toast does not leave it open.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
