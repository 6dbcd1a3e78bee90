/*
 * Answers every transaction-state check with commit, ignoring the transaction messages passed in,
 * so any pending half message is always committed.
 */
package com.ai.aif.msgframe.producer.mq.transaction.impl;

import com.ai.aif.msgframe.common.TransactionCheckState;
import com.ai.aif.msgframe.common.interfaces.ITransactionCheckListener;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;

import java.util.List;

public class TransactionCheckListenerCommitImpl implements ITransactionCheckListener{
	
	 public TransactionCheckListenerCommitImpl() {
	    }

	public TransactionCheckState checkTransactionState(List<MsgFMessageTX> listTX) {
		// The same state is returned for every list, including null or empty.
		return TransactionCheckState.COMMIT_MESSAGE;
	}

}
