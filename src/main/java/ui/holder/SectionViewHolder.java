/*
 * Shows a section heading in the settings list from a Setting. bind hides the title and divider
 * when the element is not a visible Setting; otherwise it shows either the setting's max value or
 * its summary, tints the title by the enabled state and hides the divider on the last adapter row.
 * SectionFactory creates each holder with the section layout and a shared context.
 */
package ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources.AttributeIds;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.log.UiUtils;
import app.settings3.Setting;
import app.ui2.BaseViewHolder;

import com.drataro.upnpcontroller.widget.MovableItemAdapter;

import java.util.Collections;

// 설정 화면에서 기능별 제목 부분을 보여주는 ViewHolder 조각입니다.
public class SectionViewHolder extends BaseViewHolder<Object> {

    public final Context context;

    public final TextView titleText;
    public final View divider;

    // UI 구조를 초기화하거나 이어받습니다.
    public SectionViewHolder(Context context, ViewGroup viewGroup, int viewType) {
        super(context, viewGroup, viewType);

        this.context = context;

        titleText = view.findViewById(ViewIds.tv_data);
        divider = view.findViewById(ViewIds.v_divider);
    }

    @Override
    // 섹션 제목을 화면에 표시합니다.
    public void bind(Object selected, int index) {
        Setting section;

        // Any other element type is treated the same as an invisible setting.
        if (selected instanceof Setting) {
            section = (Setting) selected;
        } else {
            section = null;
        }

        // Both views are hidden, so a recycled holder shows nothing for this row.
        if (section == null || !section.isVisible()) {
            titleText.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            return;
        }

        // When the setting has a value, its max value is shown instead of the summary.
        if (section.hasValue()) {
            titleText.setText(section.getMaxValue());
        } else {
            titleText.setText(section.getSummary());
        }

        // A disabled setting gets the disabled font colour, and the enabled colour is applied
        // again otherwise, so a recycled title never keeps the wrong tint.
        UiUtils.tintTextViews(
                context,
                Collections.singletonList(titleText),
                section.isEnabled() ? AttributeIds.settingCellTextFontColor : AttributeIds.settingCellTextFontDisableColor
        );

        titleText.setVisibility(View.VISIBLE);

        // Last adapter position, or -1 without an adapter. With 6 rows the divider is hidden only
        // at index 5.
        int count = adapter != null ? adapter.getItemCount() - 1 : -1;
        divider.setVisibility(count >= 0 && index == count ? View.GONE : View.VISIBLE);
    }

    // ViewHolder 를 만드는 팩토리입니다.
    public static class SectionFactory implements MovableItemAdapter.ViewHolderFactory<SectionViewHolder> {

        public final Context context;

        // UI 구조를 초기화하거나 이어받습니다.
        public SectionFactory(Context context) {
            this.context = context;
        }

        @Override
        // 화면 조각을 생성한 뒤 구성합니다.
        public SectionViewHolder createViewHolder(ViewGroup parent) {
            // Each holder is built with the section layout and the factory's context.
            return new SectionViewHolder(context, parent, LayoutRes.view_holder_section);
        }
    }
}
