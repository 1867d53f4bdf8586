/*
 * Stores the shape data of one piece for each of its rotations: block positions, bottom, left and
 * right constraint rows, a displacement applied on rotation, and rotation constraint arrays of
 * variable length. After construction, callers fill these tables through the setters and read them
 * through the getters, with the rotation index choosing the row. The arrays are public fields, so
 * other code can reach them directly. Rotation constraints for a rotation must first be set with
 * start 0, because only that call allocates the rotation's array.
 */
package weltetix;

public class TetElements
{
  public int iNumBlocs;
  public int iNumRotations;
  /**
   * Starts at 1 and is set to 0 by any call to SetRotConstraintValues; no code here sets it back
   * to 1.
   */
  public int iNoRotConstraints = 1;
  public int[][] blockPositions;
  /**
   * Each row has six slots: the Set*Values methods put nElem at index 0 and elem1 to elem5 at
   * indices 1 to 5, and the left and right tables share this layout.
   */
  public int[][] bottomConstraints;
  public int[][] leftConstraints;
  public int[][] rightConstraints;
  public int[][] rotMove;
  public int[][] rotConstraints;

  public TetElements( int numBlocs, int numRotations )
  {
    iNumBlocs = numBlocs;
    iNumRotations = numRotations;
     // Create the arrays required by the tetris element
     blockPositions   = new int[numRotations][numBlocs];
    bottomConstraints = new int[numRotations][6];
    leftConstraints   = new int[numRotations][6];
    rightConstraints  = new int[numRotations][6];
    rotMove = new int[numRotations][2];
    // Only the outer array is created here, so each row stays null until SetRotConstraintValues is
    // called with start 0, and reading it before then throws NullPointerException.
    rotConstraints = new int[numRotations][];

    // setup the arrays
    for ( int k=0; k < numRotations; k++ ) {
      // Both components of every rotation's displacement are -10 until SetRotMove overwrites them.
      rotMove[k][0] = -10;
      rotMove[k][1] = -10;
    }
  }

  public void SetPosition( int rotation, int block, int value )
  {
    // rotation must be below iNumRotations and block below iNumBlocs, or an
    // ArrayIndexOutOfBoundsException is thrown.
    blockPositions[rotation][block] = value;
  }

  public int GetPosition( int rotation, int block )
  {
    return blockPositions[rotation][block];
  }

  public void SetBottomConstraintValues( int rotation, int nElem, int elem1, int elem2, int elem3,
                                          int elem4, int elem5)
  {
    bottomConstraints[rotation][0] = nElem;
    bottomConstraints[rotation][1] = elem1;
    bottomConstraints[rotation][2] = elem2;
    bottomConstraints[rotation][3] = elem3;
    bottomConstraints[rotation][4] = elem4;
    bottomConstraints[rotation][5] = elem5;
  }

  public void SetBottomConstraintValue( int rotation, int index, int value)
  {
    bottomConstraints[rotation][index] = value;
  }

  public int GetBottomConstraintValue( int rotation, int index )
  {
    return bottomConstraints[rotation][index];
  }

  public void SetLeftConstraintValue( int rotation, int index, int value)
  {
    leftConstraints[rotation][index] = value;
  }

  public void SetLeftConstraintValues( int rotation, int nElem, int elem1, int elem2, int elem3,
                                          int elem4, int elem5)
  {
    leftConstraints[rotation][0] = nElem;
    leftConstraints[rotation][1] = elem1;
    leftConstraints[rotation][2] = elem2;
    leftConstraints[rotation][3] = elem3;
    leftConstraints[rotation][4] = elem4;
    leftConstraints[rotation][5] = elem5;
  }

  public int GetLeftConstraintValue( int rotation, int index )
  {
    return leftConstraints[rotation][index];
  }

  public void SetRightConstraintValue( int rotation, int index, int value)
  {
    rightConstraints[rotation][index] = value;
  }

  public void SetRightConstraintValues( int rotation, int nElem, int elem1, int elem2, int elem3,
                                          int elem4, int elem5)
  {
    rightConstraints[rotation][0] = nElem;
    rightConstraints[rotation][1] = elem1;
    rightConstraints[rotation][2] = elem2;
    rightConstraints[rotation][3] = elem3;
    rightConstraints[rotation][4] = elem4;
    rightConstraints[rotation][5] = elem5;
  }

  public int GetRightConstraintValue( int rotation, int index )
  {
    return rightConstraints[rotation][index];
  }

  public void SetRotMove( int rotation, int x, int y )
  {
    // store the displacement required during rotation
    rotMove[rotation][0] = x;
    rotMove[rotation][1] = y;
  }

  public void SetRotConstraintValues( int rotation, int start, int value0, int value1, int value2,
                          int value3, int value4, int value5 )
  {
    // flag that at least one rotation has constraints
    iNoRotConstraints = 0;
    // Create a new array if we are at the beginning
    if (start == 0){
       // The length is iSize*5+3, with value0 setting iSize: for value0 = 7, iSize = 12/5 = 2 and
       // the length is 13, so later calls with start up to 7 stay in range.
       int iSize = (value0 + 5)/ 5;
       rotConstraints[rotation] = new int[iSize*5+3];
    }
     // Set the constraint values
     rotConstraints[rotation][start] = value0;
     rotConstraints[rotation][start+1] = value1;
     rotConstraints[rotation][start+2] = value2;
     rotConstraints[rotation][start+3] = value3;
     rotConstraints[rotation][start+4] = value4;
     rotConstraints[rotation][start+5] = value5;
  }

  public int GetRotConstraintValue( int rotation, int index )
  {
      return rotConstraints[rotation][index];
  }
}
