/*
 * Row view for one MenuItem2, inflating the GPS item layout into itself. setItem copies the title
 * and subtitle into labels, and applySelection draws the selection as the frame's selected state,
 * a status label and the icon's visibility. The two status labels are looked up from TextManager
 * on the first construction and cached in static fields shared by every row.
 */
package app.menu;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldetec.rutando.visitaVillanueva.R;

import app.params.TextManager;
import app.params.ViewUtils;

public class MenuItemView extends ConstraintLayout {
    /**
     * Static, so all rows share one copy, filled by the first MenuItemView constructed.
     */
    private static String unselectedLabel;
    private static String selectedLabel;
    private MenuItem2 item;
    private TextView titleView;
    private TextView statusView;
    private TextView helpView;
    private View frameView;
    private ImageView iconView;

    public MenuItemView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        inflate(context, R.layout.jgview_04_gps_item_view, this);
        // Only the first construction fetches both labels; later rows reuse the cached strings.
        if (selectedLabel == null) {
            selectedLabel = TextManager.getInstance().getText("view_04_gps_item_selected");
            unselectedLabel = TextManager.getInstance().getText("view_04_gps_item_no_selected");
        }
        this.titleView = (TextView) findViewById(R.id.titleLabel);
        this.statusView = (TextView) findViewById(R.id.statusLabel);
        this.helpView = (TextView) findViewById(R.id.helpLabel);
        this.frameView = findViewById(R.id.frameView);
        this.iconView = (ImageView) findViewById(R.id.imgIcon);
    }

    private void applySelection(boolean selected) {
        ViewUtils.setSelectedState(this.frameView, selected);
        ViewUtils.setTextValue(this.statusView, selected ? selectedLabel : unselectedLabel);
        // 4 and 0 are View.INVISIBLE and View.VISIBLE, so the icon is hidden but keeps its space
        // when the item is selected, and shown otherwise.
        ViewUtils.setVisibilityValue(this.iconView, selected ? 4 : 0);
    }

    public MenuItem2 getItem() {
        return this.item;
    }

    public void setItem(MenuItem2 item) {
        this.item = item;
        // A null item is stored, but the labels keep whatever they last showed.
        if (item != null) {
            ViewUtils.setTextValue(this.titleView, item.getTitle());
            ViewUtils.setTextValue(this.helpView, item.getSubtitle());
            applySelection(item.isSelected());
        }
    }
}
