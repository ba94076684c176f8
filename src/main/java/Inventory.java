public class Inventory
{
  /**
   * Cost per resource index; levels must have nonzero entries before growPrices_12 runs, or it
   * divides by zero.
   */
  public static final int[] baseCost =       {80,    100,   100, 100,   100,  300,    300,  300};
  public static final int[] levels = new int[baseCost.length];
  public static int[][] targets;//target amounts for each type
  int type = 0;
  public int used_n_transit;
  public int[] ownedMaterials = null;
  public int total_amount;

  /**
   * current cost of resource
   */
  public int[] basePrice;
  /** hundredths of basePrice kept between price updates */
  public int[] priceRemainder;
  public int[] price_minus_3_percent;

  public int[] price_plus_3_percent;

  private Inventory( int total_amount, int type )
    {
      this.total_amount = total_amount;
      // used_n_transit is the free capacity. fill moves capacity into ownedMaterials and drain
      // gives it back, so owned plus free stays equal to the total.
      this.used_n_transit = total_amount;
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
          d.growPrices_12();
        }
      return d;
    }

  public static Inventory createWith( int type, int amt )
    {
      Inventory i = Inventory.create( type );
      i.used_n_transit += amt - i.total_amount;
      i.total_amount = amt;
      // Starting stock beyond the new capacity goes back.
      for( int k = 0; i.used_n_transit < 0; k++ )
        {
          i.drain( k, -i.used_n_transit );
        }
      return i;
    }

  public int fill( int i, int amt )
    {
      // Never adds more than the free capacity, and returns the amount actually added.
      int complete = used_n_transit >= amt ? amt : used_n_transit;
      used_n_transit -= complete;
      ownedMaterials[ i ] += complete;
      return complete;
    }
  
  /**
   * Moves up to try_amt of resource i from this inventory to buyer.
   * @return the amount moved
   */
  public int sendTo( int i, int try_amt, Inventory buyer )
    {
      // The buyer's price is read before any stock moves, so the trade uses the price from before
      // it.
      final int queued_price = buyer.price_plus_3_percent[ i ];
      int max_possible_out = fill( i, try_amt );
      int buyer_wants_to_receive = buyer.drain( i, try_amt );
      // The fill and drain above are speculative; any excess on either side is put back so that
      // only the matched amount moves.
      int goneCount = Math.min( max_possible_out, buyer_wants_to_receive );
      
      if( goneCount < max_possible_out )
        {
          drain( i, max_possible_out - goneCount );
        }
      else if( goneCount < buyer_wants_to_receive )
        {
          buyer.fill( i, buyer_wants_to_receive - goneCount );
        }

      // The local inventory (type 0) pays only when selling to a non-local buyer; if money is
      // short, the goods go back and 0 is returned.
      if( goneCount > 0 )
        {
          if( type == 0 && buyer.isLocal() )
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
              buyer.fill( i, goneCount );
              return 0;
            }
        }

      return 0;        
    }

  /**
   * Moves up to try_amt of resource i from shipper into this inventory.
   * @param i resource index
   * @param try_amt amount asked for
   * @param shipper inventory the resource comes from
   * @return the amount moved
   */
  public int receiveFrom( int i, int try_amt, Inventory shipper )
    {
      final int buyer_will_draw_at_lower_price = shipper.price_minus_3_percent[ i ];
      int buyer_wanted = drain( i, try_amt );
      int shipper_said_available = shipper.fill( i, try_amt );

      int straignt = Math.min( buyer_wanted, shipper_said_available );

      if( straignt < buyer_wanted )
        {
          fill( i, buyer_wanted - straignt );
        }
      else if( straignt < shipper_said_available )
        {
          shipper.drain( i, shipper_said_available - straignt );
        }

      if( straignt > 0 )
        {
          // An inventory emptied by the trade restarts its price from zero before the blend.
          if( ownedMaterials[ i ] == 0 )
            {
              basePrice[ i ] = 0;
            }

          if( type == 0 && shipper.isLocal() )
            {
              shipper.addScaled( i, straignt, basePrice[ i ] );
              return straignt;
            }
          else if (type == 0 )
            {
              shipper.addScaled( i, straignt, buyer_will_draw_at_lower_price );
              GameCanvas.gold += buyer_will_draw_at_lower_price * straignt;
              return straignt;
            }
          else if (type != 0 )
            {
              shipper.addScaled( i, straignt, buyer_will_draw_at_lower_price );
              return straignt;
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

  public boolean changeSampleSupply()
    {
      boolean stable = true;
      for( int i = 0; i < ownedMaterials.length; i++ )
        {
          if( ownedMaterials[ i ] < targets[ type ][ i ] )
            {
              stable = false;
              // Moves each stock toward its target by at most Game.rates per call without passing
              // it; returns true only when every stock is already on target.
              ownedMaterials[ i ] = Math.min( targets[ type ][ i ], ( ownedMaterials[ i ] + GameCanvas.upkeep[ i ] ) );
            }
          else if( ownedMaterials[ i ] > targets[ type ][ i ] )
            {
              stable = false;
              ownedMaterials[ i ] = Math.max( targets[ type ][ i ], ( ownedMaterials[ i ] - GameCanvas.upkeep[ i ] ) );
            }
        }
      return stable;
    }
  
  public int drain( int i, int amt )
    {
      // Removes at most what is owned and hands that much back to the free capacity.
      int dropped = ownedMaterials[ i ] >= amt ? amt : ownedMaterials[ i ];
      used_n_transit += dropped;
      ownedMaterials[ i ] -= dropped;
      return dropped;
    }

  public void growPrices_12()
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
