package com.renremex.music.wahyudev;

final class Audio604916$18 implements Runnable {
	final Audio604916 this$0;
	final AudioItem val$a;

	Audio604916$18(Audio604916 audio604916, AudioItem audioitem) {
		this$0 = audio604916;
		val$a = audioitem;
	}

	/**
	 * Same steps as a track-info result with no data; only name and url come from the item.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio604916.access$5300(this$0);
		Audio604916.access$5500(this$0);
		this$0.infoName = val$a.title;
		this$0.infoArtist = "";
		this$0.infoTitle = "";
		this$0.infoAlbum = "";
		this$0.infoExtra = "";
		this$0.infoUrl = val$a.url;
		Audio604916.access$5100(this$0);
		// The flag is set before dialog 2 is shown.
		this$0.showingInfoDialog = true;
		this$0.showDialog(2);
	}
}
