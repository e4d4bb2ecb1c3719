/* Stand-in for the Tencent IM SDK (not served by any registry): friendship change listener. */
package com.tencent;

import java.util.List;

public interface TIMFriendshipProxyListener {
    void OnProxyStatusChange(TIMFriendshipProxyStatus status);

    void OnAddFriends(List<TIMUserProfile> users);

    void OnDelFriends(List<String> identifiers);

    void OnFriendProfileUpdate(List<TIMUserProfile> profiles);

    void OnAddFriendReqs(List<TIMSNSChangeInfo> reqs);

    void OnAddFriendGroups(List<TIMFriendGroup> groups);

    void OnDelFriendGroups(List<String> names);

    void OnFriendGroupUpdate(List<TIMFriendGroup> groups);
}
