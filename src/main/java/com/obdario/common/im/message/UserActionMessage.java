/*
 * Carries a user-action signal as a JSON custom element with userAction and actionParam keys. The
 * received-message constructor parses those keys into fields, defaulting the action to 1000. The
 * int constructor builds the outgoing JSON for actions 3000 and 2000. Its type codes and null
 * summary match CustomMessage.
 */
package com.obdario.common.im.message;

import android.util.Log;

import com.tencent.TIMCustomElem;
import com.tencent.TIMMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActionMessage extends AbstractMessage {

    private int userAction;
    private String actionParam;

    public UserActionMessage(TIMMessage msg){
        this.message = msg;
        TIMCustomElem e = (TIMCustomElem)msg.getElement(0);
        parseBody(e.getData());
    }

    /**
     * Leaves message unset, while the base accessors read it directly.
     */
    public UserActionMessage(){}


    public UserActionMessage(int userAction){
        message = new TIMMessage();
        JSONObject obj = new JSONObject();
        // Starts empty, so 1000 and unknown actions still produce a custom element, one with empty
        // data.
        String data ="";
        try {
            switch (userAction){
                case 3000:
                    obj.put("userAction", userAction);
                    obj.put("actionParam", "eimamsg_inputstatus_ing");
                    data = obj.toString();
                    break;

                case 2000:
                    obj.put("userAction", userAction);
                    // actionParam is sent as the fixed string shown, as it is for 3000.
                    obj.put("actionParam", "identifier");
                    data = obj.toString();
                    break;

                case 1000:
                default:
                    break;
            }

        } catch (JSONException excp) {
            Log.e("Message", "generate json error");

        }
        TIMCustomElem e = new TIMCustomElem();
        e.setData(data.getBytes());
        message.addElement(e);
    }

    public int getUserAction(){
        return userAction;
    }

    private void parseBody(byte[] data) {
        // Set before parsing, so bad JSON, a missing userAction key or an unknown action all leave
        // the action at 1000.
        userAction = 1000;
        String jsonData;
        try {
            jsonData = new String(data, "UTF-8");
            //执行具体解析
            JSONObject jsonObject = new JSONObject(jsonData);
            int action = jsonObject.getInt("userAction");
            switch (action){
                case 3000:
                    userAction = action;
                    // If actionParam is missing, getString throws after userAction is already set,
                    // so the action keeps 3000 or 2000 with a null parameter; for 1000 the
                    // parameter is never read.
                    actionParam =  jsonObject.getString("actionParam");
                    break;
                case 1000:
                    userAction = action;
                    break;
                case 2000:
                    userAction = action;
                    actionParam = jsonObject.getString("actionParam");
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            Log.e("Message", "parse json error");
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
        return null;
    }


}
