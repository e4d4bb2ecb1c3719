/* Stand-in for the Tencent IM SDK (not served by any registry): refresh listener. */
package com.tencent;

import java.util.List;

public interface TIMRefreshListener {
    void onRefresh();

    void onRefreshConversation(List<TIMConversation> conversations);
}
