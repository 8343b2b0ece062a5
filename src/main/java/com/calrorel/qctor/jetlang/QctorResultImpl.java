/*
 * Wraps one value whose type decides the outcome: any Exception counts as a failure, and anything
 * else counts as a successful result.
 */
package com.calrorel.qctor.jetlang;

import com.calrorel.qctor.QctorResult;

public class QctorResultImpl implements QctorResult{

	private Object result;

	public QctorResultImpl(Object result){
		this.result= result;
	}
	
	@Override
	public boolean isFailed() {
		// A null result is not an Exception, so it counts as success.
		return result instanceof Exception;
	}

	@Override
	public Exception getException() {
		if(isFailed()){
			return (Exception)result;
		}
		return null;
	}

	@Override
	public Object getResult() {
		return result;
	}

}
