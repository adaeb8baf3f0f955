/*
 * Runs one player's match-three board, a grid of Piece objects 8 rows high and 7 columns wide,
 * with row 0 at the top and a bottom row 7 that scoring matches leave out. Each update tick
 * scrolls the board during crazy time, starts pieces falling into gaps, queues horizontal and
 * vertical triples, advances every queued pop by one step and advances the head of the swap queue.
 * draw renders the grid and also lands falling pieces, so pieces only reach their target cells
 * while draw keeps being called. Work carries over between ticks in three vectors: droppers for
 * falling pieces, popQueue of {row, col} cells and swapQueue of {row, left column, time} entries.
 * saveState writes these and the scalar fields to SaveData keys, and restoreState reads the same
 * keys back from Game.savedState.
 */
package unnamed;

import com.zalmelor.jelly.JellyMIDlet;

import java.util.Vector;

public final class JellyBoard
{
   public static int[] columnTallies = new int[7];
   public static int[] rowTallies = new int[8];
   // Sprite ids, filled by the controller's prepareGame: jelly types 0-6, and their pop effects
   // plus the rock (7).
   public static int[] pieceImages = new int[7];
   public static int[] pieceEffects = new int[8];
   /**
    * Pieces in flight toward a target row; a piece listed here has been taken off the board, and
    * updateDroppers puts it back when it lands.
    */
   private Vector droppers;
   /**
    * Cells as {row, col} waiting to pop; entries added through addIfAbsent never repeat a
    * coordinate, and processPops works through them.
    */
   private Vector popQueue;
   /**
    * Swaps as {row, left column, low 32 bits of the queue time}; only the head entry animates, and
    * it exchanges its column with the one to its right.
    */
   private Vector swapQueue;
   /**
    * Indexed [row][col] with row 0 at the top; null marks an empty cell.
    */
   private Piece[][] board;
   public static int multiplier;
   /**
    * Horizontal pixel shift of the two swapping pieces; during a slide it runs from 0 up to 31.
    */
   private int slideOffset = 10;
   /**
    * Set by queueAllPops; while true, update looks for no new matches, discards droppers, and
    * deals a new board once no non-rock piece is left in rows 0 to 6.
    */
   private boolean refillPending = false;
   /**
    * Latch so that a crazy-time period scrolls the board only once; scrollBoard clears it when
    * crazy time is over.
    */
   private boolean rowsShifted = false;
   /**
    * Next stash row to copy into row 0, counting down from 7; -1 when no stash delivery is in
    * progress.
    */
   private int stashIndex = -1;
   private Piece[][] stash;
   /**
    * Score earned during the current tick only; update clears it before matching.
    */
   public int points = 0;
   private int poppedCount = 0;
   /**
    * Pieces for update to add to the top row at the end of the tick; update zeroes it even when
    * addTopPieces declines to add them.
    */
   public int extraPops;
   private int lastDropTick = 0;
   private int tickCount = 0;
   /**
    * Blocks further pop sounds until a piece finishes popping, so pop sounds do not overlap;
    * soundDelay is the minimum gap between them in milliseconds.
    */
   private boolean soundPending = false;
   private long lastSoundTime = 0L;
   private int soundDelay = 800;
   public int popsThisTick;
   public int swapElapsed;
   /**
    * Shared by every board: start time of the most recent update.
    */
   private static long lastTickTime;

   /**
    * Each new board resets the shared multiplier to 2 before building its starting layout.
    */
   public JellyBoard()
   {
      JellyBoard.multiplier = 2;
      this.swapQueue = new Vector();
      this.droppers = new Vector();
      this.extraPops = 0;
      this.resetBoard();
   }

   /**
    * Clears the grid and pop queue. When the midlet is active, it also deals a lower half that
    * starts with no match and moves it into the stash, so it arrives from the top one row at a
    * time.
    */
   private void resetBoard()
   {
      this.board = new Piece[8][7];
      this.popQueue = new Vector();
      if (!JellyMIDlet.active)
         return;

      this.stash = new Piece[8][7];
      // deal the lower half again until it starts without a match
      for (boolean regenerate = true; regenerate; this.poppedCount = 0)
      {
         // Only rows 4 to 7 are dealt, so the upper half starts empty.
         for (int row = 4; row < 8; ++row)
         {
            for (int col = 0; col < 7; ++col)
               this.board[row][col] = new Piece(Game.randomInt(7) % 7);
         }

         // With collect false, findMatches returns at the first triple and neither queues nor
         // scores anything.
         regenerate = this.findMatches(false);
         this.popQueue = new Vector();
         this.points = 0;
      }

      // Every dealt piece moves to the stash, leaving the board empty; the rows then arrive
      // through update.
      for (int row = 0; row < 8; ++row)
      {
         for (int col = 0; col < 7; ++col)
         {
            if (this.board[row][col] != null)
            {
               this.stash[row][col] = this.board[row][col];
               this.board[row][col] = null;
            }
         }
      }

      // Delivery starts with stash row 7, so the bottom row is dropped in first and the later rows
      // stack on top of it.
      this.stashIndex = 7;
   }

   public final void queueSwap(int[] cells)
   {
      // cells[0] is the row and cells[1] the left column; capping the column at 5 keeps the right
      // partner inside the 7 columns, and requests outside rows 0 to 6 are ignored.
      if (cells[1] < 0 || cells[1] > 5 || cells[0] < 0 || cells[0] > 6)
         return;

      System.currentTimeMillis();
      // The time is cut to its low 32 bits; animateSwap also casts the difference to int, so the
      // subtraction wraps back to the true elapsed milliseconds.
      int[] pendingSwap =
      {
            cells[0], cells[1], (int) System.currentTimeMillis()
      };

      this.swapQueue.insertElementAt(pendingSwap, this.swapQueue.size());
   }

   /**
    * The order of steps matters: scrolling and settling run before matching, so triples are found
    * among the moved pieces, and pops run after matching, so newly queued cells start popping in
    * the same tick.
    */
   public final void update()
   {
      ++this.tickCount;
      this.popsThisTick = 0;
      lastTickTime = System.currentTimeMillis();
      // A stash row enters only when at least 4 ticks have passed since the previous one, and the
      // stash row array itself becomes row 0.
      if (this.stashIndex > -1 && !Game.getInstance().paused && this.tickCount - this.lastDropTick > 3)
      {
         this.lastDropTick = this.tickCount;
         this.board[0] = this.stash[this.stashIndex--];
         // Once rows 7, 6, 5 and 4 have been delivered the index is 3, which ends delivery, so
         // four rows come in.
         if (this.stashIndex < 4)
            this.stashIndex = -1;
      }

      // Cleared before the paused check, so a paused tick reports no points.
      this.points = 0;
      this.poppedCount = 0;
      if (Game.getInstance().paused)
         return;

      this.scrollBoard();
      this.settleColumns();
      if (!this.refillPending)
         this.findMatches(true);

      // Clears ready, the flag processPops sets on pieces above a finished pop, for pieces flagged
      // removed.
      for (int row = 0; row < 8; ++row)
      {
         for (int col = 0; col < 7; ++col)
         {
            if (this.board[row][col] != null && this.board[row][col].removed)
               this.board[row][col].ready = false;
         }
      }

      this.processPops();
      this.animateSwap();
      // During a refill, every dropper is thrown away each tick; once the non-rock count in rows 0
      // to 6 reaches 0, a new board is dealt and normal matching resumes.
      if (this.refillPending)
      {
         this.droppers = new Vector();
         if (this.countMovablePieces() == 0)
         {
            this.resetBoard();
            this.refillPending = false;
         }
      }

      if (this.extraPops > 0)
      {
         this.addTopPieces(this.extraPops);
         this.extraPops = 0;
      }
   }

   /**
    * Draws inside a 224-pixel clip, which is seven 32-pixel columns starting at x 9, and then
    * lands falling pieces through updateDroppers.
    */
   public final void draw(int frame)
   {
      Renderer.getInstance().setClipBounds(9, 47, 224, 224);
      // Only the head swap is animated; its two cells are drawn sliding rather than at their grid
      // positions.
      int[] swap = this.swapQueue.isEmpty() ? null : (int[]) this.swapQueue.elementAt(0);

      for (int row = 0; row < 8; ++row)
      {
         for (int col = 0; col < 7; ++col)
         {
            if (this.board[row][col] != null)
            {
               if (swap != null && (swap[1] == col || swap[1] + 1 == col) && swap[0] == row)
               {
                  // Side 1 is the left cell moving right, and side 3 is the right cell moving
                  // left.
                  this.animatePiece(this.board[row][col], swap[1] == col ? 1 : 3, frame);
               }
               else
               {
                  // When Piece.draw returns false, the cell is emptied.
                  boolean alive = this.board[row][col].draw(this.colToX(col), rowToY(row));
                  if (!alive)
                     this.board[row][col] = null;
               }
            }
         }
      }

      if (this.droppers.size() > 0)
         this.updateDroppers();
   }

   /**
    * During crazy time, shifts the board up by one row once per crazy-time period and deals a new
    * bottom row; pieces in row 0 fall off the top.
    */
   private void scrollBoard()
   {
      if (!Game.isCrazyTime())
      {
         this.rowsShifted = false;
         return;
      }

      if (this.rowsShifted)
         return;

      Piece[][] shifted = new Piece[8][7];
      for (int row = 0; row < 7; ++row)
      {
         for (int col = 0; col < 7; ++col)
         {
            if (this.board[row + 1][col] != null)
            {
               // Rows are rebuilt from copies made with Piece's copy constructor, and a drop
               // target that is set moves up one row along with its piece.
               shifted[row][col] = new Piece(this.board[row + 1][col]);
               if (shifted[row][col].target != -1)
                  shifted[row][col].decrementTarget();
            }
            else
            {
               shifted[row][col] = null;
            }
         }
      }

      this.board = shifted;
      // deal a new bottom row until it holds no three of a kind side by side
      boolean regenerate = true;
      while (regenerate)
      {
         for (int col = 0; col < 7; ++col)
         {
            // The range passed to randomInt grows with Game.getLevel(), folded into types 0 to 6,
            // so the level sets how many types the new row draws from.
            this.board[7][col] = new Piece(Game.randomInt(Game.getLevel() + 3) % 7);
            if (col >= 2)
            {
               // A triple breaks out with regenerate true; reaching column 6 without one leaves it
               // false from the last check.
               if (this.board[7][col].type == this.board[7][col - 1].type && this.board[7][col].type == this.board[7][col - 2].type)
               {
                  regenerate = true;
                  break;
               }

               regenerate = false;
            }
         }
      }

      // Queued swaps and pops follow their pieces up one row. A swap pushed to row -1 goes with
      // row 0's pieces; a pop entry there is later discarded by processPops().
      for (int i = 0; i < this.swapQueue.size(); ++i)
      {
         int[] cell = (int[]) this.swapQueue.elementAt(i);
         cell[0] = cell[0] - 1;
         if (cell[0] < 0)
            this.swapQueue.removeElementAt(i--);
      }

      for (int i = 0; i < this.popQueue.size(); ++i)
      {
         int[] cell = (int[]) this.popQueue.elementAt(i);
         cell[0] = cell[0] - 1;
      }

      this.rowsShifted = true;
   }

   /**
    * Allows a swap only when at least one of the two cells holds a piece and every piece present
    * reports isAvailable; two empty cells give false.
    */
   private boolean isSettled(Piece left, Piece right)
   {
      if (left == null && right == null)
         return false;
      if (left == null && right != null && !right.isAvailable())
         return false;
      if (right == null && left != null && !left.isAvailable())
         return false;
      if (left != null && right != null)
      {
         if (!left.isAvailable())
            return false;
         if (!right.isAvailable())
            return false;
      }
      return true;
   }

   /**
    * Advances each queued pop by one trigger step per tick and clears a cell once its piece
    * reaches state 5; returns true if any cell was cleared this tick.
    */
   private boolean processPops()
   {
      if (this.popQueue.isEmpty())
         return false;

      boolean popped = false;
      // At most one pop sound plays, for the head of the queue, per soundDelay window and only
      // while no earlier sound is pending; rocks (type 7) share the sound of type 3.
      if (!Game.getInstance().lost && SoundPlayerCache.getInstance().enabled && !this.soundPending && System.currentTimeMillis() - this.lastSoundTime > this.soundDelay)
      {
         this.soundPending = true;
         this.lastSoundTime = System.currentTimeMillis();
         int[] cell = (int[]) this.popQueue.elementAt(0);
         boolean valid = true;
         // Entries that scrollBoard pushed off the board are dropped here.
         if (cell[0] < 0 || cell[0] > 7 || cell[1] < 0 || cell[1] > 6)
         {
            this.popQueue.removeElementAt(0);
            valid = false;
         }

         if (valid)
         {
            Piece piece;
            if ((piece = this.board[cell[0]][cell[1]]) != null)
            {
               if (piece.type == 7)
                  SoundPlayerCache.getInstance().play(GameScreen.soundIds[3]);
               else
                  SoundPlayerCache.getInstance().play(GameScreen.soundIds[piece.type]);

               JellyMIDlet.vibrate(10);
            }
         }
      }

      // The loop stops at the first stale entry, out of range or on an empty cell, so only one
      // stale entry is removed per tick and the rest wait for later ticks.
      for (int i = 0; i < this.popQueue.size(); ++i)
      {
         int[] cell;
         if ((cell = (int[]) this.popQueue.elementAt(i))[1] < 0 || cell[1] >= 7 || cell[0] < 0 || cell[0] >= 8)
         {
            this.popQueue.removeElementAt(i);
            break;
         }

         if (this.board[cell[0]][cell[1]] == null)
         {
            this.popQueue.removeElementAt(i);
            break;
         }

         // After a loss, a bubble sound plays instead when the non-rock count is a multiple of 4
         // above 5, such as 8 or 12.
         if (Game.getInstance().lost && this.countMovablePieces() % 4 == 0 && this.countMovablePieces() > 5 && !this.soundPending && System.currentTimeMillis() - this.lastSoundTime > this.soundDelay)
         {
            this.soundPending = true;

            try
            {
               SoundPlayerCache.getInstance().play(GameScreen.bubbleSoundId);
            }
            catch (Exception ex)
            {
            }
         }

         this.board[cell[0]][cell[1]].trigger(false);
         if (this.board[cell[0]][cell[1]].state == 5)
         {
            // Marks the popped piece and the unbroken run of pieces above it as ready; in
            // scoreGroups, a ready piece lets a later match earn the drop bonus.
            for (int row = cell[0]; row >= 0 && this.board[row][cell[1]] != null; --row)
               this.board[row][cell[1]].ready = true;

            popped = true;

            this.board[cell[0]][cell[1]] = null;
            // Clearing soundPending lets the next pop sound play once soundDelay has passed.
            this.soundPending = false;
            this.popQueue.removeElement(cell);
            // The entry has been removed, so the index steps back to visit the entry that moved
            // into its place.
            --i;
         }
      }

      return popped;
   }

   /**
    * Starts a drop for each piece in rows 0 to 5 that has an empty cell directly below; row 6 is
    * not checked, so nothing starts falling from row 6 into row 7 here.
    */
   private void settleColumns()
   {
      for (int row = 0; row < 6; ++row)
      {
         for (int col = 0; col < 7; ++col)
         {
            if (this.board[row][col] != null && this.board[row + 1][col] == null)
               this.dropPiece(row, col);
         }
      }
   }

   /**
    * With collect false, reports whether a triple exists anywhere in the 8 rows and changes
    * nothing. With collect true, it queues each new triple in rows 0 to 6, gathers touching
    * triples into groups, scores them and reports whether any group formed.
    */
   private boolean findMatches(boolean collect)
   {
      Vector groups = new Vector();
      // Collect mode never looks at row 7: the rows stop at 6, and vertical triples that reach row
      // 7 are skipped below.
      int maxRow = collect ? 7 : 8;

      for (int row = 0; row < maxRow; row++)
      {
         for (int col = 0; col < 7; col++)
         {
            if (this.board[row][col] == null)
               continue;

            // A neighbour past the board edge, or an empty neighbour cell, throws; the catch
            // treats that as no match, so edges and gaps need no explicit checks.
            try
            {
               if (this.board[row][col].isIdle() && this.board[row][col - 1].isIdle() && this.board[row][col + 1].isIdle())
               {
                  // Rocks (type 7) never match.
                  if (this.board[row][col].type != 7 && this.board[row][col].type == this.board[row][col - 1].type && this.board[row][col].type == this.board[row][col + 1].type)
                  {
                     if (!collect)
                        return true;

                     int[] center = { row, col };
                     int[] left = { row, col - 1 };
                     int[] right = { row, col + 1 };

                     // A triple whose three cells are already queued adds nothing and is not
                     // scored again, so a match that is still popping is not counted on every
                     // tick.
                     boolean changed = false;
                     changed |= addIfAbsent(this.popQueue, left);
                     changed |= addIfAbsent(this.popQueue, center);
                     changed |= addIfAbsent(this.popQueue, right);

                     if (changed && collect)
                        addToGroups(groups, center, left, right);
                  }
               }
            }
            catch (Exception ex)
            {
               // ignore
            }

            try
            {
               if (this.board[row][col].isIdle() && this.board[row - 1][col].isIdle() && this.board[row + 1][col].isIdle())
               {
                  if (this.board[row][col].type != 7 && this.board[row][col].type == this.board[row - 1][col].type && this.board[row][col].type == this.board[row + 1][col].type)
                  {
                     // This continue only ends the checks for this cell, which are already its
                     // last.
                     if (collect && (row + 1) == 7)
                        continue;

                     if (collect)
                     {
                        int[] center = { row, col };
                        int[] up = { row - 1, col };
                        int[] down = { row + 1, col };

                        boolean changed = false;

                        // A vertical triple is held back while a falling piece of the same type is
                        // in that column.
                        if (!this.isDropperAt(this.board[row][col].type, col))
                        {
                           changed |= addIfAbsent(this.popQueue, up);
                           changed |= addIfAbsent(this.popQueue, center);
                           changed |= addIfAbsent(this.popQueue, down);

                           if (changed && collect)
                              addToGroups(groups, center, up, down);
                        }
                     }
                     else
                     {
                        return true;
                     }
                  }
               }
            }
            catch (Exception ex)
            {
               // ignore
            }
         }
      }

      if (collect)
         this.scoreGroups(groups);

      boolean hasMatches;
      // With collect false, this line is reached only when no triple was found, because groups
      // stays empty.
      if (groups.size() != 0)
         hasMatches = true;
      else
         hasMatches = false;
      return hasMatches;
   }

   private boolean isDropperAt(int type, int col)
   {
      for (int i = 0; i < this.droppers.size(); i++)
      {
         Piece sprite = (Piece) this.droppers.elementAt(i);
         if (sprite.type == type && sprite.col == col)
            return true;
      }

      return false;
   }

   /**
    * Adds this tick's points and sends rock and jelly counts through the midlet. For example, a
    * group of 3 and a group of 4 in one tick, with no ready piece, score 3 + 4*3 = 15 plus the
    * combo bonus 7*3 = 21, for 36 in total. They send "r1" for the single rock from the group of 4
    * and "j1" for the plain triple.
    */
   private void scoreGroups(Vector groups)
   {
      int rocksSent = 0;
      int groupsPopped = 0;
      int totalPopped = 0;
      boolean hasLargeGroup = false;

      for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++)
      {
         Vector group = (Vector) groups.elementAt(groupIndex);
         int groupSize = group.size();

         totalPopped += groupSize;
         this.popsThisTick += groupSize;

         if (groupSize == 3)
         {
            this.points += 3;
            groupsPopped++;
         }
         else
         {
            if (groupSize >= 6)
               GameStats.getInstance().increment("MULTIPOPS");

            // The type shown for a large group comes from the piece in its first cell.
            int[] preview = (int[]) group.elementAt(0);
            Piece piece = this.board[preview[0]][preview[1]];
            BoardScreen.largeGroupType = piece.type;

            hasLargeGroup = true;
            this.points += groupSize * 3;
            rocksSent += groupSize - 3;
         }

         // At most one piece per group earns the drop bonus, which repeats the group's base
         // points: 3 for a triple, or its size times 3 otherwise.
         for (int i = 0; i < groupSize; i++)
         {
            int[] pos = (int[]) group.elementAt(i);
            Piece piece = this.board[pos[0]][pos[1]];

            if (!piece.consumeReady())
               continue;

            if (groupSize == 3)
               this.points += groupSize;
            else
               this.points += groupSize * 3;

            GameStats.getInstance().increment("DROP_POPS");
            break;
         }
      }

      // Combo bonus, paid when more than one group forms in the same tick.
      if (groups.size() > 1)
         this.points += totalPopped * 3;

      if (hasLargeGroup)
      {
         // rocksSent is at least 1 here, since only groups of 4 or more set hasLargeGroup; the
         // ticker text is queued only while connected, with the one-rock wording when a single
         // rock is sent.
         JellyMIDlet.getInstance().sendMessage("r" + rocksSent);

         if (JellyMIDlet.getInstance().isConnected())
         {
            if (rocksSent > 1)
               ScrollingTicker.getInstance().enqueue(TextUtil.formatTwo(JellyMIDlet.getString("sentRocks"), new Integer(rocksSent), JellyMIDlet.pendingMessage));
            else
               ScrollingTicker.getInstance().enqueue(TextUtil.formatTwo(JellyMIDlet.getString("sentOneRock"), new Integer(rocksSent), JellyMIDlet.pendingMessage));
         }
      }

      if (groupsPopped > 0)
         JellyMIDlet.getInstance().sendMessage("j" + groupsPopped);
   }

   /**
    * Merges a triple into each group that already holds one of its cells, or else starts a new
    * group; poppedCount counts newly added cells. For four in a row at columns 1 to 4, the triple
    * centred on column 2 starts a group, and the triple centred on column 3 overlaps it and adds
    * column 4, giving a group of size 4.
    */
   private void addToGroups(Vector groups, int[] center, int[] left, int[] right)
   {
      boolean matchedGroup = false;

      for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++)
      {
         Vector group = (Vector) groups.elementAt(groupIndex);

         // group.size() is read again on each pass, so cells added during this scan are compared
         // as well.
         for (int i = 0; i < group.size(); i++)
         {
            int[] pos = (int[]) group.elementAt(i);
            if (this.samePosition(center, pos) || this.samePosition(left, pos) || this.samePosition(right, pos))
            {
               this.poppedCount += addIfAbsent(group, center) ? 1 : 0;
               this.poppedCount += addIfAbsent(group, left) ? 1 : 0;
               this.poppedCount += addIfAbsent(group, right) ? 1 : 0;
               System.out.println("in addtoscorecollection, in alreadyThere: numJelliesPopped: " + this.poppedCount);
               matchedGroup = true;
            }
         }
      }

      if (!matchedGroup)
      {
         Vector newGroup = new Vector();
         this.poppedCount += addIfAbsent(newGroup, center) ? 1 : 0;
         this.poppedCount += addIfAbsent(newGroup, right) ? 1 : 0;
         this.poppedCount += addIfAbsent(newGroup, left) ? 1 : 0;

         System.out.println("not already there numJelliesPopped: " + this.poppedCount);
         groups.addElement(newGroup);
      }
   }

   private boolean samePosition(int[] a, int[] b)
   {
      if (a[1] == b[1] && a[0] == b[0])
         return true;
      else
         return false;
   }

   /**
    * Compares cells by row and column rather than identity, so a fresh array for a cell already
    * queued counts as a duplicate; returns whether the cell was added.
    */
   private boolean addIfAbsent(Vector queue, int[] cell)
   {
      int len = queue.size();
      for (int i = 0; i < len; ++i)
      {
         int[] pos;
         if ((pos = (int[]) queue.elementAt(i))[0] == cell[0] && pos[1] == cell[1])
            return false;
      }

      queue.addElement(cell);
      return true;
   }

   /**
    * Takes an idle piece off the board into droppers and aims it at the lowest empty cell in its
    * column, scanning up from row 7; a piece that is not idle stays in place, and settleColumns
    * tries it again on the next tick.
    */
   private void dropPiece(int row, int col)
   {
      if (this.board[row][col].isIdle())
      {
         Piece piece;
         (piece = this.board[row][col]).setPosition(row, col);
         this.droppers.addElement(piece);
         this.board[row][col] = null;

         for (int below = 7; below >= row + 1; --below)
         {
            if (this.board[below][col] == null)
            {
               int target;
               // Steps the target up past cells that other droppers in this column already claim,
               // so pieces falling together stack instead of sharing one cell.
               for (target = below; this.isDropTargetAt(col, target); --target)
                  ;

               piece.setTarget(target);
               break;
            }
         }
      }

   }

   private boolean isDropTargetAt(int col, int target)
   {
      for (int i = 0; i < this.droppers.size(); ++i)
      {
         Piece piece;
         if ((piece = (Piece) this.droppers.elementAt(i)).col == col && piece.target == target)
            return true;
      }

      return false;
   }

   /**
    * A dropper with a negative target is discarded. Otherwise its target climbs past cells filled
    * since, and it is placed on the board once its drawn offset reaches the target row's y; if it
    * climbs past row 0, the dropper is discarded too.
    */
   private void updateDroppers()
   {
      for (int i = 0; i < this.droppers.size(); ++i)
      {
         Piece piece;
         int targetRow;
         if ((targetRow = (piece = (Piece) this.droppers.elementAt(i)).target) < 0)
         {
            this.droppers.removeElementAt(i);
            --i;
         }
         else
         {
            // The target climbs while its cell has been filled since the drop began.
            for (; targetRow >= 0 && this.board[targetRow][piece.col] != null; targetRow = piece.target)
               piece.decrementTarget();

            if (targetRow < 0)
            {
               this.droppers.removeElementAt(i--);
               continue;
            }

            // The dropper is drawn from its starting row, and getOffset gives how far it has
            // fallen so far.
            piece.draw(this.colToX(piece.col), rowToY(piece.row));
            if (rowToY(piece.row) + piece.getOffset() >= rowToY(piece.target))
            {
               this.board[piece.target][piece.col] = piece;
               // After the climb loop targetRow equals piece.target, so this resets the piece that
               // was just placed.
               this.board[targetRow][piece.col].reset();
               this.droppers.removeElementAt(i);
               --i;
            }
         }
      }

   }

   /**
    * Top pixel of a row: the board's y from Game, plus the row times the cell size, plus 1.
    */
   public static final int rowToY(int row)
   {
      return Game.computeBoardY() + row * BoardScreen.cellSize + 1;
   }

   /**
    * Left pixel of a column, using 32-pixel cells that start at x 9, plus 1: column 0 gives 10 and
    * column 6 gives 202.
    */
   private int colToX(int col)
   {
      return 9 + col * 32 + 1;
   }

   /**
    * Checks the head swap before each animation step: a pair that is not settled is removed from
    * the queue, and otherwise the pieces present are paused and true is returned.
    */
   private boolean prepareSwap()
   {
      int empty = 0;
      int[] swap = (int[]) this.swapQueue.elementAt(0);
      Piece left = this.board[swap[0]][swap[1]];
      Piece right = this.board[swap[0]][swap[1] + 1];
      if (!this.isSettled(left, right))
      {
         this.swapQueue.removeElementAt(0);
         return false;
      }

      if (left != null)
         left.pause();
      else
         ++empty;

      if (right != null)
         right.pause();
      else
         ++empty;

      if (empty == 2)
      {
         this.swapQueue.removeElementAt(0);
         return false;
      }
      else
         return true;
   }

   /**
    * Slides the head swap for 300 ms and then exchanges the two cells. For example, 150 ms gives
    * an offset of 150*32/300 = 16 pixels, half a cell, and an elapsed time of 0 or less does
    * nothing. Elapsed time counts from when the swap was queued, so a swap that waited 300 ms or
    * more behind another completes on its first tick without sliding.
    */
   private void animateSwap()
   {
      if (this.swapQueue.isEmpty())
         return;

      if (!this.prepareSwap())
         return;

      this.swapElapsed = (int) (System.currentTimeMillis() - ((int[])this.swapQueue.elementAt(0))[2]);
      if (this.swapElapsed > 0 && this.swapElapsed < 300)
      {
         if (!this.swapQueue.isEmpty())
            this.slideOffset = this.swapElapsed * 32 / 300;
      }
      else if (this.swapElapsed >= 300 && !this.swapQueue.isEmpty())
      {
         int[] swap = (int[]) this.swapQueue.elementAt(0);
         Piece held = this.board[swap[0]][swap[1]];
         this.board[swap[0]][swap[1]] = this.board[swap[0]][swap[1] + 1];
         this.board[swap[0]][swap[1] + 1] = held;
         if (this.board[swap[0]][swap[1]] != null)
            this.board[swap[0]][swap[1]].resume();

         if (this.board[swap[0]][swap[1] + 1] != null)
            this.board[swap[0]][swap[1] + 1].resume();

         this.slideOffset = 0;
         this.swapQueue.removeElementAt(0);
      }

   }

   /**
    * The left piece is drawn at its column shifted right and the right piece at its column shifted
    * left, so the two cross over during the slide.
    */
   private void animatePiece(Piece piece, int side, int frame)
   {
      if (piece == null)
         return;

      int[] swap = (int[]) this.swapQueue.elementAt(0);
      if (side == 1)
      {
         piece.draw(this.colToX(swap[1]) + this.slideOffset, rowToY(swap[0]));
      }
      else if (side == 3)
      {
         piece.draw(this.colToX(swap[1] + 1) - this.slideOffset, rowToY(swap[0]));
      }

   }

   public final boolean isTopRowOccupied()
   {
      for (int col = 0; col < 7; ++col)
      {
         if (this.board[0][col] != null)
            return true;
      }

      return false;
   }

   /**
    * Queues every piece in one row, chosen as 4 plus Game.randomInt(3), and returns how many
    * pieces that row holds, counting pieces that were already queued.
    */
   public final int queueRowPops()
   {
      int count = 0;
      int row = Game.randomInt(3) + 4;

      for (int col = 0; col < 7; ++col)
      {
         if (this.board[row][col] != null)
         {
            int[] cell =
            {
                  row, col
            };
            addIfAbsent(this.popQueue, cell);
            ++count;
         }
      }

      return count;
   }

   /**
    * Counts non-rock pieces in rows 0 to 6; a refill ends when this count reaches 0.
    */
   public final int countMovablePieces()
   {
      int count = 0;

      for (int row = 0; row < 8; ++row)
      {
         for (int col = 0; col < 7; ++col)
         {
            if (this.board[row][col] != null)
               if (this.board[row][col].type != 7 && row < 7)
                  ++count;
         }
      }

      return count;
   }

   /**
    * Queues every piece on the board, rocks and row 7 included, discards falling pieces and starts
    * the refill that update finishes by dealing a new board.
    */
   public final void queueAllPops()
   {
      for (int row = 0; row < 8; ++row)
      {
         for (int col = 0; col < 7; ++col)
         {
            if (this.board[row][col] != null)
            {
               int[] cell =
               {
                  row, col
               };
               addIfAbsent(this.popQueue, cell);
            }
         }
      }

      this.droppers = new Vector();
      this.refillPending = true;
   }

   /**
    * Places a rock (type 7) in row 0 in distinct random columns, at most 7 of them, replacing
    * whatever was there.
    */
   public final void addRocks(int count)
   {
      int[] cols = this.randomColumns(count);

      for (int i = 0; i < cols.length; ++i)
         this.board[0][cols[i]] = new Piece(7);
   }

   /**
    * Duplicates are redrawn until all columns differ, so at most the 7 columns are given.
    */
   private int[] randomColumns(int count)
   {
      int[] cols = new int[Math.min(count, 7)];

      for (int i = 0; i < cols.length; ++i)
      {
         cols[i] = Game.randomInt(7);

         for (int j = 0; j < i; ++j)
         {
            if (cols[i] == cols[j])
            {
               --i;
               break;
            }
         }
      }

      return cols;
   }

   /**
    * Writes the droppers, queued pops and swaps, each board piece and the scalar fields to
    * SaveData; any exception is printed and cuts the save short. Pop and swap entries are written
    * without a count, and the swap times are not stored.
    */
   public final void saveState()
   {
      try
      {
         SaveData.getInstance().putInt("numDroppers", this.droppers.size());
         int[] perColumn = new int[8];

         for (int i = 0; i < 7; ++i)
            perColumn[i] = 0;

         for (int i = 0; i < this.droppers.size(); ++i)
         {
            Piece piece;
            (piece = (Piece) this.droppers.elementAt(i)).save(i, -1);
            ++perColumn[piece.target];
         }

         for (int i = 0; i < this.popQueue.size(); ++i)
         {
            int[] cell = (int[]) this.popQueue.elementAt(i);
            // X holds the column and Y the row.
            SaveData.getInstance().putInt("JC_toP_X_" + i, cell[1]);
            SaveData.getInstance().putInt("JC_toP_Y_" + i, cell[0]);
         }

         for (int i = 0; i < this.swapQueue.size(); ++i)
         {
            int[] cell = (int[]) this.swapQueue.elementAt(i);
            SaveData.getInstance().putInt("JC_sQ_X_" + i, cell[1]);
            SaveData.getInstance().putInt("JC_sQ_Y_" + i, cell[0]);
         }

         for (int row = 0; row < 8; ++row)
         {
            for (int col = 0; col < 7; ++col)
            {
               if (this.board[row][col] != null)
                  this.board[row][col].save(row, col);
            }
         }

         SaveData.getInstance().putInt("JC_m", JellyBoard.multiplier);
         SaveData.getInstance().putInt("JC_sA", this.slideOffset);
         SaveData.getInstance().putBoolean("JC_LU", this.refillPending);
         SaveData.getInstance().putBoolean("JC_sc", this.rowsShifted);
         SaveData.getInstance().putInt("JC_pTT", this.points);
         SaveData.getInstance().putInt("JC_nJP", this.poppedCount);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

   }

   /**
    * Droppers whose load fails are skipped. Board cells are rebuilt only where Piece.exists
    * reports a saved piece. Queued pops and swaps are read back from their saved cells.
    */
   public final void restoreState()
   {
      this.droppers = new Vector();
      // These casts unbox saved Integer and Boolean objects, so a key that saveState did not write
      // fails with a NullPointerException.
      int count = (Integer) Game.savedState.get("numDroppers");
      int[] perColumn = new int[8];

      for (int i = 0; i < 7; ++i)
         perColumn[i] = 0;

      for (int i = 0; i < count; ++i)
      {
         Piece piece;
         if ((piece = new Piece(0)).load(i, -1))
         {
            this.droppers.addElement(piece);
            ++perColumn[piece.target];
         }
      }

      for (int row = 0; row < 8; ++row)
      {
         for (int col = 0; col < 7; ++col)
         {
            // Each cell is cleared first, so no piece from the current board survives a restore.
            this.board[row][col] = null;
            if (Piece.exists(row, col))
            {
               this.board[row][col] = new Piece(0);
               this.board[row][col].load(row, col);
            }
         }
      }

      // Pieces saved mid-pop finish popping only from the pop queue; it was saved with no count.
      for (int i = 0; Game.savedState.containsKey("JC_toP_X_" + i); ++i)
         this.popQueue.addElement(new int[] { (Integer) Game.savedState.get("JC_toP_Y_" + i), (Integer) Game.savedState.get("JC_toP_X_" + i) });

      // Queued swaps start their slide again.
      for (int i = 0; Game.savedState.containsKey("JC_sQ_X_" + i); ++i)
         this.swapQueue.addElement(new int[] { ((Integer) Game.savedState.get("JC_sQ_Y_" + i)).intValue(), ((Integer) Game.savedState.get("JC_sQ_X_" + i)).intValue(), (int) System.currentTimeMillis() });

      JellyBoard.multiplier = (Integer) Game.savedState.get("JC_m");
      this.slideOffset = (Integer) Game.savedState.get("JC_sA");
      this.refillPending = (Boolean) Game.savedState.get("JC_LU");
      this.rowsShifted = (Boolean) Game.savedState.get("JC_sc");
      this.points = (Integer) Game.savedState.get("JC_pTT");
      this.poppedCount = (Integer) Game.savedState.get("JC_nJP");
   }

   /**
    * True while stash rows are still being delivered; addTopPieces adds nothing during that time.
    */
   public final boolean isStashed()
   {
      return this.stashIndex != -1;
   }

   /**
    * Overwrites all of row 7 with new random pieces, replacing any pieces there and without
    * checking for matches.
    */
   public final void refillBottomRow()
   {
      for (int col = 0; col < 7; ++col)
         this.board[7][col] = new Piece(Game.randomInt(7));
   }

   /**
    * Adds pieces only to empty row-0 cells in distinct random columns, so fewer than count appear
    * when some of those cells are filled; a count of 0 becomes 3 plus Game.randomInt(4).
    */
   public final void addTopPieces(int count)
   {
      if (this.isStashed())
         return;
      if (Game.getInstance().lost)
         return;
      if (Game.getInstance().paused)
         return;
      if (count == 0)
         count = 3 + Game.randomInt(4);

      int[] cols = this.randomColumns(count);

      for (int i = 0; i < cols.length; ++i)
      {
         if (this.board[0][cols[i]] == null)
            this.board[0][cols[i]] = new Piece(Game.randomInt(7));
      }

   }

   /**
    * True when nothing is falling, popping or swapping.
    */
   public final boolean isIdle()
   {
      return this.droppers.isEmpty() && this.popQueue.isEmpty() && this.swapQueue.isEmpty();
   }

   /**
    * Keeps only the head swap, then assigns delays 0, 2, 4 and so on, first to the droppers and
    * then to the board pieces in row order, and queues every board piece to pop. For example, with
    * two droppers they get 0 and 2, and the first board piece gets 4.
    */
   public final void reindexPieces()
   {
      if (!this.swapQueue.isEmpty())
      {
         int[] first = (int[]) this.swapQueue.elementAt(0);
         this.swapQueue = new Vector();
         this.swapQueue.addElement(first);
      }

      int delay = 0;

      int index;
      for (index = 0; index < this.droppers.size(); ++index)
      {
         ((Piece) this.droppers.elementAt(index)).delay = delay;
         delay += 2;
      }

      for (index = 0; index < 8; ++index)
      {
         for (int col = 0; col < 7; ++col)
         {
            if (this.board[index][col] != null)
            {
               this.board[index][col].delay = delay;
               delay += 2;
               addIfAbsent(this.popQueue, new int[]
               {
                     index, col
               });
            }
         }
      }

   }

   public static final long getLastTickTime()
   {
      return lastTickTime;
   }
}
