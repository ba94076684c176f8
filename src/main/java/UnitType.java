/**
 * Models a named map place that holds a market inventory, a warehouse inventory and eight
 * production slots. createStock and restock both build the market from Inventory.create using this
 * place's type, and restock then empties it. settle runs each filled slot through
 * HighScoreMidlet.produce on the warehouse and pays gold for the resources marked in selected.
 * Equality and hashing use only the name.
 */
public class UnitType
  {
    public String name;
    public int[] position;

    public Inventory market;

    public Inventory warehouse;
    int type;

    public int[] slots = new int[ 8 ];

    public boolean seen;
    public boolean[] selected = null;

    public UnitType( String s )
      {
        for( int i = 0; i < slots.length; i++ )
          {
            // -1 marks an empty slot, which settle skips.
            slots[ i ] = -1;
          }
        this.name = s;
      }

    public UnitType( String s, int[] pos, boolean seen, int type )
      {
        this( s );
        this.position = pos;
        this.market = null;
        this.warehouse = null;
        this.seen = seen;
        this.type = type;
      }

    public void createStock()
      {
        market = Inventory.create( type );
      }

    public void restock()
      {
        market = Inventory.create( type );
        for( int i = 0; i < market.ownedMaterials.length; i++ )
          {
            // Each drained unit goes back to free, so the market ends empty with its full capacity
            // free.
            market.drain( i, market.ownedMaterials[ i ] );
          }
      }
    
    public boolean anyEnabled()
    {
      if( selected == null ){
        return false;
      }
      for( int i = 0 ;i < selected.length;i++ ){
        if( selected[ i ] ){
          return true;
        }
      }
      return false;
    }
    
    public void settle()
      {
        for( int i = 0; i < slots.length; i++ )
          {
            if( slots[ i ] != -1 )
              {
                // This needs warehouse and selected to be set; the slot value serves as the resource
                // index into selected, baseCost and rates.
                boolean successful_purchase = HighScoreMidlet.produce( warehouse, true, slots[ i ] );
                int purchased_item = slots[ i ];
                if( selected[ purchased_item ] && successful_purchase )
                  {
                    // With a base cost of 100 this gives 100 - (120 - 100) = 80, and the next line
                    // pays 80 * 105 / 100 = 84 gold per unit of daily output.
                    int disposed_purchase = Inventory.baseCost[ purchased_item ] -( Inventory.baseCost[ purchased_item ] * 120 /100 - Inventory.baseCost[ purchased_item ] );
                    GameCanvas.gold += disposed_purchase * 105 / 100 * GameCanvas.dailyOutput[ purchased_item ];
                    warehouse.drain( purchased_item, GameCanvas.dailyOutput[ purchased_item ] );
                  }
              }
          }
      }

    public boolean equals(Object obj)
      {
        return ((UnitType)obj).name.equals(this.name);
      }

    public int hashCode()
      {
        return name.hashCode();
      }
  }
