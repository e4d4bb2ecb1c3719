/*
 * Shows a read-only profile card for one person passed in as a parcelable through newInstance. The
 * card holds a photo, a name, age and gender, native and target languages, and up to three labels.
 * onCreateView reads the person back from the arguments and fills each section, hiding a row whose
 * data is missing. The language fields may hold JSON, which is parsed, or plain text, which is
 * shown as it stands. Button clicks follow the same listener-then-dismiss path as the two-button
 * dialog.
 */
package language.chat.meet.talk.widget.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;
import com.obdario.common.model.Label;
import com.obdario.common.model.LanguageBean;
import com.obdario.common.model.PersonBean;

import java.util.List;

import language.chat.meet.talk.R;
import language.chat.meet.talk.context.LabelBackgrounds;
import language.chat.meet.talk.widget.flowlayout.FlowLayout;
import language.chat.meet.talk.widget.flowlayout.TagAdapter;
import language.chat.meet.talk.widget.flowlayout.TagFlowLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoDialog extends DialogFragment implements View.OnClickListener {

    private ButtonListener listener;

    @Override
    public void onClick(View v) {
        // Clicks on either button id notify the listener when one is set, then always close the
        // dialog; a recreated fragment has no listener.
        switch (v.getId()) {
            case R.id.tvLeft:
                if (listener != null) listener.onLeftClick();
                break;

            case R.id.tvRight:
                if (listener != null) listener.onRightClick();
                break;
        }
        dismissAllowingStateLoss();
    }

    public static UserInfoDialog newInstance(PersonBean personInfo) {
        Bundle args = new Bundle();
        // PersonBean travels as a Parcelable, so the person survives the fragment being recreated,
        // while the listener does not.
        args.putParcelable("BUNDLE_PERSON_INFO", personInfo);
        UserInfoDialog fragment = new UserInfoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_user_info, container, true);
        Bundle args = getArguments();

        // With no arguments or no person, the inflated layout is returned unfilled.
        if (args != null) {
            PersonBean personInfo = args.getParcelable("BUNDLE_PERSON_INFO");
            if (personInfo != null) {
                ImageView ivUserHead = rootView.findViewById(R.id.ivUserHead);

                String nativeLan = personInfo.getNative();
                String targetStr = personInfo.getTargetStr();

                TextView userName = (TextView) rootView.findViewById(R.id.tv_chat_user_name);
                userName.setText(personInfo.getName());

                ImageView userGenderIv = (ImageView) rootView.findViewById(R.id.iv_chat_user_gender);
                TextView userAge = (TextView) rootView.findViewById(R.id.tv_chat_user_age);

                TextView tvNativeLanguageTitle = rootView.findViewById(R.id.tvNativeLanTitle);
                TextView tvNativeLanguageDesc = rootView.findViewById(R.id.tvNativeLanDesc);
                TextView tvTgtLanguageTitle = rootView.findViewById(R.id.tvTgtLanTitle);
                TextView tvTgtLanguageDesc = rootView.findViewById(R.id.tvTgtLanDesc);
                TextView tvTgtLanguageTitle1 = rootView.findViewById(R.id.tvTgtLanTitle1);
                TextView tvTgtLanguageDesc1 = rootView.findViewById(R.id.tvTgtLanDesc1);
                LinearLayout llNaTRoot = rootView.findViewById(R.id.llNaTRoot);
                LinearLayout llGaA = rootView.findViewById(R.id.llGaA);

                // nat and target together decide whether the language row llNaTRoot is shown; both
                // must end up true.
                boolean nat = false, target = false;

                /* 母语 */
                if (!TextUtils.isEmpty(nativeLan) && !TextUtils.isEmpty(targetStr)) {
                    nat = true;
                    // Native language is tried first as a JSON object. On any exception the raw
                    // string becomes the title, and getNativeDesc supplies the description.
                    try {
                        JSONObject jsonObject = new JSONObject(nativeLan);
                        LanguageBean languageBean = new LanguageBean(jsonObject);
                        tvNativeLanguageTitle.setText(languageBean.getKey());
                        tvNativeLanguageDesc.setText(languageBean.getLanguage());
                    } catch (Exception e) {
                        tvNativeLanguageTitle.setText(nativeLan);
                        tvNativeLanguageDesc.setText(personInfo.getNativeDesc());
                    }

                    /* 目标语言 */
                    try {
                        // Target languages are expected as a JSON array whose entries are either
                        // plain strings or objects. A string fills only the title; an object fills
                        // both title and description. For example, ["en"] sets only the first
                        // title, and target becomes true.
                        JSONArray jsonArray = new JSONArray(targetStr);
                        int length = jsonArray.length();
                        // Only the first two entries are shown, also when there are more.
                        if (length > 0) {
                            switch (length) {
                                case 1: {
                                    Object langCode = jsonArray.get(0);
                                    if (langCode instanceof String) {
                                        tvTgtLanguageTitle.setText((String) langCode);
                                    }
                                    if (langCode instanceof JSONObject) {
                                        LanguageBean languageBean = new LanguageBean((JSONObject) langCode);
                                        tvTgtLanguageTitle.setText(languageBean.getKey());
                                        tvTgtLanguageDesc.setText(languageBean.getLanguage());
                                    }
                                    target = true;
                                }
                                break;
                                default: {
                                    Object langCode = jsonArray.get(0);
                                    if (langCode instanceof String) {
                                        tvTgtLanguageTitle.setText((String) langCode);
                                    }
                                    if (langCode instanceof JSONObject) {
                                        LanguageBean languageBean = new LanguageBean((JSONObject) langCode);
                                        tvTgtLanguageTitle.setText(languageBean.getKey());
                                        tvTgtLanguageDesc.setText(languageBean.getLanguage());
                                    }
                                    Object langCode2 = jsonArray.get(1);
                                    if (langCode2 instanceof String) {
                                        tvTgtLanguageTitle1.setText((String) langCode2);
                                    }
                                    if (langCode2 instanceof JSONObject) {
                                        LanguageBean languageBean2 = new LanguageBean((JSONObject) langCode2);
                                        tvTgtLanguageTitle1.setText(languageBean2.getKey());
                                        tvTgtLanguageDesc1.setText(languageBean2.getLanguage());
                                    }
                                    target = true;
                                }
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Both flags must be true for the row to show. The example below gives a valid
                // native language but an unparseable target: nat is true, target is false, and the
                // row is GONE.
                if (nat && target) {
                    llNaTRoot.setVisibility(View.VISIBLE);
                } else {
                    llNaTRoot.setVisibility(View.GONE);
                }

                // The photo is cached on disk in all forms and gets rounded top corners of radius
                // 10 with no margin. The text_des colour stands in while loading and on error.
                Glide.with(getActivity())
                        .load(personInfo.getPic())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.color.text_des)
                        .bitmapTransform(new RoundedCornersTransformation(getActivity(), 10, 0, RoundedCornersTransformation.CornerType.TOP))
                        .placeholder(R.color.text_des)
                        .into(ivUserHead);

                // The age/gender row llGaA appears if either an age is present or the sex code is
                // "1" or "2". For example, an empty age with sex "0" hides the whole row.
                boolean showGAAgeLl = false;
                if (!TextUtils.isEmpty(personInfo.getAge())) {
                    userAge.setVisibility(View.VISIBLE);
                    userAge.setText(personInfo.getAge());
                    showGAAgeLl = true;
                } else {
                    userAge.setVisibility(View.GONE);
                }

                /*性别 1男，2女*/
                switch (personInfo.getSex()) {
                    case "0":
                        userGenderIv.setVisibility(View.GONE);
                        break;
                    case "1":
                        showGAAgeLl = true;
                        userGenderIv.setVisibility(View.VISIBLE);
                        userGenderIv.setImageResource(R.mipmap.icon_male_white);
                        break;
                    case "2":
                        showGAAgeLl = true;
                        userGenderIv.setVisibility(View.VISIBLE);
                        userGenderIv.setImageResource(R.mipmap.icon_female_white);
                        break;
                    case "3":
                        userGenderIv.setVisibility(View.GONE);
                        break;
                    default:

                        userGenderIv.setVisibility(View.GONE);
                        break;
                }

                if (showGAAgeLl) {
                    llGaA.setVisibility(View.VISIBLE);
                } else {
                    llGaA.setVisibility(View.GONE);
                }

                /*标签*/
                final TagFlowLayout flowLayout = rootView.findViewById(R.id.rl_chat_user_label);

                // At most three labels are shown. subList returns a view of the first three, so a
                // list of 5 shows labels 0 to 2, and an empty list hides the layout.
                List<Label> labelList = personInfo.getLabelList();
                int size = labelList.size();
                if (size > 0) {
                    flowLayout.setVisibility(View.VISIBLE);
                    List<Label> list;
                    if (size > 3) list = labelList.subList(0, 3);
                    else list = labelList;
                    flowLayout.setAdapter(new TagAdapter<Label>(list) {
                        @Override
                        public View getView(FlowLayout parent, int position, Label s) {
                            // Each label inflates its own view with attachToRoot false, because
                            // TagFlowLayout adds the returned view itself. The label's colour
                            // value is turned into a rounded background.
                            View rootView = LayoutInflater.from(getActivity())
                                    .inflate(R.layout.chat_user_info_label, flowLayout, false);
                            TextView tvLabel = (TextView) rootView.findViewById(R.id.tv_stranger_label);
                            tvLabel.setText(s.getTag());
                            tvLabel.setTextColor(getResources().getColor(R.color.label_text));
                            tvLabel.setBackground(LabelBackgrounds.createRoundedBackground(getActivity(), s.getColor()));
                            return rootView;
                        }
                    });
                } else {
                    flowLayout.setVisibility(View.GONE);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface ButtonListener {
        void onLeftClick();

        void onRightClick();
    }
}
