package pl.com.galnolix.rbb;

import android.view.SurfaceView;

import java.io.IOException;
import java.util.Random;

/**
 * Stand-in for the mini-game's engine and renderer, which the first commit does not hold (it is not
 * rebuilt here). It holds the board state that {@link Cell} reads and writes (16 x 31 cells, a room
 * walled by indestructible kind 77 with the player, kind 42, at its corner), runs the turns on a
 * thread (the player's move from the {@link EventQueue}, then every cell's update) and reports the
 * counters to the {@link StatusListener}. It draws nothing and loads no levels.
 */
class GameBoard {
	static final int COLUMNS = 16;
	static final int ROWS = 31;

	final Cell[][] cells = new Cell[COLUMNS][ROWS];
	final Cell outsideCell = new Cell();
	final Random random = new Random();
	final SoundPlayer soundPlayer;
	int playerColumn, playerRow;
	int animationDelay = 0;
	int wallSprite = 0;
	int screws = 0, keys = 0, ammo = 0, lives = 3;
	boolean eventInProgress, capsuleReached, playerExploded, magnetActive;

	private final EventQueue eventQueue = new EventQueue();
	private final StatusListener statusListener;
	private final int level;
	private volatile boolean running;
	private volatile Thread thread;
	private final Object turnLock = new Object();

	GameBoard(SurfaceView view, StatusListener statusListener) throws IOException {
		GameSettings settings = GameSettings.getInstance(view.getContext());
		this.soundPlayer = new SoundPlayer(view.getContext(), settings.isSoundOn());
		this.statusListener = statusListener;
		this.level = settings.getLevel();
		outsideCell.setup((byte) 77, -1, -1, this);
		for (int i = 0; i < COLUMNS; i++) {
			for (int j = 0; j < ROWS; j++) {
				cells[i][j] = new Cell();
				boolean edge = i == 0 || j == 0 || i == COLUMNS - 1 || j == ROWS - 1;
				cells[i][j].setup((byte) (edge ? 77 : 32), i, j, this);
			}
		}
		cells[1][1].setup((byte) 42, 1, 1, this);
	}

	EventQueue getEventQueue() {
		return eventQueue;
	}

	Cell playerCell() {
		return cells[playerColumn][playerRow];
	}

	void killPlayer() {
		lives--;
		playerCell().destroy();
	}

	void explode() {
		playerCell().explodeAll();
	}

	void start() {
		running = true;
		Thread gameThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					synchronized (turnLock) {
						if (!running || thread != Thread.currentThread()) {
							return;
						}
						turn();
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		thread = gameThread;
		gameThread.start();
	}

	void pause() {
		running = false;
	}

	/** One turn: the player's move (event bits 1, 2, 4, 8 are the directions 0 to 3), then every cell. */
	void turn() {
		int event = eventQueue.takeNext();
		if (!eventInProgress && playerCell().kind == 42) {
			for (int direction = 0; direction < 4; direction++) {
				if ((event & (1 << direction)) != 0) {
					playerCell().interact(direction);
					break;
				}
			}
		}
		for (Cell[] column : cells) {
			for (Cell cell : column) {
				cell.moved = false;
			}
		}
		try {
			for (int j = 0; j < ROWS; j++) {
				for (int i = 0; i < COLUMNS; i++) {
					cells[i][j].update();
				}
			}
		} catch (Exception e) {
			running = false;
		}
		statusListener.updateStatus(screws, lives, keys, ammo, level);
	}
}
