/*
 * Turns a match-list JSON object into a countdown value and a flat row list for a multi-type list
 * view. The rows are a header (type 10), a title (type 11), one type-12 row per "info" entry, and
 * then a footer (type 13).
 */
package language.chat.meet.talk.mvp.model;

import com.obdario.common.model.PersonBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配对列表数据
 */
public class MeetListData {
    public int countDown = 0;
    public List<PersonBean> users = new ArrayList<>();

    public MeetListData(JSONObject data) {
        // For null data, countDown stays 0 and users stays empty, with no header or footer.
        if (data == null) {
            return;
        }

        this.countDown = data.optInt("count_down", 0);
        JSONArray infoArray = data.optJSONArray("info");

        // Without an "info" array no rows are added, not even the footer.
        if (infoArray != null) {
            this.users = new ArrayList<>();
            int length = infoArray.length();
            // Header and title are added only when there is at least one entry, but the footer is
            // added whenever "info" exists. Three entries give 2 + 3 + 1 = 6 rows, and an empty
            // array gives only the footer.
            if (length > 0) {
                PersonBean headerBean = new PersonBean();
                headerBean.setItemType(10, 2);
                this.users.add(headerBean);
                PersonBean titleBean = new PersonBean();
                titleBean.setItemType(11, 2);
                this.users.add(titleBean);
            }

            for (int i = 0; i < length; i++) {
                JSONObject object = infoArray.optJSONObject(i);
                PersonBean user = new PersonBean(object);
                user.setItemType(12, 1);
                this.users.add(user);
            }

            PersonBean footerBean = new PersonBean();
            footerBean.setItemType(13, 2);
            this.users.add(footerBean);
        }
    }
}
