/* Stand-in for Firebase instance id (not served by the registry): an instance id and its token. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
