/*
 * Draws a title, a window of text lines wrapped to the screen width starting at scrollIndex, and
 * up and down arrows. When MainCanvas.screenId is 9 it first draws a credits roll that moves up
 * one pixel per 50 ms. Text given to addLine or addParagraphs is wrapped on the caller's thread,
 * while strings in pendingLines are wrapped by a thread that paint() starts and run() executes.
 * clear() puts new vectors in place of lines and pendingLines; run() and wrapText stop when the
 * list they fill no longer equals lines, and busyCount keeps paint() from starting a wrapper while
 * clear() runs. scrollOffset is static, so every instance shares the roll position.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import java.util.Vector;

/**
 * Screen that draws text wrapped into lines, and the scrolling credits.
 */
public class CreditsScreen extends BaseScreen implements Runnable
{

  /**
   * Wrapped lines that paint() draws; wrapText appends to it from the caller's thread or from the
   * wrapper thread.
   */
  private Vector     lines;
  private static BitmapFont headingStyle;
  private static BitmapFont titleStyle;
  private static BitmapFont bodyStyle;
  public boolean      centerText;
  /**
   * Vertical shift of the credits roll: it starts at 0, paint() lowers it as time passes, and
   * drawCredits sets it back to 0 once the whole roll is above the top.
   */
  public static int       scrollOffset    = 0;
  public Vector       credits;
  /**
   * Index in lines of the first line drawn; selectPrevious and selectNext move it.
   */
  private int         scrollIndex     = 0;
  public boolean      centerContent;
  // Written by MainCanvas for the About screen; paint() hides the arrows by screen id instead, so
  // nothing reads it.
  public boolean      showScrollbar   = true;
  /**
   * Set by paint() when the visible window runs past the last line, which hides the down arrow.
   */
  private boolean     atEnd;
  /**
   * Raw strings waiting for run() to wrap them into lines.
   */
  private Vector      pendingLines;
  private Thread      converterThread;
  private BitmapFont       font;
  /**
   * -1 until the first paint(), which then fixes how many lines fit under the title.
   */
  private int         visibleLines;
  /**
   * Above zero while clear() is running.
   */
  private int         busyCount;
  /**
   * Time already turned into scroll movement; paint() advances it only in whole 50 ms steps.
   */
  private long        lastFrameTime = System.currentTimeMillis();

  public CreditsScreen()
  {
    font = fontSmall;
    lines = new Vector();
    centerText = false;
    credits = new Vector();
    // These styles are static, so each new screen replaces them for all instances.
    headingStyle = new BitmapFont(2, 227, 227, 227);
    titleStyle = new BitmapFont(1, 231, 215, 22);
    bodyStyle = new BitmapFont(1, 227, 227, 227);

    pendingLines = new Vector();
    visibleLines = -1;
    busyCount = 0;
  }

  public void paint()
  {
    canvas.resetClip();

    // Cleared each frame and set again by the line loop below, so the down arrow follows the
    // current scroll position.
    atEnd = false;
    beginFrame();

    // The roll is drawn only on screen 9, and only until scrollOffset reaches -1500.
    if (MainCanvas.screenId == 9 && scrollOffset > -1500)
    {
      drawCredits();

      // After a pause of more than 2 s the clock is moved to 1 s ago, so the roll jumps at most 20
      // pixels: 1000 ms gives elapsedTime 100, and 100 / 5 = 20.
      if (System.currentTimeMillis() - lastFrameTime > 2000)
        lastFrameTime = System.currentTimeMillis() - 1000;

      // elapsedTime is in 10 ms units and every 5 of them move the roll one pixel; for 130 ms,
      // elapsedTime is 13, the offset drops by 2 and lastFrameTime moves by 100 ms, leaving 30 ms
      // for the next frame.
      long elapsedTime = (System.currentTimeMillis() - lastFrameTime) / 10;
      scrollOffset -= (elapsedTime / 5);
      // Only the time turned into pixels is used up, so frames under 50 ms apart still add up.
      lastFrameTime += (elapsedTime / 5) * 50;
    }

    int y = drawTitle();
    // number of lines of the scrollable contents that fit below the title
    if (visibleLines == -1)
    {
      // Computed once and kept, since each row takes getLineSpacing() + 3 pixels; with 160 free
      // pixels and a spacing of 12 it gives 160 / 15 = 10.
      visibleLines = (ScreenConfig.getHeight() - y - 16) / (font.getLineSpacing() + 3);
    }

    if (centerContent)
    {
      int workingHeight = ScreenConfig.getHeight() - 16 - y;
      int currentHeight = 0;
      currentHeight += font.getLineSpacing() * lines.size();
      System.out.println("y=" + y + " currentHeight=" + currentHeight + " workingHeight=" + workingHeight);

      // Moves the block down by half the spare height minus half the text height, then up 3 pixels
      // for each gap between lines.
      y += (workingHeight / 2 - currentHeight / 2) - (lines.size() - 1) * 3;
      System.out.println("new y=" + y);
    }

    canvas.setFont(font);
    int lineHeight = font.getLineSpacing();

    // Draws at most visibleLines lines starting at scrollIndex; slots past the end of lines only
    // set atEnd.
    for (int i = scrollIndex; i < scrollIndex + visibleLines; i++)
    {
      if (i < lines.size())
      {
        if (centerText)
        {
          // Centered by starting at half of the width the text leaves free.
          canvas.drawText((String) lines.elementAt(i), (width - font.getStringWidth((String) lines.elementAt(i))) / 2, y);
        }
        else
        {
          canvas.drawText((String) lines.elementAt(i), 5, y);
        }
        // Rows are spaced the line spacing plus 3 pixels, the same step used to compute
        // visibleLines.
        y += lineHeight + 3;
      }
      else
      {
        // we are out of lines and can't fill up the screen, so there is
        // no scrolling possible
        atEnd = true;
      }
    }
    y = 0;

    int triangleTop = ScreenConfig.getHeight() - 30;

    // Arrows are hidden on screens 8 and 9; the up arrow shows whenever scrollIndex is above 0.
    if (!(MainCanvas.screenId == 9 || MainCanvas.screenId == 8))
    {
      canvas.setRgbColor(255, 255, 255);
      if (!atEnd)
      {
        // down triangle
        for (int i = 0; i < 3; i++)
        {
          // Each row joins two runs whose widths drop by one per row, giving rows 6, 4 and 2
          // pixels wide, so the shape narrows downward from triangleTop.
          canvas.fillRect(ScreenConfig.getWidth() - 6 + i, triangleTop + i, 4 - i, 1);
          canvas.fillRect(ScreenConfig.getWidth() - 6 + 2, triangleTop + i, 4 - i, 1);
        }
      }
      if (scrollIndex > 0)
      {
        // up triangle
        for (int i = 0; i < 3; i++)
        {
          // The same rows drawn upward from y 34, so the narrowest row is at the top.
          canvas.fillRect(ScreenConfig.getWidth() - 6 + i, 34 - i, 4 - i, 1);
          canvas.fillRect(ScreenConfig.getWidth() - 6 + 2, 34 - i, 4 - i, 1);
        }
      }
    }
    drawStatusBar();
    // Starts wrapping queued text only when no wrapper thread is running and clear() is not in
    // progress.
    if (converterThread == null && pendingLines.size() > 0 && busyCount == 0)
    {
      // run() sets converterThread back to null when it ends, which lets a later paint() start
      // another wrapper.
      converterThread = new Thread(this);
      converterThread.start();
    }
  }

  /**
   * Draws the roll from y = 200 + scrollOffset downward, each row taking 10 pixels. Every helper
   * returns the y for what follows, and rows at y 20 or less are skipped (18 for the first line),
   * so they don't cover the top of the screen.
   */
  private void drawCredits()
  {
    int yPosition = 0;
    int yPosCredits = 0;

    Renderer.getInstance().setFont(headingStyle);
    if ((yPosition = 200 + scrollOffset) > 18)
    {
      canvas.drawTextAligned("Example Studio", 0, yPosition, 128);
    }
    yPosition += 10;
    // The first heading starts 20 pixels below the first line.
    yPosCredits = yPosition + 10;

    yPosCredits = drawHeading(JellyMIDlet.getString("Executive.Producer"), yPosCredits);

    String names = "Alex Sample";

    yPosCredits = drawLines(names, yPosCredits);

    names = "Alex Sample";

    // drawHeading runs first and returns the y where the names begin.
    yPosCredits = drawLines(names, drawHeading(JellyMIDlet.getString("Creative.Direction"), yPosCredits));

    yPosCredits = drawLines("Jordan Example ", drawHeading(JellyMIDlet.getString("Illustration.Animation"), yPosCredits));

    yPosCredits = drawHeading(JellyMIDlet.getString("Lead.Game.Developers"), yPosCredits);

    // One row per element of the public credits vector.
    yPosCredits = drawNames(credits, yPosCredits);

    names = "Sam Porter, Lee Marsh, Robin Hale, Casey Dune, Morgan Reed, Taylor Brook, R. Quinn Ashford, Jamie Fenwick, Avery Stone, Drew Calder, Riley Thorne, Parker Wynn, Cameron Lyle, Dana Pike ";

    yPosCredits = drawLines(names, drawHeading(JellyMIDlet.getString("Game.Developers"), yPosCredits));

    names = "Kelly Norris, Reese Holloway, Blair Kimball, Hayden Frost, Emery Vance, Logan Pryce";

    yPosCredits = drawLines(names, drawHeading(JellyMIDlet.getString("Testers"), yPosCredits));

    names = "Mara, Iris, June Sample, Toby Garrison, Owen Ridley, Skyler Dunn, Rowan Gale ";

    yPosCredits = drawLines(names, drawHeading(JellyMIDlet.getString("Special.Thanks"), yPosCredits));

    canvas.setFont(headingStyle);

    if (yPosCredits > 20)
    {
      canvas.drawTextAligned(JellyMIDlet.getString("NOKIA.Games"), 0, yPosCredits, 128);
    }
    yPosCredits += 10;
    if (yPosCredits > 20)
    {
      canvas.drawTextAligned(JellyMIDlet.getString("Product"), 0, yPosCredits, 128);
    }
    yPosCredits += 10;
    if (yPosCredits > 20)
    {
      canvas.drawTextAligned(JellyMIDlet.getString("Development"), 0, yPosCredits, 128);
    }
    yPosCredits += 10;

    yPosCredits += 10;

    yPosCredits = drawLines("Glen Marlowe", drawHeading(JellyMIDlet.getString("Executive.Producer"), yPosCredits));

    yPosCredits = drawLines("Evan Lockhart", drawHeading(JellyMIDlet.getString("Senior.Producer"), yPosCredits));

    yPosCredits = drawLines("Tess Yardley", drawHeading(JellyMIDlet.getString("Marketing.Manager"), yPosCredits));

    yPosCredits = drawLines("Neil Barrow", drawHeading(JellyMIDlet.getString("Art.Direction"), yPosCredits));

    yPosCredits = drawLines("Max Corliss", drawHeading(JellyMIDlet.getString("Test.Manager"), yPosCredits));

    yPosCredits = drawLines("Victor K. Amberly, Felix Ormond ", drawHeading(JellyMIDlet.getString("Test.Leads"), yPosCredits));

    names = "Victor K. Amberly, Simon Talbot, Rafe Dorsey, Milo Prescott, Felix Ormond, Max Corliss, Example QA test group";

    yPosCredits = drawLines(names, drawHeading(JellyMIDlet.getString("Testers"), yPosCredits));

    names = "Nora Ellery, Priya Sandoval, Lars Ekholm, Kenji Aoki, Brent Halvor, Grant Medford, Seth Larkin, Otto Brandler, Lena Vossberg, Ravi Deshmane, Owen Ridley, Gwen " + " Tatum, Clive Hadley, Boyd Winslow, Ray Solano, Mei Hoshino, Elsa Koivula, Soren Lund-Haldor, Claire Hollis, Miles Kettering, Hal Renner, Asha Venkat," + " Duncan Ferris, Curt Abney, Ross Kimble, Ivan Petrash, Vera Sokolin, Pavel Dubrin, Lance Tiller, Vic Amsel, Bernard Kessel";

    yPosCredits = drawLines(names, drawHeading(JellyMIDlet.getString("Special.Thanks"), yPosCredits));
    // Once the last entry has scrolled above the top, the roll restarts from its first position.
    if (yPosCredits < 0)
      scrollOffset = 0;
  }

  /**
   * Returns y + 10 whether or not the heading was drawn, so hidden entries still keep their place
   * in the roll.
   */
  private int drawHeading(String heading, int yPosition)
  {
    if (yPosition > 20)
    {
      canvas.setFont(titleStyle);
      canvas.drawTextAligned(heading, 0, yPosition, 128);
    }
    yPosition += 10;
    return yPosition;
  }

  /**
   * Each element goes through string concatenation, so any object can be listed; passes x 0,
   * unlike drawLines, and returns the y after the last name plus a 10-pixel gap.
   */
  private int drawNames(Vector names, int yPosition)
  {
    int nameCount = names.size();
    canvas.setFont(bodyStyle);
    for (int j = 0; j < nameCount; j++)
    {
      if (yPosition > 20)
      {
        canvas.drawTextAligned("" + names.elementAt(j), 0, yPosition, 128);
      }
      yPosition += 10;
    }
    return yPosition + 10;
  }

  /**
   * Splits text at commas and gives each piece its own 10-pixel row at x width / 2; for three
   * names it returns yPosition + 40, the extra 10 being the gap before the next heading.
   */
  private int drawLines(String text, int yPosition)
  {
    Tokenizer tokenizer = new Tokenizer(text, ",");
    canvas.setFont(bodyStyle);
    while (tokenizer.hasMoreTokens())
    {
      String name = tokenizer.nextToken();
      if (yPosition > 20)
      {
        canvas.drawTextAligned(name, width / 2, yPosition, 128);
      }
      yPosition += 10;
    }
    return yPosition + 10;
  }

  /**
   * Moves up one line and stops at 0.
   */
  public void selectPrevious()
  {
    if (--scrollIndex < 0)
    {
      scrollIndex = 0;
    }
  }

  /**
   * Moves down one line, capped at lines.size() - 9: 20 lines allow scrollIndex up to 11, fewer
   * than 9 keep it at 0, and an empty list leaves it unchanged.
   */
  public void selectNext()
  {
    if (lines.size() > 0)
    {
      if (++scrollIndex > lines.size() - 9)
      {
        scrollIndex = lines.size() - 9;
      }
      if (scrollIndex < 0)
      {
        scrollIndex = 0;
      }
    }
  }

  /**
   * Appends text to the given list as lines, breaking at spaces, tabs and newlines so each line
   * keeps to width - 10 where a break allows. A newline-ended piece that is too wide on its own is
   * broken at periods.
   */
  private void wrapText(String text, Vector lines)
  {
    System.out.println("convertTextToLines");

    int width = ScreenConfig.getWidth();

    char[] textArray = text.toCharArray();
    char[] newTextArray = new char[textArray.length];
    int length = 0;
    // Turns each two-character \n or \N sequence into a real newline, so the four characters a,
    // backslash, n, b become three.
    for (int i = 0; i < textArray.length; i++)
    {
      if (i < textArray.length - 1)
      {
        if ((textArray[i] == '\\') && (textArray[i + 1] == 'n') || (textArray[i] == '\\') && (textArray[i + 1] == 'N'))
        {
          newTextArray[length++] = '\n';
          i++;
        }
        else
        {
          newTextArray[length++] = textArray[i];
        }
      }
      else
      {
        // The last character has no successor to pair with, so it is copied as it is.
        newTextArray[length++] = textArray[i];
      }
    }

    text = new String(newTextArray, 0, length);
    // if there's just one line, escape
    if (font.getStringWidth(text) < width)
    {
      lines.addElement(text);
      return;
    }

    int j = 0;
    int position = 0;
    boolean currentLineReady = false;
    String tempStr = "";
    // Also stops once the target list and this.lines differ in content, for example after clear()
    // has replaced this.lines while run() fills the old list.
    while (!currentLineReady && lines.equals(this.lines))
    {
      // position is the first space, or the first tab when that comes earlier or there is no
      // space; -1 means the rest is one word.
      position = text.indexOf(' ');
      if ((text.indexOf('\t') != -1 && text.indexOf('\t') < position) || position == -1)
      {
        position = text.indexOf('\t');
      }

      // A newline comes before the next break, and the collected words plus the text up to it fit,
      // so together they end the line.
      if ((text.indexOf('\n') != -1) && ((position != -1 && (text.indexOf('\n') < position)) || position == -1)
          && font.getStringWidth(tempStr + text.substring(0, text.indexOf('\n'))) <= width - 10)
      {
        lines.addElement(tempStr + text.substring(0, text.indexOf('\n')));
        text = text.substring(text.indexOf('\n') + 1);
        tempStr = "";
      }
      else if ((text.indexOf('\n') != -1) && ((position != -1 && (text.indexOf('\n') < position)) || position == -1)
          && font.getStringWidth(text.substring(0, text.indexOf('\n'))) > width - 10 && tempStr.length() < 1)
      {
        // the line is too wide on its own, so break it at periods
        String line = text.substring(0, text.indexOf('\n'));
        text = text.substring(text.indexOf('\n') + 1);
        String word = "";
        while (line.length() > 0)
        {
          int period = -1;
          // The search skips index 0 and adds 1 back, so each chunk runs up to just before a
          // period and the next chunk begins with it: Ab. Cd. Ef splits into Ab, . Cd and . Ef.
          if ((period = line.substring(1).indexOf('.')) != -1)
          {
            period = period + 1;
          }
          // A chunk too wide on its own still starts a line, so the loop moves forward.
          if (period != -1 && (word.length() == 0 || font.getStringWidth(word + line.substring(0, period)) <= width - 10))
          {
            word = word + line.substring(0, period);
            line = line.substring(period);
          }
          else if (period == -1)
          {
            // Last chunk: it joins the collected chunks if both fit, otherwise each gets its own
            // line.
            if ((font.getStringWidth(word + line) > width - 10))
            {
              lines.addElement(word);
              lines.addElement(line);
            }
            else
            {
              lines.addElement(word + line);
            }
            line = "";
            word = "";
          }
          else
          {

            // The next chunk would overflow, so the collected chunks become a line and the chunk
            // is tried again with an empty collection.
            lines.addElement(word);
            word = "";
          }
        }
      }
      else if (position != -1)
      {
        // The next word would overflow, so the collected words become a line and the word is
        // retried on an empty line. A word too wide on its own is taken onto the empty line.
        if (tempStr.length() > 0 && font.getStringWidth(tempStr + text.substring(0, position)) > width - 10)
        {
          if (tempStr.length() > 0 && tempStr.charAt(tempStr.length() - 1) == ' ')
          {
            lines.addElement(tempStr.substring(0, tempStr.length()));
          }
          else
          {
            lines.addElement(tempStr);
          }

          tempStr = "";
        }
        else
        {
          // The word keeps its trailing space or tab and text moves past it; for one two, tempStr
          // becomes one plus a space and text becomes two.
          tempStr = tempStr + text.substring(0, position + 1);
          text = text.substring(position + 1);
        }
      }
      else
      {
        // No space or tab is left, so the rest of the text is the last word. It joins the
        // collected words if they fit, otherwise each gets its own line, and the loop ends.
        if (font.getStringWidth(tempStr + text) <= width - 10)
        {
          lines.addElement(tempStr + text);
        }
        else
        {
          System.out.println("!");
          lines.addElement(tempStr);
          lines.addElement(text);
        }
        currentLineReady = true;
      }
    }
  }

  /**
   * Wraps on the caller's thread, so the lines are in the list by the time it returns.
   */
  public final void addLine(String text)
  {
    wrapText(text, lines);
  }
  /**
   * Wraps into lines the same way as addLine.
   */
  public final void addParagraphs(String text, boolean centered)
  {
    wrapText(text, lines);
  }
  public final void run()
  {
    System.out.println("thread starting");
    // Keeps the lists as they were at start, so a clear() that replaces them is detected and this
    // loop stops.
    Vector refLines = lines;
    Vector refPendingLines = pendingLines;
    while (refPendingLines.size() > 0 && refLines.equals(lines))
    {
      if (refPendingLines.size() > 0)
      {
        wrapText((String) refPendingLines.elementAt(0), refLines);
        // Checked again because clear() empties this same vector while wrapText runs.
        if (refPendingLines.size() > 0)
        {
          refPendingLines.removeElementAt(0);
        }
      }
    }
    converterThread = null;
    System.out.println("thread dying");
  }

  public final void clear()
  {
    // Raised for the whole reset, so paint() does not start a wrapper while the lists are half
    // replaced.
    busyCount++;

    // The old vectors are emptied before they are replaced because a running wrapper still holds
    // them; an empty old queue ends run()'s loop.
    pendingLines.removeAllElements();
    pendingLines = new Vector();
    lines.removeAllElements();
    lines = new Vector();
    clearLabels();
    scrollIndex = 0;
    centerText = false;
    centerContent = false;

    busyCount--;
  }
}
