package com.renremex.music.wahyudev;

import android.widget.Toast;

final class Audio604913$19
  implements Runnable
{
  final Audio604913 this$0;

  Audio604913$19(Audio604913 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed before the toast, so the failure does not leave it open.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
