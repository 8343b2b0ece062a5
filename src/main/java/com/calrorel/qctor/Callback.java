/*
 * Receives a QctorResult; an implementation may fail with CalrorelException.
 */
package com.calrorel.qctor;

import com.calrorel.CalrorelException;

public interface Callback {
  void setResult(QctorResult result) throws CalrorelException;
}
