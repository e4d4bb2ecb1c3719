/* Stand-in for the Tencent IM SDK (not served by any registry): the outcome for one friend of an add or remove. */
package com.tencent;

/**
 * Carries nothing here; the SDK's result holds the friend's identifier and status.
 */
public class TIMFriendResult {
}
