/* Stand-in for the Tencent IM SDK (not served by any registry): adds and removes the logged-in user's friends. */
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMFriendshipManager {
    private static final TIMFriendshipManager instance = new TIMFriendshipManager();

    public static TIMFriendshipManager getInstance() {
        return instance;
    }

    public void addFriend(List<TIMAddFriendRequest> users, TIMValueCallBack<List<TIMFriendResult>> cb) {
        change(users, true, cb);
    }

    public void delFriend(TIMDelFriendType type, List<TIMAddFriendRequest> users, TIMValueCallBack<List<TIMFriendResult>> cb) {
        change(users, false, cb);
    }

    private void change(List<TIMAddFriendRequest> users, boolean add, final TIMValueCallBack<List<TIMFriendResult>> cb) {
        final TIMManager manager = TIMManager.getInstance();
        if (manager.getLoginUser().isEmpty()) {
            manager.post(new Runnable() {
                @Override
                public void run() {
                    cb.onError(6014, "not logged in");
                }
            });
            return;
        }
        final List<TIMFriendResult> results = new ArrayList<>();
        for (TIMAddFriendRequest user : users) {
            manager.setFriend(user.getIdentifier(), add);
            results.add(new TIMFriendResult());
        }
        manager.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(results);
            }
        });
    }
}
