/*
 * Treats a face message as JSON text. The constructor joins the text of Text elements and the data
 * of Face elements through getSummary, then parses the result into a MessageCorrection. Type codes
 * are 2 for own messages and 1 for received ones.
 */
package com.obdario.common.im.message;

import com.obdario.common.model.MessageCorrection;
import com.tencent.TIMFaceElem;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;

import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * 表情消息：表情消息是用纯文本来发送的，我们把表情单独区分出来，方便显示
 *
 */
public class FaceMessage extends AbstractMessage {

    public MessageCorrection face;

    public FaceMessage(TIMMessage message) {
        this.message = message;
        try {
            // For a revoked message getSummary returns the revoke notice rather than JSON, so
            // parsing fails and face stays null. The same happens for any other unparseable
            // content.
            JSONObject jsNmo = new JSONObject(getSummary());
            face = new MessageCorrection(jsNmo);
        } catch (Exception excp) {
            excp.printStackTrace();
        }
    }

    @Override
    public int getMessageType() {
        if (isRead()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public String getSummary() {
        String revokeNotice = getRevokeNotice();
        if (revokeNotice != null) return revokeNotice;
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < message.getElementCount(); ++index) {
            // Elements are appended in order and other types add nothing; e.g. a Text element
            // holding {"a" followed by a Face holding :1} gives {"a":1}.
            switch (message.getElement(index).getType()) {
                case Text:
                    builder.append(((TIMTextElem) message.getElement(index)).getText());
                    break;
                case Face:
                    byte[] data = ((TIMFaceElem) message.getElement(index)).getData();
                    if (data != null) {
                        builder.append(new String(data, Charset.forName("UTF-8")));
                    }
                    break;
            }
        }
        return builder.toString();
    }

}
