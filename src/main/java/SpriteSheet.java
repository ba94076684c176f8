import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of cells, each showing one frame cut from a single image.
 */
public class SpriteSheet
  {

    /** Additive x offset, only applied when painting */
    int offsetX;
    /** Additive y offset, only applied when painting */
    int offsetY;

    /** Width of a frame */
    int cellWidth;
    /** Height of a frame */
    int cellHeight;

    /** Number of frames horizontally in the image */
    int columns;
    /** Number of frames vertically in the image */
    int rows;

    /** Height of the whole grid in pixels */
    int stripHeight;

    /** Width of the whole grid in pixels */
    int stripWidth;
    boolean visible = true;
    /** Indexed flag */
    boolean indexed = false;
    /** Palette used for indexed cells */
    int[] palette = null;

    int depth = 3;

    int frame = 0;

    /** Image data for a sprite sheet */
    public Image image;

    /** Number of cells horizontally in the grid */
    int framesPerRow;
    /** Number of cells vertically in the grid */
    int rowCount;

    /** The frame ID at each position in the grid */
    byte[] cells;

    /** Cached clip bounds */
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;

    /** Frame x co-ordinates in the image */
    int[] cellX;
    /** Frame y co-ordinates in the image */
    int[] cellY;

    /**
     * Sets up the grid and the frame positions; used by the constructor.
     */
    public void init( int framesPerRow, int rowCount, Image image, int w, int h, byte[] grid )
      {
        this.image = image;

        cellWidth = w;
        cellHeight = h;

        // Frames are taken row by row from the image; any partial frame at the right or bottom
        // edge is dropped by the integer division.
        columns = image.getWidth() / cellWidth;

        rows = image.getHeight() / cellHeight;

        int cellCount = columns * rows;
        cellX = new int[ cellCount ];
        cellY = new int[ cellCount ];

        for( int i = 0; i < cellCount; i++ )
          {
            // Frame i sits at column i % columns and row i / columns; with 4 columns, frame 6 is
            // at column 2, row 1.
            int y = i / columns;
            int x = i - y * columns;

            cellX[ i ] = x * cellWidth;
            cellY[ i ] = y * cellHeight;
          }

        this.framesPerRow = framesPerRow;
        this.rowCount = rowCount;

        if( grid == null )
          {
            // A fresh array is all zeros, and a zero cell draws nothing, so a null grid paints as
            // empty.
            grid = new byte[rowCount * this.framesPerRow ];
          }

        cells = grid;

        stripHeight = cellHeight * rowCount;
        stripWidth = cellWidth * framesPerRow;
      }

    /**
     * Returns the grid width in pixels.
     */
    public int getWidth()
      {
        return cellWidth * framesPerRow;
      }

    /**
     * Returns the grid height in pixels.
     */
    public int getHeight()
      {
        return cellHeight * rowCount;
      }

    /**
     * Draw the grid at the top left, using the current graphics clip.
     * @param g the graphics object to draw to
     */
    public void paint( Graphics g )
      {
        paintAt( g, 0, 0 );
      }

    void drawCells( Graphics g, int x, int y, int topLeft_x, int topLeft_y, int frameCount_x, int frameCount_y )
      {
        // k walks the grid row by row; after each row it skips the columns outside the visible
        // range.
        int k = topLeft_x + topLeft_y * framesPerRow;
        int chosenOffset;
        int _x;
        int _y;
        for( int i = topLeft_y; i < topLeft_y + frameCount_y; i++, y += cellHeight )
          {
            _x = x;
            _y = y;
            // The row's top and bottom are clamped into the saved clip so that setClip never
            // reaches past the caller's clip.
            if( _y < clipTop)
              {
                _y = clipTop;
              }
            else if( _y > clipBottom )
              {
                _y = clipBottom;
              }

            int entityHeight = y + cellHeight;
            if(entityHeight < clipTop)
              {
                entityHeight = clipTop;
              }
            else if( entityHeight > clipBottom )
              {
                entityHeight = clipBottom;
              }

            entityHeight -= _y;

            for( int j = topLeft_x ; j < topLeft_x + frameCount_x; j++, _x += cellWidth )
              {
                if(indexed)
                  {
                    // Indexed cells with a negative ID look up their frame through the palette.
                    // Other cells store the frame number plus one, so 0 means an empty cell.
                    chosenOffset = cells[k] < 0 ? palette[-cells[k]] - 1 : cells[k] - 1;
                  }
                else
                  {
                    // Masking reads the byte as 0 to 255, so up to 255 frames can be addressed.
                    chosenOffset = (cells[k] & 0xFF) - 1;
                  }

                if(chosenOffset != -1)
                  {
                    int left = _x;
                    if(left < clipLeft)
                      {
                        left = clipLeft;
                      }
                    else if( left > clipRight )
                      {
                        left = clipRight;
                      }

                    int entityWidth = _x + cellWidth;
                    if(entityWidth < clipLeft)
                      {
                        entityWidth = clipLeft;
                      }
                    else if( entityWidth > clipRight )
                      {
                        entityWidth = clipRight;
                      }

                    g.setClip( left, _y , entityWidth - left, entityHeight );
                    // The whole image is drawn, offset so that the chosen frame lands at the cell,
                    // and the clip limits the drawing to that one cell.
                    g.drawImage( image, _x - cellX[ chosenOffset ], y - cellY[ chosenOffset ], g.LEFT | g.TOP );
                  }
                k++;
              }
            k += framesPerRow - frameCount_x;
          }
      }

    /**
     * Draws the cells that fall inside the current clip.
     * @param g graphics object to draw to
     * @param x x co-ordinate of the grid's top left corner (before offsetX)
     * @param y y co-ordinate of the grid's top left corner (before offsetY)
     */
    public void paintAt( Graphics g, int x, int y )
      {
        // The caller's clip is saved before drawCells changes it for each cell, and it is put back
        // at the end.
        clipLeft = g.getClipX();
        clipTop = g.getClipY();
        clipRight = clipLeft + g.getClipWidth();
        clipBottom = clipTop + g.getClipHeight();

        x += offsetX;
        y += offsetY;

        int leftFrame_x = 0;
        int frameStart_y = 0;

        // Whole cells lying left of or above the clip are skipped; a negative delta, when the grid
        // starts inside the clip, leaves the start unchanged.
        int delta =  ( clipLeft -x ) / cellWidth;
        if( delta > 0 )
          {
            x += delta * cellWidth ;
            leftFrame_x  += delta;
          }
        delta =  ( clipTop -y ) / cellHeight;
        if( ( delta > 0 ) )
          {
            y += delta * cellHeight ;
            frameStart_y  += delta;
          }

        // Counts are capped by the grid size; the extra +1 covers a cell only partly inside the
        // clip.
        int frameCount_x = Math.min( framesPerRow - leftFrame_x, ( ( clipRight - x ) / cellWidth + 1 ) );
        int frameCount_y = Math.min( rowCount - frameStart_y, ( ( clipBottom - y ) / cellHeight + 1 ) );

        drawCells( g, x, y, leftFrame_x, frameStart_y, frameCount_x, frameCount_y );
        g.setClip( clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop );
      }

    /**
     * @param numOfFramesHorizontally Number of cells in horizontal dimension
     * @param numOfFramesVertically Number of cells in vertical dimension
     * @param iMap Image containing all of the frame data
     * @param cellWidth Width of a single frame
     * @param cellHeight Height of a single frame
     * @param grid frame ID of each cell, or null for an empty grid
     */
    public SpriteSheet( int numOfFramesHorizontally, int numOfFramesVertically, Image iMap, int cellWidth, int cellHeight, byte[] grid )
      {
        init( numOfFramesHorizontally, numOfFramesVertically, iMap, cellWidth, cellHeight, grid );
      }

  }
