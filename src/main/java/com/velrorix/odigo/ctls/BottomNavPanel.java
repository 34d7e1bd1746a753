/*
 * Lays out one clickable button per page in a row, with an empty gap of one fifth of the screen
 * width in the middle, and keeps the buttons in step with a SimpleViewPager. prepare must run
 * first: it sets up the pager, builds the buttons through the Controller and installs a
 * page-selected listener that recolors the buttons and reports the selection. Button clicks go to
 * setCurrent, which tells the controller about the old page and asks the pager to select the new
 * one. Page building and detach signals from the pager are forwarded to the controller.
 */
package com.velrorix.odigo.ctls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewbinding.ViewBinding;

import com.velrorix.odigo.App;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;

public class BottomNavPanel extends ViewGroup implements SimpleViewPager.PageProcessor {
    Controller ctl;
    SimpleViewPager pager;
    int current = -1;
    FragmentManager fm;
    PageButton[] pbs;
    /**
     * Width of the central gap, taken from the screen width rather than from the panel's own
     * width.
     */
    int splitspace = Consts.screenWidth() / 5;

    public BottomNavPanel(Context context) {
        this(context, null, 0);
    }

    public BottomNavPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public final TextView getTextView(int i) {
        return pbs[i].text;
    }

    public final TextView getTNView(int i) {
        return pbs[i].tn;
    }

    /**
     * Supplies the button texts and page bindings and receives the attach, detach and selection
     * callbacks; numPages fixes the number of buttons in prepare.
     */
    public interface Controller {
        CharSequence getPageButtonText(int i);

        ViewBinding buildPage(LayoutInflater inflater, ViewGroup parent, int position);

        void attached(BottomNavPanel bnp);

        void detached(ViewBinding b);

        void pageSelected(ViewBinding b, int position);

        void pageDeSelected(ViewBinding b, int position);

        int numPages();
    }

    @Override
    public ViewBinding buildPage(LayoutInflater inflater, ViewGroup parent, int position) {
        return ctl.buildPage(inflater, parent, position);
    }

    /**
     * Gives each child an exact width of (width - splitspace) / childCount and forces it visible;
     * it needs at least one child, because widths are divided by the count. Example: width 1080
     * with a 216 gap and 4 buttons gives 216 each.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int children = getChildCount();
        int acwd = MeasureSpec.getSize(widthMeasureSpec);
        int cwd = (acwd - splitspace) / children;
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(cwd, MeasureSpec.EXACTLY), heightMeasureSpec);
            child.setVisibility(View.VISIBLE);
        }
        setMeasuredDimension(acwd, MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Places the first childCount / 2 children from the left and the rest after the gap, so with
     * an odd count the right half gets the extra button. Example: 4 buttons of 216 in 1080 sit at
     * 0, 216, 648 and 864.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int children = getChildCount();
        int wd = right - left;
        int swd = wd - splitspace;
        int cwd = swd / children;
        int left2 = 0;
        for (int i = 0; i < children / 2; i++, left2 += cwd) {
            View child = getChildAt(i);
            child.layout(left2, 0, left2 + cwd, bottom - top);
        }
        // the second half starts after a gap of splitspace
        left2 += splitspace;
        for (int i = children / 2; i < children; i++, left2 += cwd) {
            View child = getChildAt(i);
            child.layout(left2, 0, left2 + cwd, bottom - top);
        }
    }

    /**
     * Button creation order is layout order, since each PageButton adds its own frame to this
     * panel; removeAllViews drops the buttons of an earlier prepare. ctl.attached runs last, once
     * the pager and buttons are wired.
     */
    public final void prepare(Controller ctl, SimpleViewPager pager, FragmentManager fm) {
        this.ctl = ctl;
        this.pager = pager;
        this.fm = fm;
        current = -1;
        pager.setup(fm, this, ctl.numPages());
        removeAllViews();
        pbs = new PageButton[ctl.numPages()];
        for (int i = 0, count = ctl.numPages(); i < count; i++) {
            pbs[i] = new PageButton(i);
        }
        // The listener, not setCurrent, dims every other button and stores current before
        // reporting the page to the controller.
        pager.setOnPageSelected(item -> {
            for (int i = 0; i < pbs.length; i++) {
                if (i != item) {
                    pbs[i].colorInactive();
                }
            }
            pbs[item].colorActive();
            current = item;
            ctl.pageSelected(pager.getPage(item), item);
        });
        ctl.attached(this);
    }

    /**
     * Only detach signals are forwarded; the result is always null.
     */
    @Override
    public Object signalToPage(ViewBinding p, int count, Object signal) {
        if (signal == SimpleViewPager.Signals.SIGNAL_DETACH) {
            ctl.detached(p);
        }
        return null;
    }

    /**
     * Builds a horizontal frame with the theme's selectableItemBackground, the label text and a
     * hidden count badge. It adds the frame to the panel and sends clicks to setCurrent with this
     * button's index.
     */
    private class PageButton {
        TextView text;
        TextView tn;

        public PageButton(int i) {
            LinearLayout frame = new LinearLayout(CoreApp.ca());
            TypedValue outValue = new TypedValue();
            MainActivity.inst().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                    outValue, true);
            frame.setBackgroundResource(outValue.resourceId);
            frame.setClickable(true);
            frame.setOrientation(LinearLayout.HORIZONTAL);
            frame.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            text = new TextView(CoreApp.ca());
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            text.setTextSize(16);
            text.setText(ctl.getPageButtonText(i));
            frame.addView(text);
            tn = new TextView(CoreApp.ca());
            tn.setPadding(Consts.dp3, 0, Consts.dp3, Consts.dp3 / 3);
            tn.setText("1");
            // The badge is measured holding one digit: its minimum width is the larger of that
            // width and height, and its corner radius is half of it, so one digit sits in a round
            // badge and longer text in a pill.
            tn.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            int twd = tn.getMeasuredWidth();
            int theight = tn.getMeasuredHeight();
            int x = Math.max(twd, theight);
            tn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tn.setTextColor(Color.WHITE);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(x / 2);
            tn.setBackground(gd);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, theight);
            tn.setMinWidth(x);
            llp.topMargin = Consts.dp3;
            frame.addView(tn, llp);
            // Starts hidden; callers reach it through getTNView.
            tn.setVisibility(GONE);
            colorInactive();
            addView(frame);
            frame.setOnClickListener(v -> setCurrent(i));
        }

        private void color(int c) {
            text.setTextColor(c);
        }

        public final void colorInactive() {
            color(App.getResColor(R.color.hline));
        }

        public final void colorActive() {
            color(Color.WHITE);
        }
    }

    /**
     * Ignores the current index and negative values. It colors the new button and reports the
     * deselection of the old page, but leaves the dimming of the old button to the listener
     * installed by prepare.
     */
    public final void setCurrent(int index) {
        int old = current;
        if (old == index) return;
        if (index < 0) return;
        current = index;
        pbs[index].colorActive();
        if (old >= 0) {
            ctl.pageDeSelected(pager.getPage(old), old);
        }
        pager.select(index, true);
    }

    public final int getCurrent() {
        return current;
    }

    /**
     * Notifies the controller with a null binding and drops all references; prepare must run again
     * before setCurrent or the text accessors are used.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ctl.detached(null);
        ctl = null;
        pager = null;
        pbs = null;
    }
}
