/*
 * Decides, from the messages staged in a timed-out transaction, whether to commit it or roll it
 * back.
 */
package com.ai.aif.msgframe.common.interfaces;

import com.ai.aif.msgframe.common.TransactionCheckState;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;

import java.util.List;

/**
 * 超时事务回查接口，实现类由配置transactionCheckListener指定
 */
public interface ITransactionCheckListener
{
	TransactionCheckState checkTransactionState(List<MsgFMessageTX> messages);
}
