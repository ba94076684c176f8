/**
 * Models a battle unit whose per-type statistics live in static tables indexed by unitIndex, and
 * decides one-on-one combat moves using only integer geometry. engage sorts an encounter by
 * comparing the two units' health, morale, strength and distance. findBestAngle then searches turn
 * angles, and tryManeuver or a direct target update moves the defender. computeThreats builds
 * cone-shaped polygons from a unit's target and uses collides to test them against the other
 * unit's rotated outline; the result goes to the GameCanvas's combatChoice and combatFlags,
 * applyAction applies it, and resolve names a winner once morale or health runs out. The static
 * tables must be filled before any Unit is built, since the constructor and the range methods read
 * them.
 */
public class Unit {

    /**
     * Per-type tables, all indexed by unitIndex and shared by every instance; a unit's own values
     * start from these in the constructor.
     */
    public static int upkeep[];
    public static int maxMorale[];
    public static int baseDamage[];
    public static int maxHealth[];
    public static int price[];
    public static int longRange[];
    public static int shortRange[];
    public static int shots[];
    /**
     * Used by engage as a percentage of a 90-degree arc, half of it on each side of the heading:
     * 60 gives 90*60/100/2 = 27 degrees.
     */
    public static int fieldOfView[];
    public static int fieldOfViewUnused[];

    /**
     * Battle-field position as {x, y}; computeThreats adds it to the rotated shape, and distance
     * checks measure from it.
     */
    public int battlePos[];
    /**
     * Point the unit is heading for, {x, y}; engage, findBestAngle and tryManeuver overwrite it,
     * and computeThreats uses it as the tip of the threat cones.
     */
    public int target[];
    /**
     * Heading in degrees, added to the rotation angles; it can drift outside 0-359 because the
     * rotate methods normalise it.
     */
    public int heading;
    public int unitIndex;
    public int health;
    /**
     * Starts at longRange and is stepped one unit at a time by rangeUp and rangeDown, within the
     * current range limits.
     */
    public int orbitRadius;
    /**
     * Starts at the type's shots value; applyAction uses the smaller of strength and morale as the
     * force of a ranged attack.
     */
    public int strength;
    public int morale;
    public int stamina;
    public Inventory cargo;

    public int position[];
    public UnitType homeTerritory;

    /**
     * Only the starting cargo differs between enemy and player units; health and stamina both
     * start at maxHealth, which the range methods treat as 100 percent.
     */
    public Unit(int index, boolean isEnemy){
        unitIndex = index;
        if(isEnemy){
            cargo = Inventory.createWith(0, baseDamage[index]);
        }
        else{
            //player units
            cargo = Inventory.createWith(5, baseDamage[index]);
        }
        strength = shots[index];
        morale = maxMorale[index];
        health = maxHealth[index];
        stamina = maxHealth[index];
        orbitRadius = longRange[index];
    }

    /**
     * Returns true when at least one point of otherUnitPoints lies on the centroid's side of every
     * edge of the projectedVectorPoints polygon, which for a convex polygon means inside it or on
     * its border. The polygon needs at least one vertex, or the centroid division throws.
     */
    public static boolean collides(int[][] projectedVectorPoints, int[][] otherUnitPoints){
        boolean result = false;
        int k = 50;//fixed-point scale for the edge slopes
        int[][] vertextPoints = new int[otherUnitPoints.length + 1][];//last slot holds the centre point
        int[] mainPoint = new int[2];
        // Integer centroid of the polygon; each edge test compares the point with the side this
        // centre lies on.
        for(int i = 0; i < projectedVectorPoints.length; i++){
            mainPoint[0] += projectedVectorPoints[i][0];//add x
            mainPoint[1] += projectedVectorPoints[i][1];//add y
        }
        mainPoint[0] /= projectedVectorPoints.length;
        mainPoint[1] /= projectedVectorPoints.length;
        vertextPoints[vertextPoints.length - 1] = mainPoint;
        // Points are tried in order and the search stops at the first one found inside.
        for (int i = 0; i < otherUnitPoints.length; i++) {
            int[] p = new int[]{otherUnitPoints[i][0],otherUnitPoints[i][1]};
            boolean pass = true;
            // pass is reset per edge, so the inner loop ends at the first edge whose half-plane
            // excludes the point; pass stays true only if every edge accepts it.
            for(int j = 0; pass && j < projectedVectorPoints.length; j++){
                pass = false;
                int[] p1 = new int[]{projectedVectorPoints[j][0],projectedVectorPoints[j][1]};
                int m1 = 0, n1 = 0;//slope and offset of the edge
                int[] p2;
                if(j == projectedVectorPoints.length - 1) p2 = new int[]{projectedVectorPoints[0][0],projectedVectorPoints[0][1]};
                else p2 = new int[]{projectedVectorPoints[j+1][0],projectedVectorPoints[j+1][1]};
                boolean vertical1 = false;//edge is vertical
                if(p2[0] - p1[0] != 0) {
                    // Slope is scaled by k to keep precision in integer maths. Example: edge (0,0)
                    // to (10,5) gives m1 = 5*50/10 = 25 and n1 = 0, so the line's y at x=4 is
                    // 25*4/50 = 2.
                    m1 = (p2[1] - p1[1]) * k / (p2[0] - p1[0]);
                    n1 = p1[1] - m1 * p1[0] / k;
                }
                else{
                    vertical1 = true;
                }
                boolean above = false;

                // above is true when the centroid lies strictly beyond the line in +y; the point
                // must then be on that same side, with points on the line accepted.
                if(m1 * mainPoint[0] / k + n1 >= mainPoint[1]) above = false;
                else above = true;
                if(vertical1){
                    // A vertical edge has no slope, so the point and the centroid must both be
                    // strictly on the same side of its x value.
                    if(p1[0] < p[0] && p1[0] < mainPoint[0]) pass = true;
                    else if(p1[0] > p[0] && p1[0] > mainPoint[0]) pass = true;
                }
                else if(above){
                    if(p[1] >= m1 * p[0] / k + n1) pass = true;
                }
                else{
                    if(p[1] <= m1 * p[0] / k + n1) pass = true;
                }
            }
            if(pass){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Rotates one {x, y} vector by degrees using the 256-entry GameCanvas.sineTable, treating a
     * table value of 127 as 1.0; the result is a new array and the input is not changed.
     */
    public static int[] rotateVector(int[] vector, int degrees){
        int result[] = new int[2];
        while(degrees > 359) degrees -= 360;
        while(degrees < 0) degrees += 360;
        int a1, a2;
        int d = degrees;
        //map 0-359 degrees onto the 256-entry table
        a1 = degrees * 1000 / 359 * 256 / 1000;
        // Example: 90 degrees gives 90000/359 = 250, times 256 = 64000, /1000 = 64; 359 gives
        // exactly 256, which this line wraps to 0, so the index always stays within 0-255.
        if(a1 >= 256) a1 -= 256;
        degrees = d + 90;
        while(degrees > 359) degrees -= 360;
        while(degrees < 0) degrees += 360;
        // a2 reads the table a quarter turn after a1, so with a sine table it supplies the cosine
        // of the angle.
        a2 = degrees * 1000 / 359 * 256 / 1000;
        if(a2 >= 256) a2 -= 256;
        // Computes x*cos + y*sin and -x*sin + y*cos, scaled back by 127; results are truncated
        // toward zero.
        result[0] = (GameCanvas.sineTable[a2] * vector[0] + GameCanvas.sineTable[a1] * vector[1]) / 127;
        result[1] = (-GameCanvas.sineTable[a1] * vector[0] + GameCanvas.sineTable[a2] * vector[1]) / 127;
        return result;
    }

    /**
     * Same rotation as rotateVector applied to every point, into a new array of the same length.
     */
    public static int[][] rotatePoints(int points[][], int degrees){
        int result[][] = new int[points.length][2];
        while(degrees > 359) degrees -= 360;
        while(degrees < 0) degrees += 360;
        int a1 = degrees * 1000 / 359 * 256 / 1000;
        if(a1 >= 256) a1 -= 256;
        degrees += 90;
        while(degrees > 359) degrees -= 360;
        while(degrees < 0) degrees += 360;
        // Shifting left by 8 is the same as the *256 used for a1.
        int a2 = (degrees * 1000 / 359 << 8) / 1000;
        if(a2 >= 256) a2 -= 256;
        for(int i = 0; i < result.length; i++){
            result[i][0] = (GameCanvas.sineTable[a2] * points[i][0] + GameCanvas.sineTable[a1] * points[i][1]) / 127;
            result[i][1] = (-GameCanvas.sineTable[a1] * points[i][0] + GameCanvas.sineTable[a2] * points[i][1]) / 127;
        }
        return result;
    }

    /**
     * Fills threats[0..5] for attacker's target against defender's outline, so threats needs at
     * least six entries. Entries 0-3 say whether a cone of that length touches the defender, 4
     * whether the target is within 6 units of any of its corners, and 5 whether the target is
     * inside it.
     */
    public static void computeThreats(boolean[] threats, Unit attacker, Unit defender){
        //threats: front, left, right, center, melee, direct hit
        int angle = attacker.heading + 90 - 27;
        int oAngle = angle - 180;
        // Only one wrap is applied, so this normalises correctly for headings within one turn of
        // the 0-359 range.
        if(angle > 359) angle -= 360;
        else if(angle < 0) angle += 360;
        if(oAngle > 359) oAngle -= 360;
        else if(oAngle < 0) oAngle += 360;
        // With heading 0 the three cone directions are 63, 90 and 118 degrees, a 55-degree fan
        // centred on heading+90.
        int lAngle = angle + 27;
        int rAngle = angle + 55;
        if(lAngle > 359) lAngle -= 360;
        else if(lAngle < 0) lAngle += 360;
        if(rAngle > 359) rAngle -= 360;
        else if(rAngle < 0) rAngle += 360;
        // Defender's outline: the shared shapeMatrix rotated by its heading and moved to its
        // battle position.
        int[][] vertextPoints = rotatePoints(GameCanvas.shapeMatrix,defender.heading);// unit's rotated vertex points
        for(int i = 0; i < vertextPoints.length; i++){
            vertextPoints[i][0] += defender.battlePos[0];
            vertextPoints[i][1] += defender.battlePos[1];
        }
        // Each pass builds a four-point polygon from the target plus three points at the given
        // length along the three fan directions; negative lengths put the fan behind the target.
        for(int i = 0;i < 4; i++){
            int[][] projectedVectorPoints = new int[4][2];// attacker's vertex points projected once on heading, another on left and right angles of heading
            projectedVectorPoints[0] = attacker.target;
            int length = 0;

            switch(i){
                case 0://front:
                    length = 25;
                    break;
                case 1://left:
                    length = 17;
                    break;
                case 2://right:
                    length = -17;
                    break;
                case 3://centre
                    length = -25;
                    break;
            }
            int[] vector = rotateVector(new int[]{length,0},angle);
            projectedVectorPoints[1][0] = attacker.target[0] + vector[0];
            projectedVectorPoints[1][1] = attacker.target[1] + vector[1];
            vector = rotateVector(new int[]{length,0},lAngle);
            projectedVectorPoints[2][0] = attacker.target[0] + vector[0];
            projectedVectorPoints[2][1] = attacker.target[1] + vector[1];
            vector = rotateVector(new int[]{length,0},rAngle);
            projectedVectorPoints[3][0] = attacker.target[0] + vector[0];
            projectedVectorPoints[3][1] = attacker.target[1] + vector[1];

            // True when any defender corner falls inside this cone.
            threats[i] = collides(projectedVectorPoints, vertextPoints);
        }
        // Compares squared distances against 36, so the melee radius is 6 and no square root is
        // needed; the loop stops at the first corner in range.
        for(int i = 0; i < vertextPoints.length; i++){
            threats[4] = ((attacker.target[0] - vertextPoints[i][0]) * (attacker.target[0] - vertextPoints[i][0])
                        + (attacker.target[1] - vertextPoints[i][1]) * (attacker.target[1] - vertextPoints[i][1]) <= 36);
            if(threats[4]) break;
        }
        // The defender's outline is used as the polygon and the target as the single test point.
        threats[5] = collides(vertextPoints, new int[][]{attacker.target});
    }
    //bit-by-bit integer square root
    public final static int isqrt (long x) {
      // Builds the floor square root one bit at a time from bit 15 down, so the result fits in 16
      // bits and is exact only while x is below 2 to the power 32. Example: x=100 takes bit 8
      // (trial 64, leaving 36), skips 4 (trial 80), takes 2 (trial 36), giving 10.
      long res = 0;
      long one = 1l << 15;
      long shift = 15;

      do {
          // trial equals (res+one) squared minus res squared, the amount x must still hold for
          // this bit to be set.
          long trial = ((res << 1) + one) << shift;
          shift--;
          if (x >= trial)
            {
              res += one;
              x -= trial;
            }
      } while ((one >>= 1) > 0);
      return (int)res;
    }
    /**
     * Returns v2 minus v1, the vector pointing from v1 to v2.
     */
    public static int[] subtract(int[] v1, int[] v2){
        return new int[]{v2[0] - v1[0], v2[1] - v1[1]};
    }

    /**
     * Returns the Euclidean distance times 10, truncated: (0,0) to (3,4) gives isqrt(25)*10 = 50,
     * so callers divide by 10 for whole units.
     */
    public static int getDistance(int[] p1, int[] p2){
        int[] v1 = subtract(p1,p2);
        return isqrt((long) v1[0] * v1[0] + (long) v1[1] * v1[1]) * 10; // to account for loss of precision
    }

    /**
     * Picks and applies the defender's response to attacker, by turning and retargeting the
     * defender and setting gameCanvas.combatChoice and combatFlags. Only the defender's target,
     * heading and, through applyAction, the stats of both units change.
     */
    protected void engage(Unit attacker, Unit defender, GameCanvas gameCanvas) {
        boolean engagePassive = false;
        boolean engagePhysical = false;
        boolean engageActive = false;
        int firingRange = getDistance(attacker.battlePos,defender.battlePos) / 10;// to deal with loss of precision
        // Example: a defender whose maxRange is 4 counts as being at range only beyond 12 + 12 =
        // 24 units.
        int defenderMinimumEngagementRadius = 12 + defender.maxRange() * 3;
        // The defender holds its ground only if none of its health, morale or strength is below
        // half the attacker's; otherwise it goes passive.
        if(defender.health >= attacker.health / 2
                && defender.morale >= attacker.morale / 2
                && defender.strength >= attacker.strength / 2){
            if(firingRange > defenderMinimumEngagementRadius)
                engagePhysical = true;
            else engageActive = true;// engage other units
        }
        else engagePassive = true;
        if(engagePhysical){
            gameCanvas.combatChoice = 5; // focus enemy normal behavior to processing movement
            int attackDirectionAngle = (90 * fieldOfView[defender.unitIndex]) / 100 / 2;
            int step = defender.maxRange() * 3;
            // Behavior 0 narrows the turn toward the direction whose end point is nearest the
            // attacker, to close the distance.
            int turnAngle = findBestAngle(attacker, defender, step, attackDirectionAngle, -attackDirectionAngle, 0);
            defender.target = rotateVector(new int[]{step,0}, defender.heading + turnAngle);
            defender.target[0] += defender.battlePos[0];
            defender.target[1] += defender.battlePos[1];
            int[] currentPosition = attacker.battlePos;

            // If the long step would end farther from the attacker than the defender now is, a
            // shorter minRange step is used instead.
            if(getDistance(defender.target,currentPosition) / 10 > firingRange){
                step = defender.minRange() * 3;
                defender.target = rotateVector(new int[]{step,0}, defender.heading + turnAngle);
                defender.target[0] += defender.battlePos[0];
                defender.target[1] += defender.battlePos[1];
            }
            defender.heading += turnAngle;
        }
        else
            if(engagePassive){
                gameCanvas.combatChoice = 5;
                int attackDirectionAngle = (90 * fieldOfView[defender.unitIndex]) / 100 / 2;
                int step = defender.maxRange() * 3;
                // Behavior 2 picks the direction that leads away from the attacker.
                int turnAngle = findBestAngle(attacker, defender, step, attackDirectionAngle, -attackDirectionAngle, 2);
                defender.target = rotateVector(new int[]{step,0}, defender.heading + turnAngle);
                defender.target[0] += defender.battlePos[0];
                defender.target[1] += defender.battlePos[1];
                defender.heading += turnAngle;
            }
        else
        if(engageActive){
            int attackDirectionAngle = (90 * fieldOfView[defender.unitIndex]) / 100 / 2;
            int step = defender.maxRange() * 3;
            // Tries long, middle and short steps in turn; the first tryManeuver that acts ends the
            // method.
            int turnAngle = findBestAngle(attacker, defender, step, attackDirectionAngle, -attackDirectionAngle, 1);
            if(tryManeuver(defender, attacker, step, turnAngle, gameCanvas)) return;

            step = (defender.minRange() + defender.maxRange()) / 2 * 3;
            turnAngle = findBestAngle(attacker, defender, step, attackDirectionAngle, -attackDirectionAngle, 1);
            if(tryManeuver(defender, attacker, step, turnAngle, gameCanvas)) return;

            step = defender.minRange() * 3;
            turnAngle = findBestAngle(attacker, defender, step, attackDirectionAngle, -attackDirectionAngle, 1);
            if(tryManeuver(defender, attacker, step, turnAngle, gameCanvas)) return;

            gameCanvas.combatChoice = 5; // focus enemy normal behavior to processing movement
            boolean[] orders = gameCanvas.combatFlags;

            // Argument order is swapped here as in tryManeuver, so the flags describe the
            // defender's target against the attacker's outline.
            computeThreats(orders, defender, attacker);
            defender.heading += turnAngle;
        }
    }

    /**
     * Returns a turn angle between attackDirectionOffset and attackDirectionAngle, relative to the
     * defender's heading, by looking at the two end directions and their midpoint at distance
     * step. Behavior 0 bisects toward the attacker, 2 bisects away from it, 1 looks for a
     * threatening move first; any other value returns 0.
     */
    private int findBestAngle(Unit attacker, Unit defender, int step, int attackDirectionAngle, int attackDirectionOffset, int behavior){
        // Midpoint of the range: with 27 and -27, offsetValue is 27 and offsetAngle is 0.
        int offsetValue = ((attackDirectionAngle - attackDirectionOffset) >> 1);// / 2;
        int offsetAngle = attackDirectionAngle - offsetValue;
        int[][] orders = new int[3][2];
        int turnAngle = 0;
        int[] targetPoint = rotateVector(new int[]{step,0}, defender.heading + attackDirectionAngle);
        orders[0][0] = defender.battlePos[0] + targetPoint[0];
        orders[0][1] = defender.battlePos[1] + targetPoint[1];
        targetPoint = rotateVector(new int[]{step,0}, defender.heading + offsetAngle);
        orders[1][0] = defender.battlePos[0] + targetPoint[0];
        orders[1][1] = defender.battlePos[1] + targetPoint[1];
        targetPoint = rotateVector(new int[]{step,0}, defender.heading + attackDirectionOffset);
        orders[2][0] = defender.battlePos[0] + targetPoint[0];
        orders[2][1] = defender.battlePos[1] + targetPoint[1];
        if(behavior == 0){
            int[] targetDistances = new int[]{getDistance(attacker.battlePos, orders[0]),
                                    getDistance(attacker.battlePos, orders[1]),
                                    getDistance(attacker.battlePos, orders[2])
                                     };
            // The search stops once the range is under 3 degrees wide and returns its midpoint;
            // each recursion halves the range, so it always ends.
            if(Math.abs(attackDirectionOffset - attackDirectionAngle) < 3){
                return offsetAngle;
            }

            // Only the two end points are compared; the half whose end lies nearer the attacker is
            // searched next, and a tie returns the midpoint.
            if(targetDistances[0] < targetDistances[2]){
                return findBestAngle(attacker, defender, step, attackDirectionAngle, offsetAngle, behavior);
            }
            else if(targetDistances[0] > targetDistances[2]){
                return findBestAngle(attacker, defender, step, offsetAngle, attackDirectionOffset, behavior);
            }
            else return offsetAngle;
        }
        else
        if(behavior == 1){
            boolean[] projectedMoves = new boolean[6];
            // Moves the defender's target in turn to each candidate point and leaves it at the
            // last one tried; the heading is not changed while testing.
            defender.target = orders[0];
            computeThreats(projectedMoves,defender, attacker);
            // A candidate is accepted if it reaches melee range while the defender's morale
            // exceeds half the attacker's, or if any threat cone touches the attacker.
            if(projectedMoves[4] && defender.morale > attacker.morale >> 1) return attackDirectionAngle;//ensnared
            if(projectedMoves[0] ||
                projectedMoves[3] ||
                projectedMoves[1] ||
                projectedMoves[2]) return attackDirectionAngle;
            defender.target = orders[1];
            computeThreats(projectedMoves,defender, attacker);
            if(projectedMoves[4] && defender.morale > attacker.morale >> 1) return offsetAngle;//ensnared
            if(projectedMoves[0] ||
                projectedMoves[3] ||
                projectedMoves[1] ||
                projectedMoves[2]) return offsetAngle;
            defender.target = orders[2];
            computeThreats(projectedMoves,defender, attacker);
            if(projectedMoves[4] && defender.morale > attacker.morale / 2) return attackDirectionOffset;//ensnared
            if(projectedMoves[0] ||
                projectedMoves[3] ||
                projectedMoves[1] ||
                projectedMoves[2]) return attackDirectionOffset;
            // With no threatening candidate, falls back to the closing search of behavior 0.
            turnAngle = findBestAngle(attacker, defender, step, attackDirectionAngle, attackDirectionOffset, 0);

            return turnAngle;
        }
        else
        if(behavior == 2){
            // Puts a point 100 times the attacker-to-defender vector past the defender, so moving
            // toward it moves away from the attacker.
            int[] attackerRelativePosition = Unit.subtract(attacker.battlePos, defender.battlePos);
            attackerRelativePosition[0] = attackerRelativePosition[0] * 100 + defender.battlePos[0];
            attackerRelativePosition[1] = attackerRelativePosition[1] * 100 + defender.battlePos[1];
            int[] targetDistances = new int[]{getDistance(attackerRelativePosition, orders[0]),
                                    getDistance(attackerRelativePosition, orders[1]),
                                    getDistance(attackerRelativePosition, orders[2])
                                     };
            if(Math.abs(attackDirectionOffset - attackDirectionAngle) < 3){
                return offsetAngle;
            }
            if(targetDistances[0] < targetDistances[2]){
                return findBestAngle(attacker, defender, step, attackDirectionAngle, offsetAngle, behavior);
            }
            else if(targetDistances[0] > targetDistances[2]){
                return findBestAngle(attacker, defender, step, offsetAngle, attackDirectionOffset, behavior);
            }
            else return offsetAngle;
        }
        return turnAngle;
    }

    /**
     * Returns the unit still standing once the other has run out of morale or health, or null
     * while both fight on. Morale is checked before health and the second unit before the first,
     * so if both have lost morale the first is returned.
     */
    public static Unit resolve(Unit first, Unit second){
        if(second.morale <= 0) return first;
        else if(first.morale <= 0) return second;
        else
        if(second.health <= 0) return first;
        else if(first.health <= 0) return second;
        return null;
    }

    //returns true to break, false to pass to next formation
    private boolean tryManeuver(Unit defender, Unit attacker, int step, int turnAngle, GameCanvas gameCanvas){
        // Commits the turn and target before testing; the heading is undone below if nothing
        // applies, but the new target stays.
        defender.target = rotateVector(new int[]{step,0}, defender.heading + turnAngle);
        defender.target[0] += defender.battlePos[0];
        defender.target[1] += defender.battlePos[1];
        defender.heading += turnAngle;

        // Flags come from the defender's target against the attacker's outline, checked below in
        // order of priority.
        computeThreats(gameCanvas.combatFlags, defender, attacker);
        boolean shouldExit = false;
        // A direct hit means one round of melee, followed by an escape attempt if neither side has
        // broken.
        if(gameCanvas.combatFlags[5]){//direct hit, melee next
            gameCanvas.combatChoice = 4;//engage in melee;
            defender.applyAction(4, attacker);
            if(resolve(attacker,defender) == null){
                gameCanvas.combatChoice = 3;//attempt to escape after a round of melee;
                defender.applyAction(3, attacker);
            }
            shouldExit = true;
        }
        else
            if(gameCanvas.combatFlags[4]
             && defender.morale > attacker.morale * 2){//within melee range
                // Inside melee range with more than twice the attacker's morale, the defender
                // tries to escape instead.
                gameCanvas.combatChoice = 3;//attempt to escape;
                defender.applyAction(3, attacker);
                shouldExit = true;
            }
        else
            if(gameCanvas.combatFlags[1]
               || gameCanvas.combatFlags[2]){
            // A side-cone hit picks ranged action 1 or 2 at random.
            int keySequence = HighScoreMidlet.nextRandom(2);
            if(keySequence > 0){
                gameCanvas.combatChoice = 1;
                defender.applyAction(1,attacker);
                shouldExit = true;
            }
            else{
                gameCanvas.combatChoice = 2;
                defender.applyAction(2,attacker);
                shouldExit = true;
            }
        }
        else
            if(gameCanvas.combatFlags[0]
               ||gameCanvas.combatFlags[3]){
                gameCanvas.combatChoice = 0;//frontal attack
                defender.applyAction(0, attacker);
                shouldExit = true;
            }
        else//nothing hit, undo the turn
        defender.heading -= turnAngle;
        // true means an action was applied and engage stops; false means the heading was restored
        // and the next step size is tried.
        return shouldExit;
    }

    /**
        Shifts an image's pixels by a given number of pixels along one axis.
        <p>
        This method uses wrapping, that is any pixel pushed outside the image
        bounds will appear on the opposite side of the image.

        @param formation pixel array to shift, stored row by row.
        @param mode shift direction, 0 to 3.
        @param xAmount The amount to shift by.
        @param width width of the image.
        @param height height of the image.
    */
    protected static void shiftImage(byte[] formation, int mode, int xAmount, int width, int height) {

        // Shifts into a separate buffer first so that no source pixel is overwritten before it is
        // read; formation must hold width*height bytes.
        byte[][] shiftedPixels = new byte[width][height];

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int shiftedX = 0;
                int shiftedY = 0;

                // Modes 0 and 1 move along y and modes 2 and 3 along x. Example: mode 2 with
                // amount 1 fills column x from column x+1, so content moves toward lower x.
                switch (mode) {
                    case 0:
                        shiftedX = x;
                        shiftedY = y + xAmount;
                        break;
                    case 1:
                        shiftedX = x;
                        shiftedY = y - xAmount;
                        break;
                    case 2:
                        shiftedX = x + xAmount;
                        shiftedY = y;
                        break;
                    case 3:
                        shiftedX = x - xAmount;
                        shiftedY = y;
                        break;
                }


                // Only one overshoot is wrapped, so xAmount must not exceed the width or height
                // being shifted, or the index goes out of range.
                if (shiftedX < 0)
                {
                    shiftedPixels[x][y] = formation[width + shiftedX + (shiftedY * width)];

                }else
                if (shiftedX > width - 1)
                 {
                    shiftedPixels[x][y] = formation[shiftedX - width + (shiftedY * width)] ;
                }else
                if (shiftedY < 0)
                {
                    shiftedPixels[x][y] = formation[shiftedX + ((height + shiftedY) * width)];
                } else
                if (shiftedY > height - 1)
                {
                    shiftedPixels[x][y] = formation[shiftedX + ((shiftedY - height) * width)];
                }
                else
                {
                    shiftedPixels[x][y] = formation[shiftedX + (shiftedY * width)];}
            }
        }

        // Copies the buffer back row by row into the same layout, x + y*width.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                formation[x + (y * width)] = shiftedPixels[x][y];
            }
        }
    }

    /**
     * A fifth of the price share tied to missing health: price 100, health 30 of 60 gives
     * (100-50)/5 = 10, and full health costs 0.
     */
    public int healCost(){
        return (price[unitIndex] -
                ((price[unitIndex] * health) / maxHealth[unitIndex])) / 5;
    }

    //actions: 0-2 ranged attacks, 3 escape attempt, 4 melee
    public void applyAction(int action, Unit other) {
        // Action 0 defaults: health 10, stamina 1 and morale 3 per point of force; action 1
        // weights morale damage and action 2 stamina damage.
        int multiplier = 10;//health damage multiplier
        int staminaMultiplier = 1;
        int moraleMultiplier = 3;
        if(action <= 2){
            if(action == 1){
                multiplier = 3;
                staminaMultiplier = 1;
                moraleMultiplier = 8;
            }
            else if(action == 2){
                multiplier = 2;
                staminaMultiplier = 10;
                moraleMultiplier = 1;
            }
            // The force is the smaller of this unit's morale and strength: morale 5 and strength 8
            // with action 0 costs the other 50 health, 5 stamina and 15 morale.
            if(morale < strength){
                other.health -= morale * multiplier;
                other.stamina -= morale * staminaMultiplier;
                other.morale -= morale * moraleMultiplier;
            }
            else{
                other.health -= strength * multiplier;
                other.stamina -= strength * staminaMultiplier;
                other.morale -= strength * moraleMultiplier;
            }
       }
        else{
            if(action == 3){
                // A side with at least twice the other's morale wins the escape contest outright,
                // returning before the clamps below.
                if(morale >= other.morale * 2){
                    other.morale = 0;
                    return;
                }
                else
                if(other.morale >= morale * 2){
                    morale = 0;
                    return;
                }
                // Each side draws a random number bounded by roughly morale squared over 100,
                // evaluated left to right: morale 45 gives 45/10*45/10 = 180/10 = 18. A tie goes
                // to this unit.
                if(HighScoreMidlet.nextRandom(morale / 10 * morale / 10)
                        >= HighScoreMidlet.nextRandom(other.morale / 10 * other.morale / 10)) other.morale = 0;
                else morale = 0;
            }
            else
            if(action == 4){
                // The other unit loses this type's full base damage and a tenth of its morale,
                // truncated so morale below 10 loses none; this unit takes back a fifth of the
                // other's base damage.
                other.health -= baseDamage[unitIndex];
                health -= (baseDamage[other.unitIndex]) / 5;
                other.morale -= other.morale * 10 / 100;
            }
        }
        // Clamps apply only to the other unit; stamina is kept at 1 rather than 0, so the range
        // methods never divide by a zero stamina.
        if(other.health <= 0) other.health = 0;
        if(other.stamina <= 0) other.stamina = 1;
        if(other.morale < 0) other.morale = 0;
    }

    /**
     * Price less a fifth of itself and the heal cost: price 100 with heal cost 10 gives 100 - 20 -
     * 10 = 70.
     */
    public int computeNetValue(){
        return price[unitIndex] -
                (price[unitIndex] * 20 / 100) -
                healCost();
    }

    public int minRange(){
        if(health == 0) return 0;// as maxRange, which catches the division by zero
        // Two integer divisions turn stamina into a percentage of maxHealth: maxHealth 60 and
        // stamina 30 give 6000/30 = 200, then 10000/200 = 50.
        int maxStamina = (maxHealth[unitIndex] * 100) / stamina;
        maxStamina = 10000 / maxStamina;
        int hpPercentage = (maxHealth[unitIndex] * 100) / health;
        hpPercentage = 10000 / hpPercentage;
        int staminaBonus = 50;
        // Each percentage maps to a bonus band, and the smaller bonus scales the range; a
        // percentage of 0, which a very low health gives after truncation, still gets the base
        // bonus.
        if(maxStamina >= 87) staminaBonus = 100;
        else if(maxStamina >= 62) staminaBonus = 90;
        else if(maxStamina >= 37) staminaBonus = 80;
        else if(maxStamina >= 12) staminaBonus = 60;
        int hpBonus = 70;
        if(hpPercentage >= 70) hpBonus = 100;
        else if(hpPercentage >= 50) hpBonus = 90;
        else if(hpPercentage >= 30) hpBonus = 80;
        // Example: shortRange 10, full health (bonus 100) and half stamina (bonus 80) give
        // 10*80/100 = 8.
        return (shortRange[unitIndex] * Math.min(hpBonus,staminaBonus)) / 100;
    }

    /**
     * Same scaling as minRange applied to longRange; engage multiplies the result by 3 for step
     * sizes and engagement radius.
     */
    public int maxRange(){
        try{
            int maxStamina = (maxHealth[unitIndex] * 100) / stamina;
            maxStamina = 10000 / maxStamina;
            int hpPercentage = (maxHealth[unitIndex] * 100) / health;
            hpPercentage = 10000 / hpPercentage;
            int staminaBonus = 50;
            if(maxStamina >= 87) staminaBonus = 100;
            else if(maxStamina >= 62) staminaBonus = 90;
            else if(maxStamina >= 37) staminaBonus = 80;
            else if(maxStamina >= 12) staminaBonus = 60;
            int hpBonus = 70;
            if(hpPercentage >= 70) hpBonus = 100;
            else if(hpPercentage >= 50) hpBonus = 90;
            else if(hpPercentage >= 30) hpBonus = 80;
            return (longRange[unitIndex] * Math.min(hpBonus,staminaBonus)) / 100;
        }
        catch(ArithmeticException e){
            // A zero health, a zero stamina or a zero first quotient makes the range 0.
            return 0;
        }
    }

    /**
     * Grows orbitRadius by one only while it is below the current maxRange; a radius already above
     * that limit is left as it is.
     */
    public void rangeUp(){
        if(orbitRadius < maxRange()) orbitRadius++;
    }

    /**
     * Shrinks orbitRadius by one only while it is above the current minRange.
     */
    public void rangeDown(){
        if(orbitRadius > minRange()) orbitRadius--;
    }
}
