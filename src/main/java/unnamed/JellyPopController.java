/*
 * Supplies the game-specific hooks a MIDlet framework calls for menus, stats, help, networking and
 * per-frame work, and routes multiplayer text messages into the shared Game and GameScreen
 * singletons. The midlet field is set only by init, so every method that uses it needs init to
 * have run first. Incoming messages are dispatched by short prefixes that the same class also
 * sends, such as the "sA" avatar message from startOnlineGame and the "ack" score reply from the
 * "eG" branch. prepareGame loads board and jelly artwork into static arrays on the board classes.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class JellyPopController {

    private JellyMIDlet midlet;
    public static int titleImageId;
    public static boolean running;
    public static boolean dirty;
    public Canvas currentCanvas;

    /**
     * Registers the title image with the Renderer singleton and returns the decoded Image; a
     * missing or unreadable resource yields null and leaves titleImageId unchanged.
     */
    public final Image loadTitleImage()
    {
        try {
            titleImageId=Renderer.getInstance().loadImage("/res/images/title_240.png");
            return Renderer.getInstance().getImage(titleImageId);
        } catch (IOException e) {
            return null;
        }
    }

    public final Vector getCredits()
    {
        Vector credits = new Vector();
        credits.addElement("Jordan Example");
        return credits;
    }

    /**
     * A Vector keeps insertion order, so callers receive wins, games, score, level, multipops and
     * drop pops in that order, each pairing a localized label with a fixed key.
     */
    public final Vector getStatLabels()
    {
        Vector options = new Vector();
        options.addElement(new MenuOption(JellyMIDlet.getString("wins"),"WINS"));
        options.addElement(new MenuOption(JellyMIDlet.getString("games"),"GAMES"));
        options.addElement(new MenuOption(JellyMIDlet.getString("highscore"),"SCORE"));
        options.addElement(new MenuOption(JellyMIDlet.getString("highestlevel"),"LEVEL"));
        options.addElement(new MenuOption(JellyMIDlet.getString("multipops"),"MULTIPOPS"));
        options.addElement(new MenuOption(JellyMIDlet.getString("droppops"),"DROP_POPS"));
        return options;
    }

    public final Vector getSecondaryMenu()
    {
        return null;
    }

    public final Vector getExtraItems()
    {
        return null;
    }

    public final String getHelpText()
    {
        return (JellyMIDlet.getString("instructions"));
    }

    public final int getVersionCode()
    {
        return 0xdf88;
    }

    public final int getAppId()
    {
        return 0x7a225c;
    }

    public final String getTitle()
    {
        return "JELLYPOP";
    }

    public final int getMatchType()
    {
        return 2;
    }

    /**
     * Messages are a prefix followed by a number. An "ack" is applied even when no view is active,
     * storing the peer's final score and flagging a pending result; every other prefix is dropped
     * without an active view, and "ack" matches none of the later prefixes.
     */
    public final void onGameData(String sender, String content)
    {
        if(content.startsWith("ack"))
        {
            Game.getInstance().opponentScore=Integer.parseInt(content.substring("ack".length()));
            JellyMIDlet.resultPending=true;
        }
        if (!midlet.hasActiveView())
            return;

        // Only the first matching prefix runs. A malformed number makes Integer.parseInt throw
        // NumberFormatException out of this method in every branch except "aM", whose exceptions
        // are printed and swallowed.
        if(content.startsWith("sc"))
        {
            Game.getInstance().opponentScore=Integer.parseInt(content.substring("sc".length()));
        }
        else if(content.startsWith("sA"))
        {
            // The number is the peer's avatar value, sent by startOnlineGame as "sA" plus
            // SaveStore's loaded value.
            GameScreen.spawnSprite(Integer.parseInt(content.substring("sA".length())));
        }
        else if(content.startsWith("aM"))
        {
            try{
                GameScreen.getSprite(1).start(Integer.parseInt(content.substring("aM".length())));
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if(content.startsWith("eG"))
        {
            // The payload is split at the first '/': "eG12/34" calls crash with 12 and 34; with no
            // '/' the first substring throws StringIndexOutOfBoundsException.
            Game.getInstance().crash(Integer.parseInt(content.substring("eG".length(),content.indexOf('/'))),
                    Integer.parseInt(content.substring(content.indexOf('/')+1)));
            // Ties go to the local player: points 500 against opponentScore 500 gives result 67,
            // and 66 only when points is lower.
            if(Game.getInstance().points>=Game.getInstance().opponentScore)
                JellyMIDlet.getInstance().endGame(67);
            else
                JellyMIDlet.getInstance().endGame(66);
            JellyMIDlet.resultPending=true;
            // Replies with the local final score so the peer's "ack" branch records it as its
            // opponentScore.
            midlet.sendMessage(new StringBuffer().append("ack").append(Game.getInstance().points).toString());
        }
        else if(content.startsWith("r"))
        {
            Game.getInstance().receiveRocks(Integer.parseInt(content.substring("r".length())));
        }
        else if(content.startsWith("j"))
        {
            Game.getInstance().setDropDelay(Integer.parseInt(content.substring("j".length())));
        }
        else if(content.startsWith("lv"))
        {
            Game.getInstance().opponentLevel=Integer.parseInt(content.substring("lv".length()));
            Game.getInstance().speedUp();
        }
    }

    public final boolean hasSinglePlayer()
    {
        return true;
    }

    /**
     * Replaces any earlier views array with three slots: slot 2 holds the main canvas, slot 1 is
     * filled by prepareGame, slot 0 is not set here. The cast throws ClassCastException unless the
     * MIDlet is a JellyMIDlet.
     */
    public final void init(MIDlet midlet, MainCanvas mainCanvas)
    {
        JellyMIDlet.views = new Canvas[3];
        this.midlet = (JellyMIDlet)midlet;
        JellyMIDlet.views[2] = mainCanvas;
        
        final String storeName = "JellyShoppe";
        SaveData.getInstance().setStoreName(storeName);
    }

    public final void leaveGame()
    {
        midlet.resumeGame();
    }

    public final void confirmQuestion()
    {
        midlet.restartGame();
    }

    /**
     * Goes offline and issues command 1 first; the saved state is loaded only after onCommand
     * returns.
     */
    public final void loadSavedGame()
    {
        midlet.setConnected(false);
        midlet.onCommand(this, 1);
        Game.getInstance().loadState();
    }

    /**
     * Rebuilds avatar slot 0 from the stored value; any failure is ignored so the offline switch
     * and command 4 still happen.
     */
    public final void resumeGame()
    {
        try{
            SaveStore.getInstance().clearAvatar(0);
            SaveStore.getInstance().setAvatar(0,0,1,SaveStore.getInstance().loadValue());
        }catch (Exception e)
        {
        }
        midlet.setConnected(false);
        midlet.onCommand(this, 4);
    }

    public final void close()
    {
        midlet.onCommand(this, 68);
    }

    public final boolean hasSavedGame()
    {
        return SaveData.getInstance().hasSavedGame();
    }


    public final boolean allowsChat()
    {
        if(JellyMIDlet.getInstance().viewIndex!=0)
            return true;
        else
            return false;
    }

    public final void onPlayerLeft(String userId){
        midlet.endGame(64);
        JellyMIDlet.resultPending=true;
    }

    /**
     * Only metrics 2 and 3 report false; any other value, negatives included, reports true.
     */
    public final boolean isGameState(int metric)
    {
        if(metric==2||metric==3)
            return false;
        else
            return true;
    }

    /**
     * Forwards the frame tick to whichever screen is current; null or other canvas types do
     * nothing, and any exception from the game-over screen's rendering is swallowed.
     */
    public final void updateFrame()
    {
		if(currentCanvas!=null) {
    		
    			if (currentCanvas instanceof GameScreen)
    			{
    				((GameScreen)currentCanvas).update();
    			} else if (currentCanvas instanceof GameOverScreen)
    			{
    				try{
    					((GameOverScreen)currentCanvas).renderFrame();
    				}catch(Exception e){}
    			}
    		} 
    }
    
    public final void prepareGame()
    {
    		PauseMenu.getInstance();
 
    		// A fresh end screen for each game: it clears the ticker and sends leave() once per screen.
    		JellyMIDlet.views[1] = new GameOverScreen(getTitleImageId(),this);
   

    	Game.getInstance();
    	if(JellyMIDlet.active)
    		Game.getInstance().clearCrazy();

 
    			// A failed load stops the loads after it, keeps those already assigned and is only
    			// printed, so prepareGame still returns normally.
    			try {
    				GameScreen.blackOverlayImage=-1;
    				System.out.println(new StringBuffer().append("GameView.blackOverlay imageID: ").append(GameScreen.blackOverlayImage).toString());
    				PauseMenu.getInstance().backgroundImage=Renderer.getInstance().getImage(GameScreen.blackOverlayImage);
 
    				BoardScreen.backgroundImage=Renderer.getInstance().loadImage("/res/jm.png");
    				BoardScreen.leftBarImage=Renderer.getInstance().loadImage("/res/bbleft.png");
    				BoardScreen.rightBarImage=Renderer.getInstance().loadImage("/res/bbright.png");
    				BoardScreen.topBarImage=Renderer.getInstance().loadImage("/res/bbtop.png");
    				BoardScreen.bottomBarImage=Renderer.getInstance().loadImage("/res/bbbottom.png");
    				BoardScreen.progressDots[0]=Renderer.getInstance().loadImage("/res/bd_on.png");
    				BoardScreen.progressDots[1]=Renderer.getInstance().loadImage("/res/bd_off.png");
 
    				System.out.println(new StringBuffer().append("HUD.img_bonusDots imageID: ").append(BoardScreen.progressDots[0]).toString());

    				// Piece indices 0 to 6 each get a sprite loaded with argument 5, and
    				// pieceEffects uses the same index order for the matching files; pieceEffects
    				// index 7 alone holds an extra sprite.
    				JellyBoard.pieceImages[6]=Renderer.getInstance().loadSprite("/res/jb.png",5);
    				JellyBoard.pieceImages[3]=Renderer.getInstance().loadSprite("/res/jg.png",5);
    				JellyBoard.pieceImages[1]=Renderer.getInstance().loadSprite("/res/jo.png",5);
    				JellyBoard.pieceImages[4]=Renderer.getInstance().loadSprite("/res/jpi.png",5);
    				JellyBoard.pieceImages[5]=Renderer.getInstance().loadSprite("/res/jpu.png",5);
    				JellyBoard.pieceImages[0]=Renderer.getInstance().loadSprite("/res/jr.png",5);
    				JellyBoard.pieceImages[2]=Renderer.getInstance().loadSprite("/res/jy.png",5);

    				JellyBoard.pieceEffects[6]=Renderer.getInstance().loadSprite("/res/jbe.png",5);
    				JellyBoard.pieceEffects[3]=Renderer.getInstance().loadSprite("/res/jge.png",5);
    				JellyBoard.pieceEffects[1]=Renderer.getInstance().loadSprite("/res/joe.png",5);
    				JellyBoard.pieceEffects[4]=Renderer.getInstance().loadSprite("/res/jpie.png",5);
    				JellyBoard.pieceEffects[5]=Renderer.getInstance().loadSprite("/res/jpue.png",5);
    				JellyBoard.pieceEffects[0]=Renderer.getInstance().loadSprite("/res/jre.png",5);
    				JellyBoard.pieceEffects[2]=Renderer.getInstance().loadSprite("/res/jye.png",5);
 
    				JellyBoard.pieceEffects[7]=Renderer.getInstance().loadSprite("/res/r.png",5);
    			}catch (Exception e) {
    				e.printStackTrace();
    			}
    }
    
    public final int getTitleImageId()
    {
    	
    	return titleImageId;
    }
    
    public final void startNewGame(int[] finalMetrics)
    {
    	midlet.setConnected(false);
    	midlet.onCommand(this, 0);
    	MainCanvas.debugStatus = "end newSPG";
    	
    }
    
    public final boolean isGamePaused()
    {
    	return midlet.hasActiveView();
    }

    public final void startOnlineGame(int mode, MessengerClient connection, SnapUser self, Vector onlineUsers, boolean createdRoom, int[] selectedOptionIndices) { 
         // Any mode other than 0 or 1 returns without doing anything.
         if ((mode == 1) || (mode == 0))
         {
        	 
         // The first element of onlineUsers is taken as the opponent, so the vector must hold at
         // least one SnapUser.
         JellyMIDlet.pendingMessage = new String(((SnapUser)onlineUsers.elementAt(0)).name);
         JellyMIDlet.statusText = new String(self.name);
         JellyMIDlet.setHud(connection);
         midlet.resetGameState();
         midlet.setConnected(true);
         
         JellyMIDlet.getInstance().sendMessage(new StringBuffer().append("sA").append(SaveStore.getInstance().loadValue()).toString());
 
         try {
        	 	// The same panel image is loaded twice, as a plain image for the left side and as
        	 	// a sprite set to mirror for the right; failures are ignored so the online game
        	 	// still starts.
        	 	SlideAnimation.leftSpriteId = Renderer.getInstance().loadImage("/res/images/avatar_panel.png");
  			SlideAnimation.rightSpriteId = Renderer.getInstance().loadSprite("/res/images/avatar_panel.png", 1);
  			// mirrored copy for the right-hand panel
  			Renderer.getInstance().getSprite(SlideAnimation.rightSpriteId).setTransform(Sprite.TRANS_MIRROR);
  		} catch (Exception e) { }
 
         GameScreen.sprites=new SlideAnimation[2];
         GameScreen.sprites[0]=new SlideAnimation(0,50,1);
         GameStats.getInstance().clear();

         midlet.onCommand(this, 0);
         }
    }

}
