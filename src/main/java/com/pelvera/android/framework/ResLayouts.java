/*
 * Holds int ids as public static non-final fields: a lettered run a through K and a named run from
 * activityCamera. Being non-final, they are read at run time and cannot be switch case labels.
 */
package com.pelvera.android.framework;

public abstract class ResLayouts {

    /**
     * Lettered values rise with gaps; for example, a is 2131623970 and b is 2131623976.
     */
    public static int a=2131623970;
    public static int b=2131623976;
    public static int c=2131623977;
    public static int d=2131623995;
    public static int e=2131623996;
    public static int f=2131623997;
    public static int g=2131624003;
    public static int h=2131624004;
    public static int i=2131624005;
    public static int j=2131624006;
    public static int k=2131624029;
    public static int l=2131624030;
    public static int m=2131624031;
    public static int n=2131624032;
    public static int o=2131624033;
    public static int p=2131624034;
    public static int q=2131624053;
    public static int r=2131624054;
    public static int s=2131624055;
    public static int t=2131624056;
    public static int u=2131624057;
    public static int v=2131624058;
    public static int w=2131624059;
    public static int x=2131624103;
    public static int y=2131624104;
    public static int z=2131624105;
    public static int A=2131624106;
    /**
     * Passed to setContentView in AppLauncherAndShortcuts.onCreate. That layout must contain a
     * RecyclerView with id ResIds.x1, or the grid setup throws and the activity finishes.
     */
    public static int B=2131624111;
    public static int C=2131624112;
    public static int D=2131624113;
    public static int E=2131624114;
    public static int F=2131624116;
    public static int G=2131624133;
    public static int H=2131624134;
    public static int I=2131624135;
    public static int J=2131624136;
    public static int K=2131624138;

    // Named ids, pinned in res/values/public.xml.
    public static int activityCamera=2131624139;
    /**
     * The named run continues from K's value one by one through sortItem.
     */
    public static int choiceItem=2131624140;
    public static int dialogListItem=2131624141;
    public static int filterDrawer=2131624142;
    public static int gridFrame=2131624143;
    public static int gridLabel=2131624144;
    public static int http_auth=2131624145;
    public static int iconLabelItem=2131624146;
    public static int imageTextItem=2131624147;
    /**
     * listFooter and list_footer, like listToolbar and list_toolbar, are distinct fields with
     * distinct values.
     */
    public static int listFooter=2131624148;
    public static int listToolbar=2131624149;
    public static int list_footer=2131624150;
    public static int list_toolbar=2131624151;
    public static int loadApp=2131624152;
    public static int login_dialog=2131624153;
    public static int mainCalendarView=2131624154;
    public static int mainListActivity=2131624155;
    public static int main_entry=2131624156;
    public static int menuItem=2131624157;
    public static int messagebox=2131624158;
    public static int messagebox_watch=2131624159;
    public static int messagebox_watch_tablet=2131624160;
    public static int notifyLayout=2131624161;
    public static int panel_tabhost=2131624162;
    public static int replicaConsole=2131624163;
    public static int signActivity=2131624164;
    public static int single_choice_item=2131624165;
    public static int sortItem=2131624166;
    /**
     * Breaks the run: sortItem is 2131624166 but this is 2131624192, so the named block is not
     * contiguous.
     */
    public static int expandableToolbar=2131624192;
}
