/* Stand-in for firebase-jobdispatcher (not served by the registry): a scheduled job's parameters. */
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
