/*
 * Runs a falling-block game on a J2ME canvas. The constructor sizes the board from the screen
 * height, builds a walled occupancy table and seven piece definitions, draws the side panel into
 * an offscreen image, and starts a timer. Each timer tick runs CalculateNext through TetrisTask,
 * which either moves the piece down or settles it, clears full rows in both the table and the
 * image, scores, and spawns the next piece. Key presses move, rotate or start a fast drop timer;
 * moves test a piece's listed constraint cells against the table before erasing and redrawing it.
 * All drawing goes to the offscreen image, and paint only copies it to the screen.
 */
package weltetix;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TetrisCanvas extends Canvas {

	
	/**
	 * Index into elements, 0 to 6, of the falling piece; drawElement also takes its fill colour
	 * from this field rather than from its element argument.
	 */
	private int		iCurrentObject;
	/**
	 * Board column of the piece's 5x5 grid origin; grid column c sits at table column iCurrentPosX
	 * + 1 + c, because table column 0 is the left wall.
	 */
	private int		iCurrentPosX;
	/**
	 * Board row of the grid origin; table rows and board rows share the same index.
	 */
	private int		iCurrentPosY;
	/**
	 * Rotation index of the falling piece, wrapped back to 0 by Rotate after the last one.
	 */
	private int		iCurrentObjectRotation;
	
	private int		iScreenWidth;
	private int		iScreenHeight;
	/**
	 * Starts as a share of the screen height, then is rounded down to a whole number of boxes.
	 */
	private int		iPlayWidth;
	private int		iBoxSize;
	/**
	 * Replaced by the constructor argument before it is used.
	 */
	private int		iNumBoxesWidth = 12;
	private int		iNumBoxesHeight;
	/**
	 * Percent of the screen height used as the play width; a 320-pixel-high screen gives 160
	 * pixels before rounding.
	 */
	private int		iWidthPercent = 50;
	private int		iPlayHeight;	
	/**
	 * Piece definitions indexed by iCurrentObject.
	 */
	private TetElements[]	elements;
	/**
	 * Occupancy table: 1 for a wall or settled block, 0 for empty, with one row more and two
	 * columns more than the board.
	 */
	private int[][]	table;
	/**
	 * Gravity timer. It is replaced with a new Timer instead of being rescheduled, because a
	 * cancelled java.util.Timer accepts no new tasks.
	 */
	protected Timer	tetTimer;
	/**
	 * Fast timer that exists only while a drop started by the DOWN key is in progress.
	 */
	protected Timer	dropTimer;
	private Random	rand = new Random( System.currentTimeMillis() );
	/**
	 * Tick period in milliseconds for normal falling: 430 minus 40 per level, so level 1 gives 390
	 * and level 3 gives 310.
	 */
	private int		iLevelSpeed;
	private int		iDropSpeed;
	/**
	 * Period of whichever timer is active; comparing it with iDropSpeed tells whether a drop is in
	 * progress.
	 */
	private int		iCurrentSpeed;
	/**
	 * 1 while dropTimer runs and 0 otherwise, so DOWN never starts a second drop timer.
	 */
	private int		iTimerSem = 0;
	private int		iScore = 0;
	/**
	 * Rows fallen since the piece spawned; reset to 0 when it settles.
	 */
	private int		iRowsFallen = 0;
	/**
	 * Smallest row index holding a settled block; it starts at the bottom wall row and rises by
	 * one per cleared row.
	 */
	private int		iTopLine;
	/**
	 * Set to 1 at game over so that DOWN no longer starts a drop timer.
	 */
	private int		iEndGame = 0;
	private int		iCurrentLevel = 1;
	
	/**
	 * Offscreen image of the whole screen; every draw call targets it, and paint copies it out.
	 */
	Image	mainImage;
	Graphics mainGraphics;

	/**
	 * Sizes the board, builds the walled table and panel, defines the pieces, draws a random first
	 * piece and starts the gravity timer at once. Example: a 240x320 screen, 12 columns and level
	 * 1 give a play width of 160, a box size of 13, a rounded play width of 156, 24 rows, a
	 * 312-pixel play height, a 25x14 table and a 390 ms tick.
	 */
	public TetrisCanvas( int iNumBoxesParam, int iLevelParam ) {
		
		iCurrentLevel = iLevelParam;
		iNumBoxesWidth = iNumBoxesParam;
		iLevelSpeed = 430 - ( iLevelParam * 40 );
		iDropSpeed = 30;
		iCurrentSpeed = iLevelSpeed;
		
		iScreenWidth = getWidth();
		iScreenHeight = getHeight();
		iPlayWidth = iScreenHeight * iWidthPercent / 100;
		
		iBoxSize = iPlayWidth / iNumBoxesWidth;
		iPlayWidth = iBoxSize * iNumBoxesWidth;
		
		// Only whole boxes count as rows; the pixels left below the last whole box are not part of
		// the board.
		iNumBoxesHeight = iScreenHeight / iBoxSize;
		iTopLine = iNumBoxesHeight;
		
		iPlayHeight = iNumBoxesHeight * iBoxSize;
	
		// the board has a filled bottom row and filled side columns acting as walls
		table = new int[iNumBoxesHeight+1][iNumBoxesWidth+2];
		
		// The extra bottom row is all 1s, so bottom-constraint checks find a block under the board
		// floor and the piece settles there.
		for ( int i = 0; i < iNumBoxesWidth+2; i++ )
			table[iNumBoxesHeight][i] = 1;

		// Columns 0 and iNumBoxesWidth + 1 are all 1s, so left and right moves stop at the edges
		// through the same table test used for settled blocks.
		for ( int i = 0; i < iNumBoxesHeight+1; i++ ) {
			table[i][0] = 1;
			table[i][iNumBoxesWidth+1] = 1;
		}

		
		mainImage = Image.createImage( iScreenWidth, iScreenHeight );
		mainGraphics = mainImage.getGraphics();
		
		mainGraphics.setColor( 255, 255, 255 );
		mainGraphics.fillRect( 0, 0, iScreenWidth, iScreenHeight );
		
		mainGraphics.setColor( 0, 255, 0 );
		// Green bars frame the board on the right and along the bottom; cutLine clips to the play
		// width, so row shifts never move them.
		mainGraphics.fillRect( iPlayWidth, 0, 8, iScreenHeight );
		mainGraphics.fillRect( 0, iPlayHeight, iPlayWidth + 9, 8 );
		
		mainGraphics.setColor( 0, 0, 0 );
		
		Font font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL );
		
		mainGraphics.setFont( font );
		
		mainGraphics.drawString( "Classic", iPlayWidth + 10, 10, Graphics.TOP | Graphics.LEFT );
		mainGraphics.drawString( "Tetris", iPlayWidth + 10, 20, Graphics.TOP | Graphics.LEFT );
		mainGraphics.drawString( "Level:", iPlayWidth + 10, 30, Graphics.TOP | Graphics.LEFT );
		// The level number at y = 40 and the score at y = 60 are later cleared with a white
		// rectangle and redrawn at these positions.
		mainGraphics.drawString( Integer.toString( iCurrentLevel ), iPlayWidth + 10, 40, Graphics.TOP | Graphics.LEFT );
		mainGraphics.drawString( "Score:", iPlayWidth + 10, 50, Graphics.TOP | Graphics.LEFT );
	
		// Each definition lists, for each rotation, block cells in a 5x5 grid encoded as row * 5 +
		// column. Constraint lists start with a count that decides how many of the following
		// values are read. Positive constraint values are grid cells; negative ones stand for
		// cells outside the grid, and each Calculate method decodes them in its own way.
		elements = new TetElements[7];
	
		
		int			iRotation;
		
// element number 1.. this is a five block bar...
		
		elements[0] = new TetElements(5, 2);
		// first rotation
		iRotation = 0;
		// Cells 0, 5, 10, 15 and 20 are column 0 of rows 0 to 4: a vertical bar.
		elements[0].SetPosition( iRotation, 0, 0 );
		elements[0].SetPosition( iRotation, 1, 5 );
		elements[0].SetPosition( iRotation, 2, 10 );
		elements[0].SetPosition( iRotation, 3, 15 );
		elements[0].SetPosition( iRotation, 4, 20 );
		
		// CalculateNext reads the single bottom value -1 as row 5 at grid column 0, the cell
		// directly under the bar.
		elements[0].SetBottomConstraintValues( iRotation, 1, -1, 0, 0, 0, 0 );
		// Left values -1 to -5 are rows 0 to 4 in the column left of the grid; right values 1, 6,
		// 11, 16 and 21 are grid column 1 of the same rows.
		elements[0].SetLeftConstraintValues( iRotation, 5, -1, -2, -3, -4, -5 );
		elements[0].SetRightConstraintValues( iRotation, 5, 1, 6, 11, 16, 21);
		// On leaving this rotation the origin shifts by -2 columns and +2 rows, so the horizontal
		// bar lies on row posY + 2 across board columns posX - 2 to posX + 2.
		elements[0].SetRotMove( iRotation, -2, 2 );
		// The count 4 selects -11, -12, 11 and 12. These are row 2, one and two columns left of
		// the grid, and row 2, grid columns 1 and 2. They are the four cells the horizontal bar
		// takes that the vertical bar does not.
		elements[0].SetRotConstraintValues( iRotation, 0, 4, -11, -12, 11, 12, 0 );
		
		iRotation = 1;
		elements[0].SetPosition( iRotation, 0, 0 );
		elements[0].SetPosition( iRotation, 1, 1 );
		elements[0].SetPosition( iRotation, 2, 2 );
		elements[0].SetPosition( iRotation, 3, 3 );
		elements[0].SetPosition( iRotation, 4, 4 );
		
		// Bottom values 5 to 9 are row 1, under all five blocks of the horizontal bar.
		elements[0].SetBottomConstraintValues( iRotation, 5, 5, 6, 7, 8, 9 );
		elements[0].SetLeftConstraintValues( iRotation, 1, -1, 0, 0, 0, 0  );
		elements[0].SetRightConstraintValues( iRotation, 1, -1, 0, 0, 0, 0 );
		elements[0].SetRotMove( iRotation, 2, -2 );
		// After negation, -107 and -112 exceed 100, so CalculateRotate reads them as one and two
		// rows above the origin at grid column 2. This matches the +2, -2 shift back to a vertical
		// bar.
		elements[0].SetRotConstraintValues( iRotation, 0, 4, 7, 12, -107, -112, 0 );
		
// Number 2.. this is an S element...
		
		elements[1] = new TetElements(4, 2);
		// first rotation
		iRotation = 0;
		// Cells 1, 2, 5 and 6: the top pair sits one column right of the bottom pair.
		elements[1].SetPosition( iRotation, 0, 1 );
		elements[1].SetPosition( iRotation, 1, 2 );
		elements[1].SetPosition( iRotation, 2, 5 );
		elements[1].SetPosition( iRotation, 3, 6 );
		
		elements[1].SetBottomConstraintValues( iRotation, 3, 7, 10, 11, 0, 0 );
		elements[1].SetLeftConstraintValues( iRotation, 2, 0, -2, 0, 0, 0 );
		elements[1].SetRightConstraintValues( iRotation, 2, 3, 7, 0, 0, 0);
		// Rotating from here needs cells 0 and 11, the two cells that rotation 1 adds to this
		// shape.
		elements[1].SetRotConstraintValues( iRotation, 0, 2, 0, 11, 0, 0, 0 );
		
		
		iRotation = 1;
		elements[1].SetPosition( iRotation, 0, 0 );
		elements[1].SetPosition( iRotation, 1, 5 );
		elements[1].SetPosition( iRotation, 2, 6 );
		elements[1].SetPosition( iRotation, 3, 11 );
		
		elements[1].SetBottomConstraintValues( iRotation, 2, 10, 16, 0, 0, 0 );
		elements[1].SetLeftConstraintValues( iRotation, 3, -1, -2, 10, 0, 0 );
		elements[1].SetRightConstraintValues( iRotation, 3, 1, 7, 12, 0, 0 );
		elements[1].SetRotConstraintValues( iRotation, 0, 2, 1, 2, 0, 0, 0 );

		

		// Number 3.. this is the O element...
		
		elements[2] = new TetElements(4, 1);
		// first rotation
		iRotation = 0;
		// A square with a single rotation; no rotation constraints or move are set for it here.
		elements[2].SetPosition( iRotation, 0, 0 );
		elements[2].SetPosition( iRotation, 1, 1 );
		elements[2].SetPosition( iRotation, 2, 5 );
		elements[2].SetPosition( iRotation, 3, 6 );

		elements[2].SetBottomConstraintValues( iRotation, 2, 10, 11, 0, 0, 0 );
		elements[2].SetLeftConstraintValues( iRotation, 2, -1, -2, 0, 0, 0 );
		elements[2].SetRightConstraintValues( iRotation, 2, 2, 7, 0, 0, 0);
		
	
	
		
		// now the T element
		iRotation = 0;
		elements[3]= new TetElements( 4, 4 );
		// From rotation 0 (cells 0, 1, 2, 6) the piece turns into rotation 1 (cells 0, 5, 6, 10),
		// so the rotation list below checks the new cells 5 and 10.
		elements[3].SetPosition( iRotation, 0, 0 );
		elements[3].SetPosition( iRotation, 1, 1 );
		elements[3].SetPosition( iRotation, 2, 2 );
		elements[3].SetPosition( iRotation, 3, 6 );
		
		// Bottom values 5, 7 and 11 are the cells under the blocks at columns 0, 2 and 1.
		elements[3].SetBottomConstraintValues( iRotation, 3, 5, 7, 11, 0, 0 );
		elements[3].SetLeftConstraintValues( iRotation, 2, -1, 5, 0, 0, 0 );
		elements[3].SetRightConstraintValues( iRotation, 2, 3, 7, 0, 0, 0);
		elements[3].SetRotConstraintValues( iRotation, 0, 2, 5, 10, 0, 0, 0 );
		
		iRotation = 1;		
		elements[3].SetPosition( iRotation, 0, 0 );
		elements[3].SetPosition( iRotation, 1, 5 );
		elements[3].SetPosition( iRotation, 2, 6 );
		elements[3].SetPosition( iRotation, 3, 10 );
		
		elements[3].SetBottomConstraintValues( iRotation, 2, 11, 15, 0, 0, 0);
		elements[3].SetLeftConstraintValues( iRotation, 3, -1, -2, -3, 0, 0 );
		elements[3].SetRightConstraintValues( iRotation, 3, 1, 7, 11, 0, 0 );
		elements[3].SetRotConstraintValues( iRotation, 0, 2, 1, 7, 0, 0, 0 );
		

		iRotation = 2;		
		elements[3].SetPosition( iRotation, 0, 1 );
		elements[3].SetPosition( iRotation, 1, 5 );
		elements[3].SetPosition( iRotation, 2, 6 );
		elements[3].SetPosition( iRotation, 3, 7 );
		
		elements[3].SetBottomConstraintValues( iRotation, 3, 10, 11, 12, 0, 0 );
		elements[3].SetLeftConstraintValues( iRotation, 2, 0, -2, 0, 0, 0 );
		elements[3].SetRightConstraintValues( iRotation, 2, 2, 8, 0, 0, 0 );
		// Only cell 11 is new in rotation 3, so the count is 1 and the zeros after it are never
		// read.
		elements[3].SetRotConstraintValues( iRotation, 0, 1, 11, 0, 0, 0, 0 );

		iRotation = 3;		
		elements[3].SetPosition( iRotation, 0, 1 );
		elements[3].SetPosition( iRotation, 1, 5 );
		elements[3].SetPosition( iRotation, 2, 6 );
		elements[3].SetPosition( iRotation, 3, 11 );
		
		elements[3].SetBottomConstraintValues( iRotation, 2, 10, 16, 0, 0, 0 );
		elements[3].SetLeftConstraintValues( iRotation, 3, 0, -2, 10, 0, 0 );
		elements[3].SetRightConstraintValues( iRotation, 3, 2, 7, 12, 0, 0 );
		// The last rotation wraps back to rotation 0, whose new cells 0 and 2 are checked here.
		elements[3].SetRotConstraintValues( iRotation, 0, 2, 0, 2, 0, 0, 0 );

	
		iRotation = 0;
		
		elements[4]= new TetElements( 4, 4 );
		// now the L element...
		elements[4].SetPosition( iRotation, 0, 2 );
		elements[4].SetPosition( iRotation, 1, 5 );
		elements[4].SetPosition( iRotation, 2, 6 );
		elements[4].SetPosition( iRotation, 3, 7 );
		
		elements[4].SetBottomConstraintValues( iRotation, 3, 10, 11, 12, 0, 0 );
		elements[4].SetLeftConstraintValues( iRotation, 2, 1, -2, 0, 0, 0 );
		elements[4].SetRightConstraintValues( iRotation, 2, 3, 8, 0, 0, 0);
		// Rotation 1 (cells 0, 5, 10, 11) adds cells 0, 10 and 11, hence the count of 3.
		elements[4].SetRotConstraintValues( iRotation, 0, 3, 0, 10, 11, 0,0 );
		
		iRotation = 1;
		elements[4].SetPosition( iRotation, 0, 0 );
		elements[4].SetPosition( iRotation, 1, 5 );
		elements[4].SetPosition( iRotation, 2, 10 );
		elements[4].SetPosition( iRotation, 3, 11 );
		
		elements[4].SetBottomConstraintValues( iRotation, 2, 15, 16, 0, 0, 0 );
		elements[4].SetLeftConstraintValues( iRotation, 3, -1, -2, -3, 0, 0 );
		elements[4].SetRightConstraintValues( iRotation, 3, 1, 6, 12, 0, 0 );
		elements[4].SetRotConstraintValues( iRotation, 0, 2, 1, 2, 0, 0, 0 );
		
		iRotation = 2;
		elements[4].SetPosition( iRotation, 0, 0 );
		elements[4].SetPosition( iRotation, 1, 1 );
		elements[4].SetPosition( iRotation, 2, 2 );
		elements[4].SetPosition( iRotation, 3, 5 );
		
		elements[4].SetBottomConstraintValues( iRotation, 3, 6, 7, 10, 0, 0 );
		elements[4].SetLeftConstraintValues( iRotation, 2, -1, -2, 0, 0, 0 );
		elements[4].SetRightConstraintValues( iRotation, 2, 3, 6, 0, 0, 0);
		elements[4].SetRotConstraintValues( iRotation, 0, 2, 6, 11, 0, 0, 0 );
	
		iRotation = 3;
		elements[4].SetPosition( iRotation, 0, 0 );
		elements[4].SetPosition( iRotation, 1, 1 );
		elements[4].SetPosition( iRotation, 2, 6 );
		elements[4].SetPosition( iRotation, 3, 11 );
		
		elements[4].SetBottomConstraintValues( iRotation, 2, 5, 16, 0, 0, 0 );
		elements[4].SetLeftConstraintValues( iRotation, 3, -1, 5, 10, 0, 0 );
		elements[4].SetRightConstraintValues( iRotation, 3, 2, 7, 12, 0, 0 );
		// Checks 5, 7 and 2, the cells that rotation 0 (2, 5, 6, 7) has and this rotation does
		// not.
		elements[4].SetRotConstraintValues( iRotation, 0, 3, 5, 7, 2, 0, 0 );
		
		// now the J element
		
		iRotation = 0;
		elements[5]= new TetElements( 4, 4 );
		elements[5].SetPosition( iRotation, 0, 0 );
		elements[5].SetPosition( iRotation, 1, 5 );
		elements[5].SetPosition( iRotation, 2, 6 );
		elements[5].SetPosition( iRotation, 3, 7 );
		
		elements[5].SetBottomConstraintValues( iRotation, 3, 10, 11, 12, 0, 0 );
		elements[5].SetLeftConstraintValues( iRotation, 2, -1, -2, 0, 0, 0 );
		elements[5].SetRightConstraintValues( iRotation, 2, 1, 8, 0, 0, 0);
		elements[5].SetRotConstraintValues( iRotation, 0, 2, 1, 10, 0, 0, 0 );
		
		iRotation = 1;
		elements[5].SetPosition( iRotation, 0, 0 );
		elements[5].SetPosition( iRotation, 1, 1 );
		elements[5].SetPosition( iRotation, 2, 5 );
		elements[5].SetPosition( iRotation, 3, 10 );
		
		// Bottom values need not be in order: 15 lies under the column-0 stack and 6 under cell 1.
		elements[5].SetBottomConstraintValues( iRotation, 2, 15, 6, 0, 0, 0 );
		elements[5].SetLeftConstraintValues( iRotation, 3, -1, -2, -3, 0, 0 );
		elements[5].SetRightConstraintValues( iRotation, 3, 2, 6, 11, 0, 0 );
		elements[5].SetRotConstraintValues( iRotation, 0, 2, 2, 7, 0, 0, 0 );
		
		iRotation = 2;
		elements[5].SetPosition( iRotation, 0, 0 );
		elements[5].SetPosition( iRotation, 1, 1 );
		elements[5].SetPosition( iRotation, 2, 2 );
		elements[5].SetPosition( iRotation, 3, 7 );
		
		elements[5].SetBottomConstraintValues( iRotation, 3, 5, 6, 12, 0, 0 );
		elements[5].SetLeftConstraintValues( iRotation, 2, -1, 6, 0, 0, 0 );
		elements[5].SetRightConstraintValues( iRotation, 2, 3, 8, 0, 0, 0);
		elements[5].SetRotConstraintValues( iRotation, 0, 3, 6, 10, 11, 0, 0 );
	
		iRotation = 3;
		elements[5].SetPosition( iRotation, 0, 1 );
		elements[5].SetPosition( iRotation, 1, 6 );
		elements[5].SetPosition( iRotation, 2, 10 );
		elements[5].SetPosition( iRotation, 3, 11 );
		
		elements[5].SetBottomConstraintValues( iRotation, 2, 15, 16, 0, 0, 0 );
		// Mixes both forms: 0 and 5 are grid cells left of cells 1 and 6, and -3 is row 2 in the
		// column left of the grid.
		elements[5].SetLeftConstraintValues( iRotation, 3, 0, 5, -3, 0, 0 );
		elements[5].SetRightConstraintValues( iRotation, 3, 2, 7, 12, 0, 0 );
		elements[5].SetRotConstraintValues( iRotation, 0, 3, 0, 5, 7, 0, 0 );

		// now the Z element
		elements[6] = new TetElements( 4, 2);
		iRotation = 0;
		// Cells 0, 1, 6 and 7: the bottom pair sits one column right of the top pair.
		elements[6].SetPosition( iRotation, 0, 0 );
		elements[6].SetPosition( iRotation, 1, 1 );
		elements[6].SetPosition( iRotation, 2, 6 );
		elements[6].SetPosition( iRotation, 3, 7 );
		
		elements[6].SetBottomConstraintValues( iRotation, 3, 5, 11, 12, 0, 0 );
		elements[6].SetLeftConstraintValues( iRotation, 2, -1, 5, 0, 0, 0 );
		elements[6].SetRightConstraintValues( iRotation, 2, 2, 8, 0, 0, 0 );
		elements[6].SetRotConstraintValues( iRotation, 0, 2, 5, 10, 0, 0, 0 );
		
		iRotation = 1;
		elements[6].SetPosition( iRotation, 0, 1 );
		elements[6].SetPosition( iRotation, 1, 5 );
		elements[6].SetPosition( iRotation, 2, 6 );
		elements[6].SetPosition( iRotation, 3, 10 );
		
		elements[6].SetBottomConstraintValues( iRotation, 2, 11, 15, 0, 0, 0 );
		elements[6].SetLeftConstraintValues( iRotation, 3, 0, -2, -3, 0, 0 );
		elements[6].SetRightConstraintValues( iRotation, 3, 2, 7, 11, 0, 0 );
		elements[6].SetRotConstraintValues( iRotation, 0, 2, 0, 7, 0, 0, 0 );
		

		
		
		// set the initial values
		iCurrentObject = 1;
		// With 12 columns the grid's column 0 lands at board column 6.
		iCurrentPosX = iNumBoxesWidth / 2;
		iCurrentPosY = 0;
		iCurrentObjectRotation = 0;
	
	
		int iRand = -1;
	
		// Draws again until rand gives a non-negative int, so the remainder below falls in 0 to 6.
		while( iRand < 0 )
			iRand =  rand.nextInt();
			
		iCurrentObject = iRand % 7;

		// The colour 0, 255, 255 only signals "not erase"; drawElement takes the real colour from
		// iCurrentObject.
		drawElement( iCurrentObject, iCurrentObjectRotation, iCurrentPosX, iCurrentPosY, 0, 255, 255, mainGraphics );
	
		tetTimer = new Timer();
	
		// The first tick fires immediately, then every iLevelSpeed ms on the timer's own thread.
		tetTimer.schedule( new TetrisTask( this ), 0, iLevelSpeed );
	
	}
	
	/**
	 * Fills one box per block of the given piece and rotation at board position x, y. Pure white
	 * r, g, b erases. Any other value is ignored, and the colour comes from iCurrentObject, so
	 * callers draw only the current piece. Pixels use the board column without the wall offset.
	 * Example: x = 6, y = 0, cell 11 and box size 13 put the block at (91, 26), iBoxSize - 1
	 * pixels square, which leaves a one-pixel gap.
	 */
	public void drawElement( int element, int elementrot, int x, int y, int r, int g, int b, Graphics gr ) {
	
	
	
		int		ypos;
		int		xpos;
		int		xrect;
		int		yrect;
		int 	value;	
	
		if ( r == 255 && g == 255 && b == 255 )	
			gr.setColor( r, g, b );
		else {
			if ( iCurrentObject == 0 )
				gr.setColor( 0, 0, 0 );
			else if ( iCurrentObject == 1 )
				gr.setColor( 255, 0, 255 );
			else if ( iCurrentObject == 2 )
				gr.setColor( 0, 0, 255 );
			else if ( iCurrentObject == 3 )
				gr.setColor( 0, 255, 255 );
			else if ( iCurrentObject == 4 )				
				gr.setColor( 0, 166, 88 );
			else if ( iCurrentObject == 5 )
				gr.setColor( 166, 88, 255 );
			else if ( iCurrentObject == 6 )
				gr.setColor( 166, 88, 88 );
			}
	
		TetElements Tet = elements[ element ];

		int iNumBlocs =	Tet.iNumBlocs;
	
		// block positions are encoded as row * 5 + column
		for ( int i = 0; i < iNumBlocs; i++ ) {
			value = Tet.GetPosition( elementrot, i);
			xrect = value % 5;
			yrect = value / 5;
	
			xpos = x * iBoxSize + xrect * iBoxSize;
			ypos = y * iBoxSize + yrect * iBoxSize;
	
			gr.fillRect( xpos, ypos, iBoxSize - 1, iBoxSize - 1 );
			}
	
		}
	
	/**
	 * Removes drawn row iLine - 1 by redrawing a copy of the screen one box lower. The clip limits
	 * this to the play width and rows 0 to iLine - 1, so the panel and rows from iLine down stay
	 * unchanged, and the white fill clears row 0, which has nothing above it. CalculateNext passes
	 * the full row plus one, which mirrors what MoveTable does on the table.
	 */
	public void cutLine( int iLine ) {
	
		// A copy is needed because mainImage is both the source and the destination of the shift.
		Image imagetemp = Image.createImage( iScreenWidth, iScreenHeight );
		Graphics gtemp = imagetemp.getGraphics();
	
		gtemp.drawImage( mainImage, 0, 0, Graphics.TOP | Graphics.LEFT );
	
		mainGraphics.setClip( 0, 0, iPlayWidth, iLine * iBoxSize );
	
		mainGraphics.setColor( 255, 255, 255 );
	
		mainGraphics.fillRect( 0, 0, iScreenWidth, iBoxSize );
	
		mainGraphics.drawImage( imagetemp, 0, iBoxSize, Graphics.TOP | Graphics.LEFT );
	
		// Restores the full-screen clip that later drawing into mainGraphics relies on.
		mainGraphics.setClip( 0, 0, iScreenWidth, iScreenHeight );
	}
	
	
	/**
	 * Shifts the settled rows 0..iLine-1 down by one, overwriting row iLine. The loop goes
	 * bottom-up so that each source row is read before it is overwritten. Only interior columns
	 * move, so the walls stay intact. Row 0 has nothing above it and is emptied.
	 */
	public int MoveTable( int iLine ) {
	
		for ( int i = iLine-1  ; i > -1; i-- ) {
			for ( int j = 1; j < iNumBoxesWidth+1; j++ ) 
				table[i+1][j] = table[i][j];
			}
	
		for ( int j = 1; j < iNumBoxesWidth+1; j++ )
			table[0][j] = 0;
	
		return 0;
	}
	
	/**
	 * Scans rows upward from iBottomLine and returns how far above it the lowest full row is, or
	 * -1. A row's result is acted on only at the start of the next pass, so of n rows scanned only
	 * the first n - 1 can be reported; the window of 6 used by CalculateNext therefore covers five
	 * rows. It also returns -1 once the scan would pass row 0. Example: called with (19, 6) and
	 * row 19 full, it returns 0.
	 */
	public int checkFullLine( int iBottomLine, int iNumLinesToCheck ) {
	
		int		iEmpty = 0;
		int		iInd = 0;
	
	
		for ( int i = 0; i < iNumLinesToCheck; i++ ) {
			// iInd is 1 once any row has been scanned, so this triggers only after a row with no
			// empty interior cell.
			if ( iInd == 1 && iEmpty == 0 )
				return i-1;
	
			iEmpty = 0;
	
			// Columns 1 to iNumBoxesWidth leave out the walls, which are always 1.
			for ( int j = 1; j < iNumBoxesWidth+1; j++ ) {
				iInd = 1;
			
				if ( iBottomLine-i < 0 )
					return -1;
			
				if ( table[iBottomLine-i][j] == 0 ) {
					iEmpty = 1;
					}				
				}
			}
	
		return -1;
	}
	
	/**
	 * One gravity step, called from the timer thread. It moves the piece down if the cells below
	 * are free. Otherwise it settles the piece, clears full rows, updates the score and level, and
	 * spawns the next piece. Key presses wait until it is done.
	 */
	public synchronized int CalculateNext() {
	
	
		int iGo = 1;
		int iNumConstraints;
		int ypos, xpos, xrect, yrect;
		int	x, y;
		
		TetElements Tet = elements[ iCurrentObject ];
		int	iValue;
		
		// Value 0 of each constraint list is the count of values that follow it.
		iNumConstraints = Tet.GetBottomConstraintValue( iCurrentObjectRotation, 0 );

		
		// If the current piece already overlaps settled blocks, which happens at spawn, the game
		// ends: the level timer and any drop timer are cancelled, and the piece is left as it is.
		for ( int j = 0; j < Tet.iNumBlocs; j++ )	{
			int value = Tet.GetPosition( iCurrentObjectRotation, j);
			xrect = value % 5;
			yrect = value / 5;
	
			xpos = iCurrentPosX + 1 + xrect;
			ypos = iCurrentPosY + yrect;
	
			if ( table[ypos][xpos] == 1 ) {
				mainGraphics.setColor( 0, 0, 0 );
				mainGraphics.drawString("Game Over", 10, 50, Graphics.TOP | Graphics.LEFT );
				iEndGame = 1;
				// Cancelling from inside the task stops later ticks; a drop timer exists only
				// while iTimerSem is positive.
				tetTimer.cancel();
				if ( iTimerSem > 0 )
					dropTimer.cancel();
				return 1;
				}
			}
		
	
		// A negative value -k is grid row 5 at column k - 1, just under a five-tall piece;
		// positive values are grid cells below the piece. Example: for the vertical bar at (6, 0),
		// -1 tests table[5][7]. Every constraint is tested, and any single 1 blocks the move.
		for ( int i = 0; i < iNumConstraints; i++ ) {
	
			iValue = Tet.GetBottomConstraintValue( iCurrentObjectRotation, i+1 );
	
			if ( iValue < 0 ) {
				if ( table[iCurrentPosY + 5][iCurrentPosX - iValue] == 1 )
					iGo = 0;
				}
			else {
				x = iValue % 5;
				y = iValue / 5;
				if ( table[iCurrentPosY + y][iCurrentPosX+1+x] == 1 ) 
					iGo = 0;
				}
			}
	
	
		if ( iGo == 1 ) {
			// Erases, steps down one row and redraws.
			drawElement( iCurrentObject, iCurrentObjectRotation, iCurrentPosX, iCurrentPosY, 255, 255, 255, mainGraphics );
			iCurrentPosY++;
			iRowsFallen++;
			drawElement( iCurrentObject, iCurrentObjectRotation, iCurrentPosX, iCurrentPosY, 0, 255, 255, mainGraphics );
			}
	
		// The piece lands: its blocks become 1s in the table.
		if ( iGo == 0 ) {
			iRowsFallen = 0;
			ypos = 0;
			for ( int j = 0; j < Tet.iNumBlocs; j++ )	{
				int value = Tet.GetPosition( iCurrentObjectRotation, j);
				xrect = value % 5;
				yrect = value / 5;
		
				xpos = iCurrentPosX + 1 + xrect;
				// Every piece lists its cells in ascending order, so after this loop ypos is the
				// piece's lowest row, where the full-row search starts.
				ypos = iCurrentPosY + yrect;
		
				table[ypos][xpos] = 1;
				
				if ( ypos < iTopLine )
					iTopLine = ypos;
				}
	
			int iEnd = 6;
			int	iRes;
			int iLineScore = 0;
			
			// Each full row found is cut from the image and from the table. The rows above drop
			// into its place, so the search repeats at that row with the window shrunk by the rows
			// passed. Example: with ypos 19 and rows 19 and 18 full, both searches return 0, the
			// window goes 6, 5, 4 and two rows are scored. The misses that follow move ypos up one
			// row at a time until the window is empty.
			while ( iEnd > 0 ) {
				iRes = checkFullLine( ypos, iEnd );
		       	if ( iRes > -1 ) {
					ypos = ypos - iRes;
	            	cutLine( ypos+1 );
					MoveTable( ypos);
					iEnd = iEnd - 1 - iRes;
					iLineScore++;
					iTopLine++;
					}
	       	    else {
					ypos--;
					iEnd--;
					}
	            }
	    
	       	// Example: 2 rows give 100 points and 4 rows give 800; a landing that clears nothing
	       	// gives 4.
	       	if ( iLineScore < 3 )
			    iScore += iLineScore * 50;
			else
				iScore += iLineScore * 200;
	
			if ( iLineScore == 0 )
				iScore += 4;

	     	// The level rises once the score passes 1000 times the level. The period drops by 40
	     	// only while it is above 100, so starting from 390 it ends at 70 and stays there.
	     	if ( iScore > 1000 * iCurrentLevel ) {
	     		if ( iLevelSpeed > 100 )
	     			iLevelSpeed -= 40;
	     		// A level tick restarts its timer at the new speed; a drop's landing does so below.
	     		if ( iCurrentSpeed != iDropSpeed ) {
	     			iCurrentSpeed = iLevelSpeed;
	     			tetTimer.cancel();
	     			tetTimer = new Timer();
	     			// The replacement timer waits one full period before its first tick.
	     			tetTimer.schedule( new TetrisTask( this ), iCurrentSpeed, iCurrentSpeed );
	     			}
	     		iCurrentLevel++;
		   		// The white rectangle clears the old level number before the new one is drawn.
		   		mainGraphics.setColor( 255, 255, 255 );
		   		mainGraphics.fillRect( iPlayWidth + 10, 40, 50, 10 );
	     		mainGraphics.setColor( 0, 0, 0 );
		   		mainGraphics.drawString( Integer.toString( iCurrentLevel ), iPlayWidth + 10, 40, Graphics.TOP | Graphics.LEFT );
	     		}

	     	int iRand = -1;

	     	// The same non-negative draw as in the constructor.
	     	while( iRand < 0 )
	     			iRand =  rand.nextInt();
	     	
	        iCurrentObject = iRand % 7;
	
	        if ( iCurrentObject < 0 )
	        	iCurrentObject = 1;
	
	        iCurrentObjectRotation = 0;
	
	        // New pieces spawn at iNumBoxesWidth / 2, as in the constructor.
	        iCurrentPosX = iNumBoxesWidth / 2;
	        iCurrentPosY = 0;
	
	
	    	// If the new piece overlaps settled blocks, the overlap test at the start of the next
	    	// call ends the game.
	    	drawElement( iCurrentObject, iCurrentObjectRotation, iCurrentPosX, iCurrentPosY, 0, 255, 255, mainGraphics );
		   
	    	mainGraphics.setColor( 255, 255, 255 );
	        mainGraphics.fillRect( iPlayWidth + 10, 60, 50, 10 );
			mainGraphics.setColor( 0, 0, 0 );
	        mainGraphics.drawString( Integer.toString( iScore ), iPlayWidth + 10, 60, Graphics.TOP | Graphics.LEFT );
	
	        // A drop ends when its piece lands. The drop timer is cancelled and a new gravity
	        // timer starts at once at the level speed. iTimerSem returns to 0 so that DOWN can
	        // start another drop.
	        if ( iCurrentSpeed == iDropSpeed ) {
	        	iCurrentSpeed = iLevelSpeed;
    		    dropTimer.cancel();     
    		    tetTimer = new Timer();
    	    	tetTimer.schedule( new TetrisTask( this ), 0, iCurrentSpeed );	
    	    	iTimerSem = 0;
    	       }
	
	    	return 1;
	    	}
	
		return 1;
	
	}

	/**
	 * Moves the piece one column left unless any left-constraint cell is 1, and always returns 1.
	 * A negative value -k is row k - 1 in the column just left of the grid, which is table column
	 * iCurrentPosX; positive values are grid cells. Example: the T in rotation 0 at (6, 3) tests
	 * table[3][6] for -1 and table[4][7] for 5.
	 */
	public int CalculateLeft() {
	
	
		int iGo = 1;
		int iNumConstraints;
	
		TetElements Tet = elements[iCurrentObject];
		int	iValue;
		
		iNumConstraints = Tet.GetLeftConstraintValue( iCurrentObjectRotation, 0 );
	
		for ( int i = 0; i < iNumConstraints; i++ ) {
	
			iValue = Tet.GetLeftConstraintValue( iCurrentObjectRotation, i+1 );
	
			if ( iValue < 0 ) {
				if ( table[iCurrentPosY - iValue - 1][iCurrentPosX] == 1 ) {
					iGo = 0;
					break;
					}
				}
			else {
				int x = iValue % 5;
				int y = iValue / 5;
	
				if ( table[iCurrentPosY + y][iCurrentPosX+1+x] == 1 ) {
					iGo = 0;
					break;
					}
				}
			}
	
	
		if ( iGo == 1 ) {
			drawElement( iCurrentObject, iCurrentObjectRotation, iCurrentPosX, iCurrentPosY, 255, 255, 255, mainGraphics );
			iCurrentPosX--;
			drawElement( iCurrentObject, iCurrentObjectRotation, iCurrentPosX, iCurrentPosY, 0, 255, 255, mainGraphics );
			}
	
	
		return 1;
	
	}

	/**
	 * Mirrors CalculateLeft. A negative value -k is row k - 1 at grid column 5, which is table
	 * column iCurrentPosX + 6. Example: for the horizontal bar at (6, 3), -1 tests table[3][12],
	 * the cell just right of its fifth block.
	 */
	public int CalculateRight() {
	
	
		int iGo = 1;
		int iNumConstraints;
	
		TetElements Tet = elements[iCurrentObject];
		int	iValue;
	
		iNumConstraints = Tet.GetRightConstraintValue( iCurrentObjectRotation, 0 );
	
		for ( int i = 0; i < iNumConstraints; i++ ) {
	
			iValue = Tet.GetRightConstraintValue( iCurrentObjectRotation, i+1 );
	
			if ( iValue < 0 ) {
				if ( table[iCurrentPosY - iValue - 1][iCurrentPosX + 6] == 1 ) {
					iGo = 0;
					break;
					}
				}
			else {
				int x = iValue % 5;
				int y = iValue / 5;
	
				if ( table[iCurrentPosY + y][iCurrentPosX+1+x] == 1 ) {
					iGo = 0;
					break;
					}
				}
			}
	
		if ( iGo == 1 ) {
			drawElement( iCurrentObject, iCurrentObjectRotation, iCurrentPosX, iCurrentPosY, 255, 255, 255, mainGraphics );
			iCurrentPosX++;
			drawElement( iCurrentObject, iCurrentObjectRotation, iCurrentPosX, iCurrentPosY, 0, 255, 255, mainGraphics );
			}
	
		return 1;
	
	}

	/**
	 * Returns 1 when the cells needed by the next rotation are free and 0 otherwise; it returns 1
	 * without testing when iNoRotConstraints is 1. Negative values are negated first. Above 100,
	 * 100 is subtracted and the cell lies y rows above and x columns right of the origin;
	 * otherwise it lies y rows down and x columns left of grid column 0. Example: -112 at origin
	 * (6, 10) tests table[8][9].
	 */
	public int CalculateRotate() {
		
		int iGo = 1;
		int iNumConstraints;
		
		TetElements Tet = elements[iCurrentObject];
		
		if ( Tet.iNoRotConstraints == 1 )
			return iGo;

			
		iNumConstraints = Tet.GetRotConstraintValue( iCurrentObjectRotation, 0 );
	
		for ( int i = 0; i < iNumConstraints; i++ ) {
	
			int iValue = Tet.GetRotConstraintValue( iCurrentObjectRotation, i+1 );
	
			if ( iValue < 0 ) {
				int iYChanges = 0;  
				iValue = 0 - iValue;
				
				if ( iValue > 100 ) {
					iYChanges = 1;
					iValue -= 100;
				}
			   
				int x = iValue % 5;
				int y = iValue / 5;
	
				int ypos, xpos;
				
				if ( iYChanges == 0 ) {
					ypos = iCurrentPosY + y;
					xpos = iCurrentPosX + 1 - x;
				}
				else {
					ypos = iCurrentPosY - y;
					xpos = iCurrentPosX + 1 + x;
				}
				
				if ( table[ypos][xpos] == 1) {
					iGo = 0;
					break;
				}
			}
			else {
				int x = iValue % 5;
				int y = iValue / 5;
	
				if ( table[iCurrentPosY + y][iCurrentPosX+1+x] == 1 ) {
					iGo = 0;
					break;
					}
				}
			}
	
		return iGo;
		}
	
	/**
	 * Advances to the next rotation, wrapping to 0, and shifts the origin by the rotMove of the
	 * rotation being left; an x move of -10 means no shift. It does nothing if CalculateRotate
	 * refuses or the piece has one rotation.
	 */
	public void Rotate() {
		
		int 	iCanRotate = CalculateRotate();
		int 	iMoveX;
		int 	iMoveY;
		
		if ( iCanRotate == 0 )
			return;
		
		TetElements Tet = elements[iCurrentObject];
		
		//*** get the number of rotations that this object has..
		
		int		iNumRotations = Tet.iNumRotations;
	
		iMoveX = Tet.rotMove[iCurrentObjectRotation][0];
		iMoveY = Tet.rotMove[iCurrentObjectRotation][1];

		if ( iMoveX == -10 ) {
			iMoveX = 0;
			iMoveY = 0;
		}
	
		
		if ( iNumRotations > 1 ) {
			drawElement( iCurrentObject, iCurrentObjectRotation, iCurrentPosX, iCurrentPosY, 255, 255, 255, mainGraphics );
			iCurrentObjectRotation++;
			if ( iCurrentObjectRotation > iNumRotations - 1 )
				iCurrentObjectRotation = 0;
			
			iCurrentPosX = iCurrentPosX + iMoveX;
			iCurrentPosY = iCurrentPosY + iMoveY;
	
	
			drawElement( iCurrentObject, iCurrentObjectRotation, iCurrentPosX, iCurrentPosY, 0, 255, 255, mainGraphics );
			}
	
		}
	
	/**
	 * Game state is drawn only into mainImage, so one copy repaints everything.
	 */
	public void paint( Graphics g ) {
	
	
		g.drawImage( mainImage, 0, 0, Graphics.TOP | Graphics.LEFT );
	
	
		}
	
	
	/**
	 * Synchronized like CalculateNext, so a key's move and a timer tick never interleave on the
	 * table or the piece fields.
	 */
	public synchronized void keyPressed( int keyCode ) {
	
		int		gameAction = getGameAction( keyCode );
		
		switch( gameAction ) {

			case LEFT:
				{
	
				CalculateLeft();
				break;
				}
	
			case RIGHT:
				{
	
				CalculateRight();
				break;
				}
				
			case UP:
				{
				       
			    Rotate();
			    break;
		        }
			case DOWN:
				{
	
				// Starts a drop: the gravity timer is cancelled and a 30 ms drop timer fires at
				// once. iTimerSem stops repeated presses from adding timers, and CalculateNext
				// undoes all of this when the piece lands.
				iCurrentSpeed = iDropSpeed;
				
				if ( iTimerSem == 0 && iEndGame == 0 ) {
					tetTimer.cancel();		
					dropTimer = new Timer();	
					dropTimer.schedule( new TetrisTask( this ), 0, iDropSpeed );
					iTimerSem++;
					}
				
				break;
				}
			default:
				{
				
				break;
				}
			}
	}

	// advances the falling piece one step and repaints on every timer tick
	static class TetrisTask extends TimerTask {
		/**
		 * The canvas whose game step this task runs.
		 */
		private final TetrisCanvas canvas;
		
		public TetrisTask( TetrisCanvas canvas ) {
			this.canvas = canvas;
		}

		/**
		 * CalculateNext draws into the offscreen image; repaint asks the platform to call paint
		 * later so the result is shown.
		 */
		public void run() {
			canvas.CalculateNext();
			canvas.repaint();
		}
	}
}
