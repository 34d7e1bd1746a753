/*
 * Lays out a list of Tag objects as a wrapping, optionally centred flow of chips inside a
 * RelativeLayout. Each Tag supplies its text or icon, an optional cross icon, colours and sizes
 * through overridable methods. drawTags turns the tags into one LinearLayout each, reusing the
 * view held in the tag's WeakReference when there is one. It chains the views with RelativeLayout
 * rules by view id and removes views that the pass did not touch. A rebuild runs only when mDirty
 * is set or one is forced through invld, which onDraw calls; the first rebuild is posted when the
 * view attaches.
 */
package com.velrorix.odigo.ctls;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TagView extends RelativeLayout {
    /**
     * Extra width in dp added to each fit check, so a tag that only just fits moves to the next
     * line.
     */
    public static final float LAYOUT_WIDTH_OFFSET = 2f;

    /**
     * The DEFAULT_ values are in dp; initialize converts them when the attribute is absent.
     */
    public static final float DEFAULT_TAG_MARGIN = 5;

    public static final float DEFAULT_TAG_TEXT_PADDING_LEFT = 8;
    public static final float DEFAULT_TAG_TEXT_PADDING_TOP = 5;
    public static final float DEFAULT_TAG_TEXT_PADDING_RIGHT = 8;
    public static final float DEFAULT_TAG_TEXT_PADDING_BOTTOM = 5;

    public static final float DEFAULT_LINE_MARGIN = 5;

    /**
     * Supplies a new Tag when findAddTag finds no tag with a matching id.
     */
    public interface tagcreator
    {
        Tag create();
    }

    /**
     * The tag entity
     */
    public static class Tag {
        /**
         * Parameters ending in _1000 are in thousandths; the default text size of 14000 becomes 14
         * sp.
         */
        public static final int PRM_TEXT_SIZE_1000 = 5;
        private static final int PRM_BORDER_SIZE_1000 = 7;

        public static final int PRM_COLOR_TEXT = 0;
        public static final int PRM_COLOR_TEXT_ACTIVE = 1;

        protected static final int PRM_BG_RADIUS_1000 = 6;

        protected static final int PRM_COLOR_BG_NORMAL = 2;
        protected static final int PRM_COLOR_BG_PRESS = 3;
        protected static final int PRM_COLOR_BG_ACTIVE = 4;

        private static final int PRM_BORDER_COLOR = 8;

        public static final int PRM_TEXT_GRAVITY = 9;

        public static final int PRM_ACTIVE_ON_CREATE = 10;

        /**
         * Set and replaced by drawTags on each pass; the weak reference stops the tag from keeping
         * a removed view alive.
         */
        public WeakReference<View> layout = null;

        private Drawable getItemBg(){
            return getItemBg(-1);
        }

        /**
         * Builds the background: 0 normal, 1 activated, 2 pressed, anything else a state list of all three
         */
        protected Drawable getItemBg(int state){
            // Despite its name, color_text holds the normal background colour.
            int color_text = getParamValue(PRM_COLOR_BG_NORMAL);
            int color_text_pressed = getParamValue(PRM_COLOR_BG_PRESS);
            int color_active = getParamValue(PRM_COLOR_BG_ACTIVE);
            // With the default 100000, this gives a corner radius of 100 px.
            float rad = getParamValue(PRM_BG_RADIUS_1000) * 0.001f;

            Drawable d = null;

            switch (state)
            {
                // StateListDrawable uses the first state that matches, so activated is checked
                // before pressed and the plain drawable comes last as the fallback.
                default:{
                    StateListDrawable slist = new StateListDrawable();
                    slist.setExitFadeDuration(200);

                    Drawable d0 = getItemBg(0);
                    Drawable d1 = getItemBg(2);
                    Drawable d2 = getItemBg(1);

                    // A null activated drawable (see case 1) leaves no activated state, so the
                    // normal look also shows when the tag is active.
                    if(d2 != null)
                        slist.addState(new int[]{android.R.attr.state_activated}, d2);
                    if(d1 != null)
                        slist.addState(new int[]{android.R.attr.state_pressed}, d1);
                    slist.addState(new int[0], d0);
                    d = slist;

                }break;
                case 0: {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(color_text);
                    bg.setCornerRadius(rad);
                    int brsize = getParamValue(PRM_BORDER_SIZE_1000);
                    // The border width is in thousandths of a dp; the default parameter lookup
                    // returns 0 for it, so no stroke is drawn.
                    if (brsize > 0)
                        bg.setStroke(Consts.DpToPix(brsize * 0.001f), getParamValue(PRM_BORDER_COLOR));
                    d = bg;
                }break;
                case 1: {
                    // Returns null when the active colour equals the normal one, which is the case
                    // for the default colours.
                    if(color_text != color_active) {
                        GradientDrawable bg = new GradientDrawable();
                        bg.setColor(color_active);
                        bg.setCornerRadius(rad);
                        d = bg;
                    }
                }break;
                case 2: {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(color_text_pressed);
                    bg.setCornerRadius(rad);
                    d = bg;
                }break;
            }
            return d;
        }

        /**
         * Returns the ID of the tag, used by findAddTag to find an existing tag
         */
        protected Object getId() {
            return null;
        }

        public boolean isActive()
        {
            if(layout != null)
            {
                View v = layout.get();
                if(v != null)
                    return v.isActivated();
            }
            return false;
        }

        protected void setActive(boolean val)
        {
            if(layout != null)
            {
                View v = layout.get();
                if(v != null) {
                    // The first child is activated as well, so a text ColorStateList keyed on
                    // state_activated changes with the tag.
                    v.setActivated(val);
                    View lyt = ((ViewGroup) v).getChildAt(0);
                    if (lyt instanceof TextView)
                        ((TextView) lyt).setActivated(val);
                }
            }

        }

        public void updateView()
        {
            if(layout != null) {
                View v = layout.get();
                if(v != null){
                    // Builds a new state-list background from the current parameters and brings
                    // the text's activated state into line with its container.
                    v.setBackground(getItemBg());
                    View lyt = ((ViewGroup) v).getChildAt(0);
                    if (lyt instanceof TextView)
                        ((TextView) lyt).setActivated(v.isActivated());
                }
            }
        }

        /**
         * If true, the tag will be removed
         */
        protected boolean needRemove() {
            return false;
        }

        /**
         * Returns the text of the tag, may return null if the tag is not for text
         */
        protected CharSequence getText()
        {
            return null;
        }

        /**
         * Returns the image of the tag, may return null if the tag is not for image
         */
        protected Drawable getIcon()
        {
            return null;
        }

        /**
         * Returns the image of the cross button, may return null if the tag has no cross button
         */
        protected Drawable getCrossIcon()
        {
            return null;
        }

        /**
         * Returns the value of the param
         */
        protected int getParamValue(int prm) {
            // Any parameter not listed, including PRM_ACTIVE_ON_CREATE, returns 0.
            switch (prm) {
                case PRM_TEXT_SIZE_1000: {
                    return 14000;
                }
                case PRM_COLOR_TEXT:{
                    return 0xffffffff;
                }
                case PRM_COLOR_TEXT_ACTIVE:{
                    return 0xffffffff;
                }
                case PRM_COLOR_BG_ACTIVE:{
                    return 0xffaed374;
                }
                case PRM_COLOR_BG_NORMAL:{
                    return 0xffaed374;
                }
                case PRM_COLOR_BG_PRESS:{
                    return 0x88363636;
                }
                case PRM_BG_RADIUS_1000:{
                    return 100_000;
                }
                case PRM_BORDER_COLOR:{
                    return 0xffffffff;
                }

                case PRM_TEXT_GRAVITY: {
                    return Gravity.CENTER_VERTICAL | Gravity.LEFT;
                }
            }
            return 0;
        }

        /**
         * Returns false by default; subclasses may override
         */
        public boolean tryShrink(){
            return false;
        }

        protected Tag() {}
    }

    public interface tagiter{
        void invoke(Tag tag);
    }

    /**
     * Interface definition for a callback to be invoked when a tag is clicked.
     */
    public interface OnTagClickListener {
        /**
         * @param tag  The tag the user has clicked.
         * @param position The position of the tag within the TagView.
         * @param delete Click was on the cross button, tag requested removal
         */
        boolean onTagClick(Tag tag, int position, boolean delete);
    }

    /**
     * Margins and paddings are in pixels.
     */
    private int lineMargin;
    private int tagMargin;

    private int textPaddingLeft;
    private int textPaddingRight;
    private int textPaddingTop;
    private int textPaddingBottom;

    /**
     * Order in this list sets the layout order; changes made from outside only appear after
     * setDirty and a later rebuild.
     */
    private final List<Tag> mTags = new ArrayList<>();

    private OnTagClickListener mClickListener;

    /**
     * Width used for line wrapping, taken from the last size change or measurement.
     */
    private int mWidth;
    /**
     * mInitialized becomes true on the first attach; before that, drawTags does nothing.
     */
    private boolean mInitialized = false;
    private boolean mDirty = false;

    public boolean align_center = true;

    public TagView(Context context) {
        super(context, null);
        initialize(context, null, 0);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        // Each attribute falls back to its default dp value converted to pixels, then is cut to an
        // int.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagView, defStyle, defStyle);

        lineMargin = (int) a.getDimension(R.styleable.TagView_lineMargin, Consts.DpToPix(DEFAULT_LINE_MARGIN));
        tagMargin = (int) a.getDimension(R.styleable.TagView_tagMargin, Consts.DpToPix(DEFAULT_TAG_MARGIN));
        textPaddingLeft = (int) a.getDimension(R.styleable.TagView_textPaddingLeft, Consts.DpToPix(DEFAULT_TAG_TEXT_PADDING_LEFT));
        textPaddingRight = (int) a.getDimension(R.styleable.TagView_textPaddingRight, Consts.DpToPix(DEFAULT_TAG_TEXT_PADDING_RIGHT));
        textPaddingTop = (int) a.getDimension(R.styleable.TagView_textPaddingTop, Consts.DpToPix(DEFAULT_TAG_TEXT_PADDING_TOP));
        textPaddingBottom = (int) a.getDimension(R.styleable.TagView_textPaddingBottom, Consts.DpToPix(DEFAULT_TAG_TEXT_PADDING_BOTTOM));

        a.recycle();
    }

    /**
     * Set the tag margin
     */
    public final void setTagMargin(int lMargin, int vMargin) {
        // Neither setter marks the view dirty, so the new values apply on the next rebuild.
        tagMargin = lMargin;
        lineMargin = vMargin;
    }

    /* Set the tag text padding */
    public final void setTextPadding(int left, int top, int right, int bottom) {
        textPaddingLeft = left;
        textPaddingRight = right;
        textPaddingTop = top;
        textPaddingBottom = bottom;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        mWidth = w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A zero width from measuring is ignored so that an earlier known width is kept.
        if (getMeasuredWidth() <= 0) {
            return;
        }
        mWidth = getMeasuredWidth();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebuilding from onDraw means that a tag change applies on the next frame after setDirty
        // and an invalidate.
        invld(false, false);
    }

    public final void setDirty()
    {
        // Only sets the flag; the rebuild waits for the next onDraw or invld call.
        mDirty = true;
    }

    public void invld(boolean force, boolean animate)
    {
        if(mDirty || force) {
            if(animate) {
                // The transition animates the view moves of this single rebuild.
                LayoutTransition tran = new LayoutTransition();
                tran.setAnimateParentHierarchy(false);
                setLayoutTransition(tran);
                drawTags();
                CallProxy.post(500, ()->{
                    // Cleared only if no later animated rebuild has installed its own transition,
                    // so an older callback cannot remove a newer one.
                    if(tran == getLayoutTransition())
                        setLayoutTransition(null);
                });
            }
            else
                drawTags();
        }
    }

    public final void clickAll()
    {
        // performClick runs each view's click listener, which asks the listener for the new state
        // and applies it.
        for(Tag t : mTags)
        {
            View v = null;
            if(t.layout != null)
                v = t.layout.get();
            if(v != null)
                v.performClick();
        }
    }

    /**
     * Counter for the pass marker; each pass gets a new Integer, and children are matched to it by
     * reference.
     */
    int invalidate = 1;

    private void drawTags() {
        if(!mInitialized)
            return;

        mDirty = false;

        // Despite its name, lineY is the width available for a line. If no width is known yet, it
        // is zero or below, so every tag starts a new line.
        final int lineY = mWidth - getPaddingLeft() - getPaddingRight();
        int widthOffset = Consts.DpToPix(LAYOUT_WIDTH_OFFSET);

        // Marks the views of this pass; views without it are removed afterwards
        Integer tmpObj = new Integer(++invalidate);

        // First tag view of the current line, used for centering
        View firstInLine = null;
        float lineWidth = 0;
        // View ids start at 1 and count only tags that are kept, so id minus one is the tag's
        // position among the kept tags and the id of the tag before it.
        int countTags = 1;
        TextView view_param = null;
        // Id of the first tag of the current line
        int lineStartId = 1;
        Tag prevTag = null;
        // Id of the tag the next line is placed below
        int latestOrder = 1;

        for (Tag tag :
                mTags) {

            View tagParent = null;
            if(tag.layout != null)
                tagParent = tag.layout.get();

            // Removed tags use no id, so the ids of the tags after them stay consecutive.
            if(tag.needRemove())
            {
                if(tagParent != null)
                    removeView(tagParent);

                continue;
            }

            int viewId = countTags;
            int index = countTags - 1;
            ++countTags;
            boolean append = tagParent == null;

            LinearLayout layout;

            if(tagParent != null)
                layout = (LinearLayout) tagParent;
            else {
                layout = new LinearLayout(getContext());
            }

            // Marks the view as used in this pass so the cleanup loop at the end keeps it.
            layout.setTag(tmpObj);
            layout.setId(viewId);

            tag.layout = new WeakReference<>(layout);
            tag.updateView();

            float tWidth;
            int tHeight;

            CharSequence txt = tag.getText();

            if(txt == null)
            {
                // The icon box gets the size of three spaces at the tag's text size, so icon tags
                // match the height of text tags.
                if(view_param == null)
                    view_param = new TextView(getContext());
                view_param.setText("   ");
                view_param.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.getParamValue(Tag.PRM_TEXT_SIZE_1000) * 0.001f);

                view_param.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                tHeight = view_param.getMeasuredHeight();

                int tLWidth = view_param.getMeasuredWidth();

                ImageView imageView;

                // An existing single ImageView is reused and only its size and margins are
                // updated; any other content is cleared.
                boolean newImage = layout.getChildCount() != 1 || !(layout.getChildAt(0) instanceof ImageView);
                if(newImage)
                {
                    layout.removeAllViews();
                    imageView = new ImageView(getContext());
                    LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(tLWidth, tHeight);
                    imageLayoutParams.setMargins(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
                    imageLayoutParams.gravity = Gravity.CENTER;
                    layout.addView(imageView, imageLayoutParams);
                }
                else
                {
                    imageView = (ImageView)layout.getChildAt(0);
                    LinearLayout.LayoutParams iprms = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                    iprms.width = tLWidth;
                    iprms.height = tHeight;
                    iprms.setMargins(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
                    iprms.gravity = Gravity.CENTER;
                    imageView.setLayoutParams(iprms);
                }

                tWidth = tLWidth + textPaddingLeft + textPaddingRight;

                imageView.setImageDrawable(tag.getIcon());

            }
            else
            {
                TextView tagItem;
                boolean newText;
                LinearLayout.LayoutParams lParams ;
                // The TextView in the first child is reused when present; otherwise the content is
                // cleared and a measuring TextView not yet handed out is taken over.
                if(layout.getChildCount() < 1 || !(layout.getChildAt(0) instanceof TextView)) {
                    layout.removeAllViews();
                    // Reuse the TextView created for measuring icon tags
                    if(view_param != null) {
                        tagItem = view_param;
                        view_param = null;
                    }
                    else
                        tagItem = new TextView(getContext());
                    lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    newText = true;
                }
                else {
                    newText = false;
                    tagItem = (TextView)layout.getChildAt(0);
                    lParams = (LinearLayout.LayoutParams) tagItem.getLayoutParams();
                    lParams.weight = LayoutParams.WRAP_CONTENT;
                    lParams.height = LayoutParams.WRAP_CONTENT;

                }
                lParams.setMargins(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
                lParams.gravity = tag.getParamValue(Tag.PRM_TEXT_GRAVITY);

                tagItem.setText(txt);
                tagItem.setClickable(false);
                tagItem.setSingleLine();
                int fore_color = tag.getParamValue(Tag.PRM_COLOR_TEXT);
                int fore_color_active = tag.getParamValue(Tag.PRM_COLOR_TEXT_ACTIVE);

                if (fore_color == fore_color_active)
                    tagItem.setTextColor(fore_color);
                else {
                    int states[][] = {{android.R.attr.state_activated}, {}};
                    int colors[] = {fore_color_active, fore_color};
                    ColorStateList myList = new ColorStateList(states, colors);
                    tagItem.setTextColor(myList);
                }
                tagItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.getParamValue(Tag.PRM_TEXT_SIZE_1000) * 0.001f);

                tagItem.setGravity(lParams.gravity);
                layout.setGravity(lParams.gravity);

                // The measured text size, plus padding, gives the tag width used for wrapping.
                tagItem.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

                tHeight = tagItem.getMeasuredHeight();
                int tLWidth = tagItem.getMeasuredWidth();

                Drawable cross_img = tag.getCrossIcon();
                if(cross_img != null){

                    // With a cross button, the text has no right margin; the button brings its own
                    // spacing.
                    lParams.rightMargin = 0;

                    boolean addBtn = false;
                    ScaleButton dButton;
                    if(newText)
                    {
                        // The text is added before the button so that the text is child 0 and the
                        // button is child 1, which is the order the reuse checks expect.
                        layout.addView(tagItem, lParams);
                        dButton = new ScaleButton(getContext());
                        addBtn = true;
                    }
                    else {
                        if (layout.getChildCount() < 2 || !(layout.getChildAt(1) instanceof ScaleButton)) {
                            addBtn = true;
                            dButton = new ScaleButton(getContext());
                        }
                        else
                            dButton = (ScaleButton)layout.getChildAt(1);
                    }

                    dButton.changeImage(cross_img);

                    // The button is a square as tall as the text.
                    LinearLayout.LayoutParams crossParam = new LinearLayout.LayoutParams(tHeight, tHeight);
                    crossParam.leftMargin = Consts.dp5;
                    crossParam.rightMargin = textPaddingRight / 2;

                    if(addBtn)
                        layout.addView(dButton, crossParam);
                    else
                        dButton.setLayoutParams(crossParam);

                    // Example: text 80 px wide, padding left and right 16 px each, dp5 of 10 px
                    // and a text height of 40 px give 80 + 16 + 8 + 10 + 40 = 154 px.
                    tWidth = tLWidth + textPaddingLeft + textPaddingRight/2 + Consts.dp5 + tHeight;

                    // The cross reports delete as true; the listener must remove the tag and
                    // trigger a rebuild for the tag to go away.
                    ScaleButton.setAction(dButton, ()->{
                        if(mClickListener != null)
                        {
                            mClickListener.onTagClick(tag, viewId - 1, true);
                        }
                    });
                }
                else
                {
                    // Drops a cross button left over from an earlier pass.
                    if(layout.getChildCount() > 1)
                        layout.removeViewAt(1);
                    tWidth = tLWidth + textPaddingLeft + textPaddingRight;
                    if(newText)
                        layout.addView(tagItem, lParams);
                }
            }


            layout.setOnClickListener((View obj) -> {
                if(mClickListener != null)
                {
                    // The listener's return value becomes the tag's activated state.
                    boolean new_state = mClickListener.onTagClick(tag, viewId - 1, false);
                    tag.setActive(new_state);
                }
            });

            // Runs on every pass, so each rebuild sets the activated state back to
            // PRM_ACTIVE_ON_CREATE, which is 0 (inactive) by default.
            tag.setActive(tag.getParamValue(Tag.PRM_ACTIVE_ON_CREATE) != 0);

            if(firstInLine == null)
                firstInLine = layout;

            RelativeLayout.LayoutParams lineLayout = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            if(lineLayout == null)
                lineLayout =  new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            else {
                // Reused params still carry the rules of the last pass, and the tag may now sit in
                // a different line or position.
                lineLayout.removeRule(RelativeLayout.ALIGN_TOP);
                lineLayout.removeRule(RelativeLayout.RIGHT_OF);
                lineLayout.removeRule(RelativeLayout.BELOW);
            }

            lineLayout.bottomMargin = lineMargin;

            // Example: with an available width of 300, a line width of 200, a tag of 90 and an
            // offset of 3, the sum is 293, which is under 300, so the tag stays on the line; at
            // 100 px it would wrap.
            if (lineY <= lineWidth + tWidth + widthOffset)
            {
                // Start a new line
                if(align_center){
                    // The finished line is centred by giving its first view a left margin of half
                    // the free space; for 300 minus 240, that is 30 px.
                    RelativeLayout.LayoutParams first_in_line = (RelativeLayout.LayoutParams) firstInLine.getLayoutParams();
                    if(first_in_line != null)
                        first_in_line.leftMargin = (lineY - (int)lineWidth)/2;
                    firstInLine = layout;
                }

                // The very first tag has no previous tag and gets no BELOW rule, so it stays at
                // the top.
                if(prevTag != null)
                    lineLayout.addRule(RelativeLayout.BELOW, latestOrder);

                // The tag that starts a line becomes both the line's anchor and, at first, the
                // view the next line is placed under.
                latestOrder = viewId;
                lineStartId = latestOrder;
                lineWidth = 0;
            } else {
                // Tags after the first in a line align their top to the line's first tag and sit
                // right of the tag before them, whose id is index.
                lineLayout.addRule(RelativeLayout.ALIGN_TOP, lineStartId);
                if (viewId != lineStartId) {
                    lineLayout.addRule(RelativeLayout.RIGHT_OF, index);
                    lineLayout.leftMargin = tagMargin;
                    lineWidth += tagMargin;
                    // When a tag's text size is larger than that of the tag before it, the next
                    // line goes below this tag instead.
                    if (prevTag.getParamValue(Tag.PRM_TEXT_SIZE_1000) < tag.getParamValue(Tag.PRM_TEXT_SIZE_1000)) {
                        latestOrder = viewId;
                    }
                }
            }
            lineWidth += tWidth;

            if(append)
                addView(layout, lineLayout);
            else {
                layout.setLayoutParams(lineLayout);
            }

            prevTag = tag;
        }

        // The last line never triggers a wrap, so it is centred here.
        if(align_center && firstInLine != null) {
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) firstInLine.getLayoutParams();
            lParams.leftMargin = (lineY - (int) lineWidth) / 2;
        }

        // Going backwards keeps the indexes of the children not yet checked valid while removing.
        // Any child not marked in this pass is removed.
        for(int i = getChildCount() - 1; i >= 0; --i)
        {
            View v = getChildAt(i);
            if(v.getTag() != tmpObj)
                removeViewAt(i);
        }

        // The tags' views were already removed in the loop; this drops the tag objects so that
        // later passes skip them.
        for(int i = mTags.size() - 1; i >= 0; --i)
        {
            Tag tt = mTags.get(i);
            if(tt.needRemove())
                mTags.remove(i);
        }
    }

    public <T extends Tag> T findAddTag(Object id, tagcreator action)
    {
        T val = null;
        if(id != null) {
            int cnt = mTags.size();
            for (int i = 0; i < cnt; ++i) {
                Tag tt = mTags.get(i);
                // Ids are compared by reference, not with equals; a tag with a null id never
                // matches.
                if (id == tt.getId()) {
                    val = (T) tt;
                    // A found tag is moved to the end of the list, so it is laid out last, the
                    // same as a newly created tag.
                    mTags.remove(i);
                    mTags.add(val);
                    mDirty = true;
                    break;

                }
            }
        }
        if(val == null) {
            val = (T) action.create();
            mTags.add(val);
            mDirty = true;
        }

        return val;
    }

    public List<Tag> getTags()
    {
        // Returns the live list; callers that change it must call setDirty for the layout to
        // follow.
        return mTags;
    }

    /**
     * Removes the tag at the specified index, if there is one.
     *
     * @param index to remove
     */
    public void remove(int index) {
        // An index at or past the end is ignored.
        if(index < mTags.size()) {
            mTags.remove(index);
            mDirty = true;
        }
    }

    public final void forEachTag(tagiter cback)
    {
        for(Tag tt : mTags)
            cback.invoke(tt);
    }

    /**
     * Set the listeners to be called when the user press the tags, or on the cross button
     *
     * @param listener The {@link OnTagClickListener} that will be called.
     */
    public void setOnTagClickListener(OnTagClickListener listener) {
        mClickListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the first attach sets up the view; the rebuild is posted, not run inline, so it
        // happens after attaching has finished.
        if(!mInitialized)
        {
            mInitialized = true;
            mDirty = true;
            CallProxy.post(this::drawTags);
        }
    }
}
