/*
 * Carries a MessageCorrection model that is either built locally for sending or recovered from a
 * received message. The outgoing constructor serialises the model to JSON in one custom element,
 * with the primary text as its description. The incoming constructor reads only the first element.
 * It takes a plain text element into a fresh model and parses anything else as JSON custom data.
 */
package com.obdario.common.im.message;

import android.util.Log;

import com.obdario.common.model.MessageCorrection;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMMessage;
import com.tencent.TIMTextElem;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMessage extends AbstractMessage {
    private String tag;

    public MessageCorrection model;

    public CustomMessage(MessageCorrection model) {
        tag = this.getClass().getSimpleName();
        this.model = model;
        message = new TIMMessage();
        TIMCustomElem elem = new TIMCustomElem();
        elem.setData(model.toJsonString().getBytes());
        elem.setDesc(model.getPrimaryText());
        message.addElement(elem);
    }


    public CustomMessage(TIMMessage message) {
        tag = this.getClass().getSimpleName();
        this.message = message;
        // Only element 0 is read, and any element that is not Text is treated as a TIMCustomElem.
        TIMElem elem = message.getElement(0);
        if (elem.getType() == TIMElemType.Text) {
            TIMTextElem e = (TIMTextElem) elem;
            model = new MessageCorrection();
            model.setPrimaryText(e.getText());
        } else {
            parseJson(((TIMCustomElem) elem).getData());
        }
    }

    private void parseJson(byte[] data) {

        try {
            String jsonData = new String(data, "UTF-8");
            //执行具体解析
            JSONObject jsonObject = new JSONObject(jsonData);
            // On bytes that are not valid JSON the error is only logged and model stays null, so
            // readers of model must allow null.
            model = new MessageCorrection(jsonObject);
        } catch (IOException | JSONException e) {
            Log.e(tag, "parse json error");
        }
    }

    @Override
    public int getMessageType() {
        if (isRead()) {
            return 6;
        } else {
            return 5;
        }
    }

    @Override
    public String getSummary() {
        // Returning null gives these messages no list summary, and revoked ones get no revoke
        // notice either.
        return null;
    }
}
