/*
 * Order matters: ROLLBACK_MESSAGE has ordinal 0 and COMMIT_MESSAGE has ordinal 1.
 */
package com.ai.aif.msgframe.common;

/**
 * 超时事务回查结果。ActiveMQMsgForTxProducer按序号判断，序号1为提交
 */
public enum TransactionCheckState
{
	ROLLBACK_MESSAGE, COMMIT_MESSAGE
}
