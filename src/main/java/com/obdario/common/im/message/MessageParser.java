/*
 * Picks the wrapper class for a received TIMMessage from the type of its first element. Custom
 * element data is decoded as UTF-8 JSON and checked for the user-action keys, which chooses
 * between UserActionMessage and CustomMessage. The helpers log and absorb parse errors, so the
 * choice then falls back to CustomMessage.
 */
package com.obdario.common.im.message;

import com.obdario.common.ui.Logger;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMMessage;

import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * 消息处理中心 ——消息解析分类
 */
public class MessageParser {

    /**
     * 解析TIMMessage对象 根据类型封装成不同的Message,实现多态
     * <p>
     * 此方法规则：
     * 以TIMMessage的第一个 Elem 的类型决定消息类型
     *
     * @param message 要解析的消息
     * @return 返回AbstractMessage子类对象
     */
    public static AbstractMessage parse(TIMMessage message) {
        TIMElem elem = message.getElement(0);
        switch (elem.getType()) {
            // Plain text goes to CustomMessage, which wraps the text in a MessageCorrection.
            case Text:
                return new CustomMessage(message);
            case Sound:
                return new VoiceMessage(message);
            case Image:
                return new ImageMessage(message);
            case Face:
                return new FaceMessage(message);
            case Video:
                return new VideoMessage(message);
            case File:
                return new FileMessage(message);
            case Custom:
                {
                    // e.g. data {"userAction":3000,"actionParam":"x"} has both keys and becomes a
                    // UserActionMessage. {"userAction":3000} alone, or bytes that are not JSON,
                    // become a CustomMessage.
                    if (isUserAction(toJsonObject(((TIMCustomElem)elem).getData()))) {
                        return new UserActionMessage(message);
                    } else {
                        return new CustomMessage(message);
                    }
                }
            // Any other element type returns null, so callers must handle a null result.
            default:
                break;
        }
        return null;
    }

    private static JSONObject toJsonObject(byte[] data) {
        try {
            String s = new String(data, Charset.forName("UTF-8"));
            return new JSONObject(s);
        } catch (Exception excp) {
            Logger.error("msgparser", "parse json error");
        }
        return null;
    }

    private static boolean isUserAction(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }

        // Both keys must be present; their values are not inspected here.
        return jsonObject.has("userAction") && jsonObject.has("actionParam");
    }

}
