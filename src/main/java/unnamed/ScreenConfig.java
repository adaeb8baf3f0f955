/*
 * Static holder for screen size, image path, soft-key codes and the vibration flag. Width and
 * height stay 0 until setSize stores new values and then asks the Renderer to refresh, so it reads
 * them through the getters. getLocale always answers en_US.
 */
package unnamed;

public final class ScreenConfig {
    public static boolean vibrationSupported;
    public static int leftSoftKey;
    public static int rightSoftKey;
    private static int screenWidth;
    private static int screenHeight;
    private static String imagePath;

    static {
        ScreenConfig.screenWidth = 0;
        ScreenConfig.screenHeight = 0;
        ScreenConfig.imagePath = "/res/images/";
        ScreenConfig.leftSoftKey = -6;
        ScreenConfig.rightSoftKey = -7;
    }

    public static final void setSize(final int screenWidth, final int screenHeight) {
        ScreenConfig.screenWidth = screenWidth;
        ScreenConfig.screenHeight = screenHeight;
        // Runs after both fields are set, so the refresh sees the new width and height together.
        Renderer.getInstance().refreshScreenSize();
    }

    public static final int getHeight() {
        return ScreenConfig.screenHeight;
    }

    public static final int getWidth() {
        return ScreenConfig.screenWidth;
    }

    public static final void setImagePath(final String imagePath) {
        ScreenConfig.imagePath = imagePath;
    }

    public static final String getImagePath() {
        return ScreenConfig.imagePath;
    }

    public static final String getLocale() {
        return "en_US";
    }
}
