package la.zeg.android.pdfgview;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int menu_back=0x7f060004;
        public static final int menu_first=0x7f060003;
        public static final int menu_next=0x7f060005;
        public static final int now_loading=0x7f060001;
        public static final int sub_menu_about=0x7f060008;
        public static final int sub_menu_exit=0x7f060007;
        public static final int sub_menu_page=0x7f060006;
        public static final int title=0x7f060000;
        public static final int web_view=0x7f060002;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int main=0x7f030001;
        public static final int viewer=0x7f030002;
    }
    public static final class string {
        public static final int about_1_0_0=0x7f05000e;
        public static final int about_contact=0x7f05000f;
        public static final int about_description=0x7f05000d;
        public static final int app_name=0x7f050001;
        public static final int cancel=0x7f05000a;
        public static final int gview_fetch_url=0x7f050000;
        public static final int loading=0x7f050009;
        public static final int menu_back=0x7f050003;
        public static final int menu_first=0x7f050002;
        public static final int menu_more=0x7f050005;
        public static final int menu_next=0x7f050004;
        public static final int set_page_label=0x7f05000c;
        public static final int set_page_title=0x7f05000b;
        public static final int sub_menu_about=0x7f050008;
        public static final int sub_menu_exit=0x7f050007;
        public static final int sub_menu_page=0x7f050006;
    }
    public static final class xml {
        public static final int menu=0x7f040000;
    }
}
