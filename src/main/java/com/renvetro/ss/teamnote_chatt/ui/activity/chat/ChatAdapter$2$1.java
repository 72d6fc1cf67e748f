package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

import android.content.DialogInterface;

/**
 * Dialog handler that fetches the transfer file for the tid captured by the enclosing listener.
 */
class ChatAdapter$2$1
  implements DialogInterface.OnClickListener
{
  final ChatAdapter$2 outer;

  ChatAdapter$2$1(ChatAdapter$2 outer)
  {
    this.outer = outer;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // 先頭の項目が選ばれた場合のみ転送ファイルを取得する
    if (which < 1)
    {
      this.outer.this$0.mChatActivity.doCallTransferGet(this.outer.val$transferBody.getTid());
    }
  }
}
