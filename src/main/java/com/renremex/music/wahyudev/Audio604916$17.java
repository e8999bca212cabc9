package com.renremex.music.wahyudev;

final class Audio604916$17 implements TrackInfoListener {
    final Audio604916 this$0;
    final AudioItem val$a;

    Audio604916$17(Audio604916 audio604916, AudioItem audioitem) {
        this$0 = audio604916;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo streaminfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Audio604916.access$5300(this$0);
        this$0.infoName = val$a.title;
        // A null result blanks artist, title and album so no values from an earlier item remain;
        // infoExtra is always cleared.
        if (streaminfo != null) {
            this$0.infoArtist = streaminfo.artist;
            this$0.infoTitle = streaminfo.title;
            this$0.infoAlbum = streaminfo.album;
        } else {
            this$0.infoArtist = "";
            this$0.infoTitle = "";
            this$0.infoAlbum = "";
        }
        this$0.infoExtra = "";
        this$0.infoUrl = val$a.url;
        Audio604916.access$5100(this$0);
        // The flag is set before showDialog(2).
        this$0.showingInfoDialog = true;
        Audio604916.access$5500(this$0);
        this$0.showDialog(2);
    }
}
