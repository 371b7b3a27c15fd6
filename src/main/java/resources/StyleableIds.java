/*
 * Public aliases of the res.R.styleable entries for four widgets, each group an int[] followed by
 * the indexes into it, every name repeating its R name.
 */
package resources;

/**
 * Attribute arrays of the app's own widgets, each with the index of every attribute in its array,
 * as obtainStyledAttributes takes and returns them.
 */
public final class StyleableIds {
    /**
     * These arrays are the same objects R holds, so writing an element alters what every
     * obtainStyledAttributes call using them sees.
     */
    public static final int[] AutoResizeTextView = res.R.styleable.AutoResizeTextView;
    /**
     * An index is valid only against a TypedArray got with the array of the same prefix: this one
     * reads AutoResizeTextView's array, never LuminTextView's.
     */
    public static final int AutoResizeTextView_auto_scale_height_factory = res.R.styleable.AutoResizeTextView_auto_scale_height_factory;
    public static final int AutoResizeTextView_auto_scale_space_multiplier = res.R.styleable.AutoResizeTextView_auto_scale_space_multiplier;
    public static final int AutoResizeTextView_auto_scale_spacing_add = res.R.styleable.AutoResizeTextView_auto_scale_spacing_add;
    public static final int AutoResizeTextView_max_text_size = res.R.styleable.AutoResizeTextView_max_text_size;
    public static final int AutoResizeTextView_mid_ellipse = res.R.styleable.AutoResizeTextView_mid_ellipse;
    public static final int AutoResizeTextView_min_text_size = res.R.styleable.AutoResizeTextView_min_text_size;
    public static final int[] BrowseSwitchBar = res.R.styleable.BrowseSwitchBar;
    public static final int BrowseSwitchBar_large_button = res.R.styleable.BrowseSwitchBar_large_button;
    public static final int BrowseSwitchBar_widget_hide_selected = res.R.styleable.BrowseSwitchBar_widget_hide_selected;
    /**
     * LuminEditText's attributes carry an edit_ prefix, unlike the matching LuminTextView names,
     * so each group must be read with its own indexes.
     */
    public static final int[] LuminEditText = res.R.styleable.LuminEditText;
    public static final int LuminEditText_edit_linear_draw = res.R.styleable.LuminEditText_edit_linear_draw;
    public static final int LuminEditText_edit_sub_pixel = res.R.styleable.LuminEditText_edit_sub_pixel;
    public static final int[] LuminTextView = res.R.styleable.LuminTextView;
    public static final int LuminTextView_linear_draw = res.R.styleable.LuminTextView_linear_draw;
    public static final int LuminTextView_sub_pixel = res.R.styleable.LuminTextView_sub_pixel;
}
