/*
 * Holds a flat table of int identifiers under fixed names, with no methods and no behaviour beyond
 * storing the numbers. Every value carries the prefix 0x7f0a, and values rise strictly with
 * declaration order from 0x7f0a0001 at BOTTOM_END to 0x7f0a0326 at x_right, with some numbers
 * skipped, so no two names share a value. Two kinds of field sit side by side: fields given a
 * literal in their declaration are compile-time constants copied into any code that uses them.
 * Blank finals get their literal in the static block at the end and are read from this class at
 * run time. The static block must run before any blank final is read, and the JVM arranges that on
 * the first such read.
 */
package app.resources;

/**
 * Declared final, so no class can extend it, and every member is static, so code reads the numbers
 * through the class name, as in ViewIds.bottom, without an instance. Each field is final as well,
 * so no code can reassign an id once the class is initialized; a value only changes by editing its
 * literal here or in the static block.
 */
public final class ViewIds {
    /**
     * The upper-case names come first because the letters 'B', 'N', 'S' and 'T' (0x42 to 0x54) all
     * sort below lower-case 'a' (0x61). BOTTOM_END holds the smallest value in the class,
     * 0x7f0a0001. No field holds 0x7f0a0003 to 0x7f0a0005, 0x7f0a0007 or 0x7f0a000b. Since values
     * rise strictly with position, a field added among these lines keeps that pattern only if it
     * takes one of those skipped numbers.
     */
    public static final int BOTTOM_END = 0x7f0a0001;
    public static final int BOTTOM_START = 0x7f0a0002;
    public static final int NO_DEBUG = 0x7f0a0006;
    public static final int SHOW_ALL = 0x7f0a0008;
    public static final int SHOW_PATH = 0x7f0a0009;
    public static final int SHOW_PROGRESS = 0x7f0a000a;
    public static final int TOP_END = 0x7f0a000c;
    public static final int TOP_START = 0x7f0a000d;
    public static final int accelerate = 0x7f0a000e;
    public static final int accessibility_action_clickable_span = 0x7f0a000f;
    /**
     * The thirty-two accessibility_custom_action_N fields follow string order, not numeric order,
     * while their values run from 0x7f0a0010 to 0x7f0a002f without a gap. So the id cannot be
     * computed from N: 0x7f0a0010 + 2 is 0x7f0a0012, which belongs to
     * accessibility_custom_action_10, while accessibility_custom_action_2 is 0x7f0a001c. Code that
     * maps a number N to one of these ids needs an explicit table or a chain of these names.
     */
    public static final int accessibility_custom_action_0 = 0x7f0a0010;
    public static final int accessibility_custom_action_1 = 0x7f0a0011;
    public static final int accessibility_custom_action_10 = 0x7f0a0012;
    public static final int accessibility_custom_action_11 = 0x7f0a0013;
    public static final int accessibility_custom_action_12 = 0x7f0a0014;
    public static final int accessibility_custom_action_13 = 0x7f0a0015;
    public static final int accessibility_custom_action_14 = 0x7f0a0016;
    public static final int accessibility_custom_action_15 = 0x7f0a0017;
    public static final int accessibility_custom_action_16 = 0x7f0a0018;
    public static final int accessibility_custom_action_17 = 0x7f0a0019;
    public static final int accessibility_custom_action_18 = 0x7f0a001a;
    public static final int accessibility_custom_action_19 = 0x7f0a001b;
    public static final int accessibility_custom_action_2 = 0x7f0a001c;
    public static final int accessibility_custom_action_20 = 0x7f0a001d;
    public static final int accessibility_custom_action_21 = 0x7f0a001e;
    public static final int accessibility_custom_action_22 = 0x7f0a001f;
    public static final int accessibility_custom_action_23 = 0x7f0a0020;
    public static final int accessibility_custom_action_24 = 0x7f0a0021;
    public static final int accessibility_custom_action_25 = 0x7f0a0022;
    public static final int accessibility_custom_action_26 = 0x7f0a0023;
    public static final int accessibility_custom_action_27 = 0x7f0a0024;
    public static final int accessibility_custom_action_28 = 0x7f0a0025;
    public static final int accessibility_custom_action_29 = 0x7f0a0026;
    public static final int accessibility_custom_action_3 = 0x7f0a0027;
    public static final int accessibility_custom_action_30 = 0x7f0a0028;
    public static final int accessibility_custom_action_31 = 0x7f0a0029;
    public static final int accessibility_custom_action_4 = 0x7f0a002a;
    public static final int accessibility_custom_action_5 = 0x7f0a002b;
    public static final int accessibility_custom_action_6 = 0x7f0a002c;
    public static final int accessibility_custom_action_7 = 0x7f0a002d;
    public static final int accessibility_custom_action_8 = 0x7f0a002e;
    public static final int accessibility_custom_action_9 = 0x7f0a002f;
    /**
     * action0, actionDown, actionDownUp, actionUp and then action_bar appear in that order because
     * the first differing characters are '0' (0x30), 'D' (0x44) and '_' (0x5f), and a shorter name
     * comes before a longer one that starts with it, as actionDown before actionDownUp. Their
     * values 0x7f0a0030 to 0x7f0a0034 still go up by one per line.
     */
    public static final int action0 = 0x7f0a0030;
    public static final int actionDown = 0x7f0a0031;
    public static final int actionDownUp = 0x7f0a0032;
    public static final int actionUp = 0x7f0a0033;
    public static final int action_bar = 0x7f0a0034;
    public static final int action_bar_activity_content = 0x7f0a0035;
    public static final int action_bar_container = 0x7f0a0036;
    public static final int action_bar_root = 0x7f0a0037;
    public static final int action_bar_spinner = 0x7f0a0038;
    public static final int action_bar_subtitle = 0x7f0a0039;
    public static final int action_bar_title = 0x7f0a003a;
    public static final int action_container = 0x7f0a003b;
    public static final int action_context_bar = 0x7f0a003c;
    public static final int action_divider = 0x7f0a003d;
    public static final int action_image = 0x7f0a003e;
    public static final int action_menu_divider = 0x7f0a003f;
    public static final int action_menu_presenter = 0x7f0a0040;
    public static final int action_mode_bar = 0x7f0a0041;
    public static final int action_mode_bar_stub = 0x7f0a0042;
    public static final int action_mode_close_button = 0x7f0a0043;
    public static final int action_text = 0x7f0a0044;
    public static final int actions = 0x7f0a0045;
    public static final int activity_chooser_view_content = 0x7f0a0046;
    public static final int add = 0x7f0a0047;
    public static final int adjacent = 0x7f0a0048;
    public static final int adjust_height = 0x7f0a0049;
    public static final int adjust_width = 0x7f0a004a;
    public static final int alertTitle = 0x7f0a004b;
    public static final int aligned = 0x7f0a004c;
    /**
     * allStates is 0x7f0a004e and animateToEnd is 0x7f0a0050, so 0x7f0a004d and 0x7f0a004f have no
     * name in this class. A comparison such as id == 0x7f0a004d written elsewhere therefore never
     * equals any constant declared here.
     */
    public static final int allStates = 0x7f0a004e;
    public static final int animateToEnd = 0x7f0a0050;
    public static final int animateToStart = 0x7f0a0051;
    public static final int antiClockwise = 0x7f0a0052;
    public static final int anticipate = 0x7f0a0053;
    public static final int arc = 0x7f0a0054;
    public static final int asConfigured = 0x7f0a0055;
    public static final int async = 0x7f0a0056;
    public static final int auto = 0x7f0a0057;
    public static final int autoComplete = 0x7f0a0058;
    public static final int autoCompleteToEnd = 0x7f0a0059;
    public static final int autoCompleteToStart = 0x7f0a005a;
    public static final int barrier = 0x7f0a005b;
    public static final int barrier_bottom = 0x7f0a005c;
    public static final int barrier_btn = 0x7f0a005d;
    public static final int barrier_data = 0x7f0a005e;
    public static final int barrier_left = 0x7f0a005f;
    public static final int barrier_right = 0x7f0a0060;
    public static final int baseline = 0x7f0a0061;
    public static final int bestChoice = 0x7f0a0064;
    public static final int blocking = 0x7f0a0065;
    public static final int bottom = 0x7f0a0066;
    /**
     * bottom_divider is the first blank final. Its value 0x7f0a0067 is given in the static block,
     * between bottom (0x7f0a0066) and bounce (0x7f0a0068), so the numeric order spans both kinds
     * of field. Because it has no initializer it is not a constant variable: case
     * ViewIds.bottom_divider: in a switch, or its use as an annotation element value, fails to
     * compile, while case ViewIds.bottom: compiles.
     */
    public static final int bottom_divider;
    public static final int bounce = 0x7f0a0068;
    /**
     * After bounce at 0x7f0a0068 the numbers 0x7f0a0069 to 0x7f0a006b are skipped, and the five
     * browser_actions_ fields then take 0x7f0a006c to 0x7f0a0070 in an unbroken run of inline
     * constants.
     */
    public static final int browser_actions_header_text = 0x7f0a006c;
    public static final int browser_actions_menu_item_icon = 0x7f0a006d;
    public static final int browser_actions_menu_item_text = 0x7f0a006e;
    public static final int browser_actions_menu_items = 0x7f0a006f;
    public static final int browser_actions_menu_view = 0x7f0a0070;
    /**
     * The first read of bsb_sort, bsb_switch or any other blank final from outside makes the JVM
     * initialize ViewIds and run the static block if it has not yet run, so the read sees
     * 0x7f0a0071 or 0x7f0a0072 and not the default 0. A read of an inline field such as
     * buttonPanel triggers no initialization, because its literal already sits in the reader's
     * compiled code.
     */
    public static final int bsb_sort;
    public static final int bsb_switch;
    public static final int buttonPanel = 0x7f0a0073;
    public static final int callMeasure = 0x7f0a0075;
    public static final int cancel_action = 0x7f0a0076;
    public static final int cancel_button = 0x7f0a0077;
    public static final int carryVelocity = 0x7f0a0078;
    /**
     * center, centerCrop and centerInside take 0x7f0a0079 to 0x7f0a007b; chain then jumps to
     * 0x7f0a007e and checkbox to 0x7f0a0081, so 0x7f0a007c, 0x7f0a007d and 0x7f0a0080 have no name
     * here.
     */
    public static final int center = 0x7f0a0079;
    public static final int centerCrop = 0x7f0a007a;
    public static final int centerInside = 0x7f0a007b;
    public static final int chain = 0x7f0a007e;
    public static final int chain2 = 0x7f0a007f;
    public static final int checkbox = 0x7f0a0081;
    public static final int checked = 0x7f0a0082;
    public static final int chronometer = 0x7f0a0083;
    public static final int circle_center = 0x7f0a0084;
    /**
     * The eight cl_ fields take the unbroken range 0x7f0a0085 to 0x7f0a008c in the static block,
     * between circle_center (0x7f0a0084) and clear_text (0x7f0a008d). Changing one of those
     * assignments changes what every reader sees on its next run without recompiling the readers.
     * A class compiled against circle_center keeps the old copied literal until that class is
     * rebuilt.
     */
    public static final int cl_content;
    public static final int cl_dots;
    public static final int cl_main;
    public static final int cl_now_playing_bar;
    public static final int cl_now_playing_controller;
    public static final int cl_root;
    public static final int cl_time_bar;
    public static final int cl_vol_bar;
    public static final int clear_text = 0x7f0a008d;
    /**
     * clear_text is 0x7f0a008d and clockwise is 0x7f0a0090, so 0x7f0a008e and 0x7f0a008f have no
     * name here. Holes of this size recur through the table, for instance 0x7f0a0092 between
     * closest and compress, and 0x7f0a00ab between deltaRelative and design_bottom_sheet.
     */
    public static final int clockwise = 0x7f0a0090;
    public static final int closest = 0x7f0a0091;
    public static final int compress = 0x7f0a0093;
    public static final int confirm_button = 0x7f0a0094;
    public static final int constraint = 0x7f0a0095;
    public static final int container = 0x7f0a0096;
    public static final int content = 0x7f0a0097;
    public static final int contentPanel = 0x7f0a0098;
    public static final int contiguous = 0x7f0a0099;
    public static final int continuousVelocity = 0x7f0a009a;
    public static final int coordinator = 0x7f0a009b;
    public static final int cos = 0x7f0a009c;
    public static final int counterclockwise = 0x7f0a009d;
    public static final int cradle = 0x7f0a009e;
    public static final int currentState = 0x7f0a009f;
    public static final int custom = 0x7f0a00a0;
    public static final int customPanel = 0x7f0a00a1;
    public static final int cut = 0x7f0a00a2;
    /**
     * cv_setting is a lone blank final, 0x7f0a00a3, between cut (0x7f0a00a2) and dark
     * (0x7f0a00a4), both of which are inline. Code that needs all three in one switch can list cut
     * and dark as case labels but must test cv_setting separately, for instance with an if in the
     * default branch.
     */
    public static final int cv_setting;
    public static final int dark = 0x7f0a00a4;
    public static final int date_picker_actions = 0x7f0a00a5;
    public static final int decelerate = 0x7f0a00a6;
    public static final int decelerateAndComplete = 0x7f0a00a7;
    public static final int decor_content_parent = 0x7f0a00a8;
    public static final int default_activity_button = 0x7f0a00a9;
    public static final int deltaRelative = 0x7f0a00aa;
    public static final int design_bottom_sheet = 0x7f0a00ac;
    public static final int design_menu_item_action_area = 0x7f0a00ad;
    public static final int design_menu_item_action_area_stub = 0x7f0a00ae;
    public static final int design_menu_item_text = 0x7f0a00af;
    public static final int design_navigation_view = 0x7f0a00b0;
    public static final int dialog_button = 0x7f0a00b1;
    /**
     * dialog_button at 0x7f0a00b1 and disjoint at 0x7f0a00b8 leave the widest hole so far, six
     * numbers from 0x7f0a00b2 to 0x7f0a00b7. A hole only means that no field in this class holds
     * those values.
     */
    public static final int disjoint = 0x7f0a00b8;
    public static final int dragAnticlockwise = 0x7f0a00b9;
    public static final int dragClockwise = 0x7f0a00ba;
    public static final int dragDown = 0x7f0a00bb;
    public static final int dragEnd = 0x7f0a00bc;
    public static final int dragLeft = 0x7f0a00bd;
    public static final int dragRight = 0x7f0a00be;
    public static final int dragStart = 0x7f0a00bf;
    public static final int dragUp = 0x7f0a00c0;
    public static final int dropdown_menu = 0x7f0a00c1;
    public static final int easeIn = 0x7f0a00c2;
    public static final int easeInOut = 0x7f0a00c3;
    public static final int easeOut = 0x7f0a00c4;
    public static final int east = 0x7f0a00c5;
    public static final int edit_query = 0x7f0a00c6;
    public static final int elastic = 0x7f0a00c7;
    public static final int embed = 0x7f0a00c8;
    public static final int end = 0x7f0a00c9;
    public static final int endToStart = 0x7f0a00ca;
    public static final int end_padder = 0x7f0a00cb;
    /**
     * The five et_ fields are blank finals with consecutive values 0x7f0a00ce to 0x7f0a00d2.
     * end_padder above holds 0x7f0a00cb, so 0x7f0a00cc and 0x7f0a00cd are skipped, and 0x7f0a00d3
     * is skipped before expand_activities_button at 0x7f0a00d4.
     */
    public static final int et_data;
    public static final int et_filter;
    public static final int et_input;
    public static final int et_login;
    public static final int et_password;
    public static final int expand_activities_button = 0x7f0a00d4;
    public static final int expanded_menu = 0x7f0a00d5;
    public static final int fade = 0x7f0a00d6;
    public static final int fill = 0x7f0a00d7;
    public static final int filled = 0x7f0a00da;
    public static final int fitCenter = 0x7f0a00db;
    public static final int fitEnd = 0x7f0a00dc;
    public static final int fitStart = 0x7f0a00dd;
    public static final int fitXY = 0x7f0a00df;
    public static final int fixed = 0x7f0a00e0;
    /**
     * The ten fl_ blank finals take 0x7f0a00e1 through 0x7f0a00ea. Their literals appear only in
     * the static block, so a search for one of these numbers finds the assignment and not the
     * declaration. Renaming one of these fields means changing both its declaration and its
     * assignment, or the compiler rejects the class.
     */
    public static final int fl_browse;
    public static final int fl_browse_view;
    public static final int fl_now_playing_view;
    public static final int fl_now_playing_view_bottom;
    public static final int fl_overlay;
    public static final int fl_playlist_view;
    public static final int fl_recreate;
    public static final int fl_root;
    public static final int fl_setting;
    public static final int fl_sub;
    public static final int flip = 0x7f0a00eb;
    public static final int floating = 0x7f0a00ec;
    public static final int font_metrics = 0x7f0a00ed;
    public static final int forever = 0x7f0a00ee;
    public static final int fragment_container_view_tag = 0x7f0a00ef;
    public static final int frost = 0x7f0a00f0;
    public static final int fullscreen_header = 0x7f0a00f1;
    public static final int ghost_view = 0x7f0a00f2;
    public static final int ghost_view_holder = 0x7f0a00f3;
    public static final int glide_custom_view_target_tag = 0x7f0a00f4;
    public static final int gone = 0x7f0a00f5;
    /**
     * The group_ names mix the two kinds. group_bottom_control through group_data (0x7f0a00f8 to
     * 0x7f0a00fb) are blank finals, group_divider at 0x7f0a00fc is inline, and group_edit through
     * group_top_shadow (0x7f0a00fd to 0x7f0a0103) are blank finals again. The values stay
     * consecutive across the whole group, so the kind of a field says nothing about its number.
     */
    public static final int group_bottom_control;
    public static final int group_bottom_shadow;
    public static final int group_clear;
    public static final int group_data;
    /**
     * Because group_divider is a constant variable, the compiler folds expressions built from it:
     * ViewIds.group_divider + 1 is itself a compile-time constant, 0x7f0a00fd. That equals
     * group_edit's value, yet group_edit cannot appear where a constant is required.
     */
    public static final int group_divider = 0x7f0a00fc;
    public static final int group_edit;
    public static final int group_load;
    public static final int group_now_playing;
    public static final int group_pb;
    public static final int group_save;
    public static final int group_top_control;
    public static final int group_top_shadow;
    /**
     * guideline through guideline_right take 0x7f0a0106 to 0x7f0a010a, after group_top_shadow at
     * 0x7f0a0103, so 0x7f0a0104 and 0x7f0a0105 are skipped. home (0x7f0a010d) and honorRequest
     * (0x7f0a010f) then each skip one number.
     */
    public static final int guideline = 0x7f0a0106;
    public static final int guideline_center = 0x7f0a0107;
    public static final int guideline_left = 0x7f0a0108;
    public static final int guideline_margin = 0x7f0a0109;
    public static final int guideline_right = 0x7f0a010a;
    public static final int header_title = 0x7f0a010b;
    public static final int home = 0x7f0a010d;
    public static final int honorRequest = 0x7f0a010f;
    public static final int horizontal_only = 0x7f0a0110;
    public static final int icon = 0x7f0a0111;
    public static final int icon_group = 0x7f0a0112;
    public static final int icon_only = 0x7f0a0113;
    public static final int ignore = 0x7f0a0115;
    public static final int ignoreRequest = 0x7f0a0116;
    public static final int image = 0x7f0a0117;
    public static final int immediateStop = 0x7f0a0118;
    public static final int included = 0x7f0a0119;
    public static final int indeterminate = 0x7f0a011a;
    public static final int info = 0x7f0a011b;
    public static final int invisible = 0x7f0a011c;
    public static final int inward = 0x7f0a011d;
    public static final int italic = 0x7f0a011e;
    public static final int item_touch_helper_previous_elevation = 0x7f0a011f;
    /**
     * From here to iv_widget_song, almost every name is a blank final set in the static block. The
     * only exceptions are iv_next_icon2, iv_veltabex, iv_spotify and iv_tidal, which carry their
     * values inline. Mixing the two kinds inside one alphabetical run means some ids here are
     * inlined into callers and others are read at run time.
     */
    public static final int iv_album_title_icon;
    public static final int iv_back;
    public static final int iv_back_button;
    public static final int iv_backward;
    public static final int iv_browser;
    public static final int iv_clear;
    public static final int iv_cover_art;
    public static final int iv_cover_mqa;
    public static final int iv_data;
    public static final int iv_del;
    public static final int iv_device_search;
    public static final int iv_drag;
    public static final int iv_edit;
    public static final int iv_edit_icon;
    public static final int iv_exit;
    public static final int iv_fake_page;
    public static final int iv_fm_search;
    public static final int iv_forward;
    public static final int iv_fullscreen_album;
    public static final int iv_header_icon;
    public static final int iv_icon;
    public static final int iv_input;
    public static final int iv_left;
    public static final int iv_load;
    public static final int iv_max;
    public static final int iv_mqa_icon;
    public static final int iv_multi_sel_cancel;
    public static final int iv_multi_sel_play_later;
    public static final int iv_multi_sel_play_next;
    public static final int iv_multi_sel_play_now;
    public static final int iv_multi_sel_replace;
    public static final int iv_multi_sel_select_all;
    public static final int iv_music_search;
    public static final int iv_mute;
    public static final int iv_next_icon;
    /**
     * iv_next_icon2 (0x7f0a0143) is one above iv_next_icon (0x7f0a0142, assigned in the static
     * block) and one below iv_now_playing_cover_art (0x7f0a0144). A class that uses both
     * iv_next_icon and iv_next_icon2 keeps 0x7f0a0143 in its own bytecode but fetches 0x7f0a0142
     * from this class at run time.
     */
    public static final int iv_next_icon2 = 0x7f0a0143;
    public static final int iv_now_playing_cover_art;
    public static final int iv_now_playing_radio_mode;
    public static final int iv_now_playing_song_icon;
    public static final int iv_now_playing_vol;
    public static final int iv_order;
    public static final int iv_play;
    public static final int iv_play_later;
    public static final int iv_play_next;
    public static final int iv_play_now;
    public static final int iv_play_replace;
    public static final int iv_playing;
    /**
     * iv_veltabex (0x7f0a014f) is an inline constant, but iv_veltabex_search right after it (0x7f0a0150)
     * is a blank final. Code that switches on both must handle the second with an if test rather
     * than a case label.
     */
    public static final int iv_veltabex = 0x7f0a014f;
    public static final int iv_veltabex_search;
    public static final int iv_remove;
    public static final int iv_reset;
    public static final int iv_right;
    public static final int iv_save;
    public static final int iv_search;
    public static final int iv_search_filter;
    public static final int iv_search_next;
    public static final int iv_search_prev;
    public static final int iv_setting;
    public static final int iv_song_title_icon;
    /**
     * iv_spotify (0x7f0a015b) and iv_tidal (0x7f0a015c) are inline, but iv_song_title_icon before
     * them (0x7f0a015a) and iv_tidal_search after them (0x7f0a015d) are blank finals. So a switch
     * can name the middle two as cases, while their neighbours need if tests.
     */
    public static final int iv_spotify = 0x7f0a015b;
    public static final int iv_tidal = 0x7f0a015c;
    public static final int iv_tidal_search;
    public static final int iv_title_icon;
    public static final int iv_title_icon_alt;
    public static final int iv_undo_back_button;
    public static final int iv_upnp_type;
    public static final int iv_vol_down;
    public static final int iv_vol_up;
    public static final int iv_widget_album;
    public static final int iv_widget_header;
    public static final int iv_widget_song;
    public static final int jumpToEnd = 0x7f0a0167;
    public static final int jumpToStart = 0x7f0a0168;
    /**
     * l_back_button and l_multi_select are blank finals at 0x7f0a0169 and 0x7f0a016a, between
     * jumpToStart (0x7f0a0168) and labeled (0x7f0a016b), both of which are inline. The blank-final
     * iv_ run ended just before, at iv_widget_song's 0x7f0a0166.
     */
    public static final int l_back_button;
    public static final int l_multi_select;
    public static final int labeled = 0x7f0a016b;
    public static final int layout = 0x7f0a016c;
    public static final int layout_spotify = 0x7f0a016d;
    public static final int left = 0x7f0a016e;
    public static final int leftToRight = 0x7f0a016f;
    public static final int left_padding_barrier = 0x7f0a0170;
    public static final int light = 0x7f0a0172;
    public static final int line1 = 0x7f0a0173;
    public static final int line3 = 0x7f0a0174;
    public static final int linear = 0x7f0a0175;
    public static final int listMode = 0x7f0a0176;
    public static final int list_item = 0x7f0a0177;
    public static final int ll_data = 0x7f0a0178;
    public static final int ll_song_title = 0x7f0a0179;
    public static final int m3_side_sheet = 0x7f0a017a;
    public static final int marquee = 0x7f0a017b;
    public static final int masked = 0x7f0a017c;
    public static final int match_constraint = 0x7f0a017d;
    public static final int match_parent = 0x7f0a017e;
    /**
     * The material_ names run without a break from 0x7f0a017f to 0x7f0a0192, twenty values, each
     * with its literal on its declaration, so every one of them can serve as a case label or
     * annotation value.
     */
    public static final int material_clock_display = 0x7f0a017f;
    public static final int material_clock_display_and_toggle = 0x7f0a0180;
    public static final int material_clock_face = 0x7f0a0181;
    public static final int material_clock_hand = 0x7f0a0182;
    public static final int material_clock_level = 0x7f0a0183;
    public static final int material_clock_period_am_button = 0x7f0a0184;
    public static final int material_clock_period_pm_button = 0x7f0a0185;
    public static final int material_clock_period_toggle = 0x7f0a0186;
    public static final int material_hour_text_input = 0x7f0a0187;
    public static final int material_hour_tv = 0x7f0a0188;
    public static final int material_label = 0x7f0a0189;
    public static final int material_minute_text_input = 0x7f0a018a;
    public static final int material_minute_tv = 0x7f0a018b;
    public static final int material_textinput_timepicker = 0x7f0a018c;
    public static final int material_timepicker_cancel_button = 0x7f0a018d;
    public static final int material_timepicker_container = 0x7f0a018e;
    public static final int material_timepicker_mode_button = 0x7f0a018f;
    public static final int material_timepicker_ok_button = 0x7f0a0190;
    public static final int material_timepicker_view = 0x7f0a0191;
    public static final int material_value_index = 0x7f0a0192;
    public static final int matrix = 0x7f0a0193;
    public static final int media_actions = 0x7f0a0194;
    public static final int message = 0x7f0a0195;
    public static final int middle = 0x7f0a0196;
    public static final int mini = 0x7f0a0197;
    public static final int month_grid = 0x7f0a0198;
    public static final int month_navigation_bar = 0x7f0a0199;
    public static final int month_navigation_fragment_toggle = 0x7f0a019a;
    public static final int month_navigation_next = 0x7f0a019b;
    public static final int month_navigation_previous = 0x7f0a019c;
    public static final int month_title = 0x7f0a019d;
    public static final int motion_base = 0x7f0a019e;
    /**
     * mtrl_anchor_parent through mtrl_view_tag_bottom_padding fill 0x7f0a019f to 0x7f0a01b5
     * without skipping a value: twenty-three inline fields in a row.
     */
    public static final int mtrl_anchor_parent = 0x7f0a019f;
    public static final int mtrl_calendar_day_selector_frame = 0x7f0a01a0;
    public static final int mtrl_calendar_days_of_week = 0x7f0a01a1;
    public static final int mtrl_calendar_frame = 0x7f0a01a2;
    public static final int mtrl_calendar_main_pane = 0x7f0a01a3;
    public static final int mtrl_calendar_months = 0x7f0a01a4;
    public static final int mtrl_calendar_selection_frame = 0x7f0a01a5;
    public static final int mtrl_calendar_text_input_frame = 0x7f0a01a6;
    public static final int mtrl_calendar_year_selector_frame = 0x7f0a01a7;
    public static final int mtrl_card_checked_layer_id = 0x7f0a01a8;
    public static final int mtrl_child_content_container = 0x7f0a01a9;
    public static final int mtrl_internal_children_alpha_tag = 0x7f0a01aa;
    public static final int mtrl_motion_snapshot_view = 0x7f0a01ab;
    public static final int mtrl_picker_fullscreen = 0x7f0a01ac;
    public static final int mtrl_picker_header = 0x7f0a01ad;
    public static final int mtrl_picker_header_selection_text = 0x7f0a01ae;
    public static final int mtrl_picker_header_title_and_selection = 0x7f0a01af;
    public static final int mtrl_picker_header_toggle = 0x7f0a01b0;
    public static final int mtrl_picker_text_input_date = 0x7f0a01b1;
    public static final int mtrl_picker_text_input_range_end = 0x7f0a01b2;
    public static final int mtrl_picker_text_input_range_start = 0x7f0a01b3;
    public static final int mtrl_picker_title_text = 0x7f0a01b4;
    public static final int mtrl_view_tag_bottom_padding = 0x7f0a01b5;
    public static final int multiply = 0x7f0a01b6;
    public static final int navigation_bar_item_active_indicator_view = 0x7f0a01b7;
    public static final int navigation_bar_item_icon_container = 0x7f0a01b8;
    public static final int navigation_bar_item_icon_view = 0x7f0a01b9;
    public static final int navigation_bar_item_labels_group = 0x7f0a01ba;
    public static final int navigation_bar_item_large_label_view = 0x7f0a01bb;
    public static final int navigation_bar_item_small_label_view = 0x7f0a01bc;
    public static final int navigation_header_container = 0x7f0a01bd;
    public static final int neverCompleteToEnd = 0x7f0a01bf;
    public static final int neverCompleteToStart = 0x7f0a01c0;
    public static final int noState = 0x7f0a01c2;
    public static final int none = 0x7f0a01c3;
    public static final int normal = 0x7f0a01c4;
    public static final int north = 0x7f0a01c5;
    public static final int notification_background = 0x7f0a01c6;
    public static final int notification_main_column = 0x7f0a01c7;
    public static final int notification_main_column_container = 0x7f0a01c8;
    /**
     * The four now_playing_ divider fields are blank finals set to 0x7f0a01c9 to 0x7f0a01cc. They
     * come directly after notification_main_column_container (0x7f0a01c8) and before off
     * (0x7f0a01cd), so both kinds of field share one unbroken numeric stretch here.
     */
    public static final int now_playing_hori_div;
    public static final int now_playing_vert_div_1;
    public static final int now_playing_vert_div_2;
    public static final int now_playing_vert_div_3;
    public static final int off = 0x7f0a01cd;
    public static final int on = 0x7f0a01ce;
    public static final int outline = 0x7f0a01d0;
    public static final int outward = 0x7f0a01d1;
    public static final int overshoot = 0x7f0a01d2;
    public static final int packed = 0x7f0a01d3;
    public static final int parallax = 0x7f0a01d4;
    public static final int parent = 0x7f0a01d5;
    public static final int parentPanel = 0x7f0a01d6;
    public static final int parentRelative = 0x7f0a01d7;
    public static final int parent_matrix = 0x7f0a01d8;
    public static final int password_toggle = 0x7f0a01d9;
    public static final int path = 0x7f0a01da;
    public static final int pathRelative = 0x7f0a01db;
    /**
     * pb_data through pb_progress are blank finals (0x7f0a01dc to 0x7f0a01e0), but pb_title right
     * after them is inline at 0x7f0a01e1. In a switch over all six, only pb_title can be a case
     * label; the other five need comparisons outside the case list.
     */
    public static final int pb_data;
    public static final int pb_loading;
    public static final int pb_now_playing_time;
    public static final int pb_now_playing_vol;
    public static final int pb_progress;
    public static final int pb_title = 0x7f0a01e1;
    public static final int percent = 0x7f0a01e3;
    public static final int pin = 0x7f0a01e4;
    public static final int pos_barrier = 0x7f0a01e5;
    public static final int position = 0x7f0a01e6;
    public static final int postLayout = 0x7f0a01e7;
    public static final int pressed = 0x7f0a01e8;
    public static final int progress_circular = 0x7f0a01e9;
    public static final int progress_horizontal = 0x7f0a01ea;
    public static final int radio = 0x7f0a01eb;
    public static final int rectangles = 0x7f0a01ed;
    public static final int reverseSawtooth = 0x7f0a01ee;
    public static final int right = 0x7f0a01ef;
    public static final int rightToLeft = 0x7f0a01f0;
    public static final int right_icon = 0x7f0a01f1;
    public static final int right_side = 0x7f0a01f2;
    public static final int rounded = 0x7f0a01f3;
    public static final int row_index_key = 0x7f0a01f4;
    /**
     * rv_list, rv_sort and rv_sub_data are blank finals at 0x7f0a01f5 to 0x7f0a01f7, between
     * row_index_key (0x7f0a01f4) and save_non_transition_alpha (0x7f0a01f8), so they fill their
     * place in the numbering with no gap on either side.
     */
    public static final int rv_list;
    public static final int rv_sort;
    public static final int rv_sub_data;
    public static final int save_non_transition_alpha = 0x7f0a01f8;
    public static final int save_overlay_view = 0x7f0a01f9;
    public static final int sawtooth = 0x7f0a01fa;
    /**
     * sb_data, sb_data_background, sb_time_bar, sb_vol_bar and sc_data are blank finals at
     * 0x7f0a01fb to 0x7f0a01ff. scale then continues inline at 0x7f0a0200, and after screen at
     * 0x7f0a0201 the values skip to scrollIndicatorDown at 0x7f0a0203.
     */
    public static final int sb_data;
    public static final int sb_data_background;
    public static final int sb_time_bar;
    public static final int sb_vol_bar;
    public static final int sc_data;
    public static final int scale = 0x7f0a0200;
    public static final int screen = 0x7f0a0201;
    public static final int scrollIndicatorDown = 0x7f0a0203;
    public static final int scrollIndicatorUp = 0x7f0a0204;
    public static final int scrollView = 0x7f0a0205;
    public static final int scrollable = 0x7f0a0206;
    /**
     * The search_ fields from search_badge to search_voice_btn cover 0x7f0a0207 to 0x7f0a021e,
     * twenty-four consecutive inline values.
     */
    public static final int search_badge = 0x7f0a0207;
    public static final int search_bar = 0x7f0a0208;
    public static final int search_bar_text_view = 0x7f0a0209;
    public static final int search_button = 0x7f0a020a;
    public static final int search_close_btn = 0x7f0a020b;
    public static final int search_edit_frame = 0x7f0a020c;
    public static final int search_go_btn = 0x7f0a020d;
    public static final int search_mag_icon = 0x7f0a020e;
    public static final int search_plate = 0x7f0a020f;
    public static final int search_src_text = 0x7f0a0210;
    public static final int search_view_background = 0x7f0a0211;
    public static final int search_view_clear_button = 0x7f0a0212;
    public static final int search_view_content_container = 0x7f0a0213;
    public static final int search_view_divider = 0x7f0a0214;
    public static final int search_view_dummy_toolbar = 0x7f0a0215;
    public static final int search_view_edit_text = 0x7f0a0216;
    public static final int search_view_header_container = 0x7f0a0217;
    public static final int search_view_root = 0x7f0a0218;
    public static final int search_view_scrim = 0x7f0a0219;
    public static final int search_view_search_prefix = 0x7f0a021a;
    public static final int search_view_status_bar_spacer = 0x7f0a021b;
    public static final int search_view_toolbar = 0x7f0a021c;
    public static final int search_view_toolbar_container = 0x7f0a021d;
    public static final int search_voice_btn = 0x7f0a021e;
    public static final int select_dialog_listview = 0x7f0a021f;
    public static final int selected = 0x7f0a0220;
    public static final int selection_type = 0x7f0a0221;
    public static final int sharedValueSet = 0x7f0a0222;
    public static final int sharedValueUnset = 0x7f0a0223;
    public static final int shortcut = 0x7f0a0224;
    /**
     * shortcut is 0x7f0a0224 and sin is 0x7f0a0228, a hole of three numbers. skipped (0x7f0a022a)
     * and south (0x7f0a0230) leave further holes at 0x7f0a0229, 0x7f0a022e and 0x7f0a022f.
     */
    public static final int sin = 0x7f0a0228;
    public static final int skipped = 0x7f0a022a;
    public static final int slide = 0x7f0a022b;
    public static final int snackbar_action = 0x7f0a022c;
    public static final int snackbar_text = 0x7f0a022d;
    public static final int south = 0x7f0a0230;
    public static final int spacer = 0x7f0a0231;
    public static final int special_effects_controller_view_tag = 0x7f0a0232;
    public static final int spline = 0x7f0a0233;
    public static final int split_action_bar = 0x7f0a0234;
    public static final int spread = 0x7f0a0235;
    public static final int spread_inside = 0x7f0a0236;
    public static final int spring = 0x7f0a0237;
    public static final int square = 0x7f0a0238;
    public static final int src_atop = 0x7f0a0239;
    public static final int src_in = 0x7f0a023a;
    public static final int src_over = 0x7f0a023b;
    public static final int standard = 0x7f0a023c;
    public static final int start = 0x7f0a023d;
    public static final int startHorizontal = 0x7f0a023e;
    public static final int startToEnd = 0x7f0a023f;
    public static final int startVertical = 0x7f0a0240;
    public static final int staticLayout = 0x7f0a0241;
    public static final int staticPostLayout = 0x7f0a0242;
    public static final int status_bar_latest_event_content = 0x7f0a0243;
    public static final int stop = 0x7f0a0244;
    public static final int stretch = 0x7f0a0245;
    public static final int submenuarrow = 0x7f0a0246;
    public static final int submit_area = 0x7f0a0247;
    public static final int sv_width_ref = 0x7f0a0249;
    public static final int tabMode = 0x7f0a024a;
    /**
     * The thirteen tag_ fields take 0x7f0a024b to 0x7f0a0257 in declaration order, all inline.
     */
    public static final int tag_accessibility_actions = 0x7f0a024b;
    public static final int tag_accessibility_clickable_spans = 0x7f0a024c;
    public static final int tag_accessibility_heading = 0x7f0a024d;
    public static final int tag_accessibility_pane_title = 0x7f0a024e;
    public static final int tag_on_apply_window_listener = 0x7f0a024f;
    public static final int tag_on_receive_content_listener = 0x7f0a0250;
    public static final int tag_on_receive_content_mime_types = 0x7f0a0251;
    public static final int tag_screen_reader_focusable = 0x7f0a0252;
    public static final int tag_state_description = 0x7f0a0253;
    public static final int tag_transition_group = 0x7f0a0254;
    public static final int tag_unhandled_key_event_manager = 0x7f0a0255;
    public static final int tag_unhandled_key_listeners = 0x7f0a0256;
    public static final int tag_window_insets_animation_callback = 0x7f0a0257;
    public static final int text = 0x7f0a0258;
    public static final int text2 = 0x7f0a0259;
    public static final int textSpacerNoButtons = 0x7f0a025b;
    public static final int textSpacerNoTitle = 0x7f0a025c;
    public static final int text_bounds = 0x7f0a025f;
    public static final int text_input_end_icon = 0x7f0a0260;
    public static final int text_input_error_icon = 0x7f0a0261;
    public static final int text_input_start_icon = 0x7f0a0262;
    public static final int textinput_counter = 0x7f0a0263;
    public static final int textinput_error = 0x7f0a0264;
    public static final int textinput_helper_text = 0x7f0a0265;
    public static final int textinput_placeholder = 0x7f0a0266;
    public static final int textinput_prefix_text = 0x7f0a0267;
    public static final int textinput_suffix_text = 0x7f0a0268;
    /**
     * til_data and til_filter are blank finals (0x7f0a0269, 0x7f0a026a), while til_input,
     * til_login and til_password after them carry literals (0x7f0a026b to 0x7f0a026d). Moving a
     * field from one kind to the other keeps its number. However, classes compiled against an
     * inline literal keep the copied number until they are rebuilt, whereas a new blank-final
     * value reaches readers at once.
     */
    public static final int til_data;
    public static final int til_filter;
    public static final int til_input = 0x7f0a026b;
    public static final int til_login = 0x7f0a026c;
    public static final int til_password = 0x7f0a026d;
    public static final int time = 0x7f0a026e;
    public static final int title = 0x7f0a026f;
    public static final int titleDividerNoCustom = 0x7f0a0270;
    public static final int title_bottom_ref = 0x7f0a0271;
    public static final int title_bottom_ref1 = 0x7f0a0272;
    public static final int title_bottom_ref2 = 0x7f0a0273;
    public static final int title_template = 0x7f0a0274;
    public static final int top = 0x7f0a0276;
    public static final int topPanel = 0x7f0a0277;
    public static final int touch_outside = 0x7f0a0278;
    public static final int transition_current_scene = 0x7f0a027b;
    public static final int transition_layout_save = 0x7f0a027c;
    public static final int transition_position = 0x7f0a027d;
    public static final int transition_scene_layoutid_cache = 0x7f0a027e;
    public static final int transition_transform = 0x7f0a027f;
    public static final int triangle = 0x7f0a0280;
    /**
     * The tv_ names from tv_album_artist to tv_yes span 0x7f0a0281 to 0x7f0a02b4, fifty-two fields
     * with no skipped number. All but seven are blank finals; the exceptions are tv_load, tv_open,
     * tv_recreate, tv_remove, tv_rename, tv_save and tv_spotify_title.
     */
    public static final int tv_album_artist;
    public static final int tv_album_title;
    public static final int tv_artist;
    public static final int tv_data;
    public static final int tv_data_top;
    public static final int tv_detail;
    public static final int tv_duration;
    public static final int tv_error;
    public static final int tv_ext;
    public static final int tv_get;
    public static final int tv_header;
    public static final int tv_info;
    /**
     * tv_load (0x7f0a028d) sits inside a long blank-final stretch: tv_info before it is 0x7f0a028c
     * and tv_more after it is 0x7f0a028e, both set in the static block.
     */
    public static final int tv_load = 0x7f0a028d;
    public static final int tv_more;
    public static final int tv_msg;
    public static final int tv_no;
    public static final int tv_now_playing;
    public static final int tv_now_playing_album;
    public static final int tv_now_playing_artist;
    public static final int tv_now_playing_bit_depth;
    public static final int tv_now_playing_bit_rate;
    public static final int tv_now_playing_codec;
    public static final int tv_now_playing_current_time;
    public static final int tv_now_playing_current_vol;
    public static final int tv_now_playing_de_em_inv_ph;
    public static final int tv_now_playing_sample_rate;
    public static final int tv_now_playing_song;
    public static final int tv_now_playing_total_time;
    public static final int tv_now_playing_total_vol;
    /**
     * tv_open is inline at 0x7f0a029e. Two blank finals follow, tv_option and tv_progress
     * (0x7f0a029f, 0x7f0a02a0), and then four more inline fields from tv_recreate at 0x7f0a02a1 to
     * tv_save at 0x7f0a02a4.
     */
    public static final int tv_open = 0x7f0a029e;
    public static final int tv_option;
    public static final int tv_progress;
    public static final int tv_recreate = 0x7f0a02a1;
    public static final int tv_remove = 0x7f0a02a2;
    public static final int tv_rename = 0x7f0a02a3;
    public static final int tv_save = 0x7f0a02a4;
    public static final int tv_setting;
    public static final int tv_song_album;
    public static final int tv_song_artist;
    public static final int tv_song_detail;
    public static final int tv_song_duration;
    public static final int tv_song_genre;
    public static final int tv_song_index;
    public static final int tv_song_title;
    public static final int tv_song_year;
    /**
     * tv_spotify is a blank final at 0x7f0a02ae, while tv_spotify_title right after it is inline
     * at 0x7f0a02af. Only the second can appear in a case label, even though their numbers are
     * adjacent.
     */
    public static final int tv_spotify;
    public static final int tv_spotify_title = 0x7f0a02af;
    public static final int tv_title;
    public static final int tv_title_alt;
    public static final int tv_title_button;
    public static final int tv_track;
    public static final int tv_yes;
    public static final int unchecked = 0x7f0a02b5;
    public static final int uniform = 0x7f0a02b6;
    public static final int unlabeled = 0x7f0a02b7;
    public static final int up = 0x7f0a02b8;
    /**
     * upper_divider is a blank final at 0x7f0a02b9, after up (0x7f0a02b8). v_artist_ref then jumps
     * to 0x7f0a02bb, leaving 0x7f0a02ba without a name.
     */
    public static final int upper_divider;
    public static final int v_artist_ref = 0x7f0a02bb;
    /**
     * Among the v_ fields the two kinds alternate often: v_artist_ref (0x7f0a02bb) is inline,
     * v_back_button_background (0x7f0a02bc) is blank, and v_backward_bk through v_bottom_border
     * (0x7f0a02bd to 0x7f0a02c0) are inline again. The values stay consecutive from 0x7f0a02bb to
     * v_yes_bk at 0x7f0a0311, eighty-seven numbers.
     */
    public static final int v_back_button_background;
    public static final int v_backward_bk = 0x7f0a02bd;
    public static final int v_border = 0x7f0a02be;
    public static final int v_bottom = 0x7f0a02bf;
    public static final int v_bottom_border = 0x7f0a02c0;
    public static final int v_bottom_view_shadow;
    public static final int v_cell_bk;
    public static final int v_center_background = 0x7f0a02c3;
    public static final int v_clear_bk = 0x7f0a02c4;
    public static final int v_content_bg;
    public static final int v_control_background;
    public static final int v_control_background_with_shadow;
    public static final int v_control_bottom_ref = 0x7f0a02c8;
    public static final int v_control_ref = 0x7f0a02c9;
    public static final int v_control_top_ref = 0x7f0a02ca;
    public static final int v_cover;
    public static final int v_data;
    public static final int v_data_bk;
    public static final int v_data_ref = 0x7f0a02ce;
    public static final int v_display_area = 0x7f0a02cf;
    public static final int v_divider;
    public static final int v_divider2;
    public static final int v_divider_bottom = 0x7f0a02d2;
    public static final int v_divider_top = 0x7f0a02d3;
    /**
     * v_dot_0, v_dot_1 and v_dot_2 are blank finals at 0x7f0a02d4, 0x7f0a02d5 and 0x7f0a02d6.
     * Unlike the accessibility_custom_action names, here the suffix matches the offset: v_dot_0
     * plus n equals v_dot_n for n from 0 to 2. That relation holds only as long as the static
     * block keeps these three literals consecutive.
     */
    public static final int v_dot_0;
    public static final int v_dot_1;
    public static final int v_dot_2;
    public static final int v_dummy = 0x7f0a02d7;
    public static final int v_edit_bk = 0x7f0a02d8;
    public static final int v_ext_height_ref;
    public static final int v_forward_bk = 0x7f0a02da;
    public static final int v_get_bk = 0x7f0a02db;
    public static final int v_grouped;
    public static final int v_height_ref;
    /**
     * v_height_ref2 is inline at 0x7f0a02de, while v_height_ref just before it is a blank final at
     * 0x7f0a02dd. Names that differ only by a trailing digit can therefore differ in kind.
     */
    public static final int v_height_ref2 = 0x7f0a02de;
    public static final int v_highlight;
    public static final int v_info_bk;
    public static final int v_item_browse_path_panel = 0x7f0a02e1;
    public static final int v_left_ref = 0x7f0a02e2;
    public static final int v_list_bottom_view = 0x7f0a02e3;
    public static final int v_list_top_view = 0x7f0a02e4;
    public static final int v_load_bk = 0x7f0a02e5;
    public static final int v_min_height = 0x7f0a02e6;
    public static final int v_min_padding_ref = 0x7f0a02e7;
    public static final int v_mute_bk = 0x7f0a02e8;
    public static final int v_no_bk = 0x7f0a02e9;
    public static final int v_now_playing_bk = 0x7f0a02ea;
    public static final int v_now_playing_next;
    public static final int v_now_playing_play;
    public static final int v_now_playing_prev;
    public static final int v_now_playing_repeat;
    public static final int v_now_playing_shuffle;
    public static final int v_now_playing_song_icon_ref = 0x7f0a02f0;
    public static final int v_open_bk = 0x7f0a02f1;
    public static final int v_padding = 0x7f0a02f2;
    public static final int v_padding1 = 0x7f0a02f3;
    public static final int v_padding2 = 0x7f0a02f4;
    public static final int v_padding3 = 0x7f0a02f5;
    public static final int v_pb_padding = 0x7f0a02f6;
    public static final int v_pos_ref = 0x7f0a02f7;
    public static final int v_veltabex_bk = 0x7f0a02f8;
    public static final int v_reset_bk = 0x7f0a02f9;
    public static final int v_right_ref = 0x7f0a02fa;
    public static final int v_save_bk = 0x7f0a02fb;
    public static final int v_scale_ref;
    public static final int v_search_bk = 0x7f0a02fd;
    public static final int v_select_cover;
    public static final int v_setting_bk;
    public static final int v_shadow = 0x7f0a0300;
    public static final int v_size_ref;
    public static final int v_text_padding_ref = 0x7f0a0302;
    public static final int v_tidal_bk = 0x7f0a0303;
    public static final int v_title_ref = 0x7f0a0304;
    public static final int v_top = 0x7f0a0305;
    public static final int v_top_border = 0x7f0a0306;
    public static final int v_top_view = 0x7f0a0307;
    public static final int v_top_view_shadow = 0x7f0a0308;
    /**
     * v_touch, v_triangle, v_triangle_bottom, v_triangle_tablet, v_undo_back_button_background and
     * v_ungrouped are blank finals at 0x7f0a0309 to 0x7f0a030e. The inline v_vol_down_bk at
     * 0x7f0a030f then continues the count.
     */
    public static final int v_touch;
    public static final int v_triangle;
    public static final int v_triangle_bottom;
    public static final int v_triangle_tablet;
    public static final int v_undo_back_button_background;
    public static final int v_ungrouped;
    public static final int v_vol_down_bk = 0x7f0a030f;
    public static final int v_vol_up_bk = 0x7f0a0310;
    public static final int v_yes_bk = 0x7f0a0311;
    public static final int vertical_only = 0x7f0a0312;
    public static final int view_offset_helper = 0x7f0a0313;
    public static final int view_transition = 0x7f0a0314;
    public static final int view_tree_lifecycle_owner = 0x7f0a0315;
    public static final int view_tree_on_back_pressed_dispatcher_owner = 0x7f0a0316;
    public static final int view_tree_saved_state_registry_owner = 0x7f0a0317;
    public static final int view_tree_view_model_store_owner = 0x7f0a0318;
    public static final int visible = 0x7f0a0319;
    public static final int visible_removing_fragment_view_tag = 0x7f0a031a;
    /**
     * vp_pager is a blank final at 0x7f0a031b, between the inline
     * visible_removing_fragment_view_tag (0x7f0a031a) and west (0x7f0a031c). After wide at
     * 0x7f0a031d, with_icon skips to 0x7f0a031f.
     */
    public static final int vp_pager;
    public static final int west = 0x7f0a031c;
    public static final int wide = 0x7f0a031d;
    public static final int with_icon = 0x7f0a031f;
    public static final int withinBounds = 0x7f0a0320;
    public static final int wrap = 0x7f0a0321;
    public static final int wrap_content = 0x7f0a0322;
    public static final int wrap_content_constrained = 0x7f0a0323;
    public static final int wv_main;
    public static final int x_left = 0x7f0a0325;
    /**
     * x_right holds 0x7f0a0326, the largest value in the class; in decimal that is 2131362598, and
     * x_left is 2131362597. Every value stays below Integer.MAX_VALUE (0x7fffffff), so each is a
     * positive int and plain signed comparison orders the ids the same way as their declarations.
     */
    public static final int x_right = 0x7f0a0326;

    static {
        // Until this block completes, the blank finals hold 0. Another thread that reads one of
        // them while initialization is under way waits on the class initialization lock until the
        // block has finished, so it sees the assigned value and not 0.
        bottom_divider = 0x7f0a0067;
        bsb_sort = 0x7f0a0071;
        bsb_switch = 0x7f0a0072;
        cl_content = 0x7f0a0085;
        cl_dots = 0x7f0a0086;
        cl_main = 0x7f0a0087;
        cl_now_playing_bar = 0x7f0a0088;
        cl_now_playing_controller = 0x7f0a0089;
        cl_root = 0x7f0a008a;
        cl_time_bar = 0x7f0a008b;
        cl_vol_bar = 0x7f0a008c;
        cv_setting = 0x7f0a00a3;
        et_data = 0x7f0a00ce;
        et_filter = 0x7f0a00cf;
        et_input = 0x7f0a00d0;
        et_login = 0x7f0a00d1;
        et_password = 0x7f0a00d2;
        fl_browse = 0x7f0a00e1;
        fl_browse_view = 0x7f0a00e2;
        fl_now_playing_view = 0x7f0a00e3;
        fl_now_playing_view_bottom = 0x7f0a00e4;
        fl_overlay = 0x7f0a00e5;
        fl_playlist_view = 0x7f0a00e6;
        fl_recreate = 0x7f0a00e7;
        fl_root = 0x7f0a00e8;
        fl_setting = 0x7f0a00e9;
        fl_sub = 0x7f0a00ea;
        group_bottom_control = 0x7f0a00f8;
        group_bottom_shadow = 0x7f0a00f9;
        group_clear = 0x7f0a00fa;
        group_data = 0x7f0a00fb;
        group_edit = 0x7f0a00fd;
        group_load = 0x7f0a00fe;
        group_now_playing = 0x7f0a00ff;
        group_pb = 0x7f0a0100;
        group_save = 0x7f0a0101;
        group_top_control = 0x7f0a0102;
        group_top_shadow = 0x7f0a0103;
        // The iv_ assignments run from 0x7f0a0120 to 0x7f0a0166 but never use 0x7f0a0143,
        // 0x7f0a014f, 0x7f0a015b or 0x7f0a015c, which the inline iv_ fields hold. An assignment
        // here to one of those inline fields would not compile, since a final field with an
        // initializer cannot be assigned again.
        iv_album_title_icon = 0x7f0a0120;
        iv_back = 0x7f0a0121;
        iv_back_button = 0x7f0a0122;
        iv_backward = 0x7f0a0123;
        iv_browser = 0x7f0a0124;
        iv_clear = 0x7f0a0125;
        iv_cover_art = 0x7f0a0126;
        iv_cover_mqa = 0x7f0a0127;
        iv_data = 0x7f0a0128;
        iv_del = 0x7f0a0129;
        iv_device_search = 0x7f0a012a;
        iv_drag = 0x7f0a012b;
        iv_edit = 0x7f0a012c;
        iv_edit_icon = 0x7f0a012d;
        iv_exit = 0x7f0a012e;
        iv_fake_page = 0x7f0a012f;
        iv_fm_search = 0x7f0a0130;
        iv_forward = 0x7f0a0131;
        iv_fullscreen_album = 0x7f0a0132;
        iv_header_icon = 0x7f0a0133;
        iv_icon = 0x7f0a0134;
        iv_input = 0x7f0a0135;
        iv_left = 0x7f0a0136;
        iv_load = 0x7f0a0137;
        iv_max = 0x7f0a0138;
        iv_mqa_icon = 0x7f0a0139;
        iv_multi_sel_cancel = 0x7f0a013a;
        iv_multi_sel_play_later = 0x7f0a013b;
        iv_multi_sel_play_next = 0x7f0a013c;
        iv_multi_sel_play_now = 0x7f0a013d;
        iv_multi_sel_replace = 0x7f0a013e;
        iv_multi_sel_select_all = 0x7f0a013f;
        iv_music_search = 0x7f0a0140;
        iv_mute = 0x7f0a0141;
        iv_next_icon = 0x7f0a0142;
        iv_now_playing_cover_art = 0x7f0a0144;
        iv_now_playing_radio_mode = 0x7f0a0145;
        iv_now_playing_song_icon = 0x7f0a0146;
        iv_now_playing_vol = 0x7f0a0147;
        iv_order = 0x7f0a0148;
        iv_play = 0x7f0a0149;
        iv_play_later = 0x7f0a014a;
        iv_play_next = 0x7f0a014b;
        iv_play_now = 0x7f0a014c;
        iv_play_replace = 0x7f0a014d;
        iv_playing = 0x7f0a014e;
        iv_veltabex_search = 0x7f0a0150;
        iv_remove = 0x7f0a0151;
        iv_reset = 0x7f0a0152;
        iv_right = 0x7f0a0153;
        iv_save = 0x7f0a0154;
        iv_search = 0x7f0a0155;
        iv_search_filter = 0x7f0a0156;
        iv_search_next = 0x7f0a0157;
        iv_search_prev = 0x7f0a0158;
        iv_setting = 0x7f0a0159;
        iv_song_title_icon = 0x7f0a015a;
        iv_tidal_search = 0x7f0a015d;
        iv_title_icon = 0x7f0a015e;
        iv_title_icon_alt = 0x7f0a015f;
        iv_undo_back_button = 0x7f0a0160;
        iv_upnp_type = 0x7f0a0161;
        iv_vol_down = 0x7f0a0162;
        iv_vol_up = 0x7f0a0163;
        iv_widget_album = 0x7f0a0164;
        iv_widget_header = 0x7f0a0165;
        iv_widget_song = 0x7f0a0166;
        l_back_button = 0x7f0a0169;
        l_multi_select = 0x7f0a016a;
        now_playing_hori_div = 0x7f0a01c9;
        now_playing_vert_div_1 = 0x7f0a01ca;
        now_playing_vert_div_2 = 0x7f0a01cb;
        now_playing_vert_div_3 = 0x7f0a01cc;
        pb_data = 0x7f0a01dc;
        pb_loading = 0x7f0a01dd;
        pb_now_playing_time = 0x7f0a01de;
        pb_now_playing_vol = 0x7f0a01df;
        pb_progress = 0x7f0a01e0;
        rv_list = 0x7f0a01f5;
        rv_sort = 0x7f0a01f6;
        rv_sub_data = 0x7f0a01f7;
        sb_data = 0x7f0a01fb;
        sb_data_background = 0x7f0a01fc;
        sb_time_bar = 0x7f0a01fd;
        sb_vol_bar = 0x7f0a01fe;
        sc_data = 0x7f0a01ff;
        til_data = 0x7f0a0269;
        til_filter = 0x7f0a026a;
        // Inside this tv_ stretch the values jump wherever an inline tv_ field holds the number.
        // tv_info's 0x7f0a028c is followed by tv_more's 0x7f0a028e, skipping tv_load's 0x7f0a028d,
        // and tv_now_playing_total_vol's 0x7f0a029d is followed by tv_option's 0x7f0a029f,
        // skipping tv_open.
        tv_album_artist = 0x7f0a0281;
        tv_album_title = 0x7f0a0282;
        tv_artist = 0x7f0a0283;
        tv_data = 0x7f0a0284;
        tv_data_top = 0x7f0a0285;
        tv_detail = 0x7f0a0286;
        tv_duration = 0x7f0a0287;
        tv_error = 0x7f0a0288;
        tv_ext = 0x7f0a0289;
        tv_get = 0x7f0a028a;
        tv_header = 0x7f0a028b;
        tv_info = 0x7f0a028c;
        tv_more = 0x7f0a028e;
        tv_msg = 0x7f0a028f;
        tv_no = 0x7f0a0290;
        tv_now_playing = 0x7f0a0291;
        tv_now_playing_album = 0x7f0a0292;
        tv_now_playing_artist = 0x7f0a0293;
        tv_now_playing_bit_depth = 0x7f0a0294;
        tv_now_playing_bit_rate = 0x7f0a0295;
        tv_now_playing_codec = 0x7f0a0296;
        tv_now_playing_current_time = 0x7f0a0297;
        tv_now_playing_current_vol = 0x7f0a0298;
        tv_now_playing_de_em_inv_ph = 0x7f0a0299;
        tv_now_playing_sample_rate = 0x7f0a029a;
        tv_now_playing_song = 0x7f0a029b;
        tv_now_playing_total_time = 0x7f0a029c;
        tv_now_playing_total_vol = 0x7f0a029d;
        tv_option = 0x7f0a029f;
        tv_progress = 0x7f0a02a0;
        tv_setting = 0x7f0a02a5;
        tv_song_album = 0x7f0a02a6;
        tv_song_artist = 0x7f0a02a7;
        tv_song_detail = 0x7f0a02a8;
        tv_song_duration = 0x7f0a02a9;
        tv_song_genre = 0x7f0a02aa;
        tv_song_index = 0x7f0a02ab;
        tv_song_title = 0x7f0a02ac;
        tv_song_year = 0x7f0a02ad;
        tv_spotify = 0x7f0a02ae;
        tv_title = 0x7f0a02b0;
        tv_title_alt = 0x7f0a02b1;
        tv_title_button = 0x7f0a02b2;
        tv_track = 0x7f0a02b3;
        tv_yes = 0x7f0a02b4;
        upper_divider = 0x7f0a02b9;
        // Consecutive v_ assignments often differ by more than one for the same reason. For
        // example, v_back_button_background is 0x7f0a02bc and the next line sets
        // v_bottom_view_shadow to 0x7f0a02c1, because v_backward_bk, v_border, v_bottom and
        // v_bottom_border hold 0x7f0a02bd to 0x7f0a02c0 inline.
        v_back_button_background = 0x7f0a02bc;
        v_bottom_view_shadow = 0x7f0a02c1;
        v_cell_bk = 0x7f0a02c2;
        v_content_bg = 0x7f0a02c5;
        v_control_background = 0x7f0a02c6;
        v_control_background_with_shadow = 0x7f0a02c7;
        v_cover = 0x7f0a02cb;
        v_data = 0x7f0a02cc;
        v_data_bk = 0x7f0a02cd;
        v_divider = 0x7f0a02d0;
        v_divider2 = 0x7f0a02d1;
        v_dot_0 = 0x7f0a02d4;
        v_dot_1 = 0x7f0a02d5;
        v_dot_2 = 0x7f0a02d6;
        v_ext_height_ref = 0x7f0a02d9;
        v_grouped = 0x7f0a02dc;
        v_height_ref = 0x7f0a02dd;
        v_highlight = 0x7f0a02df;
        v_info_bk = 0x7f0a02e0;
        v_now_playing_next = 0x7f0a02eb;
        v_now_playing_play = 0x7f0a02ec;
        v_now_playing_prev = 0x7f0a02ed;
        v_now_playing_repeat = 0x7f0a02ee;
        v_now_playing_shuffle = 0x7f0a02ef;
        v_scale_ref = 0x7f0a02fc;
        v_select_cover = 0x7f0a02fe;
        v_setting_bk = 0x7f0a02ff;
        v_size_ref = 0x7f0a0301;
        v_touch = 0x7f0a0309;
        v_triangle = 0x7f0a030a;
        v_triangle_bottom = 0x7f0a030b;
        v_triangle_tablet = 0x7f0a030c;
        v_undo_back_button_background = 0x7f0a030d;
        v_ungrouped = 0x7f0a030e;
        // vp_pager (0x7f0a031b) and wv_main (0x7f0a0324) are the last two assignments. Once
        // wv_main is set the class is fully initialized, and every field keeps its value for the
        // rest of the run.
        vp_pager = 0x7f0a031b;
        wv_main = 0x7f0a0324;
    }
}
