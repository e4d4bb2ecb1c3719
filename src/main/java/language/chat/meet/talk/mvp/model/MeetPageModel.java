/*
 * Parses the match home page JSON into greeting quota fields, a list of users, a next-page value
 * and filter options for language, country and gender. Filter options read from JSON are kept only
 * when both id and name are non-empty. The gender options are fixed in code and not read from the
 * data.
 */
package language.chat.meet.talk.mvp.model;

import android.text.TextUtils;

import com.obdario.common.model.PersonBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 配对首页数据模型
 */
public class MeetPageModel {
    public int countDown = 0;
    public int leftCount = 0;
    public boolean isHi = false;
    public List<PersonBean> users = new ArrayList<>();
    /*筛选条件*/
    public List<FilterOption> countryFilters = new ArrayList<>();
    public List<FilterOption> langFilters = new ArrayList<>();
    public List<FilterOption> genderFilters = new ArrayList<>();

    //下个界面nextPage
    public String nextPage = "";

    public MeetPageModel(JSONObject data) {
        if (data == null) {
            return;
        }

        // A non-null data object must contain a "hello" object, because its fields are read
        // without a null check.
        JSONObject helloObject = data.optJSONObject("hello");
        this.leftCount = helloObject.optInt("left_count", 0);
        this.countDown = helloObject.optInt("count_down", 0);
        this.isHi = helloObject.optBoolean("is_hi", false);

        // Each entry becomes a plain type-12 row, with no header, title or footer rows added
        // around them.
        JSONArray infoArray = data.optJSONArray("info");
        if (infoArray != null) {
            this.users = new ArrayList<>();
            int length = infoArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = infoArray.optJSONObject(i);
                PersonBean user = new PersonBean(object);
                user.setItemType(12, 1);
                this.users.add(user);
            }
        }

        // optString yields an empty string when "nextPage" is absent.
        this.nextPage = data.optString("nextPage");

        // The key is read as spelled here. When this object is present, both its "lang" and
        // "country" arrays must also be present, because their lengths are read directly.
        JSONObject screenObject = data.optJSONObject("srceenIndex");
        if (screenObject != null) {
            this.langFilters = new ArrayList<>();
            JSONArray lang = screenObject.optJSONArray("lang");
            int length = lang.length();
            if (length > 0) {
                for (int i = 0; i < length; i ++) {
                    FilterOption option = new FilterOption(lang.optJSONObject(i));
                    // Drops entries with an empty id or name, including entries that lack those
                    // keys.
                    if (option.isValid()) {
                        this.langFilters.add(option);
                    }
                }
            }

            this.countryFilters = new ArrayList<>();
            JSONArray countryLists = screenObject.optJSONArray("country");
            int clSize = countryLists.length();
            if (clSize > 0) {
                for (int i = 0; i < clSize; i ++) {
                    FilterOption option = new FilterOption(countryLists.optJSONObject(i));
                    if (option.isValid()) {
                        this.countryFilters.add(option);
                    }
                }
            }
        }

        // Built for every non-null data object, in the order 1, 2, 0. The last option means "no
        // limit". For null data this list stays empty.
        this.genderFilters = new ArrayList<>();
        FilterOption male = new FilterOption("1", "男");
        FilterOption female = new FilterOption("2", "女");
        FilterOption other = new FilterOption("0", "不限");
        this.genderFilters.add(male);
        this.genderFilters.add(female);
        this.genderFilters.add(other);
    }

    /**
     * One selectable choice in a filter list, with selected set to false when it is created.
     */
    public static final class FilterOption {
        public String id = "";
        public String name = "";
        public boolean selected = false;

        public FilterOption(String id, String name) {
            this.id = id;
            this.name = name;
            this.selected = false;
        }
        /**
         * Missing keys become empty strings, so such an option fails isValid and is filtered out
         * above.
         */
        FilterOption(JSONObject data) {
            this.id = data.optString("id");
            this.name = data.optString("name");
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * 有效性判断
         */
        public boolean isValid(){
            return !TextUtils.isEmpty(this.id) && !TextUtils.isEmpty(this.name);
        }
    }
}
