package com.renremex.music.wahyudev;

final class Audio604913$16
  implements StreamInfoTask.Listener
{
  final Audio604913 this$0;
  final AudioItem val$a;

  Audio604913$16(Audio604913 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onInfo(ShoutcastInfo info)
  {
    // Info is forwarded together with the item captured when this listener was created.
    Audio604913.access$3300(this.this$0, this.val$a, info);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 update statusMessage; every other status is ignored.
    if ((code == -3) || (code == -1))
      this.this$0.statusMessage = message;
  }
}
