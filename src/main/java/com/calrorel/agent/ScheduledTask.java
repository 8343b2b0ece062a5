package com.calrorel.agent;

/**
 * Intended for tasks which are executed in a scheduled manner - again and again
 */
public interface ScheduledTask extends Schedulable {


    int getFrequency();

    int getDelay();
}
