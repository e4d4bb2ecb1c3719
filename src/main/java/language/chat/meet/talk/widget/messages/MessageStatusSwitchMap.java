package language.chat.meet.talk.widget.messages;

import com.tencent.TIMMessageStatus;

/**
 * Maps each message status to the case index used when switching over it.
 */
public final class MessageStatusSwitchMap {

    /**
     * Sized to the enum so every ordinal has a slot; statuses not set below stay 0 and match no
     * case.
     */
    public static final int[] $SwitchMap$com$tencent$TIMMessageStatus = new int[TIMMessageStatus.values().length];

    static {
        $SwitchMap$com$tencent$TIMMessageStatus[TIMMessageStatus.Sending.ordinal()] = 1;
        $SwitchMap$com$tencent$TIMMessageStatus[TIMMessageStatus.SendSucc.ordinal()] = 2;
        $SwitchMap$com$tencent$TIMMessageStatus[TIMMessageStatus.SendFail.ordinal()] = 3;
    }
}
