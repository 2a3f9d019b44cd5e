/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no reachable registry
 * serves: the parameters of a scheduled job.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
}
