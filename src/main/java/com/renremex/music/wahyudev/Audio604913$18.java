package com.renremex.music.wahyudev;

final class Audio604913$18
  implements Runnable
{
  final Audio604913 this$0;
  final AudioItem val$a;

  Audio604913$18(Audio604913 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  /**
   * Same steps as a track-info result with no data: only name and url come from the item, every
   * other field is blank.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio604913.access$5300(this.this$0);
    Audio604913.access$5500(this.this$0);
    this.this$0.infoName = this.val$a.title;
    this.this$0.infoArtist = "";
    this.this$0.infoTitle = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoExtra = "";
    this.this$0.infoUrl = this.val$a.url;
    Audio604913.access$5100(this.this$0);
    // The flag is set before dialog 2 is shown.
    this.this$0.showingInfoDialog = true;
    this.this$0.showDialog(2);
  }
}
