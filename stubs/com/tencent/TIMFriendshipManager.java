/* Stand-in for the Tencent IM SDK (not served by any registry): adds and removes friends on the stand-in server's friend list. */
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

    /**
     * The type argument is ignored, so a one-way removal goes to the relay like any other removal,
     * unlike the SDK, which treats one-way and two-way removal differently.
     */
    public void delFriend(TIMDelFriendType type, List<TIMAddFriendRequest> users, TIMValueCallBack<List<TIMFriendResult>> cb) {
        change(users, false, cb);
    }

    private void change(final List<TIMAddFriendRequest> users, final boolean add, final TIMValueCallBack<List<TIMFriendResult>> cb) {
        final TIMManager manager = TIMManager.getInstance();
        manager.background(new Runnable() {
            @Override
            public void run() {
                final List<TIMFriendResult> results = new ArrayList<>();
                int code = 0;
                String desc = "";
                try {
                    for (TIMAddFriendRequest user : users) {
                        org.json.JSONObject answer = manager.relay("im/friend", "peer", user.getIdentifier(), "add", String.valueOf(add));
                        code = TIMRelay.code(answer);
                        desc = TIMRelay.message(answer);
                        if (code != 0) {
                            break;
                        }
                        results.add(new TIMFriendResult());
                    }
                } catch (Exception e) {
                    code = 6200;
                    desc = String.valueOf(e.getMessage());
                }
                manager.done(cb, code, desc, results);
            }
        });
    }
}
