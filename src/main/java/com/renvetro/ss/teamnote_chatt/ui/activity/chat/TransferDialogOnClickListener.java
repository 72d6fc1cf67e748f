/*
 * Dialog handler for one transfer message: choosing the first item, index 0, asks the chat
 * activity to fetch that message's file by its id, and any other item does nothing.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

import android.content.DialogInterface;

import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;

class TransferDialogOnClickListener implements DialogInterface.OnClickListener {
	final GameChatAdapter adapter;
	final ChatInfo.TransferBody transferBody;
	
	TransferDialogOnClickListener(GameChatAdapter adapter, ChatInfo.TransferBody transferBody) {
		this.adapter = adapter;
		this.transferBody = transferBody;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which < 1) {
            adapter.mChatActivity.doCallTransferGet(transferBody.getTid());
        }
    }
}
