// Viewport and layout parameters
public final class Layout {
    public static int leftMargin = 100;
    public static int topMargin = 100;
    public static int barHeight = 14;
    public static int originX = 0;
    public static int screenWidth = 240;
    /**
     * Static initializers run once, in declaration order, with barHeight already 14, so this is
     * 320 - 14 - 21 - 1 = 284; assigning barHeight later does not change it.
     */
    public static int screenHeight = 320 - barHeight - 21 - 1;
    /**
     * Computed once at class load: 240 >> 1 = 120, and halfHeight is 284 >> 1 = 142; neither
     * follows later changes to screenWidth or screenHeight.
     */
    public static int halfWidth = screenWidth >> 1;
    public static int halfHeight = screenHeight >> 1;
    public static int panelWidth = 78;
    public static int panelHeight = 92;
    public static int listItemHeight = 105;
    public static int buttonHeight = 96;
    public static int mapWidth = 240;

    public static short menuItemWidth = 188;
    public static short menuItemHeightShort = 262;
    public static short iconSize = 70;
    public static int mapHeight = 160;

    public static short iconSpacing = 96;
    public static short iconRowSize = 96;
}
