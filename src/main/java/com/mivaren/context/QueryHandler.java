package com.mivaren.context;

/**
 * Asynchronous result callback; T is the type of a successful result.
 */
public interface QueryHandler<T>
{
	/**
	 * Indication to caller the asynchronous operation of successful.
	 * @param result Asynchronous query result.
	 */
	void Result(T result);

	/**
	 * An error has occurred and operation has not completed successfully.
	 *
	 * @param errorCd Error code of the failure
	 * @param errMsg Error message.
	 */
	void OnFail(int errorCd, String errMsg);
}
