/*
 * Abstract message sink; subclasses decide what OnMsg does with each string.
 */
package com.mivaren.context;

import com.mivaren.SharedPtrWrpr;

public abstract class LogLstnr extends SharedPtrWrpr
{
	public abstract void OnMsg(String msg);
}
