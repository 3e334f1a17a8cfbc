package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600053485_9eac280a98$19
implements Runnable {
  
  Audioplayer_1600053485_9eac280a98$19 ( Audioplayer_1600053485_9eac280a98 this$0) {

    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  final Audioplayer_1600053485_9eac280a98 this$0;
}
