/*
 * Holds int ids as public static fields in two runs: a lettered run a through h0 and a named run
 * from DEFAULT_IMAGE to undoIcon. No field is final, so none is a compile-time constant. Each use
 * reads the field at run time, any code may reassign it, and none can serve as a switch case
 * label.
 */
package com.pelvera.android.framework;

public abstract class ResDrawables {

    /**
     * Lettered values rise in order but with gaps; for example, a is 2131230812 and b is
     * 2131230815, so one id cannot be derived from another.
     */
    public static int a=2131230812;
    public static int b=2131230815;
    public static int c=2131230822;
    public static int d=2131230823;
    public static int e=2131230824;
    public static int f=2131230838;
    public static int g=2131230842;
    public static int h=2131230843;
    public static int i=2131230845;
    public static int j=2131230846;
    public static int k=2131230847;
    public static int l=2131230870;
    public static int m=2131230872;
    public static int n=2131230879;
    public static int o=2131230880;
    public static int p=2131230882;
    public static int q=2131230888;
    public static int r=2131230891;
    public static int s=2131230893;
    public static int t=2131230894;
    public static int u=2131230895;
    public static int v=2131230896;
    public static int w=2131230897;
    public static int x=2131230898;
    public static int y=2131230899;
    public static int z=2131230900;
    public static int A=2131230901;
    public static int B=2131230902;
    public static int C=2131230926;
    public static int D=2131230933;
    public static int E=2131230934;
    public static int F=2131230947;
    public static int G=2131230948;
    public static int H=2131230949;
    public static int I=2131230963;
    public static int J=2131230964;
    public static int K=2131230972;
    public static int L=2131230992;
    public static int M=2131230993;
    public static int N=2131230994;
    public static int O=2131230995;
    public static int P=2131231008;
    public static int Q=2131231009;
    public static int R=2131231010;
    public static int S=2131231011;
    public static int T=2131231012;
    public static int U=2131231020;
    public static int V=2131231028;
    public static int W=2131231044;
    public static int X=2131231060;
    public static int Y=2131231061;
    public static int Z=2131231081;
    public static int a0=2131231096;
    public static int b0=2131231098;
    public static int c0=2131231104;
    public static int d0=2131231106;
    public static int e0=2131231107;
    public static int f0=2131231109;
    public static int g0=2131231110;
    public static int h0=2131231118;

    // Named ids, pinned in res/values/public.xml.
    public static int DEFAULT_IMAGE=2131231119;
    /**
     * The named run follows h0 without gaps: DEFAULT_IMAGE is h0 plus one, and each later name
     * adds one, ending at undoIcon.
     */
    public static int attach=2131231120;
    public static int barcodeIcon=2131231121;
    /**
     * buttonBackground and button_background are separate fields with different values, as are
     * listSelector and list_selector.
     */
    public static int buttonBackground=2131231122;
    public static int button_background=2131231123;
    public static int camera=2131231124;
    public static int comboButtonIcon=2131231125;
    public static int dateIcon=2131231126;
    public static int defaultBackground=2131231127;
    public static int defaultSplash=2131231128;
    /**
     * delete, deleteIcon and ic_delete are three distinct values, and ResStrings has its own
     * delete field with a different number.
     */
    public static int delete=2131231129;
    public static int deleteIcon=2131231130;
    public static int field_button_icon=2131231131;
    public static int ic_delete=2131231132;
    public static int ic_video=2131231133;
    /**
     * iconChecked and iconUnchecked are not adjacent; iconPlaceholder sits between them.
     */
    public static int iconChecked=2131231134;
    public static int iconPlaceholder=2131231135;
    public static int iconUnchecked=2131231136;
    public static int imagePlaceholder=2131231137;
    public static int listSelector=2131231138;
    public static int list_selector=2131231139;
    public static int login_icon=2131231140;
    public static int logo=2131231141;
    public static int modalClose=2131231142;
    public static int phoneIcon=2131231143;
    public static int pictureBackground=2131231144;
    public static int placeholder=2131231145;
    public static int rotate=2131231146;
    public static int signIcon=2131231147;
    /**
     * The four sort entries are consecutive in the order ascending off, ascending on, descending
     * off, descending on.
     */
    public static int sortAscOff=2131231148;
    public static int sortAscOn=2131231149;
    public static int sortDescOff=2131231150;
    public static int sortDescOn=2131231151;
    public static int timeIcon=2131231152;
    public static int undoIcon=2131231153;
}
