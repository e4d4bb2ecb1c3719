/* Stand-in for the Tencent IM SDK (not served by any registry): one friend to add or remove. */
package com.tencent;

public class TIMAddFriendRequest {
    private String identifier;
    /**
     * Remark, wording and group are never sent by this stub; the SDK sends them with the request.
     */
    private String remark;
    private String addWording;
    private String friendGroup;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setAddWording(String addWording) {
        this.addWording = addWording;
    }

    public void setFriendGroup(String friendGroup) {
        this.friendGroup = friendGroup;
    }
}
