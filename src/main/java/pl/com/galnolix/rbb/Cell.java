package pl.com.galnolix.rbb;

import android.annotation.SuppressLint;

/**
 * Implements behaviour of each item on the game {@link GameBoard}. It has methods to react on
 * all interaction on it based on it's current type.
 * <p>
 * Directions are encoded as: 0 - right, 1 - down, 2 - left, 3 - up.
 */
@SuppressLint("RtlHardcoded")
class Cell {

  private static final int [] searchOrderUp = {0, 3, 1, 2};
  private static final int [] searchOrderRight = {1, 2, 0, 3};
  private static final int [] searchOrderDown = {2, 1, 3, 0};
  private static final int [] searchOrderLeft = {3, 0, 2, 1};

  private static final int [] playerShotSequence = {2003, 2003, 2003, 62, 61, 60, 59, 25, 2002};
  private static final int [] hitSequence = {59, 60, 61, 62, 65, 2004};
  private static final int [] fireSequence = {59, 60, 61, 62, 1032};
  private static final int [] attackSequence = {62, 61, 60, 59, 25, 2002};
  private static final int [] chainSequence = {59, 60, 61, 62, 65, 62, 61, 60, 59, 25, 2002};
  private static final int [] explosionSequence = {2001, 58, 59, 60, 61, 62, 65, 2007,
      2003, 2003, 2003, 2003, 2003, 2003, 2005};
  private static final int [] debrisSequence = {58, 59, 60, 61, 62, 1032};
  private static final int [] bombSequence = {57, 2006, 58, 59, 60, 61, 62, 1032};
  private static final int [] emptySequence = {62, 1032};
  private static final int [] wallSequence = {60, 59, 60, 61, 62, 1032};
  private static final int [] laserSequence = {62, 1032};

  private static final byte [] debrisSprites = {36, 36, 36, 35, 111, 33, 33, 64, 61, 61, 63, 63,
      63, 122, 45, 38, 38};

  /**
   * Every item has type, which describe it's graphics and behaviour.
   */
  public byte kind;

  /**
   * Texture id for current item. Contains frame number in case of animated sprites.
   */
  public int sprite;

  /**
   * Flag used for active cells. It determines if cell should act on next turn.
   */
  public boolean animating;

  /**
   * Position in board horizontally.
   */
  public int column;

  /**
   * Position in board vertically.
   */
  public int row;

  /**
   * Queue of animation frames and actions played one per turn. Values below 1000 are sprites,
   * values between 1000 and 2000 change the item type, values above 2000 trigger actions.
   */
  public int [] queue;

  private GameBoard board;

  /**
   * Number of entries contained in {@link #queue}
   */
  public int queueLength;

  /**
   * Current direction of the item's movement, <i>-1</i> means no direction.
   */
  public int direction;

  /**
   * Indicate if item was moved since last board refresh - needed to avoid multiple moves in
   * same turn.
   */
  public boolean moved;

  /**
   * Internal state switched every turn, used to move only every second turn.
   */
  private boolean toggled;

  /**
   * Default constructor
   */
  public Cell() {
    queue = new int[25];
  }

  /**
   * Test if player is placed next to something dangerous. If yes then kill the player.
   */
  private void checkNeighbors() {
    if (isDeadly(board.cells[board.playerColumn][board.playerRow].neighbor(0).kind) ||
        isDeadly(board.cells[board.playerColumn][board.playerRow].neighbor(1).kind) ||
        isDeadly(board.cells[board.playerColumn][board.playerRow].neighbor(2).kind) ||
        isDeadly(board.cells[board.playerColumn][board.playerRow].neighbor(3).kind)) {
      board.killPlayer();
    }
  }

  /**
   * Make one step to the <i>direction</i>. Copy all values of current item to neighbor in the
   * direction and make this cell empty.
   *
   * @param direction direction to go
   */
  private void stepInto(int direction) {
    int colOffs = 0;
    int rowOffs = 0;

    switch (direction) {
      case 0:
        colOffs = 1;
        break;
      case 1:
        rowOffs = 1;
        break;
      case 2:
        colOffs = -1;
        break;
      case 3:
        rowOffs = -1;
        break;
    }

    if (kind == 42) {
      board.playerColumn = column + colOffs;
      board.playerRow = row + rowOffs;
    }

    // copyTo copies the queue only up to queueLength, so the destination's old queue tail is left
    // in place but unreachable.
    copyTo(this, board.cells[column + colOffs][row + rowOffs]);
    // Must run after copyTo, since empty resets queueLength and kind on this cell, which would
    // otherwise be what gets copied.
    empty();
  }

  /**
   * Similar to {@link #stepInto(int)} but this cell becomes a laser beam segment.
   *
   * @param direction direction to go
   */
  private void slideTo(int direction) {
    int colOffs = 0;
    int rowOffs = 0;
    switch (direction) {
      case 0:
        colOffs = 1;
        break;
      case 1:
        rowOffs = 1;
        break;
      case 2:
        colOffs = -1;
        break;
      case 3:
        rowOffs = -1;
        break;
    }

    if (kind == 42) {
      board.playerColumn = column + colOffs;
      board.playerRow = row + rowOffs;
    }

    // Unlike stepInto, this cell is not emptied; it stays behind as a beam segment, so a moving
    // laser head leaves a continuous trail.
    copyTo(this, board.cells[column + colOffs][row + rowOffs]);
    // Vertical moves (1 and 3) leave segment kind -123, horizontal moves (0 and 2) leave -122;
    // clearLaser and tryPush rely on this pairing of kind and axis.
    if (direction != 0 && direction != 2) {
      kind = -123;
      sprite = 51;
    } else {
      kind = -122;
      sprite = 49;
    }
    animating = false;
  }

  /**
   * Move actor along the wall on it's left hand. If one cell is free, then move into it,
   * otherwise change direction to sniff again. It is done in maximum of two steps
   */
  private void seekLeft() throws Exception {
    // if no direction yet, sniff for first blocked one
    if (direction == -1) {
      if (neighbor(1).kind != 32) {
        // With no heading yet, choose one that keeps the first blocked side on the left; with no
        // blocked side it defaults to up (3).
        direction = clockwise(1);
      } else if (neighbor(0).kind != 32) {
        direction = clockwise(0);
      } else if (neighbor(3).kind != 32) {
        direction = clockwise(3);
      } else {
        direction = 3;
      }
    }

    // check 2 cells in search for free space, if found then move in there, otherwise turn by 90
    // degrees and loop
    for (int i = 0; i < 2; i++) {
      // For a left-hand walker the turn to try is counter-clockwise of the heading; after two
      // failed tries the heading has turned 180 degrees and the cell waits for the next turn.
      if (tryAdvance(counterClockwise(direction))) {
        // stepInto moved this cell's state to the neighbour, so the new heading must be written on
        // the neighbour, not on this cell.
        neighbor(counterClockwise(direction)).direction = counterClockwise(direction);
        break;
      }
      direction = clockwise(direction);
    }
  }

  /**
   * Move actor along the wall on it's right hand. If one cell is free, then move into it,
   * otherwise change direction to sniff again. It is done in maximum of two steps
   */
  private void seekRight() throws Exception {
    // if no direction yet, sniff for first blocked one
    if (direction == -1) {
      // Picks a heading that keeps the first blocked side on the right; with no blocked side it
      // defaults to down (1).
      if (neighbor(3).kind != 32) {
        direction = counterClockwise(3);
      } else if (neighbor(2).kind != 32) {
        direction = counterClockwise(2);
      } else if (neighbor(1).kind != 32) {
        direction = counterClockwise(1);
      } else {
        direction = 1;
      }
    }

    // check 2 cells in search for free space, if found then move in there, otherwise turn by 90
    // degrees and loop
    for (int i = 0; i < 2; i++) {
      // Mirror of seekLeft: the right-hand walker tries the clockwise side first and turns
      // counter-clockwise when blocked.
      if (tryAdvance(clockwise(direction))) {
        neighbor(clockwise(direction)).direction = clockwise(direction);
        break;
      }
      direction = counterClockwise(direction);
    }
  }

  /**
   * If there is some free space in the current direction then move into it, otherwise destroy
   * the item.
   */
  private void stepOrFire() {
    if (neighbor(direction).kind == 32) {
      stepInto(direction);
    } else {
      animating = false;
      destroy();
    }
  }

  /**
   * Toggle actor's sprite animation if the board animation is not paused.
   *
   * @param spriteA  first sprite
   * @param spriteB  second sprite
   */
  private void toggleSprite(int spriteA, int spriteB) {
    if (board.animationDelay == 0) {
      sprite = sprite == spriteA ? spriteB : spriteA;
    }
  }

  /**
   * Based on some random chance hit the cell in the <i>direction</i>: destroy the player there
   * or turn a shootable cell into a moving shot.
   *
   * @param directionToFire direction to fire
   * @param chance          chance for firing
   */
  private void triggerCell(int directionToFire, int chance) {
    if (randomBelow(chance) != 0) {
      return;
    }

    if (neighbor(directionToFire).kind == 42) {
      neighbor(directionToFire).destroy();
    } else if (isShootable(neighbor(directionToFire).kind)) {
      neighbor(directionToFire).kind = -121;
      neighbor(directionToFire).sprite = 62;
      neighbor(directionToFire).direction = directionToFire;
      neighbor(directionToFire).animating = true;
    }
  }

  /**
   * Make actor to turn randomly from time to time
   */
  private void turnRandom() throws Exception {
    if (randomBelow(12) == 0) {
      direction = randomBelow(2) == 0 ? clockwise(direction) : counterClockwise(direction);

      switch (direction) {
        case 0:
          sprite = 33;
          break;
        case 1:
          sprite = 34;
          break;
        case 2:
          sprite = 35;
          break;
        case 3:
          sprite = 36;
          break;
        default:
          return;
      }
    }
  }

  /**
   * Randomly (according to chance parameter) fire into the <i>direction</i>.
   *
   * @param direction direction to fire
   * @param chance  chance to perform the operation
   * @param fire true for laser, false for regular bullet
   */
  private void maybeMove(int direction, int chance, boolean fire) {
    if (randomBelow(chance) == 0) {
      fire(direction, fire);
    }
  }

  /**
   * Move item from it's current position into the other teleport of the same type. Search
   * continues with next teleport if there is no empty space around the found one.
   *
   * @param direction direction to search
   */
  private void teleport(int direction) {
    Cell secondItem = neighbor(direction);
    do {
      // This loops until some teleport of the same kind has a free or player neighbour. If none
      // has one, findSameType keeps cycling and never returns false, so the loop does not end.
      secondItem = secondItem.findSameType();
    } while (!tryTeleportTo(secondItem, direction));
  }

  /**
   * Utility method used by {@link #teleport(int)} method.
   *
   * @param secondItem teleport where the item should appear
   * @param direction  direction we try to move to, used to define search order around teleport
   * @return TRUE when teleport was done, FALSE when no place was found around the teleport
   */
  private boolean tryTeleportTo(Cell secondItem, int direction) {
    // An unknown direction leaves an all-zero order, so only neighbour 0 would be tried, four
    // times.
    int [] searchOrder = new int[4];
    switch (direction) {
      case 0:
        searchOrder = searchOrderUp;
        break;
      case 1:
        searchOrder = searchOrderRight;
        break;
      case 2:
        searchOrder = searchOrderDown;
        break;
      case 3:
        searchOrder = searchOrderLeft;
        break;
      default:
        break;
    }

    for (int i = 0; i < 4; i++) {
      if (secondItem.neighbor(searchOrder[i]).kind == 32) {
        Cell destination = secondItem.neighbor(searchOrder[i]);
        board.eventInProgress = true;
        copyTo(this, destination);
        // The arriving player starts blank (sprite 65) and attackSequence plays it back in, ending
        // with 2002 to release eventInProgress.
        destination.sprite = 65;
        destination.enqueue(attackSequence);
        // This always moves the player position, so only the player is expected to teleport.
        board.playerColumn = destination.column;
        board.playerRow = destination.row;
        // The source cell becomes -128 and fireSequence turns it back into empty space (1032 means
        // kind 32).
        kind = -128;
        enqueue(fireSequence);
        return true;
      } else if (secondItem.neighbor(searchOrder[i]).kind == 42) {
        board.eventInProgress = true;
        enqueue(chainSequence);
        return true;
      }
    }
    return false;
  }

  /**
   * Generate random value in range from 0 to {@code limit}
   *
   * @param limit the limit
   * @return random number including 0 and limit - 1
   */
  private int randomBelow(int limit) {
    if (limit <= 0) {
      return 0;
    }

    // nextInt may return Integer.MIN_VALUE, whose negation is still negative, so the result can be
    // negative in that one case.
    int random = board.random.nextInt();
    if (random < 0) {
      random *= -1;
    }

    // Example: limit 12 gives 0..11, so a chance of 12 fires on about one turn in twelve.
    return random % limit;
  }

  /**
   * Queue animation sequence into the buffer
   *
   * @param sequence animation sequence to queue
   */
  private void enqueue(int [] sequence) {
    int len = sequence.length;

    // The queue has 25 slots. The longest sequence, explosionSequence, has 15 entries, so two
    // large sequences cannot both be queued, and the second is dropped whole, not cut short.
    if (queue.length - queueLength < len) {
      System.out.print("Type: " + kind + ", position: " + column + "/" + row + "\r\n");
      System.out.print("No more place for animation sequence!!!\r\n");
      return;
    }

    for (int i = 0; i < len; i++) {
      queue[queueLength + i] = sequence[i];
    }
    queueLength += len;
  }

  /**
   * Pick one action from animations queue
   *
   * @return next action (either sprite or field type)
   */
  private int dequeue() {
    if (queueLength <= 0) {
      return 0;
    }

    int val = queue[0];
    // This shifts the queue left on every call, which costs O(queueLength); the head is always at
    // index 0.
    for (int i = 0; i < queueLength - 1; i++) {
      queue[i] = queue[i + 1];
    }
    queueLength--;
    return val;
  }

  /**
   * Take next entry from the queue and apply it: set sprite, change type or run an action.
   */
  private void processQueue() {
    if (queueLength <= 0) {
      return;
    }

    int action = dequeue();
    if (action < 1000) {
      sprite = action;
    } else if (action > 1000 && action < 2000) {
      // After a kind change, direction is reset to 0, so a revived movable item starts heading
      // right whatever its setup direction was.
      kind = (byte) (action - 1000);
      sprite = spriteFor(kind);
      animating = isMovable(kind);
      direction = 0;
    } else {
      switch (action) {
        case 2007:
          explodeAll();
          break;
        case 2006:
          damageAround();
          break;
        case 2003:
          break;
        case 2004:
          board.capsuleReached = true;
          break;
        case 2005:
          board.playerExploded = true;
          break;
        case 2001:
          board.eventInProgress = true;
          break;
        case 2002:
          board.eventInProgress = false;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Make space item (free space)
   */
  private void empty() {
    // Clearing queueLength drops any pending frames and actions, including a 2002 that would have
    // reset eventInProgress.
    animating = false;
    queueLength = 0;
    sprite = 65;
    kind = 32;
  }

  /**
   * Make exact copy of <i>origin</i> and place it into <i>destination</i>.
   *
   * @param origin source of data
   * @param destination destination where data is being copied
   */
  private void copyTo(Cell origin, Cell destination) {
    destination.animating = origin.animating;
    destination.sprite = origin.sprite;
    destination.kind = origin.kind;
    destination.queueLength = origin.queueLength;
    destination.direction = origin.direction;
    destination.moved = origin.moved;
    destination.toggled = origin.toggled;
    // Queue entries are copied by value into the destination's own array, so the two cells never
    // share a queue.
    for (int i = 0; i < origin.queueLength; i++) {
      destination.queue[i] = origin.queue[i];
    }
  }

  /**
   * Hit all eight cells around this one.
   */
  private void damageAround() {
    for (int i = -1; i < 2; i++) {
      for (int j = -1; j < 2; j++) {
        // Bounds are the 16x31 board; the centre cell is skipped so the bomb is not hit by its own
        // blast.
        if (column + i < 0 || row + j < 0 || column + i >= 16 ||
            row + j >= 31 || (i == 0 && j == 0)) {
          continue;
        }

        board.cells[column + i][row + j].onHit();
      }
    }
  }

  /**
   * Search through board for item of the same type. Search starts with objects after this one
   * and continues down to the board end. When end of the board is reached, search re-directs to
   * the beginning and finishes when it reaches starting point.
   *
   * @return found item (in worst case it will be this item because other was not found).
   */
  private Cell findSameType() {
    // Scans row by row from the cell after this one to the board's end, then wraps from the top
    // back to just before this cell. It returns this cell only when no other cell has the same
    // kind.
    for (int j = row; j < 31; j++) {
      for (int i = 0; i < 16; i++) {
        if (j != row || i > column) {
          if (board.cells[i][j].kind == kind) {
            return board.cells[i][j];
          }
        }
      }
    }

    for (int j = 0; j <= row; j++) {
      for (int i = 0; i < 16; i++) {
        if (j != row || i < column) {
          if (board.cells[i][j].kind == kind) {
            return board.cells[i][j];
          }
        }
      }
    }

    return this;
  }

  /**
   * Check if there is a free line to the player in the <i>direction</i>. If yes then the player
   * is pulled towards this magnet.
   *
   * @param direction direction to seek
   */
  private void scanForMagnet(int direction) {
    if (board.magnetActive) {
      return;
    }

    if (board.eventInProgress) {
      return;
    }

    // Only directions 0 and 2 are scanned; the line must be empty up to the player, and any other
    // kind stops the scan.
    if (direction == 0) {
      for (int i = column + 1; i < 16; i++) {
        if (board.cells[i][row].kind != 32 && board.cells[i][row].kind != 42) {
          return;
        }

        if (board.cells[i][row].kind == 42) {
          board.soundPlayer.play(SoundPlayer.SoundEffect.stMagnes);
          board.eventInProgress = true;
          board.magnetActive = true;
          // The player is set moving toward the magnet: a magnet on the left (scanning right)
          // pulls with direction 2, and the reverse pulls with 0.
          board.playerCell().direction = 2;
          board.playerCell().animating = true;
          board.playerCell().sprite = 28;
        }
      }
    } else if (direction == 2) {
      for (int i = column - 1; i >= 0; i--) {
        if (board.cells[i][row].kind != 32 && board.cells[i][row].kind != 42) {
          return;
        }

        if (board.cells[i][row].kind == 42) {
          board.soundPlayer.play(SoundPlayer.SoundEffect.stMagnes);
          board.eventInProgress = true;
          board.magnetActive = true;
          board.playerCell().direction = 0;
          board.playerCell().animating = true;
          board.playerCell().sprite = 30;
        }
      }
    }
  }

  /**
   * Test if item of <i>kind</i> acts on its own every turn
   *
   * @param kind item type
   * @return TRUE if item is active
   */
  private boolean isMovable(byte kind) {
    switch (kind) {
      case -127:
      case -126:
      case -125:
      case -124:
      case -121:
      case 38:
      case 40:
      case 41:
      case 45:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 60:
      case 62:
      case 65:
      case 69:
      case 91:
      case 93:
      case 94:
      case 97:
      case 100:
      case 102:
      case 103:
      case 104:
      case 106:
      case 107:
      case 113:
      case 115:
      case 117:
      case 118:
      case 122:
      case 123:
      case 125:
        return true;
      default:
        return false;
    }
  }

  private int spriteFor(byte type) {
    switch (type) {
      case -128:
        return 65;
      case -127:
      case -125:
      case -123:
        return 51;
      case -126:
      case -124:
      case -122:
        return 49;
      case -121:
        return 62;
      case 33:
        return 12;
      case 35:
        return 9;
      case 36:
        return 11;
      case 37:
        return 16;
      case 38:
        return 1;
      case 40:
        return 64;
      case 41:
        return 63;
      case 42:
        return 25;
      case 45:
        return 37;
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
        return 43;
      case 60:
        return 35;
      case 61:
        return 14;
      case 62:
        return 33;
      case 63:
        return 15;
      case 64:
        return 13;
      case 65:
        return 7;
      case 68:
        return 17;
      case 69:
        return 5;
      case 75:
        return 41;
      case 77:
        return board.wallSprite;
      case 91:
        return 33;
      case 93:
        return 35;
      case 94:
        return 36;
      case 97:
        return 4;
      case 100:
        return 34;
      case 102:
        return 4;
      case 103:
        return 36;
      case 104:
        return 34;
      case 106:
      case 107:
        return 4;
      case 111:
        return 10;
      case 113:
        return 34;
      case 115:
        return 4;
      case 117:
        return 36;
      case 118:
        return 4;
      case 120:
        return 56;
      case 122:
        return 33;
      case 123:
        return 35;
      case 125:
        return 33;
      default:
        return 65;
    }
  }

  /**
   * Get direction opposite to the given one.
   *
   * @param direction direction to turn back
   * @return opposite direction
   */
  private int opposite(int direction) throws Exception {
    switch (direction) {
      case 0:
        return 2;
      case 1:
        return 3;
      case 2:
        return 0;
      case 3:
        return 1;
      default:
        throw new Exception("Illegal moving direction when asking for left hand");
    }
  }

  /**
   * Rotate direction 90 degrees counter clockwise
   *
   * @param direction directions to rotate
   * @return new direction rotated by 90 degrees
   */
  private int counterClockwise(int direction) throws Exception {
    switch (direction) {
      case 0:
        return 3;
      case 1:
        return 0;
      case 2:
        return 1;
      case 3:
        return 2;
      default:
        throw new Exception("Illegal moving direction when asking for left hand");
    }
  }

  /**
   * Rotate direction 90 degrees clockwise
   *
   * @param direction directions to rotate
   * @return new direction rotated by 90 degrees
   */
  private int clockwise(int direction) throws Exception {
    switch (direction) {
      case 0:
        return 1;
      case 1:
        return 2;
      case 2:
        return 3;
      case 3:
        return 0;
      default:
        throw new Exception("Illegal moving direction when asking for left hand");
    }
  }

  /**
   * Test if item can be replaced by a shot
   *
   * @param kind item type
   * @return TRUE when item is shootable
   */
  private boolean isShootable(int kind) {
    return kind == 32 ||
        kind == 33 ||
        kind == 37 ||
        kind == 38 ||
        kind == 63 ||
        kind == 65 ||
        kind == 69 ||
        kind == 97 ||
        kind == 102 ||
        kind == 115 ||
        kind == 118 ||
        kind == 106 ||
        kind == 107;
  }

  /**
   * Test if item is dangerous to be next to
   *
   * @param kind itemID
   * @return TRUE when touching such item on board is dangerous
   */
  private boolean isDeadly(int kind) {
    return kind == 38 ||
        kind == 65 ||
        kind == 69 ||
        kind == 97 ||
        kind == 102 ||
        kind == 115 ||
        kind == 118 ||
        kind == 106 ||
        kind == 107;
  }

  private boolean isAnimFrame() {
    switch (sprite) {
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
        return true;
      default:
        return false;
    }
  }

  /**
   * Find neighbor (item) to this one on the given <i>direction</i>.
   *
   * @param direction direction where to find the neighbor
   * @return neighbor found there, the cell outside the board when asking over the board edge, or
   *         null if <i>direction</i> is wrong
   */
  private Cell neighbor(int direction) {
    // Checked before indexing so that edge cells never read outside the array; the returned
    // outsideCell is a shared sentinel whose kind decides whether it blocks.
    if (column == 0 && direction == 2 || row == 0 && direction == 3 ||
        column >= 15 && direction == 0 || row >= 30 && direction == 1) {
      System.out.print("TBoardItem::ItemOn - asking for over game board\r\n");
      return board.outsideCell;
    }

    switch (direction) {
      case 0:
        return board.cells[column + 1][row];
      case 1:
        return board.cells[column][row + 1];
      case 2:
        return board.cells[column - 1][row];
      case 3:
        return board.cells[column][row - 1];
    }

    // Only reached for a direction outside 0..3; callers that read .kind would then throw a
    // NullPointerException.
    return null;
  }

  /**
   * Remove laser beam fired by this item from screen
   */
  private void clearLaser() {
    System.out.print("Laser disappear\r\n");

    int dir;
    switch (kind) {
      case 60:
        dir = 2;
        break;
      case 62:
        dir = 0;
        break;
      case 94:
        dir = 3;
        break;
      case 113:
        dir = 1;
        break;
      default:
        return;
    }

    // Walks outward from the emitter, queueing removal on each segment of the matching axis. A
    // horizontal -124 head ends the walk at once, while a vertical -125 head is handled after the
    // loop.
    Cell laser = this;
    while (true) {
      laser = laser.neighbor(dir);
      if (laser.kind == -122 && (dir == 2 || dir == 0)) {
        laser.enqueue(laserSequence);
      } else if (laser.kind == -124 && (dir == 2 || dir == 0)) {
        laser.enqueue(laserSequence);
        return;
      } else if (laser.kind == -123 && (dir == 3 || dir == 1)) {
        laser.enqueue(laserSequence);
      } else {
        break;
      }
    }

    if (laser.kind == -125 && (dir == 3 || dir == 1)) {
      laser.enqueue(laserSequence);
    }
  }

  /**
   * Move the shot in the <i>direction</i>, destroy the item on hit
   *
   * @param direction direction to move
   */
  private void pushForward(int direction) {
    if (isShootable(neighbor(direction).kind)) {
      int colOffs = 0;
      int rowOffs = 0;
      switch (direction) {
        case 0:
          colOffs = 1;
          break;
        case 1:
          rowOffs = 1;
          break;
        case 2:
          colOffs = -1;
          break;
        case 3:
          rowOffs = -1;
          break;
      }
      copyTo(this, board.cells[this.column + colOffs][this.row + rowOffs]);
    } else {
      // Only the player (42) or a bomb (64) is destroyed by a moving shot; other blockers just
      // stop it.
      if (neighbor(direction).kind == 42 || neighbor(direction).kind == 64) {
        neighbor(direction).destroy();
      }
      empty();
    }

    // In both branches this cell is the one left behind and turns into a -128 that plays
    // wallSequence down to empty.
    kind = -128;
    sprite = 61;
    animating = false;
    enqueue(wallSequence);
  }

  /**
   * Make actor wandering around the screen. If random value is 0 then it picks a random
   * direction and tries to move. Otherwise it calculates direction into the player position and
   * tries to move vertically or, if blocked, horizontally.
   */
  private void wander() {
    if (randomBelow(3) == 0) {
      int director = randomBelow(4);

      if (director == 3) {
        sprite = 1;
      }
      if (director == 1) {
        sprite = 2;
      }
      tryAdvance(director);
    } else {
      int directorY = -1;
      int directorX = -1;
      boolean advanced = false;

      if (row > board.playerRow) {
        directorY = 3;
      } else if (row < board.playerRow) {
        directorY = 1;
      }

      if (column > board.playerColumn) {
        directorX = 2;
      } else if (column < board.playerColumn) {
        directorX = 0;
      }

      if (directorY != -1) {
        if (directorY == 3) {
          sprite = 1;
        }

        if (directorY == 1) {
          sprite = 2;
        }

        advanced = tryAdvance(directorY);
      }

      if (advanced == false && directorX != -1) {
        tryAdvance(directorX);
      }
    }
  }

  /**
   * If side of the object is blocked by other non empty cell then reverse the direction for this
   * item, otherwise go into this direction.
   */
  private void bumpOrTurn() throws Exception {
    // Kind 45 acts only on every second call, because toggled flips before the move.
    if (kind == 45) {
      ///< move only every second turn
      toggled = !toggled;
      if (toggled) {
        return;
      }
    }

    if (neighbor(direction).kind != 32) {
      direction = opposite(direction);
    } else {
      tryAdvance(direction);
    }
    checkNeighbors();
  }

  /**
   * Extend the laser beam in the <i>direction</i>.
   *
   * @param direction direction to test
   * @return TRUE if extended, FALSE otherwise
   */
  private boolean tryPush(int direction) throws Exception {
    switch (neighbor(direction).kind) {
      case -123:
        if (direction != 3 && direction != 1) {
          return false;
        }
        stepInto(direction);
        return true;
      case -122:
        if (direction != 0 && direction != 2) {
          return false;
        }
        stepInto(direction);
        return true;
      case 32:
        slideTo(direction);
        return true;
      case 60:
      case 62:
      case 94:
      case 113:
        // Only a beam already running away from an emitter may retract; if the cell behind is
        // still a beam segment, the caller reverses direction instead.
        if (neighbor(opposite(direction)).kind != -122 &&
            neighbor(opposite(direction)).kind != -123) {
          animating = false;
          enqueue(emptySequence);
          return true;
        }
        return false;
      default:
        // Uses the field this.direction, not the parameter, so the item destroyed is the one ahead
        // in the cell's stored heading.
        neighbor(this.direction).destroy();
        return false;
    }
  }

  /**
   * Player interaction with the neighbor in the given <i>direction</i>.
   *
   * @param direction direction from this object to other
   * @return true when the player moved
   */
  public boolean interact(int direction) {
    // The player's two walking frames alternate; the one queued here is the frame not currently
    // shown.
    int [] sequence = new int[1];
    switch (direction) {
      case 0:
        if (sprite != 27 && sprite != 28) {
          sprite = 27;
        }
        sequence[0] = sprite == 27 ? 28 : 27;
        break;
      case 1:
        if (sprite != 25 && sprite != 26) {
          sprite = 25;
        }
        sequence[0] = sprite == 25 ? 26 : 25;
        break;
      case 2:
        if (sprite != 29 && sprite != 30) {
          sprite = 29;
        }
        sequence[0] = sprite == 29 ? 30 : 29;
        break;
      case 3:
        if (sprite != 31 && sprite != 32) {
          sprite = 31;
        }
        sequence[0] = sprite == 31 ? 32 : 31;
        break;
    }

    // No walking frame is queued when pushing into a teleport (kinds 48..57), nor while an
    // animation is still pending.
    if (neighbor(direction).kind < 48 || neighbor(direction).kind > 57) {
      if (queueLength == 0) {
        enqueue(sequence);
      }
    }

    switch (neighbor(direction).kind) {
      case 32:
        stepInto(direction);
        board.soundPlayer.play(SoundPlayer.SoundEffect.stStep);
        checkNeighbors();
        return true;
      case 61:
        board.soundPlayer.play(SoundPlayer.SoundEffect.stKey);
        stepInto(direction);
        checkNeighbors();
        board.keys++;
        return true;
      case 36:
        stepInto(direction);
        // The screw count does not go below zero.
        if (board.screws > 0) {
          board.screws--;
        }
        board.soundPlayer.play(SoundPlayer.SoundEffect.stScrew);
        checkNeighbors();
        return true;
      case 33:
        board.soundPlayer.play(SoundPlayer.SoundEffect.stAmmo);
        stepInto(direction);
        board.ammo += 9;
        checkNeighbors();
        return true;
      case 68:
        if (board.keys > 0) {
          board.soundPlayer.play(SoundPlayer.SoundEffect.stDoors);
          stepInto(direction);
          board.keys--;
          checkNeighbors();
          return true;
        } else {
          return false;
        }
      case 75:
        // Pushing a capsule that is animating ends the level through hitSequence, which ends in
        // 2004, instead of moving it.
        if (neighbor(direction).animating) {
          board.eventInProgress = true;
          board.soundPlayer.play(SoundPlayer.SoundEffect.stCapsuleStop);
          enqueue(hitSequence);
          return false;
        }
        // A push succeeds only when the pushed item can itself advance one cell; the player then
        // follows into the freed cell.
        if (neighbor(direction).tryAdvance(direction)) {
          board.soundPlayer.play(SoundPlayer.SoundEffect.stPush);
          stepInto(direction);
          checkNeighbors();
          return true;
        }
        break;
      case 35:
      case 45:
      case 63:
      case 64:
      case 111:
        if (neighbor(direction).tryAdvance(direction)) {
          board.soundPlayer.play(SoundPlayer.SoundEffect.stPush);
          stepInto(direction);
          checkNeighbors();
          return true;
        }
        break;
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
        board.soundPlayer.play(SoundPlayer.SoundEffect.stTeleport);
        teleport(direction);
        break;
    }

    return false;
  }

  /**
   * Place item on the given position on the <i>board</i>. If item is movable then set up the
   * direction of the movement accordingly.
   *
   * @param type type of new item
   * @param x horizontal position
   * @param y vertical position
   * @param board game board where to place the item
   */
  public void setup(byte type, int x, int y, GameBoard board) {
    // reset runs first so that no queue, direction or toggle from a previous level is carried
    // over.
    reset();
    kind = type;
    column = x;
    row = y;
    this.board = board;

    sprite = spriteFor(type);
    animating = isMovable(type);

    switch (type) {
      case 45:
      case 106:
      case 115:
        direction = 0;
        break;
      case 102:
        direction = 1;
        break;
      case 107:
      case 118:
        direction = 2;
        break;
      case 97:
      case 122:
        direction = 3;
        break;
      case 42:
        /// when we place the player on board, we play the appearing animation first
        enqueue(playerShotSequence);
        // The player starts with sprite 41 and playerShotSequence keeps eventInProgress set until
        // its closing 2002.
        sprite = 41;
        this.board.eventInProgress = true;
        this.board.playerColumn = column;
        this.board.playerRow = row;
        break;
      default:
        break;
    }
  }

  /**
   * This item shoots at it's neighbor in the <i>direction</i>. If the neighbor is not free it
   * gets destroyed.
   *
   * @param direction shooting direction
   * @param laser TRUE to set laser, false for regular bullet
   */
  public void fire(int direction, boolean laser) {
    if (kind == 42) {
      switch (direction) {
        case 0:
          sprite = 27;
          break;
        case 1:
          sprite = 25;
          break;
        case 2:
          sprite = 29;
          break;
        case 3:
          sprite = 31;
          break;
      }

      // The player's facing sprite changes even with no ammo left; only the shot itself needs
      // ammo.
      if (board.ammo <= 0) {
        return;
      }

      board.ammo--;
    }

    if (neighbor(direction).kind == 32) {
      if (direction != 0 && direction != 2) {
        if (laser) {
          neighbor(direction).kind = -125;
        } else {
          neighbor(direction).kind = -127;
        }
      } else {
        if (laser) {
          neighbor(direction).kind = -124;
        } else {
          neighbor(direction).kind = -126;
        }
      }
      neighbor(direction).animating = isMovable(neighbor(direction).kind);
      neighbor(direction).direction = direction;
      neighbor(direction).sprite = spriteFor(neighbor(direction).kind);
      // A shot fired by a non-player into a cell that is updated later in the same sweep is marked
      // moved, so it does not travel in the turn it was created.
      if (kind != 42) {
        neighbor(direction).moved = true;
      }
    } else if (neighbor(direction).kind != -126 && neighbor(direction).kind != -127) {
      neighbor(direction).destroy();
    }
  }

  /**
   * This item is hit by an explosion. Damage it or not depending on item's <i>this.kind</i>.
   */
  public void onHit() {
    switch (kind) {
      case -128:
      // Kind -128 is already being destroyed and 0 is a reset cell; hitting either again would
      // stack sequences.
      case 0:
        return;
      case 64:
        board.soundPlayer.play(SoundPlayer.SoundEffect.stExplosion);
        kind = -128;
        enqueue(bombSequence);
        return;
      case 60:
      case 62:
      case 94:
      case 113:
        clearLaser();
        kind = -128;
        sprite = 57;
        enqueue(debrisSequence);
        return;
      case 75:
      case 77:
      case 120:
      case -125:
      case -124:
      case -123:
      case -122:
      case 40:
      case 41:
        ///< those items cannot be destroyed
        return;
      case 42:
        kind = -128;
        board.eventInProgress = true;
        enqueue(explosionSequence);
        return;
      default:
        kind = -128;
        sprite = 57;
        enqueue(debrisSequence);
        return;
    }
  }

  /**
   * Destroy this item
   */
  public void destroy() {
    int [] debris = new int[1];

    switch (kind) {
      case 33:
      case 37:
      case 38:
      case 65:
      case 69:
      case 97:
      case 102:
      case 106:
      case 107:
      case 115:
      case 118:
        kind = -128;
        sprite = 57;
        enqueue(debrisSequence);
        board.soundPlayer.play(SoundPlayer.SoundEffect.stShooted);
        break;
      case 63:
        kind = -128;
        sprite = 57;
        enqueue(debrisSequence);
        ///< turn into a randomly picked item
        debris[0] = debrisSprites[randomBelow(debrisSprites.length)] + 1000;
        enqueue(debris);
        board.soundPlayer.play(SoundPlayer.SoundEffect.stShooted);
        break;
      case 64:
        kind = -128;
        sprite = 57;
        enqueue(bombSequence);
        board.soundPlayer.play(SoundPlayer.SoundEffect.stExplosion);
        break;
      case 42:
        // The player is destroyed only while it shows a walking frame 25..32, so a player in its
        // appearing animation (sprite 41 or others) survives.
        if (!isAnimFrame()) {
          return;
        }
        kind = -128;
        board.eventInProgress = true;
        enqueue(explosionSequence);
        board.soundPlayer.play(SoundPlayer.SoundEffect.stShooted);
        break;
      default:
        return;
    }
  }

  /**
   * Perform one turn of this cell. This is the place, where behaviour of each item is defined.
   */
  public void update() throws Exception {
    // A cell that stepped into a neighbour earlier in the same sweep carries moved=true there, so
    // it is not updated twice in one turn.
    if (moved) {
      return;
    }

    // The queue is played even for cells that are not animating, which is how debris and
    // explosions finish on inert cells.
    processQueue();

    if (!animating) {
      return;
    }

    // Set before acting so that a copy made by stepInto or slideTo arrives already marked as
    // moved.
    moved = true;

    switch (kind) {
      case 93:
        triggerCell(2, 12);
        break;
      case 94:
        maybeMove(3, 12, true);
        break;
      case 106:
      case 107:
        toggleSprite(3, 4);
        maybeMove(1, 6, false);
        bumpOrTurn();
        checkNeighbors();
        break;
      case 117:
        maybeMove(3, 12, false);
        break;
      case 97:
      case 102:
      case 115:
      case 118:
        toggleSprite(3, 4);
        bumpOrTurn();
        checkNeighbors();
        break;
      case 122:
        turnRandom();
        maybeMove(direction, 7, false);
        break;
      case 123:
        maybeMove(2, 12, false);
        break;
      case -127:
      case -126:
        // A bullet that cannot advance destroys what blocks it and becomes a short-lived -128 that
        // ends as empty space via emptySequence.
        if (!tryAdvance(direction)) {
          neighbor(direction).destroy();
          kind = -128;
          sprite = 61;
          enqueue(emptySequence);
        }
        break;
      case -125:
      case -124:
        if (!tryPush(direction)) {
          // A blocked laser head turns back and then retracts toward its emitter on later turns.
          direction = opposite(direction);
        }
        break;
      case -121:
        pushForward(direction);
        break;
      case 38:
        wander();
        checkNeighbors();
        break;
      case 45:
        maybeMove(3, 12, false);
        bumpOrTurn();
        checkNeighbors();
        break;
      case 60:
        maybeMove(2, 12, true);
        break;
      case 62:
        maybeMove(0, 12, true);
        break;
      case 65:
        toggleSprite(7, 8);
        seekLeft();
        checkNeighbors();
        break;
      case 69:
        toggleSprite(5, 6);
        seekRight();
        checkNeighbors();
        break;
      case 75:
        toggleSprite(41, 42);
        break;
      case 91:
        triggerCell(0, 12);
        break;
      case 100:
        maybeMove(1, 12, false);
        break;
      case 111:
        tryAdvance(direction);
        break;
      case 113:
        maybeMove(1, 12, true);
        break;
      case 125:
        maybeMove(0, 12, false);
        break;
      case 40:
        scanForMagnet(0);
        break;
      case 41:
        scanForMagnet(2);
        break;
      case 42:
        stepOrFire();
        checkNeighbors();
        break;
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
        toggleSprite(43, 44);
        break;
      case 103:
        triggerCell(3, 12);
        break;
      case 104:
        triggerCell(1, 12);
        break;
      default:
        break;
    }
  }

  public void reset() {
    kind = 0;
    sprite = 65;
    animating = false;
    // Both are -1 so a cell not yet placed has no valid board position.
    column = row = -1;
    queueLength = 0;
    moved = false;
    direction = -1;
    toggled = false;
  }

  /**
   * Add explosion animation immediately to every single object on the screen
   */
  public void explodeAll() {
    board.soundPlayer.play(SoundPlayer.SoundEffect.stExplodeAll);
    for (int i = 0; i < 16; i++) {
      for (int j = 0; j < 31; j++) {
        // Items already exploding, unset, empty, and the two indestructible kinds 77 and 120 are
        // left alone.
        if (board.cells[i][j].kind == -128 || board.cells[i][j].kind == 0 ||
            board.cells[i][j].kind == 32 || board.cells[i][j].kind == 77 ||
            board.cells[i][j].kind == 120) {
          continue;
        }
        board.cells[i][j].kind = -128;
        board.cells[i][j].sprite = 57;
        board.cells[i][j].enqueue(debrisSequence);
      }
    }
  }

  /**
   * Try to advance into the given <i>direction</i>. If blocked by other item or we go off the game
   * board, we return false, otherwise we move into free space.
   *
   * @param direction direction to go
   * @return TRUE - if we moved this way, FALSE - otherwise.
   */
  public boolean tryAdvance(int direction) {
    if (neighbor(direction).kind != 32) {
      // A pushed kind 111 that hits something while sliding destroys it and then stops; a resting
      // 111 only stops.
      if (kind == 111) {
        if (animating) {
          neighbor(direction).destroy();
        }
        animating = false;
        this.direction = -1;
      }
      return false;
    }

    // A successful advance sets kind 111 sliding in that direction, so it keeps moving on later
    // turns through update.
    if (kind == 111) {
      animating = true;
      this.direction = direction;
    }
    stepInto(direction);
    return true;
  }
}
