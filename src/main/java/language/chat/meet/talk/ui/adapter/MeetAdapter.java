/*
 * Binds the match list rows built by MeetListData: a header with two entry links, a title and a
 * footer that show a countdown and a skip button, and one row per user. The adapter itself is the
 * click listener for every clickable child view and routes each tap by view id. updateCountdown
 * formats seconds into countdownText and redraws the title at position 1 and the footer at the
 * last position. Skip buttons look and behave differently for VIP users: other users are sent to
 * the payment route, and VIP users trigger OnSkipListener. The context has to be an Activity for
 * the payment route and a MainActivity for opening a chat.
 */
package language.chat.meet.talk.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obdario.common.adapter.base.CommonAdapter;
import com.obdario.common.adapter.base.CommonViewHolder;
import com.obdario.common.model.LanguageBean;
import com.obdario.common.model.PersonBean;
import com.obdario.common.router.RouterHelper;
import com.obdario.common.userprefs.UserPrefs;

import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import language.chat.meet.talk.R;
import language.chat.meet.talk.mvp.model.MeetListData;
import language.chat.meet.talk.ui.chat.activity.ChatMessageActivity;
import language.chat.meet.talk.ui.home.activity.MainActivity;

import org.json.JSONObject;

/**
 * 真人Adapter
 */
public class MeetAdapter extends CommonAdapter<PersonBean, CommonViewHolder> implements View.OnClickListener {
    private Context context;

    /**
     * Empty until updateCountdown runs. While it is empty, the title shows no text and the footer
     * hides its countdown.
     */
    private String countdownText = "";

    private OnSkipListener listener;

    public MeetAdapter(Context context, MeetListData meetListData, OnSkipListener skipListener) {
        super(meetListData.users);
        this.context = context;
        // These view type codes must match the ones MeetListData gives to its rows through
        // setItemType.
        addItemType(10, R.layout.rv_item_header);
        addItemType(11, R.layout.rv_item_title);
        addItemType(12, R.layout.rv_item_normal);
        addItemType(13, R.layout.rv_item_footer);
        setListener(skipListener);
    }

    public void setListener(OnSkipListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(CommonViewHolder helper, PersonBean item) {
        switch (helper.getItemViewType()) {
            case 10:
                LinearLayout meetYou = helper.getView(R.id.meetYou);
                // Both links share this adapter as listener, and onClick tells them apart by view
                // id.
                meetYou.setOnClickListener(this);
                LinearLayout findLike = helper.getView(R.id.findLike);
                findLike.setOnClickListener(this);
                break;
            case 11:
                TextView tvCountdownTime = helper.getView(R.id.tvCountdownTime);
                tvCountdownTime.setText(countdownText);
                TextView tvSkip = helper.getView(R.id.tvSkipWait);
                bindSkipButton(tvSkip, false);
                break;
            case 12:
                // Images load through the application context, so Glide ties the requests to the
                // app's lifecycle rather than the activity's.
                Context appCtx = context.getApplicationContext();
                ImageView imgHead = helper.getView(R.id.ivUserHead);
                ImageView imgCountry = helper.getView(R.id.imgCountry);
                ImageView imgGender = helper.getView(R.id.imgGender);

                LinearLayout genderAndAge = helper.getView(R.id.llGaA);
                LinearLayout llCountry = helper.getView(R.id.llCountry);

                TextView tvAge = helper.getView(R.id.tvAge);
                TextView tvNative = helper.getView(R.id.tvCountryName);

                // hasAge feeds the later decision on whether to show the gender and age badge.
                boolean hasAge = false;
                String mAge = item.getAge();
                if (!TextUtils.isEmpty(mAge)) {
                    tvAge.setVisibility(View.VISIBLE);
                    tvAge.setText(mAge);
                    hasAge = true;
                } else {
                    tvAge.setVisibility(View.GONE);
                }

                // Sex codes 1, 2 and 3 each pick an icon and a badge background. Any other value
                // leaves whatever icon and background the view already has.
                switch (item.getSex()) {
                    case "1": // 男
                        imgGender.setImageResource(R.mipmap.icon_male_white);
                        genderAndAge.setBackgroundResource(R.drawable.male_age_round_bg);
                        break;
                    case "2": // 女
                        imgGender.setImageResource(R.mipmap.icon_female_white);
                        genderAndAge.setBackgroundResource(R.drawable.female_age_round_bg);
                        break;
                    case "3": // 其他
                        imgGender.setImageResource(R.mipmap.icon_gender_other_white);
                        genderAndAge.setBackgroundResource(R.drawable.other_age_round_bg);
                        break;
                    default:
                        break;
                }

                // The avatar is cropped to a circle, and the default head image is shown while it
                // loads and when it fails.
                Glide.with(appCtx).load(item.getPic())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .bitmapTransform(new Transformation[]{new CropCircleTransformation(appCtx)})
                        .placeholder(R.mipmap.user_head_holder)
                        .error(R.mipmap.user_head_holder)
                        .bitmapTransform(new Transformation[]{new CropCircleTransformation(appCtx)})
                        .into(imgHead);

                // getImg supplies the country flag image, which falls back to a default country
                // icon.
                Glide.with(appCtx).load(item.getImg())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .crossFade()
                        .bitmapTransform(new Transformation[]{new CropCircleTransformation(appCtx)})
                        .placeholder(R.drawable.ic_country_default)
                        .error(R.drawable.ic_country_default)
                        .bitmapTransform(new Transformation[]{new CropCircleTransformation(appCtx)})
                        .into(imgCountry);

                boolean hasCountry = false;
                // The native value may be a JSON object string, in which case the LanguageBean key
                // is shown. Plain text such as "Japan" fails to parse and is shown as it is.
                String tmpNative = item.getNative();
                if (!TextUtils.isEmpty(tmpNative)) {
                    hasCountry = true;
                    try {
                        JSONObject nativeObject = new JSONObject(tmpNative);
                        LanguageBean nativeBean = new LanguageBean(nativeObject);
                        tvNative.setText(nativeBean.getKey());
                    } catch (Exception e) {
                        tvNative.setText(tmpNative);
                    }
                } else {
                    tvNative.setText("");
                }

                // The badge is hidden only when there is no age and sex is empty or "3". With no
                // age and sex "1", it still shows the male icon on its background.
                if(!hasAge &&( TextUtils.isEmpty(item.getSex()) || "3".equals(item.getSex())) ){
                    genderAndAge.setVisibility(View.GONE);
                } else{
                    genderAndAge.setVisibility(View.VISIBLE);
                }
                // The country row is hidden only when there is neither a native value nor a flag
                // image URL.
                if (!hasCountry && TextUtils.isEmpty(item.getImg())) {
                    llCountry.setVisibility(View.GONE);
                } else {
                    llCountry.setVisibility(View.VISIBLE);
                }

                TextView tvName = helper.getView(R.id.tvName);
                tvName.setText(item.getName());

                LinearLayout llRoot = helper.getView(R.id.llItemRoot);
                llRoot.setOnClickListener(this);
                // The tag carries the bound person to onClick, which opens a chat with them.
                llRoot.setTag(item);

                break;
            case 13:
                TextView tvFootCountDown = helper.getView(R.id.tvFootCountDown);
                // The footer countdown is hidden until a countdown has been formatted.
                if (!TextUtils.isEmpty(countdownText)) {
                    tvFootCountDown.setText(countdownText);
                    tvFootCountDown.setVisibility(View.VISIBLE);
                } else {
                    tvFootCountDown.setVisibility(View.GONE);
                }
                TextView tvSkipWaitFooter = helper.getView(R.id.tvFootSkipWait);
                bindSkipButton(tvSkipWaitFooter, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // 首页点击跳转
        Object object = v.getTag();
        int id = v.getId();
        switch (id) {
            case R.id.meetYou:
                RouterHelper.INSTANCE.navigate(context, "/app/meet");
                break;
            case R.id.findLike:
                RouterHelper.INSTANCE.navigate(context, "/app/talk_filter");
                break;
            case R.id.tvFootSkipWait:
            case R.id.tvSkipWait:
                // Users without VIP go to the payment route with request code 1101, so the context
                // must be an Activity to receive the result.
                if (!UserPrefs.INSTANCE.hasVipPrivilege(context)) {
                    RouterHelper.INSTANCE.navigateForResult((android.app.Activity) context, "/ver/pay", 1101);
                } else {
                    if (listener != null) {
                        listener.onSkip();
                    }
                }
                break;
            case R.id.llItemRoot:
                if (object != null) {
                    if (object instanceof PersonBean) {
                        // The host must be a MainActivity, or this cast throws ClassCastException.
                        MainActivity context = (MainActivity) this.context;
                        ChatMessageActivity.ChatLauncher.startChat(context, (PersonBean) object);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * VIP users see a switch-likes button, and other users see a diamond skip-wait button. The
     * footer version gets its own rounded background for each state, while the title version
     * clears its background with 0.
     */
    private void bindSkipButton(TextView view, boolean isFooter) {
        boolean isVip = UserPrefs.INSTANCE.hasVipPrivilege(context);

        if (isFooter) {
            if (!isVip) {
                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_diamond, 0, 0, 0);
                view.setText(R.string.txt_skip_wait);
                view.setTextColor(context.getResources().getColor(R.color.txt_color_vip));
                view.setBackgroundResource(R.drawable.rv_footer_bg_round);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_switch_likes, 0, 0, 0);
                view.setText(R.string.txt_switch_likes);
                view.setTextColor(context.getResources().getColor(R.color.txt_color_desc));
                view.setBackgroundResource(R.drawable.rv_footer_bg_round_vip);
            }
        } else {
            if (!isVip) {
                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_diamond, 0, 0, 0);
                view.setText(R.string.txt_skip_wait);
                view.setTextColor(context.getResources().getColor(R.color.txt_color_vip));
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.guess_like_switch_selector, 0, 0, 0);
                view.setText(R.string.txt_switch_likes);
                // A color state list lets the text color follow the button's pressed or selected
                // state.
                view.setTextColor(context.getResources().getColorStateList(R.color.guess_like_switch_btn_selector));
            }
            view.setBackgroundResource(0);
        }
        // The listener is set again on every bind, and onClick routes both skip ids the same way.
        view.setOnClickListener(this);
    }

    /**
     * 刷新倒计时
     */
    public void updateCountdown(Integer countdown) {
        // Redraws index 1 as the title and the last index as the footer. That layout exists only
        // when MeetListData added users; with no users the list holds just the footer.
        formatCountdown(countdown);
        notifyItemChanged(1);
        notifyItemChanged(getData().size() - 1);
    }

    /**
     * Redraws the same rows without reformatting the text. Rebinding still re-reads VIP status for
     * the skip buttons.
     */
    public void refreshCountdown() {
        notifyItemChanged(1);
        notifyItemChanged(getData().size() - 1);
    }

    /**
     * Splits val seconds into a prefix that depends on VIP status, then days (only when more than
     * 0), hours, minutes and seconds, each followed by a unit and a space. For 90061: days 1,
     * hours 25 - 24 = 1, minutes 1501 - 1500 = 1, seconds 90061 - 90060 = 1.
     */
    private void formatCountdown(long val) {
        StringBuilder countDownText = new StringBuilder();
        if (UserPrefs.INSTANCE.hasVipPrivilege(context)) {
            countDownText.append(context.getString(R.string.txt_next_auto_recmd));
        } else {
            countDownText.append(context.getString(R.string.txt_next_recmd));
        }

        int days = (int) TimeUnit.SECONDS.toDays(val);
        if (days > 0) {
            countDownText.append(days)
                    .append(" ")
                    .append(context.getString(R.string.date_day))
                    .append(" ");
        }

        // Hours are shown even when they are 0. Subtracting the whole days keeps this value in the
        // range 0 to 23.
        long hours = TimeUnit.SECONDS.toHours(val) - TimeUnit.DAYS.toHours(days);
        countDownText.append(hours)
                .append(" ")
                .append(context.getString(R.string.date_hour))
                .append(" ");

        // The minutes left after removing whole hours, in the range 0 to 59.
        long minute = TimeUnit.SECONDS.toMinutes(val) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(val));
        countDownText.append(minute)
                .append(" ")
                .append(context.getString(R.string.date_minute))
                .append(" ");
        long second = TimeUnit.SECONDS.toSeconds(val) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(val));
        countDownText.append(second)
                .append(" ")
                .append(context.getString(R.string.date_seconds))
                .append(" ");

        this.countdownText = countDownText.toString();
    }


    /**
     * Called only when a VIP user taps either skip button.
     */
    public interface OnSkipListener {
        void onSkip();
    }
}
