package com.renremex.music.wahyudev;

final class Audio604913$17
  implements TrackInfoListener
{
  final Audio604913 this$0;
  final AudioItem val$a;

  Audio604913$17(Audio604913 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed first, before the info fields are filled and dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio604913.access$5300(this.this$0);
    this.this$0.infoName = this.val$a.title;
    // A null result blanks artist, title and album so nothing from an earlier item remains;
    // infoExtra is always cleared.
    if (info != null)
    {
      this.this$0.infoArtist = info.artist;
      this.this$0.infoTitle = info.title;
      this.this$0.infoAlbum = info.album;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoTitle = "";
      this.this$0.infoAlbum = "";
    }
    this.this$0.infoExtra = "";
    this.this$0.infoUrl = this.val$a.url;
    Audio604913.access$5100(this.this$0);
    // The flag is set before showDialog(2) is called.
    this.this$0.showingInfoDialog = true;
    Audio604913.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
