package com.renremex.music.wahyudev;

final class Audio604916$16 implements StreamInfoTask.Listener {
    final Audio604916 this$0;
    final AudioItem val$a;

    Audio604916$16(Audio604916 audio604916, AudioItem audioitem) {
        this$0 = audio604916;
        val$a = audioitem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastinfo) {
        // Info is forwarded along with the item this listener was created for.
        Audio604916.access$3300(this$0, val$a, shoutcastinfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 store the message in statusMessage; all other codes are dropped.
        if (i == -3 || i == -1) {
            this$0.statusMessage = s;
            return;
        } else {
            return;
        }
    }
}
