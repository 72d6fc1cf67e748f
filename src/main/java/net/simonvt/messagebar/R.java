package net.simonvt.messagebar;

/** Container for MessageBar resources. */
public final class R {
  private R() {
  }

  public static final class attr {
    public static final int messageBarButtonStyle = 2130969067;
    public static final int messageBarContainerStyle = 2130969068;
    public static final int messageBarTextStyle = 2130969069;
    private attr() {
    }
  }

  public static final class drawable {
    public static final int mb__item_background_holo_dark = 2131233164;
    public static final int mb__list_focused_holo = 2131233165;
    public static final int mb__list_longpressed_holo = 2131233166;
    public static final int mb__list_pressed_holo_dark = 2131233167;
    public static final int mb__list_selector_background_transition_holo_dark = 2131233168;
    public static final int mb__list_selector_disabled_holo_dark = 2131233169;
    public static final int mb__messagebar_background = 2131233170;
    public static final int mb__messagebar_divider = 2131233171;
    private drawable() {
    }
  }

  public static final class id {
    public static final int mbButton = 2131296756;
    public static final int mbContainer = 2131296757;
    public static final int mbMessage = 2131296758;
    private id() {
    }
  }

  public static final class layout {
    public static final int mb__messagebar = 2131493350;
    private layout() {
    }
  }

  public static final class style {
    public static final int MessageBar = 2131820852;
    public static final int MessageBar_Button = 2131820853;
    public static final int MessageBar_Container = 2131820854;
    public static final int MessageBar_Message = 2131820855;
    private style() {
    }
  }
}
