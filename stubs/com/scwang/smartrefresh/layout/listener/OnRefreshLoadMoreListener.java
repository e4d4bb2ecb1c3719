/* Stand-in for SmartRefreshLayout 1.x (not served by the registry): both pulls. */
package com.scwang.smartrefresh.layout.listener;

public interface OnRefreshLoadMoreListener extends OnRefreshListener, OnLoadMoreListener {
}
