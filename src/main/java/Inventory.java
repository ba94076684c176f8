public class Inventory
{
  /**
   * Cost per resource index; levels must have nonzero entries before refresh runs, or it
   * divides by zero.
   */
  public static final int[] baseCost =       {80,    100,   100, 100,   100,  300,    300,  300};
  public static final int[] levels = new int[baseCost.length];
  public static int[][] targets;//target amounts for each type
  int type = 0;
  public int free;
  public int[] ownedMaterials = null;
  public int capacity;

  /**
   * current cost of resource
   */
  public int[] basePrice;
  /** hundredths of basePrice kept between price updates */
  public int[] priceRemainder;
  public int[] price_minus_3_percent;

  public int[] price_plus_3_percent;

  private Inventory( int capacity, int type )
    {
      this.capacity = capacity;
      // free is the unused capacity. fill moves capacity into ownedMaterials and drain
      // gives it back, so owned plus free stays equal to the total.
      this.free = capacity;
      this.type = type;
    }
  
  public static Inventory create( int type )
    {
      Inventory d = null;
      if( type == 0 )
        {
          d = new Inventory( 300, type );
        }
      else
        {
          d = new Inventory( 10000, type );
        }
      
      // targets must be set before any create call; row 0 fixes how many resources there are.
      d.ownedMaterials = new int[ targets[ 0 ].length ];

      if( type != 0 )
        {
          for( int i = 0; i < d.ownedMaterials.length; i++ )
            {
              if( type == 5 )
                {
                  d.fill( i, HighScoreMidlet.nextRandom( 7 ) );
                }
              else
                {
                  // The starting stock is the target plus a random value from -9 to +10, limited
                  // by capacity.
                  d.fill( i, ( targets[ type ][ i ] + 10 ) - HighScoreMidlet.nextRandom( 20 ) );
                }
            }
        }

      /**
       * current (according to Inventory level and amount of resource) prices
       */
      d.basePrice = new int[ d.ownedMaterials.length ];
      d.priceRemainder = new int[ d.ownedMaterials.length ];
      d.price_minus_3_percent = new int[ d.ownedMaterials.length ];
      d.price_plus_3_percent = new int[ d.ownedMaterials.length ];

      if( type != 0 )
        {
          d.refresh();
        }
      return d;
    }

  public static Inventory createWith( int type, int amt )
    {
      Inventory i = Inventory.create( type );
      i.free += amt - i.capacity;
      i.capacity = amt;
      // Starting stock beyond the new capacity goes back.
      for( int k = 0; i.free < 0; k++ )
        {
          i.drain( k, -i.free );
        }
      return i;
    }

  public int fill( int i, int amt )
    {
      // Never adds more than the free capacity, and returns the amount actually added.
      int complete = free >= amt ? amt : free;
      free -= complete;
      ownedMaterials[ i ] += complete;
      return complete;
    }
  
  /**
   * Moves up to try_amt of resource i from seller into this inventory.
   * @return the amount moved
   */
  public int moveFrom( int i, int try_amt, Inventory seller )
    {
      // The seller's price is read before any stock moves, so the trade uses the price from before
      // it.
      final int queued_price = seller.price_plus_3_percent[ i ];
      int max_possible_out = fill( i, try_amt );
      int offered = seller.drain( i, try_amt );
      // The fill and drain above are speculative; any excess on either side is put back so that
      // only the matched amount moves.
      int goneCount = Math.min( max_possible_out, offered );
      
      if( goneCount < max_possible_out )
        {
          drain( i, max_possible_out - goneCount );
        }
      else if( goneCount < offered )
        {
          seller.fill( i, offered - goneCount );
        }

      // The local inventory (type 0) pays only when buying from a non-local seller; if money is
      // short, the goods go back and 0 is returned.
      if( goneCount > 0 )
        {
          if( type == 0 && seller.isLocal() )
            {
              return goneCount;
            }
          else if (type == 0 && GameCanvas.gold >= ( goneCount * queued_price ) )
            {
              addScaled( i, goneCount, queued_price );
              GameCanvas.gold -= goneCount * queued_price;
              return goneCount;
            }
          else if ( type != 0 )
            {
              addScaled( i, goneCount, queued_price );
              return goneCount;
            }
          else
            {
              drain( i, goneCount );
              seller.fill( i, goneCount );
              return 0;
            }
        }

      return 0;        
    }

  /**
   * Moves up to try_amt of resource i from this inventory to buyer.
   * @param i resource index
   * @param try_amt amount asked for
   * @param buyer inventory the resource goes to
   * @return the amount moved
   */
  public int moveTo( int i, int try_amt, Inventory buyer )
    {
      final int buyer_will_draw_at_lower_price = buyer.price_minus_3_percent[ i ];
      int offered = drain( i, try_amt );
      int accepted = buyer.fill( i, try_amt );

      int moved = Math.min( offered, accepted );

      if( moved < offered )
        {
          fill( i, offered - moved );
        }
      else if( moved < accepted )
        {
          buyer.drain( i, accepted - moved );
        }

      if( moved > 0 )
        {
          // An inventory emptied by the trade restarts its price from zero before the blend.
          if( ownedMaterials[ i ] == 0 )
            {
              basePrice[ i ] = 0;
            }

          if( type == 0 && buyer.isLocal() )
            {
              buyer.addScaled( i, moved, basePrice[ i ] );
              return moved;
            }
          else if (type == 0 )
            {
              buyer.addScaled( i, moved, buyer_will_draw_at_lower_price );
              GameCanvas.gold += buyer_will_draw_at_lower_price * moved;
              return moved;
            }
          else if (type != 0 )
            {
              buyer.addScaled( i, moved, buyer_will_draw_at_lower_price );
              return moved;
            }
        }
      return 0;
    }

  /**
   * Blends newAmount units at newPrice into the current price of resource i,
   * keeping the hundredths in priceRemainder.
   */
  public void addScaled( int i, int newAmount, int newPrice )
    {
      // This is a weighted average in hundredths, with ownedMaterials already including newAmount.
      // For example, 10 units at 100.00 plus 10 new units at 120 gives 110.00. It divides by zero
      // if nothing is owned.
      basePrice[ i ] = ( ( ( ( ownedMaterials[ i ] - newAmount ) * ( ( basePrice[ i ] * 100 ) + priceRemainder[ i ] )) + ( newAmount * newPrice * 100 ) ) / ownedMaterials[ i ] );
      priceRemainder[ i ] = basePrice[ i ] % 100;
      basePrice[ i ] /= 100;
    }

  public boolean update()
    {
      boolean stable = true;
      for( int i = 0; i < ownedMaterials.length; i++ )
        {
          if( ownedMaterials[ i ] < targets[ type ][ i ] )
            {
              stable = false;
              // Moves each stock toward its target by at most Game.rates per call without passing
              // it; returns true only when every stock is already on target.
              ownedMaterials[ i ] = Math.min( targets[ type ][ i ], ( ownedMaterials[ i ] + GameCanvas.dailyOutput[ i ] ) );
            }
          else if( ownedMaterials[ i ] > targets[ type ][ i ] )
            {
              stable = false;
              ownedMaterials[ i ] = Math.max( targets[ type ][ i ], ( ownedMaterials[ i ] - GameCanvas.dailyOutput[ i ] ) );
            }
        }
      return stable;
    }
  
  public int drain( int i, int amt )
    {
      // Removes at most what is owned and hands that much back to the free capacity.
      int dropped = ownedMaterials[ i ] >= amt ? amt : ownedMaterials[ i ];
      free += dropped;
      ownedMaterials[ i ] -= dropped;
      return dropped;
    }

  public void refresh()
    {
      for( int i = 0; i < ownedMaterials.length; i++ )
        {
          // percentage off the base cost, limited to +/-30
          int discount = Math.max( -30, Math.min( 30, ((( 1000 / levels[ i ] ) * ownedMaterials[ i ]/ 10 ) - 100 ) * 10 / 30 ) );
          basePrice[ i ] = ( baseCost[ i ] * ( 100 - discount ) / 100 );
          price_minus_3_percent[ i ] = basePrice[ i ] - ( ( basePrice[ i ] * 3 ) / 100 );
          price_plus_3_percent[ i ] = basePrice[ i ] + ( ( basePrice[ i ] * 3 ) / 100 );
        }
    }

  public boolean isLocal()
    {
      return type == 0;
    }

  public boolean equals( Object o )
    {
      // A non-Inventory argument throws ClassCastException; the two arrays are assumed to have the
      // same length.
      Inventory inv = ( Inventory )o;
      if( inv != null && type == inv.type )
        {
          if( ownedMaterials == null )
            {
              return inv.ownedMaterials == null;
            }

          for( int i = 0; i < ownedMaterials.length; i++ )
            {
              if( ownedMaterials[ i ] != inv.ownedMaterials[ i ] )
                {
                  return false;
                }
            }
          return true;
        }
      return false;
    }
}
