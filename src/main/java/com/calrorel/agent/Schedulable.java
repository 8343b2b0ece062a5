/*
 * Runnable work meant for scheduling; it adds no members of its own.
 */
package com.calrorel.agent;

public interface Schedulable extends Runnable {
}
