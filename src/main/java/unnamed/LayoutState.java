package unnamed;

/*******************************************************************************
* LayoutState : width and divider place of the main split pane, and the
* divider's share of the width, kept by TalbeVik.refreshLayout()
*******************************************************************************/
public class LayoutState {
	public static int width;
	public static int dividerLocation;
	public static double ratio;
}
