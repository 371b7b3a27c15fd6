package app.resources;

/**
 * Layout resource ids of the general list dialog, the same layouts as in LayoutRes.
 */
public final class LayoutIds {
    public static final int dialog_general_list = res.R.layout.dialog_general_list;
    public static final int view_holder_general_list = res.R.layout.view_holder_general_list;
}
