package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Boot splash screen.
 *
 * Phases:
 * <pre>
 *   0     INIT        publisher logo is loaded by the background thread
 *   1025  COPYRIGHT   publisher logo + copyright text
 *   1029  LINKS       web and WAP links
 *   1026  DEVELOPED   developer logo + credit text
 *   1027  LOADING     progress bar + title image
 *   4     DONE        display is handed over to the main canvas
 * </pre>
 *
 * While a 0x400 phase is shown, the background thread sets up the main canvas.
 */
public final class SplashCanvas extends GameCanvas implements Runnable {

    // ---- Phase constants ----
    private static final int PHASE_INIT = 0;
    /**
     * Every splash phase has bit 0x400 set (1025 = 0x401 up to 1029 = 0x405), and run() tests only
     * that bit. A new splash phase must keep the bit, and INIT and DONE must not have it.
     */
    private static final int PHASE_COPYRIGHT = 1025;
    private static final int PHASE_DEVELOPED = 1026;
    private static final int PHASE_LOADING = 1027;
    private static final int PHASE_LINKS = 1029;
    private static final int PHASE_DONE = 4;
    // flag shared by all phases during which the game is loaded in the background
    private static final int PHASE_BACKGROUND_LOAD = 0x400;

    // ---- Image IDs (from Renderer.loadImage) ----
    private int publisherLogo = -1;
    private int developerLogo = -1;

    // ---- Progress bar ----
    private static final int BAR_WIDTH = 100;
    private static final int BAR_HEIGHT = 7;
    private static final int SHIMMER_WIDTH = 20;
    private static final int SHIMMER_STEP = 5;
    private static int barDrawHeight = BAR_HEIGHT;
    /**
     * Static, so the shimmer position carries over between calls. It starts at -15, and the first
     * paint moves it to -10.
     */
    private static int shimmerOffset = -SHIMMER_WIDTH + SHIMMER_STEP;

    // ---- State ----
    private int phase;
    private long phaseEndTime;
    public static BitmapFont font;
    private Image splashImage;
    private short r = 0xFF, g = 0xFF, b = 0xFF; // for fade effects

    // ---- Loader chain ----
    private boolean gameReady;  // true when background init finished
    private RenderLoop host;

    // ---- MIDlet refs (kept for MainCanvas creation) ----
    private MIDlet midlet;
    private JellyPopController loader;
    private MainCanvas mainScreen;
    private Thread thread;
    private Renderer renderer;

    // ---- Credit text (cached for layout) ----
    private Vector wrappedLines;
    private int textX;
    private String webText;
    private String wapText;
    private Vector webLines;
    private Vector wapLines;
    private int linkY;

    // ----------------------------------------------------------------
    //  Construction
    // ----------------------------------------------------------------
    public SplashCanvas(MIDlet midlet, RenderLoop host, JellyPopController loader) {
        super(false);
        setFullScreenMode(true);
        // All splash layout assumes a 240x320 screen.
        ScreenConfig.setSize(240, 320);
        this.phase = 0;
        this.phaseEndTime = -1L;
        this.host = host;
        this.loader = loader;
        this.midlet = midlet;
        this.gameReady = false;

        Display display = Display.getDisplay(midlet);
        display.setCurrent(this);

        renderer = Renderer.getInstance();
        font = new BitmapFont(2);
        font.setColor(0xFFFFFFFF);

        // Start in initializing phase
        setPhase(PHASE_INIT);

        // Start the loader thread
        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        webText = this.midlet.getAppProperty("SNAP-Mobile-Web");
        wapText = this.midlet.getAppProperty("SNAP-Mobile-WAP");
        // Links are wrapped once here, since the font and screen width are fixed.
        webLines = wrapText(webText, font);
        wapLines = wrapText(wapText, font);
        thread.start();
    }

    // ----------------------------------------------------------------
    //  Frame rendering
    // ----------------------------------------------------------------
    public final void render() {
        // 1) Draw into this GameCanvas's off-screen graphics
        renderer.graphics = getGraphics();

        // 2) Dispatch paint by phase
        switch (phase) {
            case PHASE_INIT:
            case PHASE_COPYRIGHT:
                paintCopyright();
                break;
            case PHASE_DONE:
            case PHASE_LOADING:
                paintLoading();
                break;
            case PHASE_DEVELOPED:
                paintDeveloped();
                break;
            case PHASE_LINKS:
                paintCredits();
                break;
        }
    }

    // ----------------------------------------------------------------
    //  Input — splash is non-interactive
    // ----------------------------------------------------------------
    public final void keyPressed(int keyCode) {
    }

    // ----------------------------------------------------------------
    //  Phase transition helper
    // ----------------------------------------------------------------
    private void setPhase(int newPhase) {
        // Set phase-specific timeouts
        if (newPhase == PHASE_DEVELOPED || newPhase == PHASE_COPYRIGHT) {
            phaseEndTime = System.currentTimeMillis() + 5000;
        } else if (newPhase == PHASE_LOADING) {
            phaseEndTime = System.currentTimeMillis() + 5000;
        }

        if (newPhase == PHASE_LINKS) {
            phaseEndTime = System.currentTimeMillis() + 5000;
        }

        this.phase = newPhase;
    }

    // ----------------------------------------------------------------
    //  Paint: Copyright screen (publisher logo + text)
    // ----------------------------------------------------------------
    private void paintCopyright() {
        String copyrightText = JellyMIDlet.getString("bgui.copyright");

        // Timeout check
        if (phaseEndTime > 0 && System.currentTimeMillis() > phaseEndTime) {
            setPhase(PHASE_LINKS);
            return;
        }

        // Fill black background
        renderer.fillScreen(0xFF000000);

        // Draw publisher logo centered
        if (publisherLogo != -1) {
            int logoX = (ScreenConfig.getWidth() - renderer.getImageWidth(publisherLogo)) / 2;
            int logoY = (ScreenConfig.getHeight() - renderer.getImageHeight(publisherLogo)) / 2;
            renderer.drawImage(publisherLogo, logoX, logoY);

            // Draw publisher text above logo
            renderer.setFont(font);
            renderer.drawText(JellyMIDlet.getString("bgui.published"),
                    logoX, logoY - font.getLineSpacing() * 2);

            // Draw wrapped copyright text
            if (wrappedLines == null) {
                int maxWidth = 0;
                int width = ScreenConfig.getWidth() - 20;
                wrappedLines = new Vector();
                String remaining = copyrightText;
                String line = "";

                do {
                    int spacePos;
                    String word;
                    if ((spacePos = remaining.indexOf(" ")) == -1) {
                        word = remaining;
                        remaining = "";
                    } else {
                        word = remaining.substring(0, spacePos);
                        remaining = remaining.substring(spacePos + 1);
                    }

                    // A word wider than the limit on its own still gets a line. If it comes first,
                    // an empty line is emitted before it.
                    if (font.getStringWidth(line + word + " ") > width) {
                        wrappedLines.addElement(line);
                        if (font.getStringWidth(line) > maxWidth) {
                            maxWidth = font.getStringWidth(line);
                        }
                        line = "";
                    }
                    line = line + word + " ";
                } while (remaining.length() != 0);

                if (line.length() > 0) {
                    wrappedLines.addElement(line);
                    if (font.getStringWidth(line) > maxWidth) {
                        maxWidth = font.getStringWidth(line);
                    }
                }

                textX = (ScreenConfig.getWidth() - maxWidth) / 2;
            }

            // Bottom-aligned with one spare line beneath. For example, 3 lines at spacing 10 start
            // at 320 - (4*11 - 1) = 277.
            int textY = ScreenConfig.getHeight()
                    - ((wrappedLines.size() + 1) * (font.getLineSpacing() + 1) - 1);

            for (Enumeration e = wrappedLines.elements(); e.hasMoreElements();) {
                String l = (String) e.nextElement();
                renderer.drawText(l, textX, textY);
                textY += font.getLineSpacing() + 1;
            }
        }
    }

    // ----------------------------------------------------------------
    //  Paint: Developer credit
    // ----------------------------------------------------------------
    private void paintDeveloped() {
        // Timeout check: wait at least 5s, and for game to be ready
        if (phaseEndTime > 0 && System.currentTimeMillis() > phaseEndTime && gameReady) {
            setPhase(PHASE_LOADING);
            return;
        }

        String developedText = JellyMIDlet.getString("bgui.developed");

        // Fade effect: transitions background from white to dark blue
        r = (short) TextUtil.approach(r, 0x14, 10);
        b = (short) TextUtil.approach(b, 0x39, 10);
        g = (short) TextUtil.approach(g, 0x67, 10);
        // Arguments are passed in the order r, b, g.
        Renderer.getInstance().fillScreenRgb(r, b, g);

        // Draw developer logo centered
        if (developerLogo != -1) {
            renderer.drawImage(developerLogo,
                    (ScreenConfig.getWidth() - renderer.getImageWidth(developerLogo)) / 2,
                    (ScreenConfig.getHeight() - renderer.getImageHeight(developerLogo)) / 2);
        }

        // Draw developer credit text at top
        renderer.setFont(font);
        renderer.drawText(developedText,
                (ScreenConfig.getWidth() - font.getStringWidth(developedText)) / 2, 2);
    }

    // ----------------------------------------------------------------
    //  Paint: Loading (progress bar + title image)
    // ----------------------------------------------------------------
    private void paintLoading() {
        // Timeout check
        if (gameReady && phaseEndTime > 0 && System.currentTimeMillis() > phaseEndTime) {
            setPhase(PHASE_DONE);
            return;
        }

        // Background colour supplied by the controller
        renderer.fillScreen(loader.getAppId());

        // Draw centered splash image if loaded
        if (splashImage != null) {
            renderer.drawImageObject(splashImage,
                    (ScreenConfig.getWidth() - splashImage.getWidth()) / 2,
                    (ScreenConfig.getHeight() - splashImage.getHeight()) / 2, false);
        } else {
            // font is static and shared, so this black also applies to the "poweredby" text and to
            // later frames.
            font.setColor(0xFF000000);
            renderer.drawTextAligned(JellyMIDlet.getString("bgui.loading..."),
                    0, 20, 128);
        }

        // Draw animated progress bar near bottom
        paintProgressBar(ScreenConfig.getHeight() - 15);

        // "Powered by" text at top
        renderer.setFont(font);
        renderer.drawTextAligned(JellyMIDlet.getString("bgui.poweredby"),
                0, 3, 128);
    }

    // ----------------------------------------------------------------
    //  Paint: Credits text (web URL + WAP URL)
    // ----------------------------------------------------------------
    private void paintCredits() {
        // Timeout check
        if (phaseEndTime > 0 && System.currentTimeMillis() > phaseEndTime) {
            setPhase(PHASE_DEVELOPED);
            return;
        }

        // Clear to black
        renderer.fillScreen(0xFF000000);
        renderer.setFont(font);

        // Draw web and WAP links starting just above the vertical centre
        linkY = ScreenConfig.getHeight() / 2 - font.getLineSpacing() - 3;
        linkY = paintLines(webLines, linkY);
        linkY += 3;
        linkY = paintLines(wapLines, linkY);
    }

    /**
     * A nested Vector (a line wrapText split again) is drawn recursively, and the y where it ends
     * is returned.
     */
    private int paintLines(Vector lines, int startY) {
        int y = startY;
        for (int i = 0; i < lines.size(); i++) {
            if (!(lines.elementAt(i) instanceof String)) {
                return paintLines((Vector) lines.elementAt(i), y);
            }
            renderer.drawTextAligned((String) lines.elementAt(i),
                    0, y, 128);
            y += font.getLineSpacing() + 3;
        }
        return y;
    }

    /**
     * Splits at the last '/' or '.' and moves the tail, separator included, to the front of
     * element 1. For example, "abc.def/ghi" becomes "abc.def" and "/ghi". A string wider than the
     * line must contain one of these characters.
     */
    private Vector wrapText(String str, BitmapFont font) {
        int lineWidthPx = ScreenConfig.getWidth() - 10;
        Vector result = new Vector();
        result.addElement(new String(str));

        String currentLine = new String(str);
        while (font.getStringWidth(currentLine) > lineWidthPx) {
            int slashPos = ((String) result.elementAt(0)).lastIndexOf((char) 47);
            int dotPos = ((String) result.elementAt(0)).lastIndexOf((char) 46);
            int breakPos = slashPos > dotPos ? slashPos : dotPos;

            currentLine = ((String) result.elementAt(0)).substring(0, breakPos);
            String remainder = ((String) result.elementAt(0)).substring(breakPos);

            try {
                // elementAt(1) throws while there is only one element, so the first tail is
                // appended instead.
                result.setElementAt(new String(remainder + result.elementAt(1)), 1);
            } catch (Exception ex) {
                result.addElement(remainder);
            }

            result.setElementAt(currentLine, 0);
        }

        for (int i = 0; i < result.size(); i++) {
            if (font.getStringWidth((String) result.elementAt(i)) > lineWidthPx) {
                // A second line still too wide is replaced by a nested Vector, which paintLines()
                // handles.
                result.setElementAt(wrapText((String) result.elementAt(i), font), i);
            }
        }

        return result;
    }

    // ----------------------------------------------------------------
    //  Background thread: load logos, init game, switch screens
    // ----------------------------------------------------------------
    public final void run() {
        try {
            while (true) {
                if (phase == PHASE_INIT) {
                    try {
                        publisherLogo = renderer.loadImage("/res/images/nokia.png");
                    } catch (IOException e) {
                        // A logo that fails to load stays -1 and is not drawn; the splash goes on.
                    }
                    setPhase(PHASE_COPYRIGHT);
                } else if ((phase & PHASE_BACKGROUND_LOAD) == PHASE_BACKGROUND_LOAD) {
                    if (!gameReady) {
                        try {
                            developerLogo = renderer.loadImage("/res/images/zalmelor.png");
                        } catch (IOException e) {
                        }
                        splashImage = loader.loadTitleImage();
                        mainScreen = new MainCanvas(midlet, host, loader);
                        loader.init(midlet, mainScreen);
                        mainScreen.initScreens();
                        mainScreen.showMainMenuWithVersion();
                        // Set last, so anything gated on gameReady sees a fully initialised
                        // mainScreen.
                        gameReady = true;
                    }
                } else if (phase == PHASE_DONE) {
                    // Hands the display and the host loop over to mainScreen, then ends this
                    // thread.
                    mainScreen.repaint();
                    Display.getDisplay(midlet).setCurrent(mainScreen);
                    host.canvas = mainScreen;
                    host.setTarget(mainScreen);
                    return;
                }
                Thread.sleep(100);
            }
        } catch (Exception ex) {
        }
    }

    // ----------------------------------------------------------------
    //  Progress bar painter
    // ----------------------------------------------------------------
    public static final void paintProgressBar(int y) {
        Renderer r = Renderer.getInstance();

        // Save current clip rectangle
        GraphicsState oldClip = r.getClip();

        shimmerOffset += SHIMMER_STEP;
        // Wraps once the offset passes 115, so the band moves from -15 up to 120 and then
        // restarts.
        if (shimmerOffset > BAR_WIDTH + (SHIMMER_WIDTH - SHIMMER_STEP)) {
            shimmerOffset = -SHIMMER_WIDTH + SHIMMER_STEP;
        }

        int x = (ScreenConfig.getWidth() - BAR_WIDTH) / 2;

        // Reset clip to full screen
        r.resetClip();

        /* Clear background */
        r.setColor(0);
        // The dark backing extends 3 pixels beyond the bar on the left and top, and 5 pixels on
        // the right and bottom.
        r.graphics.fillRoundRect(x - 3, y - 3, BAR_WIDTH + 8, BAR_HEIGHT + 8, 2, 2);

        /* Draw outer rectangle */
        r.setColor(0xFFFFFFFF);
        r.graphics.drawRect(x, y, BAR_WIDTH, BAR_HEIGHT);

        x++;
        y++;

        r.setColor(0xFFFFDE00); // yellow shimmer color

        // Set clipping area for inner bar
        r.setClipBounds(x, y, BAR_WIDTH - 1, BAR_HEIGHT - 1);

        // Draw moving shimmer
        r.fillRect(x + shimmerOffset, y, SHIMMER_WIDTH, barDrawHeight);

        // Restore old clip rectangle
        r.setClipRect(oldClip);
    }
}
