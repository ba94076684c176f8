import javax.microedition.lcdui.Image;

public class Piece
  {
    public String label = "";
    public String title = "";
    public int turnsLeft = 0;
    public int kind;
    public UnitType territory;
    public int cost;
    public int gold;
    public int[] goods = null;
    public int unitType = -1;
    boolean hit = false;
    public String enemyName;    
    public Image icon = null;
    public boolean isTask = false;
    public Piece next = null;

    public Piece( String label, String title, int turnsLeft, int kind, UnitType territory, int cost, int gold,  int[] goods, int unitType, String enemyName, Image icon, boolean isTask, Piece next )
      {
        this.label = label;
        this.title = title;
        this.turnsLeft = turnsLeft;        
        this.kind = kind;
        this.territory = territory;
        this.cost = cost;        
        this.gold = gold;
        
        this.unitType = unitType;
        this.enemyName = enemyName;        
        this.goods = goods;
        this.icon = icon;
        this.isTask = isTask;        
        this.next = next;
      }

    /**
     * Checks this piece against the current army (or the cursor when there is none).
     * Returns true once the piece is resolved.
     */
    public boolean check( GameCanvas g, HighScoreMidlet m )
      {
        // Verbs 0 and 3 to 6 resolve only when the army's path head, or the cursor when no army is
        // selected, sits exactly on the unit's position.
        if( kind == 0 || kind == 3 || kind == 4 || kind == 5 || kind == 6 )
          {
            if( g.selectedUnit == null )
              {
                if( g.mapCursor[0] == territory.position[0] && g.mapCursor[1] == territory.position[1] )
                  {
                    return true;
                  }

                return false;
              }

            if( g.selectedUnit.position[0] == territory.position[0] && g.selectedUnit.position[1] == territory.position[1] )
              {
                return true;
              }
          }
        else if( kind == 1 )
          {
            // the roll is taken every time, whether or not the army is in range
            int roll = HighScoreMidlet.nextRandom( 10 );
            // The army must be within 3 cells on both axes but not on the unit itself, and the
            // roll of 0 to 9 must be 6 or more, which happens four times in ten.
            if(
                g.selectedUnit != null
                &&
                Math.abs( g.selectedUnit.position[ 0 ] - territory.position[ 0 ] ) <= 3
                &&
                Math.abs( g.selectedUnit.position[ 1 ] - territory.position[ 1 ] ) <= 3
                &&
                ( ( g.selectedUnit.position[ 0 ]!= territory.position[ 0 ] )
                  ||
                  ( g.selectedUnit.position[ 1 ]!= territory.position[ 1 ] ) )
                &&
                roll >= 6
              )
              {
                // The current piece and any other piece report a hit through separate flags, and
                // only the other piece is recorded in hitPiece.
                if( g.pendingEvent == this )
                  {
                    g.hasPendingEvent = true;
                  }
                else
                  {
                    g.hasPendingExtra = true;
                    g.pendingExtra = this;
                  }
                g.gotoPhase( 16 );
              }

          }
        else if( kind == 2 )
          {
        	// Verb 2 takes resources from the army only while it stands on the unit; goods holds
        	// what is still owed for each resource and shrinks by what was drained.
        	if( g.selectedUnit != null && g.selectedUnit.position[0] == territory.position[0] && g.selectedUnit.position[1] == territory.position[1] )
                {
        		for( int i = 0; i < goods.length; i++ )
                {
                  int d = g.selectedUnit.cargo.drain( i, this.goods[ i ] );
                  goods[ i ] -= d;
                  if( d > 0 ){
                	  // The alert is only shown when something was actually drained, so an empty
                	  // army stays silent.
                	  g.showMessage(
                    		       GameCanvas.replaceToken( GameCanvas.replaceToken( GameCanvas.replaceToken( m.getString( 465 ), "$1", "" + d ), "$2", "" + GameCanvas.goodsNames[ i ] ), "$3", "" + goods[ i ] ),
                    		       ( g.phase == 14 || g.phase == 4 ) ?  g.returnPhase : g.phase );
                    		   
                  }
                }
        		
        		
                }
        	// Resolved only once every goods entry is zero or below, whether or not the army was
        	// on the unit this turn.
        	for( int i = 0; i < goods.length; i++ )
            {
              if( this.goods[ i ] > 0 ){
            	  return false;
              }
            }
        	return true;
          }
        return false;
      }

    /**
     * Only a non-null unit equal by name to this piece's unit marks the piece as hit.
     */
    public void applyTo( UnitType le )
      {
        hit = le != null && le.equals( territory );
      }

    /**
     * Damage is only applied after applyTo() has matched; otherwise the call does nothing.
     */
    public void adjust( int i, int delta )
      {
        if( hit )
          {
            this.goods[ i ] -= delta;
          }
      }

    /**
     * Counts a positive turnsLeft down by one. It returns true while turns remain or when
     * turnsLeft is -1, which is never counted down. Zero returns false, so a piece with 1 turn
     * left returns false on this call.
     */
    public boolean postProcess()
      {
        if( turnsLeft > 0 )
          {
            turnsLeft--;
          }
        return turnsLeft == -1 || turnsLeft > 0;
      }

  }
