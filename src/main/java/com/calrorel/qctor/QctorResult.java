/*
 * Outcome of a qctor run: a result object, or a failure carrying an exception.
 */
package com.calrorel.qctor;

public interface QctorResult {

	boolean isFailed();

	Exception getException();

	Object getResult();

}
