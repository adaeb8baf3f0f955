/*
 * Shows a language picker, stores the chosen language's file name in languageFile and then calls
 * the midlet's startGame. initialize reads the language list, icon, left soft key and screen mode
 * from the midlet. It either loads a sole language at once or builds the menu text arrays.
 * keyPressed moves or confirms the selection, and paint draws the menu or, once a language is
 * confirmed, a loading message in that language.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LanguageMenu extends Canvas implements CommandListener
{
	/**
	 * Set once to "_" + code + ".txt", for example "_fr.txt"; once it is non-null, every later
	 * loadLanguage call returns at once.
	 */
	public static String languageFile;

	private String[] languageCodes;
	private String[] languageNames;
	private String[] menuTitles;
	private String[] selectLabels;

	private int topMargin;
	private int highlightPadding;
	private int titleGap;
	private int backgroundColor;
	private int itemColor;

	private int selectedOutlineColor;
	private int selectedTextColor;

	private int titleOutlineColor;
	private int titleColor;

	private int selectedIndex;

	/**
	 * Read only by paint: when true and the midlet gave an icon, the title and items start lower
	 * by the icon's height.
	 */
	public static boolean showHeaderImage;

	private Command languageCommand;

	private String[] loadingTexts;
	private boolean loading;

	private JellyMIDlet midlet;

	/**
	 * Static, taken from midlet.isFullScreen() in initialize; true confirms through a Command,
	 * false makes paint draw its own label bar.
	 */
	private static boolean useSoftKeys;

	private Image headerImage;
	/**
	 * Raw key code of the midlet's left soft key, accepted as a confirm key like FIRE; -1 until
	 * initialize runs.
	 */
	private int selectKey;

	public LanguageMenu()
	{
		languageCodes = null;
		languageNames = null;
		menuTitles = null;
		selectLabels = null;

		topMargin = 4;
		highlightPadding = 2;
		titleGap = 5;

		backgroundColor = 0x000000;
		itemColor = 0xffffff;
		selectedOutlineColor = 0x663300;
		selectedTextColor = 0xffff00;
		titleOutlineColor = 0x0000ff;
		titleColor = 0xffffff;
		selectedIndex = 0;
		languageCommand = null;

		loadingTexts = new String[]
			{
				"Loading...",
				"Chargement...",
				"Caricamento...",
				"Laden ...",
				"Cargando...",
				"A carregar..."
			};

		loading = false;
		midlet = null;

		headerImage = null;
		selectKey = -1;
	}

	public final void keyPressed(int keyCode)
	{
		// If getGameAction throws for an unmapped code, action stays -1, which hits the default
		// case and only repaints.
		int action = -1;

		try
		{
			action = getGameAction(keyCode);
		}

		catch (Exception error)
		{
			error.printStackTrace();
		}

		if ((action != Canvas.FIRE) && (keyCode != selectKey))
		{
			switch (action)
			{
				case Canvas.UP:
					selectedIndex--;

					break;

				case Canvas.DOWN:
					selectedIndex++;

					break;

				default:

					break;
			}

			// Wraps both ways: with six languages, UP from 0 gives (6 - 1) % 6 = 5 and DOWN from 5
			// gives 12 % 6 = 0. Adding the length first keeps the operand non-negative, since
			// Java's % keeps the dividend's sign.
			selectedIndex = (languageCodes.length + selectedIndex) % languageCodes.length;

			// A Command's label is fixed when it is built, so a new one carrying the selected
			// language's label replaces the old one.
			if (useSoftKeys)
			{
				removeCommand(languageCommand);

				languageCommand = new Command(selectLabels[selectedIndex], Command.SCREEN, 1);
				addCommand(languageCommand);
			}

			repaint();

			return;
		}

		loadLanguage(languageCodes[selectedIndex]);
	}

	public final void paint(Graphics g)
	{
		if (loading)
		{
			g.setClip(0, 0, 240, 320);
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);

			// Example: for "fr" the search finds ",fr," at index 3, and 3 / 3 = 1 selects
			// "Chargement..."; a miss gives -1 / 3 = 0.
			g.setColor(0xffffff);

			// loadingTexts follows the default order en, fr, it, de, es, pt, so the chosen code is
			// looked up in that order whatever the configured one. An unlisted code gets English.
			g.drawString
			(
				loadingTexts[",en,fr,it,de,es,pt,".indexOf("," + languageCodes[selectedIndex] + ",") / 3],
				getWidth() / 2,
				getHeight() / 2,
				Graphics.HCENTER | Graphics.TOP
			);

			return;
		}

		Font font = Font.getDefaultFont();
		g.setFont(font);

		// Draw background
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(itemColor);

		int y = topMargin;

		if (showHeaderImage && (headerImage != null))
		{
			y += headerImage.getHeight();
		}

		// Draw title
		final int centerX = getWidth() / 2;

		drawOutlinedString
		(
			g,
			titleOutlineColor,
			titleColor,
			menuTitles[selectedIndex],
			centerX,
			y,
			Graphics.HCENTER | Graphics.TOP
		);

		// Draw items
		y += font.getHeight();
		// With a 14-pixel font and no icon, the title is at y = 4 and the first item at 4 + 14 + 5
		// = 23.
		int itemY = y + titleGap;

		for (int index = 0; index < languageNames.length; index++)
		{
			String languageName = languageNames[index];

			if (selectedIndex == index)
			{
				// drawOutlinedString puts its fill one pixel below y, so itemY - 1 keeps the
				// selected name level with the plain ones.
				drawOutlinedString
				(
					g,
					selectedOutlineColor,
					selectedTextColor,
					languageName,
					centerX,
					itemY - 1,
					Graphics.HCENTER | Graphics.TOP
				);
			}

			else
			{
				g.setColor(itemColor);

				g.drawString
				(
					languageName,
					centerX,
					itemY,
					Graphics.HCENTER | Graphics.TOP
				);
			}

			itemY += font.getHeight();
		}

		if (!useSoftKeys)
		{
			// Paint soft key
			g.setColor(itemColor);

			// The filled bar reaches highlightPadding above and below the text, and the label is
			// drawn in backgroundColor on it so it shows inverted.
			int softKeyY = getHeight() - font.getHeight() - 1;

			g.fillRect
			(
				0,
				softKeyY - highlightPadding,
				getWidth(),
				font.getHeight() + (2 * highlightPadding)
			);

			g.setColor(backgroundColor);

			g.drawString
			(
				selectLabels[selectedIndex],
				0,
				softKeyY,
				Graphics.LEFT | Graphics.TOP
			);
		}
	}

	/**
	 * Must run before the canvas is painted or keyed, since paint and keyPressed index
	 * languageCodes and the text arrays. A null language list falls back to all six known codes.
	 */
	public final void initialize(JellyMIDlet midlet)
	{
		this.midlet = midlet;

		String languagesParameter = midlet.getLanguages();

		if (languagesParameter == null)
		{
			languagesParameter = "en,fr,it,de,es,pt";
		}

		headerImage = midlet.getIcon();
		selectKey = midlet.getLeftSoftKey();
		useSoftKeys = midlet.isFullScreen();

		languageCodes = ResourceUtil.split(languagesParameter, ',');

		if (languageCodes.length == 1)
		{
			loadLanguage(languageCodes[0]);
		}

		else
		{
			setLanguages(languageCodes);
		}

		// The command is only for the menu. A single language has no select labels.
		if (useSoftKeys && (languageCodes.length > 1))
		{
			languageCommand = new Command(selectLabels[selectedIndex], Command.OK, 1);
			addCommand(languageCommand);
			setCommandListener(this);
		}

		else
		{
			// Without a Command, the bar drawn in paint acts as the soft key, and selectKey still
			// confirms.
			setFullScreenMode(true);
		}
	}

	public final void loadLanguage(String languageCode)
	{
		if (LanguageMenu.languageFile != null)
		{
			return;
		}

		LanguageMenu.languageFile = "_" + languageCode + ".txt";

		// Guards against calling startGame more than once. loading is set before the repaint, so
		// the loading message is shown while startGame runs.
		if (!loading)
		{
			loading = true;
			repaint();
			serviceRepaints();
			midlet.startGame();
		}
	}

	/**
	 * Index i in all four arrays describes the same language. Non-ASCII letters are written as
	 * Unicode escapes.
	 */
	private void setLanguages(String[] languageCodes)
	{
		languageNames = new String[languageCodes.length];
		menuTitles = new String[languageCodes.length];
		selectLabels = new String[languageCodes.length];

		for (int index = 0; index < languageCodes.length; index++)
		{
			String language = languageCodes[index];

			String languageName = null;
			String menuTitle = null;
			String selectLabel = null;

			if (language.equals("en"))
			{
				languageName = "English";
				menuTitle = "Language";
				selectLabel = "Select";
			}

			else if (language.equals("fr"))
			{
				languageName = "Fran" + "\u00E7" + "ais";
				menuTitle = "Langue";
				selectLabel = "Choisir";
			}

			else if (language.equals("it"))
			{
				languageName = "Italiano";
				menuTitle = "Lingua";
				selectLabel = "Seleziona";
			}

			else if (language.equals("de"))
			{
				languageName = "Deutsch";
				menuTitle = "Sprache";
				selectLabel = "W" + "\u00E4" + "hlen";
			}

			else if (language.equals("es"))
			{
				languageName = "Espa" + "\u00F1" + "ol";
				menuTitle = "Idioma";
				selectLabel = "Elegir";
			}

			else if (language.equals("pt"))
			{
				languageName = "Portugu" + "\u00EA" + "s";
				menuTitle = "L" + "\u00ED" + "ngua";
				selectLabel = "Seleto";
			}

			else
			{
				throw new RuntimeException("Bad lang code");
			}

			languageNames[index] = languageName;
			menuTitles[index] = menuTitle;
			selectLabels[index] = selectLabel;
		}
	}

	/**
	 * Draws the string in outlineColor at all eight one-pixel neighbours of (x, y + 1), then once
	 * in color at (x, y + 1), so the visible text sits one pixel below y.
	 */
	public static final void drawOutlinedString
		(Graphics graphics, int outlineColor, int color, String string, int x, int y, int anchor)
	{
		graphics.setColor(outlineColor);

		graphics.drawString(string, x + 1, y, anchor);
		graphics.drawString(string, x + 1, y + 1, anchor);
		graphics.drawString(string, x + 1, y + 2, anchor);

		graphics.drawString(string, x, y + 2, anchor);

		graphics.drawString(string, x, y, anchor);
		graphics.drawString(string, x - 1, y, anchor);

		graphics.drawString(string, x - 1, y + 1, anchor);
		graphics.drawString(string, x - 1, y + 2, anchor);

		graphics.setColor(color);

		graphics.drawString(string, x, y + 1, anchor);
	}

	/**
	 * Sends the command through keyPressed with the FIRE key code, so confirming by command and by
	 * key share one path.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == languageCommand)
		{
			keyPressed(getKeyCode(Canvas.FIRE));
		}
	}
}
