/*
 * Holds int resource ids as static fields, one nested class per resource kind: attributes, colors,
 * dimensions, drawables, view ids, layouts, a menu, strings, styles, a styleable group and an XML
 * file. Nothing is computed here; code reads a field such as AppResources.id.fenmeroWebView and
 * passes the number on. Within each nested class the values rise in declaration order and share a
 * common upper prefix, for example every color id starts with 0x7f05. Only the styleable class
 * ties values together: it repeats the attr ids in an array that its own index fields point into.
 */
package com.fenmero.app;

/**
 * Every field here is public static but not final, so none is a compile-time constant: they cannot
 * be used as switch case labels, they are read at run time rather than inlined, and they can be
 * reassigned.
 */
public final class AppResources {

/**
 * The four example attribute ids are consecutive, 0x7f0301b7 through 0x7f0301ba, in the same order
 * that styleable.AdsView lists them, so renumbering or reordering them here needs the same edit
 * there.
 */
public static final class attr {
  public static int exampleColor = 0x7f0301b7;
  public static int exampleDimension = 0x7f0301b8;
  public static int exampleDrawable = 0x7f0301b9;
  public static int exampleString = 0x7f0301ba;
}
/**
 * Four color ids run consecutively from 0x7f05001d to 0x7f050020, in alphabetical order of their
 * names.
 */
public static final class color {
  public static int fenmero_active_text_color = 0x7f05001d;
  public static int fenmero_console_log_bar = 0x7f05001e;
  public static int fenmero_console_log_text = 0x7f05001f;
  public static int fenmero_inactive_text_color = 0x7f050020;
}
/**
 * Three navigation bar dimension ids run consecutively from 0x7f060052: the button size, then the
 * left and right margins.
 */
public static final class dimen {
  public static int fenmero_navibar_button_size = 0x7f060052;
  public static int fenmero_navibar_left_margin = 0x7f060053;
  public static int fenmero_navibar_right_margin = 0x7f060054;
}
/**
 * Each of the five navibar buttons (back, browse, close, forward, reload) has four ids: the plain
 * name plus _disable, _normal and _sel variants. The plain id sits just below its variants, e.g.
 * back is 0x7f07007e and its variants are 0x7f07007f to 0x7f070081.
 */
public static final class drawable {
  public static int fenmero_console_log_btn_close = 0x7f070077;
  public static int fenmero_console_log_btn_delete = 0x7f070078;
  public static int fenmero_debug_contents_btn = 0x7f070079;
  public static int fenmero_debug_log_btn = 0x7f07007a;
  public static int fenmero_debug_move_left_btn = 0x7f07007b;
  public static int fenmero_debug_move_right_btn = 0x7f07007c;
  public static int fenmero_navibar_bg = 0x7f07007d;
  public static int fenmero_navibar_btn_back = 0x7f07007e;
  public static int fenmero_navibar_btn_back_disable = 0x7f07007f;
  public static int fenmero_navibar_btn_back_normal = 0x7f070080;
  public static int fenmero_navibar_btn_back_sel = 0x7f070081;
  public static int fenmero_navibar_btn_browse = 0x7f070082;
  public static int fenmero_navibar_btn_browse_disable = 0x7f070083;
  public static int fenmero_navibar_btn_browse_normal = 0x7f070084;
  public static int fenmero_navibar_btn_browse_sel = 0x7f070085;
  public static int fenmero_navibar_btn_close = 0x7f070086;
  public static int fenmero_navibar_btn_close_disable = 0x7f070087;
  public static int fenmero_navibar_btn_close_normal = 0x7f070088;
  public static int fenmero_navibar_btn_close_sel = 0x7f070089;
  public static int fenmero_navibar_btn_forward = 0x7f07008a;
  public static int fenmero_navibar_btn_forward_disable = 0x7f07008b;
  public static int fenmero_navibar_btn_forward_normal = 0x7f07008c;
  public static int fenmero_navibar_btn_forward_sel = 0x7f07008d;
  public static int fenmero_navibar_btn_reload = 0x7f07008e;
  public static int fenmero_navibar_btn_reload_disable = 0x7f07008f;
  public static int fenmero_navibar_btn_reload_normal = 0x7f070090;
  public static int fenmero_navibar_btn_reload_sel = 0x7f070091;
  /**
   * This is the only drawable without the fenmero_ prefix, and the only break in the sequence: it
   * comes at 0x7f070095, after 0x7f070091.
   */
  public static int btn_capture_rotated = 0x7f070095;
}
/**
 * The fenmero-prefixed view ids run without gaps from 0x7f080051 to 0x7f08006c. BottomRow and the
 * unprefixed ids from barcodeView onward are spread out with gaps between them.
 */
public static final class id {
  public static int BottomRow = 0x7f080003;
  public static int fenmeroAdsView = 0x7f080051;
  public static int fenmeroFragmentContainer = 0x7f080052;
  public static int fenmeroLayerLayout = 0x7f080053;
  public static int fenmeroNaviBarBackButton = 0x7f080054;
  public static int fenmeroNaviBarBgImage = 0x7f080055;
  public static int fenmeroNaviBarBrowseButton = 0x7f080056;
  public static int fenmeroNaviBarCloseButton = 0x7f080057;
  public static int fenmeroNaviBarForwardButton = 0x7f080058;
  public static int fenmeroNaviBarReloadButton = 0x7f080059;
  public static int fenmeroNavigationBarBottom = 0x7f08005a;
  public static int fenmeroNavigationBarTop = 0x7f08005b;
  public static int fenmeroPrgLoading = 0x7f08005c;
  public static int fenmeroProgress = 0x7f08005d;
  public static int fenmeroSlideMenuScrollBottom = 0x7f08005e;
  public static int fenmeroSlideMenuScrollTop = 0x7f08005f;
  public static int fenmeroTabBarBottom = 0x7f080060;
  public static int fenmeroTabBarTop = 0x7f080061;
  public static int fenmeroTxvLoading = 0x7f080062;
  public static int fenmeroWebView = 0x7f080063;
  public static int fenmero_list_fragment = 0x7f080064;
  public static int fenmero_list_item_image = 0x7f080065;
  public static int fenmero_list_item_subtitle = 0x7f080066;
  public static int fenmero_list_item_title = 0x7f080067;
  public static int fenmero_list_item_value_title = 0x7f080068;
  public static int fenmero_log_message = 0x7f080069;
  public static int fenmero_log_timestamp = 0x7f08006a;
  public static int fenmero_splash_screen_image = 0x7f08006b;
  public static int fenmero_video_api_view = 0x7f08006c;
  public static int barcodeView = 0x7f080074;
  public static int dialogLayout = 0x7f0800b8;
  public static int imageOverlay = 0x7f080101;
  public static int imageShutter = 0x7f080102;
  public static int list = 0x7f080116;
  public static int menu_clear = 0x7f080133;
  public static int menu_close = 0x7f080134;
  public static int surface = 0x7f0801d7;
  public static int tableRow = 0x7f0801d9;
}
/**
 * The fifteen fenmero_ layouts are consecutive from 0x7f0b001c to 0x7f0b002a, and preview stands
 * apart at 0x7f0b0078.
 */
public static final class layout {
  public static int fenmero_activity_barcode = 0x7f0b001c;
  public static int fenmero_activity_base_app = 0x7f0b001d;
  public static int fenmero_activity_console_log = 0x7f0b001e;
  public static int fenmero_activity_list_api = 0x7f0b001f;
  public static int fenmero_activity_splash_screen = 0x7f0b0020;
  public static int fenmero_fragment_console_log = 0x7f0b0021;
  public static int fenmero_fragment_contents_loader = 0x7f0b0022;
  public static int fenmero_fragment_list_api = 0x7f0b0023;
  public static int fenmero_fragment_splashscreen = 0x7f0b0024;
  public static int fenmero_fragment_webview = 0x7f0b0025;
  public static int fenmero_fragment_webview_refresh = 0x7f0b0026;
  public static int fenmero_view_console_log_item = 0x7f0b0027;
  public static int fenmero_view_list_item = 0x7f0b0028;
  public static int fenmero_view_navigation = 0x7f0b0029;
  public static int fenmero_view_video_api = 0x7f0b002a;
  public static int preview = 0x7f0b0078;
}
/**
 * There is a single menu id, the first value in its group, 0x7f0d0000.
 */
public static final class menu {
  public static int fenmero_console_log = 0x7f0d0000;
}
/**
 * The 48 string ids run without gaps from 0x7f10001e to 0x7f10004d, in alphabetical order of name.
 */
public static final class string {
  public static int fenmero_label_ad_area = 0x7f10001e;
  public static int fenmero_label_button_browse = 0x7f10001f;
  public static int fenmero_label_button_cancel = 0x7f100020;
  public static int fenmero_label_button_no = 0x7f100021;
  public static int fenmero_label_button_ok = 0x7f100022;
  public static int fenmero_label_button_yes = 0x7f100023;
  public static int fenmero_label_cannot_launch_the_application = 0x7f100024;
  public static int fenmero_label_clear_log = 0x7f100025;
  public static int fenmero_label_close = 0x7f100026;
  public static int fenmero_label_confirmation = 0x7f100027;
  public static int fenmero_label_connecting = 0x7f100028;
  public static int fenmero_label_downloading = 0x7f100029;
  public static int fenmero_label_error = 0x7f10002a;
  public static int fenmero_label_error_is_already_initialized = 0x7f10002b;
  public static int fenmero_label_error_is_internal_error = 0x7f10002c;
  public static int fenmero_label_error_is_interrupted = 0x7f10002d;
  public static int fenmero_label_error_is_not_initialized = 0x7f10002e;
  public static int fenmero_label_error_is_recording_in_progress = 0x7f10002f;
  public static int fenmero_label_error_is_recording_not_started = 0x7f100030;
  public static int fenmero_label_information = 0x7f100031;
  public static int fenmero_label_last_update = 0x7f100032;
  public static int fenmero_label_loading = 0x7f100033;
  public static int fenmero_label_login = 0x7f100034;
  public static int fenmero_label_login_id = 0x7f100035;
  public static int fenmero_label_login_id_required = 0x7f100036;
  public static int fenmero_label_login_pw = 0x7f100037;
  public static int fenmero_label_network_error = 0x7f100038;
  public static int fenmero_label_network_error_ex = 0x7f100039;
  public static int fenmero_label_now_getting_the_data = 0x7f10003a;
  public static int fenmero_label_password_required = 0x7f10003b;
  public static int fenmero_label_please_update_the_contents = 0x7f10003c;
  public static int fenmero_label_pull_to_refresh_pull = 0x7f10003d;
  public static int fenmero_label_pull_to_refresh_release = 0x7f10003e;
  public static int fenmero_label_qr_explanation = 0x7f10003f;
  public static int fenmero_label_qr_title = 0x7f100040;
  public static int fenmero_label_retry = 0x7f100041;
  public static int fenmero_label_rotate_to_landscape = 0x7f100042;
  public static int fenmero_label_rotate_to_portrait = 0x7f100043;
  public static int fenmero_label_saving_after_capture = 0x7f100044;
  public static int fenmero_label_terminate = 0x7f100045;
  public static int fenmero_label_terminate_this_application = 0x7f100046;
  public static int fenmero_label_transmission_complete = 0x7f100047;
  public static int fenmero_label_unable_to_certify = 0x7f100048;
  public static int fenmero_label_unable_to_decompress = 0x7f100049;
  public static int fenmero_label_unable_to_get_the_contents = 0x7f10004a;
  public static int fenmero_label_unable_to_get_the_page = 0x7f10004b;
  public static int fenmero_label_unable_to_send_the_data = 0x7f10004c;
  public static int fenmero_label_version = 0x7f10004d;
}
/**
 * Two theme ids sit at 0x7f11000c and 0x7f11000d, and the two console log action bar styles come
 * much later at 0x7f110469 and 0x7f11046a. The theme pair starts with an uppercase letter and the
 * action bar pair with a lowercase one.
 */
public static final class style {
  public static int FenmeroConsoleLogTheme = 0x7f11000c;
  public static int FenmeroDefaultTheme = 0x7f11000d;
  public static int fenmeroConsoleLogActionBar = 0x7f110469;
  public static int fenmeroConsoleLogActionBarStyle = 0x7f11046a;
}
public static final class styleable {
  /**
   * The array holds literal copies of the attr values, not references to the attr fields, so
   * changing an attr id leaves this array out of step until it is edited too.
   */
  public static int[] AdsView={
      0x7f0301b7, 0x7f0301b8, 0x7f0301b9, 0x7f0301ba
  };
  /**
   * Each index gives an attribute's position in AdsView: AdsView[AdsView_exampleDrawable] is
   * AdsView[2], which is 0x7f0301b9, the same value as attr.exampleDrawable.
   */
  public static int AdsView_exampleColor = 0;
  public static int AdsView_exampleDimension = 1;
  public static int AdsView_exampleDrawable = 2;
  public static int AdsView_exampleString = 3;
}
/**
 * A single XML resource id at 0x7f130000, named as a file provider configuration.
 */
public static final class xml {
  public static int fenmero_file_provider = 0x7f130000;
}
}
